/*
 * Shows an offer image whose URL arrives in the img extra and is loaded with Picasso, plus a close
 * button that returns to the app or its launcher. Without a network connection it shows only a
 * dialog that sends the user to the home screen and ends the process.
 */
package org.linphone.navigation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import org.linphone.activities.LinphoneLauncherActivity;
import org.mlimox.R;

public class OfferActivity extends Activity {

    ImageView offerImage, closeOfferButton;
    NetworkChecker networkChecker;
    String imageUrl = "";

    @Override
    public void onBackPressed() {
        // super already finishes the activity. When this is the last activity in its task, the
        // home screen is brought up and the whole process ends with System.exit.
        super.onBackPressed();
        if (!isTaskRoot()) {
            finish();
        } else {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(startMain);
            finish();
            System.exit(0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer);

        offerImage = findViewById(R.id.offer);
        closeOfferButton = findViewById(R.id.close_offer);

        networkChecker = new NetworkChecker(OfferActivity.this);

        // When offline, the close button gets no listener and stays as laid out, and the dialog's
        // only button leaves for the home screen and exits.
        if (!networkChecker.isConnected()) {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setMessage("Please connect to Internet and try again");
            alertDialogBuilder.setTitle("No Internet!");
            alertDialogBuilder.setPositiveButton("Okay",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            Intent i = new Intent(Intent.ACTION_MAIN);
                            i.addCategory(Intent.CATEGORY_HOME);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                            finish();
                            System.exit(0);
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            // getButton returns the button only after show() has created it, so this call must
            // come after show().
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
        } else {
            // A missing "img" extra gives an empty URL, which loads no image; getExtras() must still
            // be non-null or this throws.
            imageUrl = getIntent().getExtras().getString("img", "");
            closeOfferButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When opened on top of another screen, closing simply returns to it. As the
                    // task root, it starts LinphoneLauncherActivity, finishes every activity in
                    // this task with finishAffinity and suppresses the transition animation.
                    if (!isTaskRoot()) {
                        finish();
                    } else {
                        Intent i = new Intent(OfferActivity.this, LinphoneLauncherActivity.class);
                        startActivity(i);
                        finishAffinity();
                        overridePendingTransition(0, 0);
                    }
                }
            });
            closeOfferButton.setVisibility(View.VISIBLE);
            if (!imageUrl.isEmpty())
                Picasso.get().load(imageUrl).into(offerImage);
        }
    }
}
