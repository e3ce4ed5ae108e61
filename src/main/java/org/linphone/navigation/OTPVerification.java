/*
 * Shows a one-time-password entry screen for the country code and mobile number passed in the
 * ccode and mobnum extras, and returns the entered code to the caller as an activity result. An
 * OtpCountdownTimer runs for three minutes, and the resend and new-signup links appear when it
 * ends or after an error dialog. Resending builds the OTP service URL from the stored switch
 * address and port and runs an ApiTask. handleOtpResponse then restarts the timer on success or
 * shows an error. The back key is disabled, so the screen closes only through verify (RESULT_OK
 * with an otp_value extra) or new signup (RESULT_CANCELED).
 */
package org.linphone.navigation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.mlimox.R;

public class OTPVerification extends AppCompatActivity {

    NetworkChecker networkChecker;
    private OtpCountdownTimer countdownTimer;
    /**
     * Starts false, so the check in onCreate starts the timer.
     */
    private boolean timerRunning = false;

    ProgressDialog progressDialog;
    TextView timerText, resendButton, verifyButton, newSignupButton, destNumberView, creditBalanceView;
    /**
     * Public so that code holding this activity can reach the OTP field, for example to fill it
     * in.
     */
    public EditText otpInput;
    Toolbar toolbar;
    TextView toolbarTitle;
    String countryCode, mobileNumber;
    TextInputLayout otpLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installs CrashHandler as the default handler for uncaught exceptions on every thread of
        // the process, not just for this screen.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        setContentView(R.layout.activity_otp);
        // One dialog is reused by showProgress and dismissed in the ApiTask callback.
        progressDialog = new ProgressDialog(OTPVerification.this);

        timerText = findViewById(R.id.timer);
        resendButton = findViewById(R.id.resendotp);
        verifyButton = findViewById(R.id.verify);
        newSignupButton = findViewById(R.id.newsignup);
        otpLayout = findViewById(R.id.err);
        destNumberView = findViewById(R.id.dest_number);
        otpInput = findViewById(R.id.edt_otp1);
        toolbarTitle = findViewById(R.id.toolbarname);
        creditBalanceView = findViewById(R.id.creditbalance);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbarTitle.setText("OTP Verification");
        creditBalanceView.setVisibility(View.GONE);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        countryCode = getIntent().getStringExtra("ccode");
        mobileNumber = getIntent().getStringExtra("mobnum");
        destNumberView.setText(countryCode + " " + mobileNumber);
        networkChecker = new NetworkChecker(OTPVerification.this);
        // Both links stay hidden until the countdown finishes or an error dialog is acknowledged.
        resendButton.setVisibility(View.GONE);
        newSignupButton.setVisibility(View.GONE);

        // The links are underlined by wrapping their whole text in an UnderlineSpan.
        SpannableString resendText = new SpannableString(resendButton.getText().toString());
        resendText.setSpan(new UnderlineSpan(), 0, resendText.length(), 0);
        resendButton.setText(resendText);

        SpannableString newSignupText = new SpannableString(newSignupButton.getText().toString());
        newSignupText.setSpan(new UnderlineSpan(), 0, newSignupText.length(), 0);
        newSignupButton.setText(newSignupText);

