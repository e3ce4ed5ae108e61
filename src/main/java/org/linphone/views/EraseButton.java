package org.linphone.views;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Deletes the selection or the character before the cursor in its address field; a long press
 * clears the field.
 */
public class EraseButton extends ImageView implements View.OnClickListener, View.OnLongClickListener {
    private AddressText address;

    public EraseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        setOnLongClickListener(this);
    }

    public void setAddressWidget(AddressText address) {
        this.address = address;
    }

    @Override
    public void onClick(View v) {
        Editable text = address.getText();
        // min and max make a selection dragged backwards work too.
        int start = Math.min(address.getSelectionStart(), address.getSelectionEnd());
        int end = Math.max(address.getSelectionStart(), address.getSelectionEnd());
        // -1 means no cursor, so it acts as if the cursor were at the end of the text.
        if (start == -1) {
            start = text.length();
            end = start;
        }
        // With "1234", selection 1..3 leaves "14"; a cursor at 2 leaves "134".
        if (start < end) {
            text.delete(start, end);
        } else if (start > 0) {
            // A cursor at 0 deletes nothing.
            text.delete(start - 1, start);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        address.getText().clear();
        // Returning true consumes the long press, so no click follows it.
        return true;
    }
}
