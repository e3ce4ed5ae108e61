package org.linphone.call;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.linphone.LinphoneManager;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.mlimox.R;

/**
 * Screen of a ringing incoming call: the caller's number, Answer and Decline. It closes when the
 * call ends or when no call is ringing.
 */
public class CallIncomingActivity extends Activity {
    private TextView numberText;
    private Call call;
    private CoreListenerStub coreListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_incoming);
        numberText = findViewById(R.id.caller_number);

        Button answer = findViewById(R.id.answer);
        answer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // call is set in onResume, which comes before any click.
                call.accept();
                // An answered call goes on in the current-call screen, which reads the info stored
                // in onIncomingCall.
                startActivity(new Intent(CallIncomingActivity.this, CallOutgoingActivity.class));
                finish();
            }
        });

        Button decline = findViewById(R.id.decline);
        decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen stays open; the End event for this call closes it.
                call.terminate();
            }
        });

        coreListener = new CoreListenerStub() {
            @Override
            public void onCallStateChanged(Core core, Call changed, Call.State state, String message) {
                // Compared by identity with the call found in onResume. Events for other calls are
                // ignored.
                if (changed == call && state == Call.State.End) {
                    finish();
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is heard only while resumed; anything missed while paused is caught by
        // looking the call up again below.
        LinphoneManager.getCore().addListener(coreListener);
        // A call that stopped ringing while the screen was paused leaves null and closes the
        // screen.
        call = findIncomingCall();
        if (call == null) {
            finish();
        } else {
            numberText.setText(call.getRemoteNumber());
        }
    }

    @Override
    protected void onPause() {
        LinphoneManager.getCore().removeListener(coreListener);
        super.onPause();
    }

    private Call findIncomingCall() {
        for (Call ringing : LinphoneManager.getCore().getCalls()) {
            // With several ringing calls, only the first in the core's list is shown.
            if (ringing.getState() == Call.State.IncomingReceived) {
                return ringing;
            }
        }
        return null;
    }
}
