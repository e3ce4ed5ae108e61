package org.linphone.views;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The dialer's number field; it also keeps the name and picture to show for the call placed from
 * it.
 */
public class AddressText extends EditText {
    /**
     * Both stay null until set. newOutgoingCall then uses the number as the name and stores no
     * picture.
     */
    private String displayedName;
    private Uri pictureUri;

    public AddressText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getDisplayedName() {
        return displayedName;
    }

    public void setDisplayedName(String displayedName) {
        this.displayedName = displayedName;
    }

    public Uri getPictureUri() {
        return pictureUri;
    }

    public void setPictureUri(Uri pictureUri) {
        this.pictureUri = pictureUri;
    }
}
