package org.linphone.call;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;

import org.linphone.LinphoneManager;
import org.linphone.activities.DialerActivity;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.navigation.PreferenceStore;
import org.mlimox.R;

/**
 * Screen of the current call, outgoing or answered: its name, number and state, with hang-up and
 * transfer. It closes once no current call is left.
 */
public class CallOutgoingActivity extends Activity {
    private TextView stateText;
    private CoreListenerStub coreListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_outgoing);

        // Name and number come from the stored call info, written by newOutgoingCall or
        // onIncomingCall, not from the call itself. They are read once here.
        HashMap<String, String> info = new PreferenceStore(this).getCallInfo();
        ((TextView) findViewById(R.id.call_name)).setText(info.get("CallName"));
        ((TextView) findViewById(R.id.call_number)).setText(info.get("CallNum"));
        stateText = findViewById(R.id.call_state);

        Button hangUp = findViewById(R.id.hang_up);
        hangUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens without a current call. Once the call ends, the listener closes
                // the screen.
                Call call = LinphoneManager.getCore().getCurrentCall();
                if (call != null) {
                    call.terminate();
                }
            }
        });

        Button transfer = findViewById(R.id.transfer);
        transfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CallOutgoingActivity.this, DialerActivity.class);
                intent.putExtra("Transfer", true);
                intent.putExtra("PreviousActivity", 1);
                // This screen stays open under the dialer.
                startActivity(intent);
            }
        });

        coreListener = new CoreListenerStub() {
            @Override
            public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
                // Any state change of any call refreshes the screen, since only the current call
                // is shown.
                showCurrentCall();
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        LinphoneManager.getCore().addListener(coreListener);
        // Catches changes made while paused, when no listener was registered.
        showCurrentCall();
    }

    @Override
    protected void onPause() {
        LinphoneManager.getCore().removeListener(coreListener);
        super.onPause();
    }

    private void showCurrentCall() {
        Call call = LinphoneManager.getCore().getCurrentCall();
        if (call == null) {
            // Closes once no current call is left, including a call that ended while the screen
            // was paused.
            finish();
        } else {
            // Shows the enum constant's name, e.g. "OutgoingRinging".
            stateText.setText(call.getState().toString());
        }
    }
}
