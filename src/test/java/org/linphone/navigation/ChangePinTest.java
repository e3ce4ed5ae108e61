/*
 * Exercises the change-PIN screen: field validation, the request to the backend, the dialog that
 * reports its result, and the send-log button. A LinphoneService is created before each test and
 * destroyed after, because the screen and the log upload use its core. update fills the three
 * fields and clicks update. result then waits for the progress dialog to give way to the result
 * dialog, so a test that sends a request calls them in that order.
 */
package org.linphone.navigation;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.linphone.MainLooper.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.Objects;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.BackendServer;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.activities.DialerActivity;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.mlimox.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChangePinTest {
    /**
     * Shared by all tests in the class; the first test registers a number on it and changes that
     * number's PIN.
     */
    @ClassRule
    public static final BackendServer server = new BackendServer();
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<LinphoneService> service;


    @Before
    public void startService() {
        server.pointAppAt(app);
        service = Robolectric.buildService(LinphoneService.class).create();
    }

    @After
    public void stopService() {
        service.destroy();
    }

    private ChangePinActivity open() {
        return Robolectric.buildActivity(ChangePinActivity.class).setup().get();
    }

    /**
     * Fields in order: old PIN, new PIN, new PIN repeated.
     */
    private static void update(ChangePinActivity screen, String old, String pin, String again) {
        ((TextView) screen.findViewById(R.id.edt_otp01)).setText(old);
        ((TextView) screen.findViewById(R.id.edt_otp1)).setText(pin);
        ((TextView) screen.findViewById(R.id.edt_otp11)).setText(again);
        screen.findViewById(R.id.update).performClick();
    }

    /**
     * A null argument asserts that the field shows no error; Objects.toString turns an error
     * CharSequence into a String and keeps a missing one null.
     */
    private static void assertErrors(ChangePinActivity screen, String old, String pin, String again) {
        assertEquals(old, Objects.toString(((TextView) screen.findViewById(R.id.oldpinhint)).getError(), null));
        assertEquals(pin, Objects.toString(((TextView) screen.findViewById(R.id.pinhint)).getError(), null));
        assertEquals(again, Objects.toString(((TextView) screen.findViewById(R.id.repinhint)).getError(), null));
    }

    /** Waits for the dialog that replaces the progress dialog and returns it. */
    private static AlertDialog result() throws InterruptedException {
        // ProgressDialog is itself an AlertDialog, so while the request runs the latest alert
        // dialog is the progress one; the wait ends only when a different dialog has replaced it
        // and is showing.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void changeIsSentAndItsResultShown() throws Exception {
        // The number goes through the OTP exchange and is then given PIN 1111 through the register
        // API, so the server knows the old PIN the screen sends.
        String base = "http://127.0.0.1:" + server.port;
        new ApiTask(reply -> { }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, base + "/ott/ott.jsp", 0, "sendOTP", "919000000010").get();
        JSONObject credentials = new ApiTask(reply -> { }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                base + "/ott/ott.jsp", 1, "getCredentials", "919000000010", server.nextOtp()).get();
        JSONObject registered = JsonHttpClient.post(base + "/api/register",
                new JSONObject().put("country_code", "91").put("mobile_number", "9000000010").put("pin_number", "1111"));
        assertEquals("true", registered.getString("status"));
        new PreferenceStore(app).saveLogin(credentials.getString("subscriberId"), credentials.getString("password"),
                "0", "91", "9000000010", "true");

        ChangePinActivity screen = open();
        update(screen, "1111", "2222", "2222");
        AlertDialog done = result();
        assertEquals("PIN changed sucessfully!", shadowOf(done).getMessage().toString());
        // Confirming the success dialog opens the dialer and finishes this screen.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(DialerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // The server now holds the new PIN, so the old one is refused with the server's message.
        screen = open();
        update(screen, "1111", "3333", "3333");
        assertEquals("Old PIN is incorrect", shadowOf(result()).getMessage().toString());
    }

    @Test
    public void replyWithoutStatusWarnsOnTheScreenTurnedDuringTheRequest() throws Exception {
        // The reply has a message but no status field.
        HttpServer http = BackendServer.answering("{\"message\":\"Try again later\"}");
        try {
            // The switch entry points at the class server while the API base points at the
            // status-less reply, so that reply answers the PIN request.
            new PreferenceStore(app).saveSwitchConfig(1, server.port, "http://127.0.0.1", "1", "http://127.0.0.1:" + http.getAddress().getPort());
            ActivityController<ChangePinActivity> controller = Robolectric.buildActivity(ChangePinActivity.class).setup();
            ChangePinActivity screen = controller.get();
            update(screen, "1111", "2222", "2222");
            // A landscape configuration with width and height swapped turns the screen while the
            // request is still running.
            Configuration turned = new Configuration(screen.getResources().getConfiguration());
            turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
            turned.screenWidthDp = turned.screenHeightDp;
            turned.screenHeightDp = screen.getResources().getConfiguration().screenWidthDp;
            controller.configurationChange(turned);
            // The activity outlives the change instead of being recreated, so the warning must
            // appear on this same instance.
            assertFalse(screen.isDestroyed());
            assertEquals("Dialer Warning", shadowOf(result()).getTitle().toString());
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void emptyFieldsAndMismatchAreReportedWithoutRequest() {
        ChangePinActivity screen = open();
        // Only the first empty field in order gets an error, and errors from the previous attempt
        // are cleared, as the null expectations after each call show.
        update(screen, "", "", "");
        assertErrors(screen, "Enter you old PIN", null, null);
        update(screen, "1111", "", "");
        assertErrors(screen, null, "Enter you New PIN", null);
        update(screen, "1111", "2222", "");
        assertErrors(screen, null, null, "Re-enter PIN");
        // An empty old PIN is still the one reported when a new PIN is typed.
        update(screen, "", "2222", "");
        assertErrors(screen, "Enter you old PIN", null, null);
        // A mismatch flags the repeat field and also shows a toast, with a trailing !. No dialog
        // opens, so no request was sent.
        update(screen, "1111", "2222", "3333");
        assertErrors(screen, null, null, "PIN mismatch found");
        assertEquals("PIN mismatch found!", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void sendLogCopiesTheDeliveredUrlAndSharesIt() {
        // A one-element array lets the anonymous listener hand back the URL it sees.
        String[] delivered = new String[1];
        // The listener is added before the click and keeps the info string reported when the
        // upload reaches Delivered.
        LinphoneManager.getCore().addListener(new CoreListenerStub() {
            @Override
            public void onLogCollectionUploadStateChanged(Core core, Core.LogCollectionUploadState state, String info) {
                if (state == Core.LogCollectionUploadState.Delivered) {
                    delivered[0] = info;
                }
            }
        });
        open().findViewById(R.id.send_log).performClick();
        // Checked straight after the click, so the upload must reach Delivered before performClick
        // returns.
        assertNotNull(delivered[0]);
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        // The delivered URL goes to the clipboard and also, as text, into an ACTION_SEND wrapped
        // in a share chooser.
        assertEquals(delivered[0], clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(delivered[0], share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
