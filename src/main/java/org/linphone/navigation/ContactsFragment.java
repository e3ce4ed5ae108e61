/*
 * Shows the stored call history as a list. onCreateView wires the views into static fields and
 * calls refreshList, which copies each history entry into contactEntries and installs a new
 * ContactAdapter, or shows "No call history!" when there are none. Tapping a row hands its number
 * to the dial page of the ViewPager. Each row's delete button asks for confirmation, deletes the
 * entry through callHistoryManager and calls refreshList again. The static fields let the static
 * refreshList and the static nested adapter reach the same state, so onCreateView must run before
 * either is used.
 */
package org.linphone.navigation;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.linphone.views.AddressText;
import org.mlimox.R;

public class ContactsFragment extends Fragment {
    /**
     * These static fields stay null until onCreateView assigns them, and each new view creation
     * overwrites what an earlier instance set.
     */
    static ListView contactsList;
    EditText searchField;
    ImageView addButton;
    static Context context;
    static ContactAdapter contactAdapter;
    static ArrayList<CallLogEntry> contactEntries ;
    static TextView emptyView;
    static CallHistoryManager callHistoryManager;
    PreferenceStore preferenceStore;

    /**
     * A null or empty history hides the list and shows the empty message. Otherwise each entry's
     * name, number, time and photo URI are copied into new CallLogEntry objects. This throws
     * NullPointerException if called before onCreateView has set the static fields.
     */
    public static void refreshList() {
        List<CallLogEntry> history = callHistoryManager.getHistory();

        if (history!= null) {
            if (history.size()==0){
                emptyView.setVisibility(View.VISIBLE);
                contactsList.setVisibility(View.GONE);
                emptyView.setText("No call history!");
            }else{

                emptyView.setVisibility(View.GONE);
                contactsList.setVisibility(View.VISIBLE);
                // The list is cleared and refilled rather than replaced, because the click
                // listener indexes this same list by row position.
                contactEntries.clear();
                for (int i = 0; i < history.size(); i++) {
                    CallLogEntry entry = new CallLogEntry();
                    entry.setName(history.get(i).getName());
                    entry.setNumber(history.get(i).getNumber());
                    entry.setTime(history.get(i).getTime());
                    entry.setPhotoUri(history.get(i).getPhotoUri());
                    contactEntries.add(entry);
                }
                // A new adapter is built on each refresh instead of notifying the old one. It
                // shares contactEntries, so an adapter position always matches the list index.
                contactAdapter = new ContactAdapter( contactEntries, context);
                contactsList.setAdapter(contactAdapter);
            }
        } else {
            emptyView.setVisibility(View.VISIBLE);
            contactsList.setVisibility(View.GONE);
            emptyView.setText("No call history!");

        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.contacts, container, false);

        // The list and the history manager must exist before refreshList runs at the end of this
        // method.
        contactEntries = new ArrayList<CallLogEntry>();
        callHistoryManager  = new CallHistoryManager(getActivity());
        contactsList = view.findViewById(R.id.contacts_list);
        emptyView = view.findViewById(R.id.empty);
        searchField = view.findViewById(R.id.key);
        addButton = view.findViewById(R.id.addfab);
        // The activity serves as the context for inflating rows and for building the delete
        // dialog.
        context = getActivity();
        // This screen reuses the contacts layout but hides its search field and add button.
        searchField.setVisibility(View.GONE);
        addButton.setVisibility(View.GONE);
        preferenceStore = new PreferenceStore(getActivity());
        // Fills the list once here; onResume refreshes it again on every return to the fragment.
        refreshList();

        // Tapping a row stores its number with spaces removed, switches the pager to page 0 and
        // puts the number into the address field there. For example, "+1 555 0100" becomes
        // "+15550100".
        contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override

            public void onItemClick(final AdapterView<?> parent, final View view,
                                    int position, final long id) {
                Log.e("search","here----------------" + " listener");

                String phoneNumber = contactEntries.get(position).getNumber();
                phoneNumber = phoneNumber.replace(" ","");
                preferenceStore.setSelectedNumber(phoneNumber);
                // The host activity must contain a ViewPager with id pager and an AddressText with
                // id address. findViewById returns null otherwise, and the next call would throw.
                ViewPager pager = getActivity().findViewById(R.id.pager);
                pager.setCurrentItem(0);
                AddressText addressField = getActivity().findViewById(R.id.address);
                addressField.setText(phoneNumber);

            }

        });
        return view;
    }
    /**
     * Row view references for ContactAdapter. Unlike ContactListAdapter's holder, it also covers
     * the date label and the delete button.
     */
    static class ContactViewHolder {
        TextView nameView;
        CheckBox checkBox;
        TextView numberView;
        TextView dateView;
        CircleImageView avatar;
        ImageView deleteButton;
        LinearLayout rootLayout;

    }
    /**
     * Static so that it can call the fragment's static refreshList and read callHistoryManager
     * without an enclosing fragment instance.
     */
    public static class ContactAdapter extends BaseAdapter{

        Context context;
        public  List<CallLogEntry> items;
        /**
         * A snapshot of items taken at construction; later changes to items do not reach it.
         */
        private ArrayList<CallLogEntry> itemsCopy;
        ContactViewHolder holder ;

        public ContactAdapter(List<CallLogEntry> items, Context context) {
            super();
            this.items = items;
            this.context = context;
            itemsCopy = new ArrayList<CallLogEntry>();
            itemsCopy.addAll(this.items);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewgroup) {
            if (view == null) {
                LayoutInflater vi = (LayoutInflater)
                        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                view = vi.inflate(R.layout.contactsview, null);
                Log.e("Inside", "here--------------------------- In view1");
            } else{
                Log.e("Inside", "here--------------------------- In view2");
            }
            // A fresh holder and fresh view lookups on each call; the view's tag carries the item,
            // not the holder.
            holder = new ContactViewHolder();
            holder.nameView = view.findViewById(R.id.name);
            holder.checkBox = view.findViewById(R.id.check);
            holder.numberView = view.findViewById(R.id.no);
            holder.dateView = view.findViewById(R.id.date);
            holder.avatar = view.findViewById(R.id.image);
            holder.deleteButton = view.findViewById(R.id.del);
            holder.rootLayout = view.findViewById(R.id.root);
            // Both adapters inflate the shared contactsview layout; this one turns on the date and
            // delete views for every row.
            holder.dateView.setVisibility(View.VISIBLE);
            CallLogEntry item = items.get(position);
            holder.nameView.setText(item.getName());
            holder.numberView.setText(item.getNumber());
            // getTime is parsed as epoch milliseconds; a non-numeric value throws
            // NumberFormatException and aborts the row.
            // 12-hour clock with AM/PM marker, such as "05-03-2024 , 02:07:09PM".
            holder.dateView.setText(formatDate(Long.valueOf(item.getTime()), "dd-MM-yyyy , hh:mm:ssa"));
            holder.deleteButton.setVisibility(View.VISIBLE);

            if (item != null ) {
                // A null URI, "nil", or any string of four characters or fewer shows the
                // placeholder. Longer strings are parsed with Uri.parse and loaded with
                // setImageURI, and any exception falls back to the placeholder. For example, ""
                // shows the placeholder, while a content URI string is loaded.
                if (item.getPhotoUri() != null) {
                    if (item.getPhotoUri().equals("nil")) {
                        holder.avatar.setImageResource(R.drawable.instead_user);
                    } else {
                        try {
                            if(item.getPhotoUri().length() > 4){
                                Uri myUri = Uri.parse(item.getPhotoUri());
                                holder.avatar.setImageURI(myUri);
                            }else {
                                holder.avatar.setImageResource(R.drawable.instead_user);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            holder.avatar.setImageResource(R.drawable.instead_user);
                        }
                    }

                } else {
                    holder.avatar.setImageResource(R.drawable.instead_user);
                }
            } else {
                holder.avatar.setImageResource(R.drawable.instead_user);
            }

            // A new listener is attached each time the row is bound, replacing the one from its
            // previous position, so the captured item is always the entry currently shown.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Do you want to delete this item?");
                    // Not cancelable, so the dialog closes only through Yes or No.
                    builder.setCancelable(false)
                            .setPositiveButton("Yes",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            // The entry is deleted by its time value. refreshList
                                            // then rebuilds contactEntries and the adapter from
                                            // the stored history, so the row disappears.
                                            if(callHistoryManager != null) {
                                                callHistoryManager.deleteEntry(item.getTime());
                                                refreshList();
                                            }

                                        }
                                    })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();

                }
            });
            view.setTag(item);
            // The background is reset on every bind, so recycled rows do not keep the wrong shade;
            // even positions get near-white and odd positions the translucent tint.
            if(position % 2 == 0){
                holder.rootLayout.setBackgroundColor(Color.parseColor("#fefefe"));
            }else{
                holder.rootLayout.setBackgroundColor(Color.parseColor("#2edae4e2"));
            }

            return view;
        }


    }
    @Override
    public void onResume() {
        super.onResume();
        // contactsList is null until onCreateView has run, and refreshList needs it, so the
        // refresh is skipped in that case.
        if(contactsList!=null){
            refreshList();
        }

    }
    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Formats epoch milliseconds with the given SimpleDateFormat pattern in the default locale and
     * time zone. For example, time 0 with "dd-MM-yyyy" gives "01-01-1970" when the zone is UTC. A
     * new formatter is built on each call, so no formatter instance is shared between callers.
     */
    public static String formatDate(long time, String pattern) {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return formatter.format(calendar.getTime());
    }
}
