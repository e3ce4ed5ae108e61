/*
 * Lets the signed-in user change their PIN and, separately, upload and share the app's log
 * collection. The update button validates the three PIN fields. It builds a JSON request from them
 * plus the mobile number and country code in the stored account info, and runs a ChangePinTask
 * that posts it to the change-pin URL. The task writes its outcome into responseJson,
 * responseStatus and responseMessage on a background thread, and onPostExecute reads them back to
 * choose the result dialog. The log-upload listener is added to the core in onResume and removed
 * in onPause, so upload results arrive only while this screen is in the foreground.
 */
package org.linphone.navigation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.LinphoneManager;
import org.linphone.activities.DialerActivity;
import org.linphone.core.Call;
import org.linphone.core.ChatMessage;
import org.linphone.core.ChatRoom;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.linphone.core.tools.Log;
import org.mlimox.R;

public class ChangePinActivity extends AppCompatActivity {
    /**
     * requestJson is filled by the update button before the task starts, and responseJson is
     * overwritten by each task run, so both describe only the latest request.
     */
    JSONObject responseJson, requestJson;
    ProgressDialog progressDialog;String changePinUrl;
    Button updateButton;
    /**
     * Parsed from the response in doInBackground and not reset between runs.
     */
    String responseStatus, responseMessage;
    ImageView backButton;
    CoreListenerStub coreListener;
    PreferenceStore prefs;
    ChangePinTask changePinTask;

