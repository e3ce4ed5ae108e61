/*
 * Runs phone-number sign-in for the dialer. A validated number is posted to /api/check-user, and
 * the reply leads to one of three paths: PIN login, registration, or PIN reset. Login posts the
 * PIN to /api/login and then asks the switch server for credentials without an OTP. Registration
 * and reset first request an OTP, wait for the OTPVerification screen to return it, and trade it
 * for credentials. Only then do they post to /api/register or /api/reset-pin. Each successful path
 * saves the login through PreferenceStore and opens DialerActivity. Request state passes between
 * steps through shared instance fields, so each step reads what the step before it wrote.
 */
package org.linphone.navigation;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.hbb20.CountryCodePicker;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.activities.DialerActivity;
import org.mlimox.R;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Dialogs, AsyncTask callbacks, ApiTask callbacks and permission or activity results all run on
 * the UI thread and hand data to each other through the fields below. The doInBackground methods
 * are the exception: they read requestParams and write the response fields off the UI thread.
 */
public class Screen1 extends Activity {

    Button registerButton;
    CountryCodePicker countryCodePicker;
    EditText mobileField;
    NetworkChecker networkChecker;
    /**
     * Built once in onCreate by appending each API path to the stored base URL, so a base URL
     * stored later is only seen after the activity is recreated.
     */
    String checkUserUrl, loginUrl, registerUrl, resetPinUrl;
    /**
     * Each pair is filled in the matching task's doInBackground from the response "message" key
     * and read back in onPostExecute. A JSONException leaves the previous value in place.
     */
    String checkUserMessage, loginMessage, registerMessage, resetMessage;
    /**
     * Filled from "customer_exists" or "status" in the background step. onPostExecute compares
     * them with the string "true", so any other value, including null, counts as failure.
     */
    String customerExists, loginStatus, registerStatus, resetStatus;
    /**
     * requestParams is rebuilt on the UI thread just before each task starts and is read in the
     * background. responseJson is overwritten by whichever task ran last. otpResponse holds the
     * credential reply from the OTP step until RegisterTask or ResetPinTask saves it.
     */
    JSONObject requestParams, responseJson, otpResponse;
    LoginTask loginTask;
    RegisterTask registerTask;
    ResetPinTask resetPinTask;
    CheckUserTask checkUserTask;
    PreferenceStore sessionManager;
    /**
     * PIN from the most recent dialog. It survives permission prompts and the OTP screen so that
     * the login, register and reset requests sent later can include it.
     */
    String pin;

    /**
     * PIN dialog of the login path. It is a field because the permission callback for request code
     * 3 must dismiss it after starting the login.
     */
    AlertDialog pinDialog;
    /**
     * Written by requestOtp before any permission prompt, so that permission callback code 1 knows
     * whether the OTP reply goes to the register or the reset handler.
     */
    Boolean isRegistration = false;

    /**
     * Replaced with a new instance by every AsyncTask's onPreExecute. showProgress and the ApiTask
     * callbacks use whichever instance the field holds at that moment.
     */
    ProgressDialog progressDialog;
    TextView conditionText, forgotText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Set as the process-wide default handler, so an uncaught exception on any thread without
        // its own handler goes to CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        // Created here so showProgress has a dialog to reuse even before any AsyncTask has
        // replaced it.
        progressDialog = new ProgressDialog(this);
        setContentView(R.layout.activity_screen1);

        registerButton = findViewById(R.id.register);
        countryCodePicker = findViewById(R.id.countrycode);
        networkChecker = new NetworkChecker(this);
        mobileField = findViewById(R.id.mobileeditText);
        conditionText = findViewById(R.id.condition);
        forgotText = findViewById(R.id.forgot);

        sessionManager = new PreferenceStore(this);
        // The stored base is used as it is, with the path appended directly after it. A base that
        // ends in a slash therefore produces a double slash before "api".
        checkUserUrl = sessionManager.getBaseUrl().get("baseurl") + "/api/check-user";
        loginUrl = sessionManager.getBaseUrl().get("baseurl") + "/api/login";
        registerUrl = sessionManager.getBaseUrl().get("baseurl") + "/api/register";
        resetPinUrl = sessionManager.getBaseUrl().get("baseurl") + "/api/reset-pin";