        // Three minute countdown, ticking every second
        countdownTimer = new OtpCountdownTimer(3 * 60 * 1000, 1000);
        timerText.setText(String.valueOf(3 * 60 * 1000));
        if (!timerRunning) {
            countdownTimer.start();
            timerRunning = true;
        } else {
            countdownTimer.cancel();
            timerRunning = false;
        }

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness is checked, after trimming whitespace. The result extra carries
                // the text as typed, untrimmed.
                if ((otpInput.getText().toString().trim().length() == 0)) {
                    otpLayout.setError("Enter the OTP value");
                } else {
                    // Close the keyboard
                    try {
                        InputMethodManager iMM = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        // getCurrentFocus() returns null when no view has focus. The resulting
                        // exception is caught, so the result is still delivered.
                        iMM.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Code to set the result and finish the activity
                    Intent resultIntent = new Intent();
                    // The caller receives the entered code under the otp_value key.
                    resultIntent.putExtra("otp_value", otpInput.getText().toString());
                    setResult(RESULT_OK, resultIntent); // Set result code and data
                    finish(); // Finish the activity
                }

            }
        });

        newSignupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code to set the result and finish the activity
                Intent resultIntent = new Intent();
                // RESULT_CANCELED with no extras tells the caller that no code was entered.
                setResult(RESULT_CANCELED, resultIntent); // Set result code and data
                finish(); // Finish the activity
            }
        });

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timerRunning = false;
                // Check for the Internet connection
                if (networkChecker.isConnected()) {
                    // The links are shown while the request is in flight, and a success response
                    // in handleOtpResponse hides them again.
                    resendButton.setVisibility(View.VISIBLE);
                    newSignupButton.setVisibility(View.VISIBLE);
                    // Obtain the server IP and port from the stored preferences
                    PreferenceStore store = new PreferenceStore(OTPVerification.this);
                    String switchIp = store.getSwitchIp().get("switchip");
                    // Building the url for the request
                    String url;
                    if (switchIp.toLowerCase().contains("http")) {
                        if (store.getSwitchPort().get("switchport") == 0) {
                            url = store.getSwitchIp().get("switchip") + "/";
                        } else {
                            url = store.getSwitchIp().get("switchip") + ":" + String.valueOf(store.getSwitchPort().get("switchport")) + "/";
                        }
                    } else {
                        if (store.getSwitchPort().get("switchport") == 0) {
                            url = "https://" + store.getSwitchIp().get("switchip") + "/";
                        } else {
                            url = "https://" + store.getSwitchIp().get("switchip") + ":" + String.valueOf(store.getSwitchPort().get("switchport")) + "/";
                        }
                    }
                    showProgress("Requesting OTP...");


                    // The callback gets null when no JSON came back and then shows a generic
                    // warning; otherwise the reply goes to handleOtpResponse. The request targets
                    // ott/ott.jsp under the built base URL, with the country code and number
                    // joined without a separator.
                    new ApiTask(new JsonCallback() {
                        @Override
                        public void onResult(JSONObject dataJson) {
                            progressDialog.dismiss();
                            if (dataJson != null) {
                                handleOtpResponse(dataJson);
                            } else {
                                showMessageDialog("Please try after sometime...", getString(R.string.app_name) + " Warning");
                            }
                        }
                    }).execute(url + "ott/ott.jsp?", 0, "sendOTP", countryCode + mobileNumber);
                } else {
                    // When offline, the dialog's OKAY only reveals the links again.
                    showMessageDialog("No Internet Connection!", "Oops!");
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Cancelling stops pending ticks and onFinish from updating the views of a destroyed
        // activity.
        countdownTimer.cancel();
        super.onDestroy();
    }

    /**
     * Drives the countdown label. CountDownTimer calls onTick once per interval and onFinish once
     * when time runs out, both on the main thread here because the timer is built in onCreate.
     */
    public class OtpCountdownTimer extends CountDownTimer {

        public OtpCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // When time runs out, both links appear so the user can request a new code or start
            // signing up again.
            timerText.setText("0 seconds left");
            newSignupButton.setVisibility(View.VISIBLE);
            resendButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Formats the time as hours:minutes:seconds, each part being what remains after the
            // larger unit. For example, 125000 ms gives 0 hours, 2 minutes and 125 - 120 = 5
            // seconds, shown as 00:02:05.
            timerText.setText(String.format("%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle the selected menu item
        switch (item.getItemId()) {
            // Routes the toolbar home button to onBackPressed, which does nothing here, so the tap
            // has no effect.
            case android.R.id.home:
                // Handle the home button click (back button)
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Displays the alert dialog
     *
     * @param message
     * @param title
     */
    private void showMessageDialog(String message, String title) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton("OKAY",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Acknowledging any message reveals both links, so the user can retry or
                        // start over.
                        newSignupButton.setVisibility(View.VISIBLE);
                        resendButton.setVisibility(View.VISIBLE);
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Left empty so the back key cannot close the screen without a result.
     */
    @Override
    public void onBackPressed() {
        // Prevent the default back behavior
    }

    public void showProgress(String message) {
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Handle the response from the server
     *
     * @param dataJson
     */
    private void handleOtpResponse(JSONObject dataJson) {
        // Stays 0 if statusCode is missing or not a number. That falls into the error branch and
        // shows error code 0.
        int errorCode = 0;
        try {
            errorCode = dataJson.getInt("statusCode");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 1000 counts as success: the three-minute countdown restarts from the beginning and the
        // links are hidden again.
        if (errorCode == 1000) {
            // Restart the countdown timer
            countdownTimer.cancel();
            countdownTimer.start();
            resendButton.setVisibility(View.GONE);
            newSignupButton.setVisibility(View.GONE);
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(OTPVerification.this);
            alertDialogBuilder.setCancelable(false);
            try {
                alertDialogBuilder.setTitle("Oops!");
                if (errorCode == -3901607 || errorCode == -3901608) {
                    // The displayed code is derived from the status code. Java's % keeps the sign,
                    // so -3901607 % 1000 is -607, and multiplying by -1 gives 607.
                    alertDialogBuilder.setMessage("Invalid OTP\nError code : " + (errorCode % 1000) * -1);
                } else {
                    alertDialogBuilder.setMessage("Please try after some time!\nError code : " + (errorCode % 1000) * -1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            alertDialogBuilder.setPositiveButton("OKAY",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            resendButton.setVisibility(View.VISIBLE);
                            newSignupButton.setVisibility(View.VISIBLE);
                        }
                    });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }

    }
}
