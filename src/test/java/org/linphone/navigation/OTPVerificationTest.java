/*
 * Checks the OTP entry screen opened for a signup. A typed code is returned as the activity result
 * and a blank one is refused. Once the countdown runs out, the resend and new-signup options
 * appear. open points the app at the shared backend before building each screen, so resend reaches
 * a server whose last issued code nextOtp can read.
 */
package org.linphone.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.linphone.MainLooper.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.time.Duration;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.BackendServer;
import org.mlimox.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OTPVerificationTest {
    @ClassRule
    public static final BackendServer server = new BackendServer();


    private OTPVerification open() {
        Application app = RuntimeEnvironment.getApplication();
        server.pointAppAt(app);
        Intent intent = new Intent(app, OTPVerification.class)
                .putExtra("from", "signup").putExtra("mobnum", "9000000001").putExtra("ccode", "91");
        return Robolectric.buildActivity(OTPVerification.class, intent).setup().get();
    }

    @Test
    public void verifyReturnsTheTypedOtp() {
        OTPVerification screen = open();
        ((EditText) screen.findViewById(R.id.edt_otp1)).setText("123456");
        screen.findViewById(R.id.verify).performClick();
        // A valid code finishes the screen with RESULT_OK and returns the code under otp_value.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("123456", shadowOf(screen).getResultIntent().getStringExtra("otp_value"));
    }

    @Test
    public void emptyOtpIsRefused() {
        OTPVerification screen = open();
        ((EditText) screen.findViewById(R.id.edt_otp1)).setText("  ");
        screen.findViewById(R.id.verify).performClick();
        assertEquals("Enter the OTP value", String.valueOf(((TextInputLayout) screen.findViewById(R.id.err)).getError()));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void newSignupCancels() {
        OTPVerification screen = open();
        // Three minutes of looper time runs the countdown out, which reveals the new-signup link.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        View signup = screen.findViewById(R.id.newsignup);
        assertEquals(View.VISIBLE, signup.getVisibility());
        signup.performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void resendAsksForANewOtp() throws Exception {
        OTPVerification screen = open();
        TextView timer = screen.findViewById(R.id.timer);
        View resend = screen.findViewById(R.id.resendotp);
        assertEquals(View.GONE, resend.getVisibility());
        // While the countdown runs, resend is hidden; three minutes of looper time run it out, and
        // the timer then reads 0 seconds left while resend shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals("0 seconds left", timer.getText().toString());
        assertEquals(View.VISIBLE, resend.getVisibility());
        resend.performClick();
        // The resend request completes in the background, so the looper keeps turning until resend
        // is hidden again.
        waitFor(() -> resend.getVisibility() == View.GONE);
        assertTrue(server.nextOtp().matches("\\d{6}"));
        // The countdown restarts from three minutes; the pattern allows up to ten seconds already
        // gone while waiting, such as 00:02:50.
        assertTrue(timer.getText().toString().matches("00:(03:00|02:5\\d)"));
        assertEquals(View.GONE, screen.findViewById(R.id.newsignup).getVisibility());
    }
}