        countryCodePicker.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {
                // Clears any number error left over from the previous country, because the rules
                // for valid numbers change with the calling code.
                mobileField.setError(null);
                // Calling code 971 shows the condition text. The click handlers then apply a
                // stricter length rule for that code only.
                if (countryCodePicker.getSelectedCountryCode().equalsIgnoreCase("971")) {
                    conditionText.setVisibility(View.VISIBLE);
                } else {
                    conditionText.setVisibility(View.GONE);
                }
            }
        });

        forgotText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation: an empty trimmed entry is rejected. For calling code 971 the trimmed
                // text must be exactly nine characters and must not start with "0", so a
                // nine-digit entry starting with 5 passes and a ten-digit entry with a leading 0
                // fails. Any non-empty text passes for other codes.
                if (mobileField.getText().toString().trim().length() == 0) {
                    mobileField.setError("Enter mobile number!");
                } else {
                    if (countryCodePicker.getSelectedCountryCode().equalsIgnoreCase("971")) {
                        if (mobileField.getText().toString().trim().length() == 9 && !mobileField.getText().toString().trim().startsWith("0")) {
                            mobileField.setError(null);
                            showForgotPinDialog();
                        } else {
                            mobileField.setError("Enter a valid mobile number!");
                        }
                    } else {
                        mobileField.setError(null);
                        showForgotPinDialog();
                    }
                }
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rules as the forgot-PIN link. The trimmed text is used only for the check;
                // checkUser and every later request send the untrimmed field text.
                if (mobileField.getText().toString().trim().length() == 0) {
                    mobileField.setError("Enter mobile number!");
                } else {
                    if (countryCodePicker.getSelectedCountryCode().equalsIgnoreCase("971")) {
                        if (mobileField.getText().toString().trim().length() == 9 && !mobileField.getText().toString().trim().startsWith("0")) {
                            mobileField.setError(null);
                            checkUser();
                        } else {
                            mobileField.setError("Enter a valid mobile number!");
                        }
                    } else {
                        mobileField.setError(null);
                        checkUser();
                    }
                }
            }
        });
    }

    /**
     * Shown by CheckUserTask when the number is not a known customer. It collects a PIN twice and
     * starts the registration OTP request through requestOtp(true). The dialog is not cancelable,
     * so only the close icon or a successful submit removes it.
     */
    private void showRegisterDialog() {
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.registerpopup, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(false);

        TextInputLayout pinHint = promptsView.findViewById(R.id.pinhint);
        EditText pinnumber = promptsView.findViewById(R.id.edt_otp1);

        TextInputLayout repinHint = promptsView.findViewById(R.id.repinhint);
        EditText repinnumber = promptsView.findViewById(R.id.edt_otp11);

        ImageView close = promptsView.findViewById(R.id.close);
        Button login = promptsView.findViewById(R.id.login);
        // The layout's button is shared with other PIN layouts, so its label is set to "Register"
        // here.
        login.setText("Register");
        final AlertDialog dialog = alertDialogBuilder.create();

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pin field is overwritten on every tap, before any check runs. A rejected
                // entry therefore still replaces the earlier value.
                pin = pinnumber.getText().toString();
                String strpin = pinnumber.getText().toString();
                String strrpin = repinnumber.getText().toString();
                // Checks run in order: the first PIN is empty, then the repeat is empty, then the
                // two differ. Each shows its error on one input and clears the other.
                if (pinnumber.getText().toString().length() == 0) {
                    pinHint.setError("Enter PIN");
                    repinHint.setError(null);
                } else if (repinnumber.getText().toString().length() == 0) {
                    repinHint.setError("Re-enter PIN");
                    pinHint.setError(null);
                } else if (!strpin.equalsIgnoreCase(strrpin)) {
                    repinHint.setError("PIN mismatch found");
                    pinHint.setError(null);
                } else {
                    // The number is checked again with the same rules as the register button. If
                    // it fails, only the main screen's field shows the error, and the dialog still
                    // closes at the dismiss below.
                    if (countryCodePicker.getSelectedCountryCode().equalsIgnoreCase("971")) {
                        if (mobileField.getText().toString().trim().length() == 9 && !mobileField.getText().toString().trim().startsWith("0")) {
                            mobileField.setError(null);
                            requestOtp(true);
                        } else {
                            mobileField.setError("Enter a valid mobile number!");
                        }
                    } else {
                        mobileField.setError(null);
                        requestOtp(true);
                    }
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Uses request code 1, which onRequestPermissionsResult uses to continue the OTP request. The
     * result handler reads results by position: 3 WRITE_CONTACTS, 4 READ_CONTACTS, 5 RECORD_AUDIO,
     * 7 READ_PHONE_STATE, 8 BLUETOOTH_ADMIN. Reordering this array changes which permission each
     * index checks.
     */
    private void requestOtpPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.RECEIVE_SMS,
                        Manifest.permission.READ_SMS,
                        Manifest.permission.SEND_SMS,
                        Manifest.permission.WRITE_CONTACTS,
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.BLUETOOTH_ADMIN},
                1);
    }

    /**
     * Same list under request code 3, which continues the PIN login. It must keep the same order
     * as requestOtpPermissions because both result branches read the same indices.
     */
    private void requestLoginPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.RECEIVE_SMS,
                        Manifest.permission.READ_SMS,
                        Manifest.permission.SEND_SMS,
                        Manifest.permission.WRITE_CONTACTS,
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.BLUETOOTH_ADMIN},
                3);
    }

    // Request code 1 continues the OTP request, 3 continues the PIN login
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        PreferenceStore prefs;
        String baseUrl;
        switch (requestCode) {
            case 1: {
                // An empty result array, which happens when the request is interrupted, skips the
                // whole branch. The user then has to tap again.
                if (grantResults.length > 0) {
                    // Only five of the nine results gate progress: the SMS and storage results are
                    // never read, which matches the set that hasAllPermissions checks.
                    boolean contactGranted = (grantResults[3] == PackageManager.PERMISSION_GRANTED);
                    boolean readContactGranted = (grantResults[4] == PackageManager.PERMISSION_GRANTED);
                    boolean recordAudioGranted = (grantResults[5] == PackageManager.PERMISSION_GRANTED);
                    boolean readPhoneStateGranted = (grantResults[7] == PackageManager.PERMISSION_GRANTED);
                    boolean bluetoothStateGranted = (grantResults[8] == PackageManager.PERMISSION_GRANTED);

                    if (contactGranted && readContactGranted && recordAudioGranted && readPhoneStateGranted && bluetoothStateGranted) {

                        // The network is checked again here because time may have passed while the
                        // permission prompt was on screen.
                        if (networkChecker.isOnline()) {
                            prefs = new PreferenceStore(this);
                            if (prefs.getSwitchIp().get("switchip").toLowerCase().contains("http")) {
                                if (prefs.getSwitchPort().get("switchport") == 0) {
                                    baseUrl = prefs.getSwitchIp().get("switchip") + "/";
                                } else {
                                    baseUrl = prefs.getSwitchIp().get("switchip") + ":" + prefs.getSwitchPort().get("switchport") + "/";
                                }
                            } else {
                                if (prefs.getSwitchPort().get("switchport") == 0) {
                                    baseUrl = "https://" + prefs.getSwitchIp().get("switchip") + "/";
                                } else {
                                    baseUrl = "https://" + prefs.getSwitchIp().get("switchip") + ":" + prefs.getSwitchPort().get("switchport") + "/";
                                }
                            }
                            showProgress("Requesting OTP...");
                            // sendOTP is called with mode 0 and the full number, which is the
                            // calling code followed directly by the typed text with no plus sign.
                            // For example, "971" and a nine-digit entry give a twelve-digit
                            // string.
                            new ApiTask(new JsonCallback() {
                                @Override
                                public void onResult(JSONObject result) {
                                    progressDialog.dismiss();
                                    if (result != null) {
                                        // isRegistration was stored by requestOtp before the
                                        // permission prompt. It is the only record of which dialog
                                        // started this request.
                                        if (isRegistration) {
                                            openRegisterOtp(result);
                                        } else {
                                            openResetOtp(result);
                                        }
                                    } else {
                                        showAlert("Please try after sometime...", getString(R.string.app_name) + " Warning");
                                    }
                                }
                            }).execute(baseUrl + "ott/ott.jsp?", 0, "sendOTP", countryCodePicker.getSelectedCountryCode() + mobileField.getText().toString());
                        } else {
                            showAlert("No Internet Connection!", "Oops!");
                        }
                    } else {
                        // The explanation is shown only when the system reports a rationale for
                        // one of the listed permissions. If the user chose not to be asked again,
                        // none reports one and nothing happens. The OK button then requests the
                        // same permission set again.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CONTACTS)
                                    || shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
                                    || shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)
                                    || shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)

                            ) {
                                showAlertWithAction("You need to allow access to all the permissions",
                                        new OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    requestOtpPermissions();
                                                }
                                            }
                                        });
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                // Reached only from the PIN dialog's login button, after requestLoginPermissions.
                // pinDialog is therefore set and still open.
                if (grantResults.length > 0) {
                    boolean contactGranted = (grantResults[3] == PackageManager.PERMISSION_GRANTED);
                    boolean readContactGranted = (grantResults[4] == PackageManager.PERMISSION_GRANTED);
                    boolean recordAudioGranted = (grantResults[5] == PackageManager.PERMISSION_GRANTED);
                    boolean readPhoneStateGranted = (grantResults[7] == PackageManager.PERMISSION_GRANTED);
                    boolean bluetoothStateGranted = (grantResults[8] == PackageManager.PERMISSION_GRANTED);

                    if (contactGranted && readContactGranted && recordAudioGranted && readPhoneStateGranted && bluetoothStateGranted) {

                        if (networkChecker.isOnline()) {

                            try {
                                // The request is built from the pin field saved when the login
                                // button was tapped, because the dialog's input is not available
                                // here.
                                requestParams = new JSONObject();
                                requestParams.put("category_id", getString(R.string.category_id));
                                requestParams.put("country_code", countryCodePicker.getSelectedCountryCode());
                                requestParams.put("mobile_number", mobileField.getText().toString());
                                requestParams.put("pin_number", pin);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            loginTask = new LoginTask();
                            if (loginTask.getStatus() == AsyncTask.Status.RUNNING) {
                                loginTask.cancel(true);
                                loginTask.execute(loginUrl);
                            } else {
                                loginTask.execute(loginUrl);
                            }
                            // The PIN dialog stayed open during the permission prompt. It is
                            // closed only once the login has started, so a denial leaves it up for
                            // another try.
                            pinDialog.dismiss();
                        } else {
                            showAlert("No Internet Connection!", "Oops!");
                        }

                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CONTACTS)
                                    || shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
                                    || shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)

                            ) {
                                showAlertWithAction("You need to allow access to all the permissions",
                                        new OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    requestLoginPermissions();
                                                }
                                            }
                                        });
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    // Request code 2 returns from the registration OTP, 4 from the PIN reset OTP
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only the codes passed to startActivityForResult by openRegisterOtp and
        // openResetOtp. Any other code falls through the switch.
        super.onActivityResult(requestCode, resultCode, data);
        String otpData, switchBaseUrl;
        switch (requestCode) {

            case 4:
                // A cancelled OTP screen returns a code other than RESULT_OK and does nothing. A
                // returned code reads the entered OTP from the "otp_value" extra.
                if (resultCode == RESULT_OK) {
                    otpData = data.getStringExtra("otp_value");
                    // Same base URL rule as elsewhere, with the addresses read from
                    // sessionManager.
                    if (sessionManager.getSwitchIp().get("switchip").toLowerCase().contains("http")) {
                        if (sessionManager.getSwitchPort().get("switchport") == 0) {
                            switchBaseUrl = sessionManager.getSwitchIp().get("switchip") + "/";
                        } else {
                            switchBaseUrl = sessionManager.getSwitchIp().get("switchip") + ":" + sessionManager.getSwitchPort().get("switchport") + "/";
                        }
                    } else {
                        if (sessionManager.getSwitchPort().get("switchport") == 0) {
                            switchBaseUrl = "https://" + sessionManager.getSwitchIp().get("switchip") + "/";
                        } else {
                            switchBaseUrl = "https://" + sessionManager.getSwitchIp().get("switchip") + ":" + sessionManager.getSwitchPort().get("switchport") + "/";
                        }
                    }
                    if (networkChecker.isOnline()) {
                        showProgress("Please wait...");
                        // getCredentials is called with mode 1, the full number and the entered
                        // OTP. Its reply decides whether the PIN reset goes ahead.
                        new ApiTask(new JsonCallback() {
                            @Override
                            public void onResult(JSONObject result) {
                                progressDialog.dismiss();
                                if (result != null) {
                                    int statusCode;
                                    try {
                                        // A missing or non-integer statusCode becomes 0. This
                                        // falls to the error dialog and shows "Error code : 0".
                                        statusCode = result.getInt("statusCode");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        statusCode = 0;
                                    }
                                    // Both 1000 and 1001 count as success here. The OTP-send step
                                    // accepts only 1000.
                                    if (statusCode == 1000 || statusCode == 1001) {
                                        // Saved before the reset request starts. ResetPinTask
                                        // reads subscriberId and password from it once
                                        // /api/reset-pin reports success.
                                        otpResponse = result;
                                        try {
                                            requestParams = new JSONObject();
                                            requestParams.put("category_id", getString(R.string.category_id));
                                            requestParams.put("country_code", countryCodePicker.getSelectedCountryCode());
                                            requestParams.put("mobile_number", mobileField.getText().toString());
                                            // The reset endpoint receives the PIN under
                                            // "new_pin_number"; register and login send it as
                                            // "pin_number".
                                            requestParams.put("new_pin_number", pin);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        resetPinTask = new ResetPinTask();
                                        if (resetPinTask.getStatus() == AsyncTask.Status.RUNNING) {
                                            resetPinTask.cancel(true);
                                            resetPinTask.execute(resetPinUrl);
                                        } else {
                                            resetPinTask.execute(resetPinUrl);
                                        }
                                    } else {
                                        AlertDialog.Builder adb = new AlertDialog.Builder(Screen1.this);
                                        adb.setCancelable(false);
                                        try {
                                            if (statusCode == -3901607 || statusCode == -3901608) {
                                                // Shown error code: (statusCode % 1000) * -1. For
                                                // -3901607 the remainder is -607, so the dialog
                                                // shows 607. For a status of 0 it shows 0.
                                                adb.setMessage("Invalid OTP" + "\nError code : " + (statusCode % 1000) * -1);
                                            } else {
                                                adb.setMessage("Please try after some time!\nError code : " + (statusCode % 1000) * -1);
                                            }
                                            adb.setTitle("Oops!");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        adb.setPositiveButton("OKAY", new OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                        adb.create().show();
                                    }
                                } else {
                                    showAlert("Please try after sometime...", getString(R.string.app_name) + " Warning");
                                }
                            }
                        }).execute(switchBaseUrl + "ott/ott.jsp?", 1, "getCredentials", countryCodePicker.getSelectedCountryCode() + mobileField.getText().toString(), otpData);
                    } else {
                        showAlert("No Internet Connection!", "Oops!");
                    }
                }
                break;
            // Registration counterpart of case 4. It is identical except that success builds the
            // register request and starts RegisterTask.
            case 2:
                if (resultCode == RESULT_OK) {
                    otpData = data.getStringExtra("otp_value");
                    if (sessionManager.getSwitchIp().get("switchip").toLowerCase().contains("http")) {
                        if (sessionManager.getSwitchPort().get("switchport") == 0) {
                            switchBaseUrl = sessionManager.getSwitchIp().get("switchip") + "/";
                        } else {
                            switchBaseUrl = sessionManager.getSwitchIp().get("switchip") + ":" + sessionManager.getSwitchPort().get("switchport") + "/";
                        }
                    } else {
                        if (sessionManager.getSwitchPort().get("switchport") == 0) {
                            switchBaseUrl = "https://" + sessionManager.getSwitchIp().get("switchip") + "/";
                        } else {
                            switchBaseUrl = "https://" + sessionManager.getSwitchIp().get("switchip") + ":" + sessionManager.getSwitchPort().get("switchport") + "/";
                        }
                    }
                    if (networkChecker.isOnline()) {
                        showProgress("Please wait...");
                        new ApiTask(new JsonCallback() {
                            @Override
                            public void onResult(JSONObject result) {
                                progressDialog.dismiss();
                                if (result != null) {
                                    int statusCode;
                                    try {
                                        statusCode = result.getInt("statusCode");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        statusCode = 0;
                                    }
                                    if (statusCode == 1000 || statusCode == 1001) {
                                        // Must be set before RegisterTask finishes. Its
                                        // onPostExecute saves the subscriberId and password from
                                        // this object, not from the register reply.
                                        otpResponse = result;
                                        try {
                                            requestParams = new JSONObject();
                                            requestParams.put("category_id", getString(R.string.category_id));
                                            requestParams.put("country_code", countryCodePicker.getSelectedCountryCode());
                                            requestParams.put("mobile_number", mobileField.getText().toString());
                                            requestParams.put("pin_number", pin);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        // requestParams is fully built above before the task
                                        // starts, because doInBackground reads it on another
                                        // thread.
                                        registerTask = new RegisterTask();
                                        if (registerTask.getStatus() == AsyncTask.Status.RUNNING) {
                                            registerTask.cancel(true);
                                            registerTask.execute(registerUrl);
                                        } else {
                                            registerTask.execute(registerUrl);
                                        }
                                    } else {
                                        AlertDialog.Builder adb = new AlertDialog.Builder(Screen1.this);
                                        adb.setCancelable(false);
                                        try {
                                            if (statusCode == -3901607 || statusCode == -3901608) {
                                                adb.setMessage("Invalid OTP" + "\nError code : " + (statusCode % 1000) * -1);
                                            } else {
                                                adb.setMessage("Please try after some time!\nError code : " + (statusCode % 1000) * -1);
                                            }
                                            adb.setTitle("Oops!");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        adb.setPositiveButton("OKAY", new OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                        adb.create().show();
                                    }
                                } else {
                                    showAlert("Please try after sometime...", getString(R.string.app_name) + " Warning");
                                }
                            }
                        }).execute(switchBaseUrl + "ott/ott.jsp?", 1, "getCredentials", countryCodePicker.getSelectedCountryCode() + mobileField.getText().toString(), otpData);
                    } else {
                        showAlert("No Internet Connection!", "Oops!");
                    }
                }
                break;
        }
    }

    /**
     * Checks the five permissions that gate the login and OTP flows. SMS and storage are requested
     * but not checked, so they never block progress.
     */
    private boolean hasAllPermissions() {
        int readContacts = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS);
        int writeContacts = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_CONTACTS);
        int recordAudio = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO);
        int readPhoneState = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
        int bluetoothState = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_ADMIN);
        return writeContacts == PackageManager.PERMISSION_GRANTED && readContacts == PackageManager.PERMISSION_GRANTED && recordAudio == PackageManager.PERMISSION_GRANTED && readPhoneState == PackageManager.PERMISSION_GRANTED && bluetoothState == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Collects a new PIN twice and starts the reset OTP request through requestOtp(false). Unlike
     * the register dialog, it does not check the number again, because the forgot link checks it
     * before opening this dialog.
     */
    public void showForgotPinDialog() {
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.forgot, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(false);
        final AlertDialog dialog = alertDialogBuilder.create();
        ImageView closeIcon = promptsView.findViewById(R.id.close);
        TextInputLayout tiNewPin = promptsView.findViewById(R.id.pinhint);
        EditText etNewPin = promptsView.findViewById(R.id.edt_otp1);
        TextInputLayout tiConfirmPin = promptsView.findViewById(R.id.repinhint);
        EditText etConfirmPin = promptsView.findViewById(R.id.edt_otp11);
        Button login = promptsView.findViewById(R.id.forgot);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new PIN goes into the shared pin field. ResetPinTask's request reads it
                // after the OTP screen returns.
                pin = etNewPin.getText().toString();
                String confirmPin = etConfirmPin.getText().toString();
                if (etNewPin.getText().toString().length() == 0) {
                    tiNewPin.setError("Enter you New PIN");
                    tiConfirmPin.setError(null);
                } else if (etConfirmPin.getText().toString().length() == 0) {
                    tiConfirmPin.setError("Re-enter PIN");
                    tiNewPin.setError(null);
                } else if (!pin.equalsIgnoreCase(confirmPin)) {
                    tiConfirmPin.setError("PIN mismatch found");
                    tiNewPin.setError(null);
                } else {
                    requestOtp(false);
                    // The dialog closes right after the OTP request starts. Permission prompts and
                    // the progress dialog then take over.
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Starts the branch point of the whole flow. requestParams holds only category, calling code
     * and number, and the customer_exists reply decides between the login and registration
     * dialogs.
     */
    public void checkUser() {
        try {
            requestParams = new JSONObject();
            requestParams.put("category_id", getString(R.string.category_id));
            requestParams.put("country_code", countryCodePicker.getSelectedCountryCode());
            requestParams.put("mobile_number", mobileField.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        checkUserTask = new CheckUserTask();
        // The task was created on the line above, so the non-running branch is the one that runs.
        if (checkUserTask.getStatus() == AsyncTask.Status.RUNNING) {
            checkUserTask.cancel(true);
            checkUserTask.execute(checkUserUrl);
        } else {
            checkUserTask.execute(checkUserUrl);
        }
    }

    @Override
    public void onBackPressed() {
        // Sends the user to the home screen instead of a previous activity, then finishes this
        // activity.
        Intent in = new Intent(Intent.ACTION_MAIN);
        in.addCategory(Intent.CATEGORY_HOME);
        in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(in);
        finish();
        // Ends the whole process after finish, so the next launch starts from a fresh process.
        System.exit(0);
    }

    /**
     * Posts requestParams to /api/check-user. On the UI thread it then opens either the PIN dialog
     * or the registration dialog.
     */
    private class CheckUserTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new non-cancelable progress dialog is created for each run and stored in the
            // shared field that other callbacks later dismiss.
            progressDialog = new ProgressDialog(Screen1.this);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... conUrl) {
            // Spaces and newlines in the URL are replaced with %20. The rewrite is stored back
            // into the varargs array.
            conUrl[0] = conUrl[0].replace(" ", "%20");
            conUrl[0] = conUrl[0].replace("\n", "%20");

            // A null responseJson makes onPostExecute show the generic retry warning instead of
            // reading the result fields.
            responseJson = JsonHttpClient.post(conUrl[0], requestParams);

            if (responseJson != null) {
                try {
                    customerExists = responseJson.getString("customer_exists");
                    checkUserMessage = responseJson.getString("message");
                } catch (JSONException e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            if (responseJson != null) {
                // Only the exact string "true" opens the PIN login dialog. Any other value opens
                // registration.
                if (customerExists.equals("true")) {
                    LayoutInflater li = LayoutInflater.from(Screen1.this);
                    View promptsView = li.inflate(R.layout.enterpinnumberpopup, null);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Screen1.this);
                    alertDialogBuilder.setView(promptsView);
                    alertDialogBuilder.setCancelable(false);

                    TextInputLayout pinTxt = promptsView.findViewById(R.id.pinhint);
                    EditText pinnumber = promptsView.findViewById(R.id.edt_otp1);
                    Button login = promptsView.findViewById(R.id.login);
                    ImageView close = promptsView.findViewById(R.id.close);
                    // Stored in the field, not a local, so the permission callback for code 3 can
                    // dismiss it later.
                    pinDialog = alertDialogBuilder.create();

                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            pinDialog.dismiss();
                        }
                    });

                    login.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Saved before the empty check so that the permission callback can
                            // rebuild the login request from this value.
                            pin = pinnumber.getText().toString();

                            if (pinnumber.getText().toString().length() == 0) {
                                pinTxt.setError("Enter PIN");
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (hasAllPermissions()) {
                                    try {
                                        requestParams = new JSONObject();
                                        requestParams.put("category_id", getString(R.string.category_id));
                                        requestParams.put("country_code", countryCodePicker.getSelectedCountryCode());
                                        requestParams.put("mobile_number", mobileField.getText().toString());
                                        requestParams.put("pin_number", pin);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    loginTask = new LoginTask();
                                    if (loginTask.getStatus() == AsyncTask.Status.RUNNING) {
                                        loginTask.cancel(true);
                                        loginTask.execute(loginUrl);
                                    } else {
                                        loginTask.execute(loginUrl);
                                    }
                                    pinDialog.dismiss();
                                } else {
                                    requestLoginPermissions();
                                }
                            } else {
                                try {
                                    requestParams = new JSONObject();
                                    requestParams.put("category_id", getString(R.string.category_id));
                                    requestParams.put("country_code", countryCodePicker.getSelectedCountryCode());
                                    requestParams.put("mobile_number", mobileField.getText().toString());
                                    requestParams.put("pin_number", pin);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                loginTask = new LoginTask();
                                if (loginTask.getStatus() == AsyncTask.Status.RUNNING) {
                                    loginTask.cancel(true);
                                    loginTask.execute(loginUrl);
                                } else {
                                    loginTask.execute(loginUrl);
                                }
                                pinDialog.dismiss();
                            }
                        }
                    });
                    pinDialog.show();
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(pinDialog.getWindow().getAttributes());
                    pinDialog.getWindow().setAttributes(lp);
                } else {
                    // An unknown number goes to registration, which collects a PIN and then
                    // requests an OTP.
                    showRegisterDialog();
                }
            } else {
                showAlert("Please try after sometime...", getString(R.string.app_name) + " Warning");
            }
        }
    }

    /**
     * Posts the number and PIN to /api/login. On success it calls getCredentials without an OTP
     * and hands the reply to handleLoginOtpResponse.
     */
    private class LoginTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(Screen1.this);
            progressDialog.setMessage("Login...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... conUrl) {
            conUrl[0] = conUrl[0].replace(" ", "%20");
            conUrl[0] = conUrl[0].replace("\n", "%20");

            responseJson = JsonHttpClient.post(conUrl[0], requestParams);

            if (responseJson != null) {
                try {
                    loginStatus = responseJson.getString("status");
                    loginMessage = responseJson.getString("message");
                } catch (JSONException e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            if (responseJson != null) {
                // "true".equals does not throw when loginStatus is null; a missing status is
                // treated as a failed login.
                if ("true".equals(loginStatus)) {
                    PreferenceStore prefs;
                    String baseUrl;
                    prefs = new PreferenceStore(Screen1.this);
                    if (prefs.getSwitchIp().get("switchip").toLowerCase().contains("http")) {
                        if (prefs.getSwitchPort().get("switchport") == 0) {
                            baseUrl = prefs.getSwitchIp().get("switchip") + "/";
                        } else {
                            baseUrl = prefs.getSwitchIp().get("switchip") + ":" + prefs.getSwitchPort().get("switchport") + "/";
                        }
                    } else {
                        if (prefs.getSwitchPort().get("switchport") == 0) {
                            baseUrl = "https://" + prefs.getSwitchIp().get("switchip") + "/";
                        } else {
                            baseUrl = "https://" + prefs.getSwitchIp().get("switchip") + ":" + prefs.getSwitchPort().get("switchport") + "/";
                        }
                    }
                    showProgress("Please wait...");
                    // getCredentials is called with mode 2 and the full number but no OTP
                    // argument. This differs from the mode-1 calls made after OTP verification.
                    new ApiTask(new JsonCallback() {
                        @Override
                        public void onResult(JSONObject result) {
                            progressDialog.dismiss();
                            if (result != null) {
                                handleLoginOtpResponse(result);
                            } else {
                                showAlert("Please try after sometime...", getString(R.string.app_name) + " Warning");
                            }
                        }
                    }).execute(baseUrl + "ott/ott.jsp?", 2, "getCredentials", countryCodePicker.getSelectedCountryCode() + mobileField.getText().toString());
                } else {
                    // The server's own message is shown on a rejected login.
                    showAlert(loginMessage, getString(R.string.app_name) + " Warning");
                }
            } else {
                showAlert("Please try after sometime...", getString(R.string.app_name) + " Warning");
            }
        }
    }

    /**
     * Posts the number and PIN to /api/register after the OTP step succeeds. On success it saves
     * the credentials held in otpResponse and opens the dialer.
     */
    private class RegisterTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(Screen1.this);
            progressDialog.setMessage("registering...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... conUrl) {
            conUrl[0] = conUrl[0].replace(" ", "%20");
            conUrl[0] = conUrl[0].replace("\n", "%20");

            responseJson = JsonHttpClient.post(conUrl[0], requestParams);

            if (responseJson != null) {
                try {
                    registerStatus = responseJson.getString("status");
                    registerMessage = responseJson.getString("message");
                } catch (JSONException e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            if (responseJson != null) {
                if ("true".equals(registerStatus)) {
                    try {
                        // saveLogin takes subscriberId and password from the earlier credential
                        // reply, then "0", calling code, number and "false". A JSONException skips
                        // the save but still opens the dialer.
                        sessionManager.saveLogin(otpResponse.getString("subscriberId"), otpResponse.getString("password"), "0", countryCodePicker.getSelectedCountryCode(), mobileField.getText().toString(), "false");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent(Screen1.this, DialerActivity.class);
                    startActivity(intent);
                    // This activity finishes so that back from the dialer does not return to
                    // sign-in.
                    finish();
                } else {
                    showAlert(registerMessage, getString(R.string.app_name) + " Warning");
                }
            } else {
                showAlert("Please try after sometime...", getString(R.string.app_name) + " Warning");
            }
        }
    }

    /**
     * Same sequence as RegisterTask, but it posts to /api/reset-pin with "new_pin_number" and
     * reads resetStatus.
     */
    private class ResetPinTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(Screen1.this);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... conUrl) {
            conUrl[0] = conUrl[0].replace(" ", "%20");
            conUrl[0] = conUrl[0].replace("\n", "%20");

            responseJson = JsonHttpClient.post(conUrl[0], requestParams);

            if (responseJson != null) {
                try {
                    resetStatus = responseJson.getString("status");
                    resetMessage = responseJson.getString("message");
                } catch (JSONException e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            if (responseJson != null) {
                if ("true".equals(resetStatus)) {
                    try {
                        // Credentials again come from otpResponse, which onActivityResult case 4
                        // stored before this task started.
                        sessionManager.saveLogin(otpResponse.getString("subscriberId"), otpResponse.getString("password"), "0", countryCodePicker.getSelectedCountryCode(), mobileField.getText().toString(), "false");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent(Screen1.this, DialerActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    showAlert(resetMessage, getString(R.string.app_name) + " Warning");
                }
            } else {
                showAlert("Please try after sometime...", getString(R.string.app_name) + " Warning");
            }
        }
    }

    /**
     * Finishes the PIN login path. It accepts status 1000 or 1001, saves the credentials from this
     * reply and opens the dialer. Any other status gets an error dialog.
     */
    private void handleLoginOtpResponse(JSONObject result) {
        int statusCode;
        try {
            statusCode = result.getInt("statusCode");
        } catch (JSONException e) {
            e.printStackTrace();
            statusCode = 0;
        }
        if (statusCode == 1000 || statusCode == 1001) {
            try {
                // Unlike register and reset, the credentials are read directly from the reply
                // passed in, because no separate API task follows.
                sessionManager.saveLogin(result.getString("subscriberId"), result.getString("password"), "0", countryCodePicker.getSelectedCountryCode(), mobileField.getText().toString(), "false");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            startActivity(new Intent(Screen1.this, DialerActivity.class));
            finish();
        } else {
            AlertDialog.Builder adb = new AlertDialog.Builder(Screen1.this);
            adb.setCancelable(false);
            try {
                if (statusCode == -3901607 || statusCode == -3901608) {
                    // Same error code rule: -3901608 % 1000 is -608, and multiplying by -1 shows
                    // 608.
                    adb.setMessage("Invalid OTP" + "\nError code : " + (statusCode % 1000) * -1);
                } else {
                    adb.setMessage("Please try after some time!\nError code : " + (statusCode % 1000) * -1);
                }
                adb.setTitle("Oops!");
            } catch (Exception e) {
                e.printStackTrace();
            }
            adb.setPositiveButton("OKAY", new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            adb.create().show();
        }
    }

    /**
     * Sends an OTP for registration (true) or PIN reset (false). Missing permissions divert to
     * requestOtpPermissions, and callback code 1 resumes from there.
     */
    private void requestOtp(final boolean registration) {
        // Stored before any early return so the permission callback can still tell the two paths
        // apart.
        isRegistration = registration;
        if (networkChecker.isOnline()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!hasAllPermissions()) {
                    // No OTP is sent in this branch; onRequestPermissionsResult case 1 repeats the
                    // URL building and the sendOTP call after the grant.
                    requestOtpPermissions();
                } else {
                    PreferenceStore prefs;
                    String baseUrl;
                    prefs = new PreferenceStore(Screen1.this);

                    if (prefs.getSwitchIp().get("switchip").toLowerCase().contains("http")) {
                        if (prefs.getSwitchPort().get("switchport") == 0) {
                            baseUrl = prefs.getSwitchIp().get("switchip") + "/";
                        } else {
                            baseUrl = prefs.getSwitchIp().get("switchip") + ":" + prefs.getSwitchPort().get("switchport") + "/";
                        }
                    } else {
                        if (prefs.getSwitchPort().get("switchport") == 0) {
                            baseUrl = "https://" + prefs.getSwitchIp().get("switchip") + "/";
                        } else {
                            baseUrl = "https://" + prefs.getSwitchIp().get("switchip") + ":" + prefs.getSwitchPort().get("switchport") + "/";
                        }
                    }
                    showProgress("Requesting OTP...");
                    // The registration flag captured here by the callback gives the same choice as
                    // isRegistration would. The reply goes to openRegisterOtp or openResetOtp.
                    new ApiTask(new JsonCallback() {
                        @Override
                        public void onResult(JSONObject result) {
                            progressDialog.dismiss();
                            if (result != null) {
                                if (registration) {
                                    openRegisterOtp(result);
                                } else {
                                    openResetOtp(result);
                                }
                            } else {
                                showAlert("Please try after sometime...", getString(R.string.app_name) + " Warning");
                            }
                        }
                    }).execute(baseUrl + "ott/ott.jsp?", 0, "sendOTP", countryCodePicker.getSelectedCountryCode() + mobileField.getText().toString());
                }
            } else {
                // Below Android 6 the runtime permission check is skipped and the OTP is requested
                // at once with the same URL rule.
                PreferenceStore prefs;
                String baseUrl;
                prefs = new PreferenceStore(Screen1.this);

                if (prefs.getSwitchIp().get("switchip").toLowerCase().contains("http")) {
                    if (prefs.getSwitchPort().get("switchport") == 0) {
                        baseUrl = prefs.getSwitchIp().get("switchip") + "/";
                    } else {
                        baseUrl = prefs.getSwitchIp().get("switchip") + ":" + prefs.getSwitchPort().get("switchport") + "/";
                    }
                } else {
                    if (prefs.getSwitchPort().get("switchport") == 0) {
                        baseUrl = "https://" + prefs.getSwitchIp().get("switchip") + "/";
                    } else {
                        baseUrl = "https://" + prefs.getSwitchIp().get("switchip") + ":" + prefs.getSwitchPort().get("switchport") + "/";
                    }
                }
                showProgress("Requesting OTP...");
                new ApiTask(new JsonCallback() {
                    @Override
                    public void onResult(JSONObject result) {
                        progressDialog.dismiss();
                        if (result != null) {
                            if (registration) {
                                openRegisterOtp(result);
                            } else {
                                openResetOtp(result);
                            }
                        } else {
                            showAlert("Please try after sometime...", getString(R.string.app_name) + " Warning");
                        }
                    }
                }).execute(baseUrl + "ott/ott.jsp?", 0, "sendOTP", countryCodePicker.getSelectedCountryCode() + mobileField.getText().toString());
            }
        } else {
            showAlert("No Internet Connection!", "Oops!");
        }
    }


    /**
     * Opens the OTP screen for a PIN reset when sendOTP returned status 1000. The result comes
     * back to onActivityResult under request code 4.
     */
    private void openResetOtp(JSONObject result) {
        int statusCode = 0;
        try {
            statusCode = result.getInt("statusCode");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only 1000 counts as sent. A reply of 1001 shows the error dialog with code (1001 % 1000)
        // * -1 = -1.
        if (statusCode == 1000) {
            Intent i = new Intent(Screen1.this, OTPVerification.class);
            // The extras are identical on both OTP paths, so the request code is the only thing
            // that tells onActivityResult which flow to continue.
            i.putExtra("from", "signup");
            i.putExtra("mobnum", mobileField.getText().toString());
            i.putExtra("ccode", countryCodePicker.getSelectedCountryCode());
            startActivityForResult(i, 4);
        } else {
            AlertDialog.Builder adb = new AlertDialog.Builder(Screen1.this);
            adb.setCancelable(false);
            try {
                adb.setTitle("Oops!");
                if (statusCode == -3901607 || statusCode == -3901608) {
                    adb.setMessage("Invalid OTP" + "\nError code : " + (statusCode % 1000) * -1);
                } else {
                    adb.setMessage("Please try after some time!\nError code : " + (statusCode % 1000) * -1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            adb.setPositiveButton("OKAY", new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            adb.create().show();
        }
    }


    /**
     * Registration counterpart of openResetOtp. It has the same status rule and extras, but uses
     * request code 2 so that onActivityResult starts RegisterTask.
     */
    private void openRegisterOtp(JSONObject result) {
        int statusCode = 0;
        try {
            statusCode = result.getInt("statusCode");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (statusCode == 1000) {
            Intent i = new Intent(Screen1.this, OTPVerification.class);
            i.putExtra("from", "signup");
            i.putExtra("mobnum", mobileField.getText().toString());
            i.putExtra("ccode", countryCodePicker.getSelectedCountryCode());
            startActivityForResult(i, 2);
        } else {
            AlertDialog.Builder adb = new AlertDialog.Builder(Screen1.this);
            adb.setCancelable(false);
            try {
                adb.setTitle("Oops!");
                if (statusCode == -3901607 || statusCode == -3901608) {
                    adb.setMessage("Invalid OTP" + "\nError code : " + (statusCode % 1000) * -1);
                } else {
                    adb.setMessage("Please try after some time!\nError code : " + (statusCode % 1000) * -1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            adb.setPositiveButton("OKAY", new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            adb.create().show();
        }
    }


    /**
     * Shows a non-cancelable message whose OKAY button only closes it. The caller's flow stops at
     * this point.
     */
    private void showAlert(String message, String title) {
        AlertDialog.Builder adb = new AlertDialog.Builder(Screen1.this);
        adb.setCancelable(false);
        adb.setTitle(title);
        adb.setMessage(message);
        adb.setPositiveButton("OKAY", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        adb.create().show();
    }

    /**
     * Unlike showAlert, this dialog is cancelable. Closing it with back skips the action passed
     * in, so the permissions are not requested again.
     */
    private void showAlertWithAction(String message, OnClickListener pl) {
        new AlertDialog.Builder(Screen1.this)
                .setMessage(message)
                .setPositiveButton("OK", pl)
                .create()
                .show();
    }

    /**
     * Reuses the current progressDialog instance, which the most recent AsyncTask may have
     * replaced. The ApiTask callbacks dismiss the same field.
     */
    public void showProgress(String data) {
        progressDialog.setMessage(data);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
}
