/*
 * Runs the dialer screen: the keypad and a clipboard context menu edit an AddressText field, and a
 * CallButton either places a call or, with calls up and a "Transfer" extra on the host intent,
 * transfers the current call through the Linphone core. It also shows SIP registration status and
 * a minutes balance for a destination country chosen in a dialog or list popup. The choice is
 * stored in PreferenceStore, and refreshBalance then starts a CreditBalanceTask that POSTs account
 * data to a server built from stored switch settings. onCreateView wires the views, some of which
 * come from the host activity. onResume reloads state, may redirect to a call screen and refetches
 * the balance.
 */
package org.linphone.navigation;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.activities.DialerActivity;
import org.linphone.call.CallIncomingActivity;
import org.linphone.call.CallOutgoingActivity;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.RegistrationState;
import org.linphone.settings.SettingsManager;
import org.linphone.views.AddressText;
import org.linphone.views.CallButton;
import org.linphone.views.EraseButton;
import org.mlimox.R;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

/**
 * Keeps its views and helpers as fields so that onResume, updateCallState and the AsyncTask
 * callbacks can update them after onCreateView has wired them.
 */
public class DialerFragment extends Fragment {
	private AddressText addressField;

	private CallButton callButton;
	private ImageView addContactButton;

	private View.OnClickListener addContactIdleListener;
	private View.OnClickListener addContactActiveListener;
	private View.OnClickListener transferListener;
	/**
	 * Static, so the value outlives a fragment instance; updateCallState overwrites it from the
	 * host intent's "Transfer" extra, and transferListener clears it after a transfer.
	 */
	private static boolean transferMode = false;
	ImageView digit1Button, digit2Button, digit3Button, digit4Button, digit5Button, digit6Button;
	ImageView digit7Button, digit8Button, digit9Button, digit0Button, starButton, hashButton;
	/**
	 * creditCountryText and creditBalanceText, like creditCountryFlag and dropdownIcon below, are
	 * looked up in the host activity's layout, not in this fragment's view.
	 */
	TextView statusText, creditCountryText, creditBalanceText;
	ImageView statusIcon, creditCountryFlag, dropdownIcon;
	PreferenceStore settings;
	NetworkChecker networkChecker;
	/**
	 * Replaced with a new instance on every refresh, because an AsyncTask instance can be executed
	 * only once.
	 */
	CreditBalanceTask balanceTask ;
	ProgressDialog progressDialog;
	/**
	 * When true, onResume empties the address field; onCreateView sets it false when arguments
	 * were passed, so the first resume keeps the passed SIP URI, and onResume sets it back to
	 * true.
	 */
	private boolean clearOnResume = true;
	/**
	 * When true, onResume skips the redirect to a call screen; onResume resets it to false every
	 * time.
	 */
	private boolean skipRedirect = false;
	ListPopupWindow countryPopup;
	AlertDialog countryDialog;
	private Menu optionsMenu;
	/**
	 * Stops showCountryDialog from opening a second dialog; only a country choice clears it,
	 * because the dialog is not cancelable.
	 */
	boolean countryDialogShown = false;

