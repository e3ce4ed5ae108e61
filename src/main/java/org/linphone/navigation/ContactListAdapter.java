/*
 * Feeds ContactItem entries into a ListView. getCount and getItem read the contacts list directly,
 * so the adapter sees the caller's list as it stands. getView inflates or reuses a contactsview
 * row, fills in the name, checkbox, number and avatar, then shades alternate rows. contactsCopy is
 * a separate snapshot of the list taken at construction.
 */
package org.linphone.navigation;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.mlimox.R;

public class ContactListAdapter extends BaseAdapter{

    Context context;
    public  List<ContactItem> contacts;
    /**
     * Filled once in the constructor, so later changes to contacts do not reach it.
     */
    private ArrayList<ContactItem> contactsCopy;
    ContactListAdapter.ViewHolder holder ;

    public ContactListAdapter(List<ContactItem> contacts, Context context) {
        super();
        this.contacts = contacts;
        this.context = context;
        contactsCopy = new ArrayList<ContactItem>();
        contactsCopy.addAll(this.contacts);
    }

    @Override
    public int getCount() {
        return contacts.size();
     }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewgroup) {
        // A recycled row from the list view is reused as is; otherwise a new row is inflated with
        // no parent.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            view = vi.inflate(R.layout.contactsview, null);
            Log.e("Inside", "here--------------------------- In view1");
        } else{
            Log.e("Inside", "here--------------------------- In view2");
        }
        // A fresh holder is built and every view looked up on each call, even for recycled rows,
        // because the view's tag stores the item rather than the holder.
        holder = new ContactListAdapter.ViewHolder();
        holder.nameView = view.findViewById(R.id.name);
        holder.checkBox  = view.findViewById(R.id.check);
        holder.numberView = view.findViewById(R.id.no);
        holder.avatar = view.findViewById(R.id.image);
        holder.rootLayout = view.findViewById(R.id.root);
        ContactItem item = contacts.get(position);
        holder.nameView.setText(item.getName());
        // isSelected is unboxed here, so a null selection flag would throw NullPointerException.
        holder.checkBox.setChecked(item.isSelected());
        holder.numberView.setText(item.getNumber());

        // A missing photo and any exception while setting the bitmap both fall back to the
        // placeholder drawable.
        try {
            if (item.getPhoto() != null) {
                holder.avatar.setImageBitmap(item.getPhoto());
            } else {
                holder.avatar.setImageResource(R.drawable.instead_user);
            }
        } catch (Exception e) {
            holder.avatar.setImageResource(R.drawable.instead_user);
            e.printStackTrace();
        }
        Log.e("Image Thumb", "--------------" + item.getPhoto());
        view.setTag(item);
        // The background is set on every call, so a recycled row never keeps the shade of its
        // previous position. For example, position 4 gets near-white and position 5 gets the
        // translucent tint.
        if(position % 2 == 0){
            holder.rootLayout.setBackgroundColor(Color.parseColor("#fefefe"));
        }else{
            holder.rootLayout.setBackgroundColor(Color.parseColor("#2edae4e2"));
        }



        return view;
    }

    static class ViewHolder {
        TextView nameView;
        CheckBox checkBox;
        TextView numberView;
        CircleImageView avatar;
        LinearLayout rootLayout;

    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever entries are inserted or removed
        // before it.
        return position;
    }
}
