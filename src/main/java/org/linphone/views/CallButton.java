package org.linphone.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import org.linphone.LinphoneManager;

/**
 * Calls the number in its address field; an external click listener (transfer) can take the place
 * of that until resetClickListener.
 */
public class CallButton extends ImageView implements View.OnClickListener {
    private AddressText address;

    public CallButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // By default a click calls the number in the address field.
        setOnClickListener(this);
    }

    public void setAddressWidget(AddressText address) {
        this.address = address;
    }

    public void setExternalClickListener(View.OnClickListener listener) {
        // A view has one click listener, so this replaces the call on click until
        // resetClickListener.
        setOnClickListener(listener);
    }

    public void resetClickListener() {
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // An empty or blank field places no call. setAddressWidget must have been called before
        // the first click.
        if (address.getText().toString().trim().length() > 0) {
            LinphoneManager.getInstance().newOutgoingCall(address);
        }
    }
}