	/**
	 * Maps the stored country index to a flag and a code: 0 gives the India flag and "IND", 1 the
	 * Pakistan flag and "PAK", and any other value the Bangladesh flag and "BAN". The first
	 * options-menu item gets the same flag when a menu is set, and nothing changes when the host
	 * activity has no flag view.
	 */
	private void updateCountryFlag() {
		int country = settings.getCreditCountry().get("creditcountry");
		if(creditCountryFlag!=null) {
			if (country == 0) {
				if (optionsMenu != null)
					optionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.ind_flag));
				creditCountryFlag.setImageResource(R.drawable.ind_flag);
				creditCountryText.setText("IND");
			} else if (country == 1) {
				if (optionsMenu != null)
					optionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.pak_flag));
				creditCountryFlag.setImageResource(R.drawable.pak_flag);
				creditCountryText.setText("PAK");
			} else {
				if (optionsMenu != null)
					optionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.ban_flag));
				creditCountryFlag.setImageResource(R.drawable.ban_flag);
				creditCountryText.setText("BAN");
			}
		}
	}


	/**
	 * Copy puts the whole address text on the clipboard; paste appends the trimmed clipboard text
	 * and then moves the cursor to the trimmed length of the field.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.copy:
	    	ClipboardManager clipboard2 = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
	    	clipboard2.setText(addressField.getText().toString());
	    	return true;
	    case R.id.paste:
	    	ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
           	// The clipboard text is null when it holds no text; the append is then skipped, but
           	// the cursor is still moved.
           	if (clipboard.getText() != null)
           		addressField.append(clipboard.getText().toString().trim());
           	addressField.setSelection(addressField.getText().toString().trim().length());
           	return true;
	    default:
	        return super.onContextItemSelected(item);
	    }

	}
	
	/**
	 * Inflates cmenu for every view registered for a context menu; addressField is the only view
	 * this class registers.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.cmenu, menu);
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialer, container, false);

		addressField = view.findViewById(R.id.address);
		digit1Button = view.findViewById(R.id.Digit1);
		digit0Button = view.findViewById(R.id.Digit00);

		digit2Button = view.findViewById(R.id.Digit2);
		digit3Button = view.findViewById(R.id.Digit3);
		digit4Button = view.findViewById(R.id.Digit4);
		digit5Button = view.findViewById(R.id.Digit5);
		digit6Button = view.findViewById(R.id.Digit6);
		digit7Button = view.findViewById(R.id.Digit7);
		digit8Button = view.findViewById(R.id.Digit8);
		digit9Button = view.findViewById(R.id.Digit9);
		hashButton = view.findViewById(R.id.DigitHash);
		starButton = view.findViewById(R.id.DigitStar);
		statusText = view.findViewById(R.id.status);
		statusIcon = view.findViewById(R.id.statusicon);
		// These views must exist in the host activity's layout before this runs, because later
		// code calls methods on them without null checks.
		creditCountryText = getActivity().findViewById(R.id.creditcountry);
		creditBalanceText = getActivity().findViewById(R.id.creditbalance);
		creditCountryFlag = getActivity().findViewById(R.id.creditcountryflag);
		dropdownIcon = getActivity().findViewById(R.id.dropdown);
		settings = new PreferenceStore(getActivity());
		networkChecker = new NetworkChecker(getActivity());
		EraseButton erase = view.findViewById(R.id.erase);
		erase.setAddressWidget(addressField);

		callButton = view.findViewById(R.id.call);
		callButton.setAddressWidget(addressField);

		// Sets the first icon from the static transferMode left by an earlier updateCallState; the
		// call to updateCallState further down sets the icon again from the host intent.
		if (LinphoneManager.getCore().getCallsNb() > 0) {
			if (transferMode) {
				callButton.setImageResource(R.drawable.call_transfer);
			} else {
				callButton.setImageResource(R.drawable.call_add);
			}
		} else {
			callButton.setImageResource(R.drawable.call_audio_start);
		}

		ImageView adContactView = view.findViewById(R.id.adcontact);
		addContactButton = view.findViewById(R.id.add_contact);
		// Disabled when no call is up; updateCallState and updateAddContactEnabled recompute this
		// later.
		addContactButton.setEnabled(LinphoneManager.getCore().getCallsNb() <= 0);

		// Opens the system insert-contact screen prefilled with the trimmed address text, using
		// request code 323.
		adContactView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
				intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
				intent.putExtra(ContactsContract.Intents.Insert.PHONE, addressField.getText().toString().trim());
				startActivityForResult(intent, 323);
			}
		});

		addContactIdleListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		};

		addContactActiveListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		};

		// updateCallState attaches this only when calls are up and transfer mode is on. It
		// transfers the current call to the untrimmed address text, does nothing when there is no
		// current call, and clears the static flag afterwards.
		transferListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Core core = LinphoneManager.getCore();
				Call currentCall = core.getCurrentCall();
				if (currentCall == null) {
					return;
				}
				
				LinphoneManager.getCore().transferCall(currentCall,addressField.getText().toString());
				transferMode = false;
			}
		};
		
		// A long press on the zero key inserts "+", and a short press inserts "0"; returning true
		// consumes the long press.
		digit0Button.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				appendDigit("+");
				return true;
			}
		});
		digit0Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				appendDigit("0");
			}
		});

		// Each keypad listener inserts its character at the cursor through appendDigit.
		digit1Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				appendDigit("1");
			}
		});
		digit2Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				appendDigit("2");
			}
		});
		digit3Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				appendDigit("3");
			}
		});
		digit4Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				appendDigit("4");
			}
		});
		digit5Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				appendDigit("5");
			}
		});
		digit6Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				appendDigit("6");
			}
		});
		digit7Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				appendDigit("7");
			}
		});
		digit8Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				appendDigit("8");
			}
		});
		digit9Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				appendDigit("9");
			}
		});
		
		starButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				appendDigit("*");
			}
		});
		hashButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				appendDigit("#");
			}
		});

		//Change cursor of numpad.
		addressField.setRawInputType(InputType.TYPE_CLASS_TEXT);
		addressField.setTextIsSelectable(true);
        // Sets TextView's private cursor-drawable field through reflection so the field shows the
        // custom cursor; any failure is swallowed and the default cursor stays.
        try {
             Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
              mCursorDrawableRes.setAccessible(true);
              mCursorDrawableRes.set(addressField, R.drawable.cursordrawable);
          }catch (Exception e){}

		//Long click on textbox for paste option.
		registerForContextMenu(addressField);
		addressField.setFocusable(true);

	    // Opens the copy/paste context menu explicitly on a long press and returns true to consume
	    // the press.
	    addressField.setOnLongClickListener(new View.OnLongClickListener()
	      {

	          @Override
	          public boolean onLongClick(View v)
	          {
	        	  getActivity().openContextMenu(addressField);
	              return true;
	          }
	      });


	    //when Focus lost hide keyboard.
	    addressField.setOnFocusChangeListener(new View.OnFocusChangeListener() {           

	        @Override
	        public void onFocusChange(View v, boolean hasFocus) {

	            // Runs on every focus change, gained or lost; getCurrentFocus can be null, and the
	            // resulting exception is caught and printed.
	            try{

	            	InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);    
	            	imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
	            }
	            catch(Exception e)
	            {
	            	e.printStackTrace();
	            }

	        }
	    });
		
		updateCallState(transferMode);

		// Arguments carry "SipUri" and, optionally, "DisplayName" and "PhotoUri"; each optional
		// value is applied only when it is present.
		if (getArguments() != null) {
			clearOnResume = false;
			String sipUri = getArguments().getString("SipUri");
			String displayName = getArguments().getString("DisplayName");
			String pictureUri = getArguments().getString("PhotoUri");
			addressField.setText(sipUri);
			if (displayName != null) addressField.setDisplayedName(displayName);
			if (pictureUri != null) addressField.setPictureUri(Uri.parse(pictureUri));
		}
			// Created here because refreshBalance and CreditBalanceTask.onPostExecute use it, and
			// onPostExecute calls it without a null check.
			progressDialog = new ProgressDialog(getActivity());
			// A non-empty stored number replaces any SIP URI from the arguments, with the cursor
			// at its end; onResume applies it again and then clears it.
			String selectedNumber = settings.getSelectedNumber().get("SelectedNumber");
			if (!selectedNumber.isEmpty()) {
				addressField.setText(selectedNumber);
				addressField.setSelection(selectedNumber.length());
			}
			try{

				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
			}catch (Exception e){
				e.printStackTrace();

			}

		updateCountryFlag();
		// Registration is stored as the string "true". When it is set, the cached balance shows
		// as, for example, "30 mins"; otherwise the balance views are hidden and the status reads
		// "Not Registered".
		String status = settings.getAccountInfo().get("SipRegister");
		String sipBalance = settings.getAccountInfo().get("SipBalance");
		if(statusText!=null) {
			if (status.equals("true")) {
				creditBalanceText.setVisibility(View.VISIBLE);
				creditCountryText.setVisibility(View.VISIBLE);
				dropdownIcon.setVisibility(View.VISIBLE);
				creditBalanceText.setText(sipBalance + " mins");
			} else {
				creditBalanceText.setVisibility(View.GONE);
				creditCountryText.setVisibility(View.GONE);
				dropdownIcon.setVisibility(View.GONE);
				statusText.setText("Not Registered");
				statusText.setTextColor(getResources().getColor(R.color.colorI));
				statusIcon.setImageResource(R.drawable.not_registered);
				creditBalanceText.setText("0 mins");
			}
		}
		// Tapping the balance starts a new DialerActivity and finishes the current host activity.
		creditBalanceText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 Intent intent = new Intent(getActivity(), DialerActivity.class);
				 startActivity(intent);
				 getActivity().finish();
			}
		});
			// The intro prompt appears only while it has not been shown and the account is
			// registered. Pressing the target or dismissing the prompt both mark it shown and
			// restart DialerActivity with the extra "hide" set to "true".
			if (!settings.isIntroShown()) {
				if(status.equals("true")) {
					MaterialTapTargetPrompt.Builder promptBuilder = new MaterialTapTargetPrompt.Builder(getActivity());
					promptBuilder.setTarget(creditCountryText);
					promptBuilder.setFocalColour(getResources().getColor(R.color.colorH));
					promptBuilder.setBackgroundColour(getResources().getColor(R.color.primary));
					promptBuilder.setPrimaryTextSize(35.0F);
					promptBuilder.setFocalRadius(30.0F);
					promptBuilder.setPrimaryText("Choose the destination Country here to know your remaining call balance");
					promptBuilder.setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
						@Override
						public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
							if (state == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED) {
								settings.setIntroShown(true);
								Intent intent = new Intent(getActivity(), DialerActivity.class);
								intent.putExtra("hide", "true");
								startActivity(intent);
								getActivity().finish();
							}

							if (state == MaterialTapTargetPrompt.STATE_DISMISSED) {
								settings.setIntroShown(true);
								Intent intent = new Intent(getActivity(), DialerActivity.class);
								intent.putExtra("hide", "true");
								startActivity(intent);
								getActivity().finish();
							}
						}
					});
					promptBuilder.show();
				}

			}




		// A list popup anchored to the toolbar offers the same three countries as
		// showCountryDialog, through CountryAdapter.
		final Toolbar toolbar = view.findViewById(R.id.toolbar);
		countryPopup = new ListPopupWindow(getActivity());
		countryPopup.setAdapter(new CountryAdapter());
		countryPopup.setAnchorView(toolbar);
		countryPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		countryPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		countryPopup.setModal(true);
		// The row position is stored as the country index, so the rows must keep the order 0
		// India, 1 Pakistan, 2 Bangladesh; the balance is then refetched with a progress dialog.
		countryPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
					case 0:
						settings.setCreditCountry(0);
						refreshBalance(true);
						break;
					case 1:
						settings.setCreditCountry(1);
						refreshBalance(true);
						break;
					case 2:
						settings.setCreditCountry(2);
						refreshBalance(true);
						break;
				}
				countryPopup.dismiss();
			}
		});

		// The country code, the flag and the dropdown arrow each open the same country dialog.
		creditCountryText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCountryDialog();
			}
		});

		creditCountryFlag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCountryDialog();
			}
		});

		dropdownIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCountryDialog();
			}
		});


		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Resets "PreviousActivity" on the host intent, so the next onResume may redirect to a
		// call screen unless something sets the extra to 1 first.
		getActivity().getIntent().putExtra("PreviousActivity", 0);
		super.onPause();

	}

	/**
	 * Supplies three fixed rows whose positions match the country indices used by
	 * updateCountryFlag and the request in CreditBalanceTask.
	 */
	public class CountryAdapter extends BaseAdapter {
		public class ViewHolder{
			public TextView nameText;
			public ImageView flagImage;
		}
		private LayoutInflater layoutInflater = null;
		public CountryAdapter() {
			layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		/**
		 * The item and its id are the position itself.
		 */
		public Object getItem(int position){
			return position;
		}
		public long getItemId(int position){
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates tabitem only when there is no view to reuse, and caches its child views in
			// the view's tag for later reuse.
			if(convertView==null){
				convertView = layoutInflater.inflate(R.layout.tabitem, null);
				holder = new ViewHolder();
				holder.nameText = convertView.findViewById(R.id.name);
				holder.flagImage = convertView.findViewById(R.id.flag);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}

			if (position == 0) {
				holder.nameText.setText("India");
				holder.flagImage.setImageResource(R.drawable.ind_flag);
			} else if (position == 1) {
				holder.nameText.setText("Pakistan");
				holder.flagImage.setImageResource(R.drawable.pak_flag);
			} else if (position == 2) {
				holder.nameText.setText("Bangladesh");
				holder.flagImage.setImageResource(R.drawable.ban_flag);
			}
			return convertView;
		}
		@Override
		public int getCount() {
			// Must stay equal to the number of position branches in getView and in the popup's
			// click listener.
			return 3;
		}

	}




	/**
	 * Polls registration, resets the address field, refreshes call state and cached balance views,
	 * and starts the Linphone service when needed. It then syncs the proxy flag, may redirect to a
	 * call screen, starts balance requests and applies pending tunnel settings.
	 */
	@Override
	public void onResume() {
		super.onResume();
		new RegistrationCheckTask().execute();
		Log.e("statuschanged" ,"1");
		// The field is cleared on every resume except the first one after arguments were passed.
		if (clearOnResume) {
			addressField.setText("");
		} else {
			clearOnResume = true;
		}

		updateCallState(transferMode);

		String selectedNumber = settings.getSelectedNumber().get("SelectedNumber");
		if (!selectedNumber.isEmpty()) {
			addressField.setText(selectedNumber);
			addressField.setSelection(selectedNumber.length());
		}
		// Cleared after use, so the stored number fills the field only once.
		settings.setSelectedNumber("");

		try {

			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
		}catch (Exception e){
			e.printStackTrace();

		}

		// An unregistered account hides the balance views and sets the loading-credit text
		// followed by " mins".
		String status = settings.getAccountInfo().get("SipRegister");
		String sipBalance = settings.getAccountInfo().get("SipBalance");
		if(statusText!=null) {
			if (status.equals("true")) {
				creditBalanceText.setVisibility(View.VISIBLE);
				creditCountryText.setVisibility(View.VISIBLE);
				dropdownIcon.setVisibility(View.VISIBLE);
				creditBalanceText.setText(sipBalance + " mins");
			} else {
				statusText.setText("Not Registered");
				statusText.setTextColor(getResources().getColor(R.color.colorI));
				statusIcon.setImageResource(R.drawable.not_registered);
				creditBalanceText.setVisibility(View.GONE);
				dropdownIcon.setVisibility(View.GONE);
				creditCountryText.setVisibility(View.GONE);
				creditBalanceText.setText(getString(R.string.loading_credit) + " mins");
			}
		}
		// Applies the registered state again without depending on statusText, so the balance still
		// shows when the host activity has no status view.
		if(creditBalanceText!=null) {
			String reg = settings.getAccountInfo().get("SipRegister");
			if (reg.equals("true")) {
				creditBalanceText.setVisibility(View.VISIBLE);
				creditCountryText.setVisibility(View.VISIBLE);
				dropdownIcon.setVisibility(View.VISIBLE);
				creditBalanceText.setText(sipBalance + " mins");
			}
		}

		// Starts LinphoneService whenever it reports it is not ready.
		if (!LinphoneService.isReady()) {
			getActivity().startService(new Intent(Intent.ACTION_MAIN).setClass(getActivity(), LinphoneService.class));
		}

		// Proxy enforcement stays on only when it was on and the core has a default proxy config;
		// for example, enforcement on with no proxy config turns it off.
		if (SettingsManager.getInstance().isProxyEnforced() && LinphoneManager.getCore().getDefaultProxyConfig()!=null) {
			SettingsManager.getInstance().setProxyEnforced(true);
		} else {
			SettingsManager.getInstance().setProxyEnforced(false);
		}
		LinphoneManager.getInstance().refresh();

		// Redirects unless the host intent's "PreviousActivity" is 1 or skipRedirect is set. Only
		// the first call is checked: an incoming call opens the incoming screen, an outgoing init,
		// progress or ringing call opens the outgoing screen, and any other state goes through
		// launchOutgoingCall.
		if (getActivity().getIntent().getIntExtra("PreviousActivity", 0) != 1 && !skipRedirect) {
			Call[] calls = LinphoneManager.getCore().getCalls();
			if(calls.length > 0) {
				Call call = calls[0];
				Call.State callState = call.getState();
				if(callState == Call.State.IncomingReceived) {
					Intent intent = new Intent(getActivity(), CallIncomingActivity.class);
					startActivity(intent);
				} else if(callState == Call.State.OutgoingInit
						|| callState == Call.State.OutgoingProgress
						|| callState == Call.State.OutgoingRinging) {
					Intent intent = new Intent(getActivity(), CallOutgoingActivity.class);
					startActivity(intent);
				} else {
					launchOutgoingCall(call);
				}
			}
		}
		skipRedirect = false;
		if(settings!=null){
			if(networkChecker!=null && networkChecker.isConnected()){
				balanceTask = new CreditBalanceTask();
				if (balanceTask.getStatus() == AsyncTask.Status.RUNNING) {
					balanceTask.cancel(true);
					balanceTask.execute();
				} else {
					balanceTask.execute();
				}
			}
		}
		// Copies the stored tunnel address and port into SettingsManager once, then clears the
		// flag; the flag stays set when SettingsManager.getInstance() returns null, so the next
		// resume tries again.
		if(settings.isTunnelSwitched()) {
			int tunnelPort = settings.getTunnelPort().get("tunnelport");
			String tunnelIp = settings.getTunnelIp().get("tunnelip");
			SettingsManager settingsManager = SettingsManager.getInstance();

			if(settingsManager!=null) {
				settingsManager.setTunnelIp(tunnelIp);
				settingsManager.setTunnelPort(tunnelPort);
				settings.setTunnelSwitched(false);
			}
		}
    updateCountryFlag();
    refreshBalance(false);
	}

	/**
	 * Closes an open country dialog, then fetches the balance only when the network checker
	 * reports a connection; while offline it neither shows a progress dialog nor sends a request.
	 */
	private void refreshBalance(boolean showProgress) {
		if(countryDialog!=null){
			if(countryDialog.isShowing())
				countryDialog.dismiss();
		}
		// The non-cancelable progress dialog shown when showProgress is true is dismissed in
		// CreditBalanceTask.onPostExecute.
		if(networkChecker!=null && networkChecker.isConnected()){
			if(progressDialog!=null && showProgress) {
				progressDialog.setMessage("please wait...");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			balanceTask = new CreditBalanceTask();
			if (balanceTask.getStatus() == AsyncTask.Status.RUNNING) {
				balanceTask.cancel(true);
				balanceTask.execute();
			} else {
				balanceTask.execute();
			}
		}
	}

	/**
	 * Modifies the call button's state by inspecting the state of the call and transfer modes.
	 * The transfer mode is read from the intent which started this activity. If there are ongoing
	 * calls and it is in transfer mode, add a listener which allow the user to transfer its current
	 * call to the given sip address.
	 */
	public void updateCallState(boolean isTransfer) {
		// The transfer flag comes from the host intent's "Transfer" extra, defaulting to false.
		transferMode = getActivity().getIntent().getBooleanExtra("Transfer", false);
		Core core = LinphoneManager.getCore();
		// Returns before changing any button when the core is missing, so updateAddContactEnabled
		// is not called either.
		if (core == null) {
			return;
		}
		// With calls up, the call button shows transfer with transferListener in transfer mode, or
		// add-call with its default listener otherwise, and the add-contact button becomes a
		// back-to-call button.
		if (core.getCallsNb() > 0) {
			if (transferMode) {
				callButton.setImageResource(R.drawable.call_transfer);
				callButton.setExternalClickListener(transferListener);
			} else {
				callButton.setImageResource(R.drawable.call_add);
				callButton.resetClickListener();
			}
			addContactButton.setEnabled(true);
			addContactButton.setImageResource(R.drawable.call_alt_back);
			addContactButton.setOnClickListener(addContactActiveListener);
		} else {
			callButton.setImageResource(R.drawable.call_audio_start);

			addContactButton.setEnabled(false);
			addContactButton.setImageResource(R.drawable.contact_add_button);
			addContactButton.setOnClickListener(addContactIdleListener);
		}
		
		// Overrides the enabled state set above. For example, with no calls and "123" typed, the
		// add-contact button ends up enabled even though the branch above disabled it.
		updateAddContactEnabled();
	}

	/**
	 * Marks the window's soft input as hidden and also hides the keyboard for the focused view;
	 * the exception raised when no view has focus is swallowed.
	 */
	public void hideKeyboard(){
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		try {
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {
		}
	}

	/**
	 * Builds a new non-cancelable dialog on every call but shows it only when none is already
	 * shown. Each choice clears the guard, closes the dialog, hides the keyboard, stores the index
	 * and refetches the balance with a progress dialog.
	 */
	private   void showCountryDialog() {
		CharSequence[] countries = {"India", "Pakistan", "Bangladesh" };
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);
		builder.setItems(countries, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case 0:
						countryDialogShown = false;
						dialogInterface.dismiss();
						dialogInterface.cancel();
						countryDialog.dismiss();
						hideKeyboard();
						settings.setCreditCountry(0);
						refreshBalance(true);
						break;
					case 1:
						countryDialogShown = false;
						dialogInterface.dismiss();
						dialogInterface.cancel();
						countryDialog.dismiss();
						hideKeyboard();
						settings.setCreditCountry(1);
						refreshBalance(true);
						break;
					case 2:
						countryDialogShown = false;
						dialogInterface.dismiss();
						dialogInterface.cancel();
						countryDialog.dismiss();
						hideKeyboard();
						settings.setCreditCountry(2);
						refreshBalance(true);
						break;
				}
			}
		});
		countryDialog = builder.create();
		// The guard is set only here, when a dialog is actually shown.
		if (!countryDialogShown){
			countryDialog.show();
			countryDialogShown = true;
		}
	}

	/**
	 * Enable the add contact button if there is an ongoing call
	 * or something written in the address field.
	 */
	public void updateAddContactEnabled() {
		addContactButton.setEnabled(LinphoneManager.getCore().getCallsNb() > 0 || !addressField.getText().toString().equals(""));
	}
	
	public void appendDigit(String digit) {
		// Inserts at the selection start and falls back to the end when there is no selection; a
		// selection is not replaced. For example, "123" with "2" selected (start 1) plus "9" gives
		// "1923".
		int start = addressField.getSelectionStart();
		if (start == -1) {
			start = addressField.length();
		}

		if (start >= 0) {
			addressField.getEditableText().insert(start, digit);
		}
	}

	/**
	 * Opens the outgoing-call screen with request code 1.
	 */
	public void launchOutgoingCall(Call call) {
		Intent outgoing = new Intent(getActivity(), CallOutgoingActivity.class);
		startActivityForResult(outgoing, 1);
	}

	/**
	 * doInBackground does no work, so each run only posts onPostExecute to the UI thread; polling
	 * repeats with no delay between runs.
	 */
	class RegistrationCheckTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			try {
				// A missing default proxy config or status view throws here; the empty catch then
				// ends the polling without a retry.
				if (LinphoneManager.getCore().getDefaultProxyConfig().getState() == RegistrationState.Ok) {
					statusText.setText("Registered");
					statusIcon.setImageResource(R.drawable.registered);
				} else {
					// Keep polling until the registration succeeds
					new RegistrationCheckTask().execute();
				}
			} catch (Exception e) {
			}
		}

		@Override
		protected Void doInBackground(Void... voids) {
			return null;
		}
	}
	
	 /**
	  * doInBackground POSTs the account and destination country to the rates endpoint and returns
	  * the response body; onPostExecute parses it as JSON and updates the stored and shown
	  * balance.
	  */
	 class CreditBalanceTask extends AsyncTask<Object, String, String> {
		@Override
		protected void onPostExecute(String result) {
			// The progress dialog is closed before parsing, whatever the result.
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			// A failed request yields "", which passes this check but makes the JSONObject
			// constructor throw JSONException, so nothing is updated.
			if(result!=null) {

				JSONObject jsonrespObj = null;
				try {
					jsonrespObj = new JSONObject(result);
					if (jsonrespObj.getString("status").equals("success")) {
						String minutesAllowed = jsonrespObj.getString("minutesAllowed");
						updateCountryFlag();
						// minutesAllowed must be an integer string; for example "45" is stored as
						// SipBalance "45" and shown as "45 mins", but only while registration is
						// "true".
						int balance = Math.round(Integer.valueOf(minutesAllowed));
						String reg = settings.getAccountInfo().get("SipRegister");
						if (reg.equals("true")) {
							settings.setSipBalance(balance + "");
							settings.setCallMade(false);
							if (creditBalanceText != null) {
								creditBalanceText.setVisibility(View.VISIBLE);
								creditCountryText.setVisibility(View.VISIBLE);
								dropdownIcon.setVisibility(View.VISIBLE);
								creditBalanceText.setText(balance + " mins");
							}
						}
					} else {
            // Of the failure responses, only the message "Not allowed to make call" (any case)
            // sets the balance to 0; other failures keep the previous balance, and a missing
            // "message" key throws JSONException, which is caught.
            updateCountryFlag();
            if (jsonrespObj.getString("message").equalsIgnoreCase("Not allowed to make call")) {
							settings.setSipBalance(0 + "");
							settings.setCallMade(false);
							if (creditBalanceText != null) {
								creditBalanceText.setVisibility(View.VISIBLE);
                creditCountryText.setVisibility(View.VISIBLE);
								dropdownIcon.setVisibility(View.VISIBLE);
								creditBalanceText.setText("0 mins");
							}
            }
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
				super.onPostExecute(result);
			
		}
		
	 	@Override
		protected String doInBackground(Object... params) {
	        BufferedReader reader = null;
	        HttpURLConnection conn = null;
	        try {

				String urlstring = "";
				String mainIp = settings.getSwitchIp().get("switchip").toLowerCase();
				if (mainIp.contains("http")) {
					if (settings.getSwitchPort().get("switchport") == 0) {
						urlstring =
								settings.getSwitchIp().get("switchip") + "/";
					} else {
						urlstring = settings.getSwitchIp().get("switchip") + ":" +
								String.valueOf(settings.getSwitchPort().get("switchport")) + "/";
					}
				} else {
					if (settings.getSwitchPort().get("switchport") == 0) {
						urlstring = "https://" +
								settings.getSwitchIp().get("switchip") + "/";
					} else {
						urlstring = "https://" +
								settings.getSwitchIp().get("switchip") + ":" +
								String.valueOf(settings.getSwitchPort().get("switchport")) + "/";
					}

				}
				urlstring = urlstring+ "getRatesDetailsJson.jsp?";
				String subscriberId = settings.getAccountInfo().get("SubscriberId");
				String password = settings.getAccountInfo().get("Password");
				int country = settings.getCreditCountry().get("creditcountry");
				// Dialing prefix of the selected destination country
				String destinationId = country == 0 ? "91" : country == 1 ? "9234" : "8801";
				// The form fields are URL-encoded as UTF-8 and joined with "&", then sent as the
				// POST body; userId repeats subscriberId.
				String data = URLEncoder.encode("actionId", "UTF-8") + "="
						+ URLEncoder.encode("getRatesDetailsWithPassword", "UTF-8");
				data = data + "&" + URLEncoder.encode("subscriberId", "UTF-8") + "="
						+ URLEncoder.encode(subscriberId, "UTF-8");
				data = data + "&" + URLEncoder.encode("destinationId", "UTF-8") + "="
						+ URLEncoder.encode(destinationId, "UTF-8");
				data = data + "&" + URLEncoder.encode("password", "UTF-8") + "="
						+ URLEncoder.encode(password, "UTF-8");
				data = data + "&" + URLEncoder.encode("userId", "UTF-8") + "="
						+ URLEncoder.encode(subscriberId, "UTF-8");

	            // The body is written and the writer closed before the response is read.
	            URL url = new URL(urlstring);
	            conn = (HttpURLConnection) url.openConnection();
	            conn.setRequestMethod("POST");
	            conn.setDoOutput(true);

	            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
	            wr.write(data);
	            wr.flush();
	            wr.close();

	            // Get the server response 
	            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	            // Every response line is appended with a trailing newline, so the result is the
	            // whole body.
	            StringBuilder sb = new StringBuilder();
	            String line = null;
	            
	            while ((line = reader.readLine()) != null) {
	                sb.append(line + "\n");
	            }

	            return sb.toString();

	        } catch (Exception ex) {
	            // Any failure, including an HTTP error status on reading, returns "" instead of
	            // null.
	            ex.printStackTrace();
	            return "";
	        } finally {
	            // The reader is closed and the connection disconnected on every path, and errors
	            // while closing are ignored.
	            try {
	                if (reader != null) reader.close();
	                if (conn != null) conn.disconnect();
	            } catch (Exception ex) {}
	        }
	 	}
	}
}