    /**
     * Leaving this screen, through either the system back key or the back image, starts
     * DialerActivity and finishes this one.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, DialerActivity.class);
        startActivity(intent);
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pin);
        prefs = new PreferenceStore(this);
        // Initialize the backButton
        backButton = findViewById(R.id.back);

        // Set an OnClickListener for the backButton to handle back navigation
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed(); // Trigger the onBackPressed method of the activity
            }
        });

        changePinUrl = prefs.getBaseUrl().get("baseurl") + "/api/change-pin";
        updateButton = findViewById(R.id.update);
        TextView oldpinhint = findViewById(R.id.oldpinhint);
        final EditText oldpinEt = findViewById(R.id.edt_otp01);
        TextView newpinhint = findViewById(R.id.pinhint);
        final EditText newpinEt = findViewById(R.id.edt_otp1);
        TextView renewpinhint = findViewById(R.id.repinhint);
        final EditText renewpinEt = findViewById(R.id.edt_otp11);

        updateButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                String oldpin = oldpinEt.getText().toString();
                                                String newpin = newpinEt.getText().toString();
                                                String renewpin = renewpinEt.getText().toString();

                                                // Fields are checked in screen order and only the
                                                // first empty one is flagged. Each branch clears the
                                                // other two errors so that a single message shows at
                                                // a time.
                                                if (oldpinEt.getText().toString().length() == 0) {
                                                    oldpinhint.setError("Enter you old PIN");
                                                    newpinhint.setError(null);
                                                    renewpinhint.setError(null);
                                                } else if (newpinEt.getText().toString().length() == 0) {
                                                    newpinhint.setError("Enter you New PIN");
                                                    renewpinhint.setError(null);
                                                    oldpinhint.setError(null);
                                                } else if (renewpinEt.getText().toString().length() == 0) {
                                                    renewpinhint.setError("Re-enter PIN");
                                                    newpinhint.setError(null);
                                                    oldpinhint.setError(null);
                                                } else if (newpin.equalsIgnoreCase(renewpin)) {

                                                    try {
                                                        // Account details are read on each click, so the
                                                        // request uses the values stored at that moment.
                                                        PreferenceStore store = new PreferenceStore(ChangePinActivity.this);
                                                        String mobileNumber = store.getAccountInfo().get("MobNumber");
                                                        String countryCode = store.getAccountInfo().get("CountryCode");


                                                        requestJson = new JSONObject();
                                                        // The server receives the old PIN as pin_number and
                                                        // the new one as new_pin_number, together with the
                                                        // category id from string resources and the
                                                        // account's country code and mobile number.
                                                        requestJson.put("category_id", getString(R.string.category_id));
                                                        requestJson.put("country_code", countryCode);
                                                        requestJson.put("mobile_number", mobileNumber);
                                                        requestJson.put("pin_number", oldpin);
                                                        requestJson.put("new_pin_number", newpin);


                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    // A new task is created for each click because an
                                                    // AsyncTask instance can be executed only once.
                                                    changePinTask = new ChangePinTask();
                                                    if (changePinTask.getStatus() == AsyncTask.Status.RUNNING) {
                                                        changePinTask.cancel(true);
                                                        changePinTask.execute(changePinUrl);
                                                    } else {
                                                        changePinTask.execute(changePinUrl);
                                                    }
                                                } else {
                                                    Toast.makeText(ChangePinActivity.this, "PIN mismatch found!", Toast.LENGTH_SHORT).show();
                                                    renewpinhint.setError("PIN mismatch found");
                                                    newpinhint.setError(null);
                                                    oldpinhint.setError(null);
                                                }
                                            }
                                        }
        );


        Button sendLog = findViewById(R.id.send_log);
        sendLog.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getCore() may return null, and the upload is then skipped without any
                        // message.
                        Core core = LinphoneManager.getCore();
                        if (core != null) {
                            core.uploadLogCollection();
                        }
                    }
                });


        // Only the log-upload callback acts. The call, chat and registration overrides are empty,
        // so those events are ignored on this screen.
        coreListener =
                new CoreListenerStub() {
                    @Override
                    public void onLogCollectionUploadStateChanged(
                            Core core,
                            Core.LogCollectionUploadState state,
                            String info) {
                        Log.d(
                                "[Main Activity] Log upload state: "
                                        + state.toString()
                                        + ", info = "
                                        + info);
                        // On Delivered, info holds the uploaded logs URL, which is copied to the
                        // clipboard and then offered for sending by mail. Other states are only
                        // logged.
                        if (state == Core.LogCollectionUploadState.Delivered) {
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("Logs url", info);
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(
                                    ChangePinActivity.this,
                                    getString(R.string.logs_url_copied_to_clipboard),
                                    Toast.LENGTH_SHORT)
                                    .show();

                            shareLogs(info);
                        }
                    }

                    @Override
                    public void onCallStateChanged(
                            Core core,
                            Call call,
                            Call.State state,
                            String message) {
                    }

                    @Override
                    public void onChatRoomRead(Core core, ChatRoom room) {
                    }

                    @Override
                    public void onMessageReceived(Core core, ChatRoom room, ChatMessage message) {
                    }

                    @Override
                    public void onMessageReceivedUnableDecrypt(Core core, ChatRoom room, ChatMessage message) {
                    }

                    @Override
                    public void onRegistrationStateChanged(
                            Core core,
                            ProxyConfig proxyConfig,
                            RegistrationState state,
                            String message) {
                    }
                };

    }

    /**
     * Runs the change-pin POST off the UI thread. onPreExecute shows a blocking progress dialog,
     * doInBackground posts requestJson and parses the reply, and onPostExecute dismisses the
     * dialog and shows the outcome. Every outcome dialog leads back to DialerActivity.
     */
    private class ChangePinTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            // Spaces and line breaks are encoded as %20 before posting, and other characters are
            // passed unchanged.
            String url = params[0].replace(" ", "%20");
            url = url.replace("\n", "%20");
            responseJson = JsonHttpClient.post(url, requestJson);
            // A null response means the request failed. If "status" or "message" is missing, the
            // error is logged and the field keeps its value from the previous call, or null on the
            // first call, which counts as no success.
            if (responseJson != null) {
                try {
                    responseStatus = responseJson.getString("status");
                    responseMessage = responseJson.getString("message");
                } catch (JSONException e) {
                    android.util.Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user cannot dismiss it and tap update again while a request
            // is running.
            progressDialog = new ProgressDialog(ChangePinActivity.this);
            progressDialog.setMessage("please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            progressDialog.dismiss();

            if (responseJson != null) {
                // Success requires the status field to be exactly the string "true". Any other
                // value, including null when no status was parsed, shows the server's message
                // instead.
                if ("true".equals(responseStatus)) {
                    showMessageDialog("PIN changed sucessfully!", getString(R.string.app_name) + " Success");

                } else {
                    showMessageDialog(responseMessage, getString(R.string.app_name) + " Warning");
                }
            } else {
                showMessageDialog("Please try after sometime...", getString(R.string.app_name) + " Warning");
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The listener was already removed in onPause, which runs before onDestroy. Dropping the
        // reference releases the anonymous listener and the activity it holds.
        coreListener = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Core core = LinphoneManager.getCore();
        if (core != null) {
            // This pairs with the add in onResume, so the core holds no reference to the listener
            // while the activity is paused.
            core.removeListener(coreListener);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {

        Core core = LinphoneManager.getCore();
        if (core != null) {
            core.addListener(coreListener);
        }
        super.onResume();
    }

    /**
     * Displays the alert dialog
     *
     * @param message
     * @param title
     */
    private void showMessageDialog(String message, String title) {
        // The dialog is not cancelable, so the only way out is OKAY, which opens DialerActivity
        // and finishes this screen whatever the result was.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton("OKAY",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent i = new Intent(ChangePinActivity.this, DialerActivity.class);
                        startActivity(i);
                        finish();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Shares the uploaded logs url by mail.
     *
     * @param url the logs url
     */
    private void shareLogs(String url) {
        String appName = getString(R.string.app_name);
        // Sent as a mail with the bug-report address from resources, the app name in the subject
        // and the logs URL as body. The application/zip type decides which apps the chooser lists.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(
                Intent.EXTRA_EMAIL, new String[]{getString(R.string.about_bugreport_email)});
        intent.putExtra(Intent.EXTRA_SUBJECT, appName + " Logs");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        intent.setType("application/zip");
        try {
            startActivity(Intent.createChooser(intent, "Send mail..."));
        } catch (ActivityNotFoundException e) {
            Log.e(e);
        }
    }
}
