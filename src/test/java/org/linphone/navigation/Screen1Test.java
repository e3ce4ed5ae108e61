package org.linphone.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.linphone.MainLooper.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.hbb20.CountryCodePicker;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.BackendServer;
import org.linphone.activities.DialerActivity;
import org.mlimox.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Screen1Test {
    @ClassRule
    public static final BackendServer server = new BackendServer();
    Application app;


    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server.pointAppAt(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_ADMIN);
    }

    @Test
    public void signInWithPin() throws Exception {
        String password = register("9000000001", "1234");
        newInstall();
        login("9000000001", "1234");
        PreferenceStore prefs = new PreferenceStore(app);
        Map<String, String> account = prefs.getAccountInfo();
        assertEquals("919000000001", account.get("SubscriberId"));
        assertEquals(password, account.get("Password"));
        assertTrue(prefs.isLoggedIn());
    }

    @Test
    public void registrationWithOtp() throws Exception {
        assertFalse(register("9000000002", "1234").isEmpty());
        PreferenceStore prefs = new PreferenceStore(app);
        assertTrue(prefs.isLoggedIn());
        assertEquals("919000000002", prefs.getAccountInfo().get("SubscriberId"));
    }

    @Test
    public void forgotPinResetsIt() throws Exception {
        register("9000000003", "1111");
        newInstall();
        Screen1 screen = screen("9000000003");
        screen.findViewById(R.id.forgot).performClick();
        pins(ShadowAlertDialog.getLatestAlertDialog(), "2222", "2222", R.id.forgot);
        answerOtp(screen, 4, true);
        assertStarted(screen, DialerActivity.class);
        newInstall();
        login("9000000003", "2222");
    }

    @Test
    public void numberRules() throws Exception {
        Screen1 screen = screen("");
        EditText number = screen.findViewById(R.id.mobileeditText);
        screen.findViewById(R.id.register).performClick();
        assertEquals("Enter mobile number!", String.valueOf(number.getError()));
        ((CountryCodePicker) screen.findViewById(R.id.countrycode)).setCountryForPhoneCode(971);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.condition).getVisibility());
        for (String bad : new String[] {"050123456", "50123456"}) {
            number.setText(bad);
            screen.findViewById(R.id.register).performClick();
            assertEquals("Enter a valid mobile number!", String.valueOf(number.getError()));
        }
        assertNull(ShadowDialog.getLatestDialog());
        number.setText("501234567");
        screen.findViewById(R.id.register).performClick();
        assertNull(number.getError());
        assertNotNull(awaitDialog().findViewById(R.id.repinhint));
    }

    @Test
    public void pinMismatchSendsNothing() throws Exception {
        Screen1 screen = screen("9000000004");
        screen.findViewById(R.id.register).performClick();
        AlertDialog dialog = awaitDialog();
        pins(dialog, "1234", "4321", R.id.login);
        assertEquals("PIN mismatch found", String.valueOf(((TextInputLayout) dialog.findViewById(R.id.repinhint)).getError()));
        assertTrue(dialog.isShowing());
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void wrongOtpShowsErrorCode() throws Exception {
        Screen1 screen = screen("9000000005");
        screen.findViewById(R.id.register).performClick();
        pins(awaitDialog(), "1234", "1234", R.id.login);
        answerOtp(screen, 2, false);
        assertEquals("Invalid OTP\nError code : 607", String.valueOf(shadowOf(awaitDialog()).getMessage()));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(new PreferenceStore(app).isLoggedIn());
    }

    @Test
    public void unreachableServerAsksToTryLater() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        new PreferenceStore(app).saveSwitchConfig(1, port, "http://127.0.0.1", "1", "http://127.0.0.1:" + port);
        Screen1 screen = screen("9000000006");
        screen.findViewById(R.id.register).performClick();
        assertEquals("Please try after sometime...", String.valueOf(shadowOf(awaitDialog()).getMessage()));
    }

    @Test
    public void loginAsksCredentialsOfASwitchWithoutSchemeOverTls() throws Exception {
        register("9000000011", "1234");
        newInstall();
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            CompletableFuture<Integer> first = BackendServer.firstByteSentTo(socket);
            new PreferenceStore(app).saveSwitchConfig(1, socket.getLocalPort(), "127.0.0.1", "1", "http://127.0.0.1:" + server.port);
            enterPin(screen("9000000011"), "1234");
            waitFor(first::isDone);
            assertEquals(0x16, (int) first.get());
        }
    }

    @Test
    public void loginReplyWithoutStatusWarns() throws Exception {
        HttpServer http = BackendServer.answering("{\"customer_exists\":\"true\",\"message\":\"\"}");
        try {
            new PreferenceStore(app).saveSwitchConfig(1, server.port, "http://127.0.0.1", "1", "http://127.0.0.1:" + http.getAddress().getPort());
            enterPin(screen("9000000012"), "1234");
            assertEquals("Dialer Warning", String.valueOf(shadowOf(awaitDialog()).getTitle()));
        } finally {
            http.stop(0);
        }
    }

    /** Registers through the app's own flow and returns the password it saved. */
    private String register(String number, String pin) throws Exception {
        Screen1 screen = screen(number);
        screen.findViewById(R.id.register).performClick();
        AlertDialog dialog = awaitDialog();
        assertNotNull(dialog.findViewById(R.id.repinhint));
        pins(dialog, pin, pin, R.id.login);
        answerOtp(screen, 2, true);
        assertStarted(screen, DialerActivity.class);
        return new PreferenceStore(app).getAccountInfo().get("Password");
    }

    private void login(String number, String pin) throws Exception {
        Screen1 screen = screen(number);
        enterPin(screen, pin);
        assertStarted(screen, DialerActivity.class);
    }

    /** Asks to sign in and enters the PIN of a known number. */
    private static void enterPin(Screen1 screen, String pin) throws Exception {
        screen.findViewById(R.id.register).performClick();
        AlertDialog dialog = awaitDialog();
        assertNull(dialog.findViewById(R.id.repinhint));
        ((EditText) dialog.findViewById(R.id.edt_otp1)).setText(pin);
        dialog.findViewById(R.id.login).performClick();
    }

    /** Forgets the saved login, as on a new install. */
    private void newInstall() {
        app.getSharedPreferences("dialer", 0).edit().clear().commit();
        server.pointAppAt(app);
    }

    private Screen1 screen(String number) {
        Screen1 screen = Robolectric.buildActivity(Screen1.class).setup().get();
        ((EditText) screen.findViewById(R.id.mobileeditText)).setText(number);
        return screen;
    }

    private static void pins(AlertDialog dialog, String pin, String again, int button) {
        ((EditText) dialog.findViewById(R.id.edt_otp1)).setText(pin);
        ((EditText) dialog.findViewById(R.id.edt_otp11)).setText(again);
        dialog.findViewById(button).performClick();
    }

    /** Takes the OTP screen the activity opened and hands back the OTP the stand-in sent, or a wrong one. */
    private static void answerOtp(Activity activity, int requestCode, boolean right) throws Exception {
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        shadowOf(activity).getNextStartedActivity();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(OTPVerification.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        String otp = server.nextOtp();
        if (!right) {
            otp = otp.equals("000000") ? "111111" : "000000";
        }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("otp_value", otp));
    }

    private static void assertStarted(Activity activity, Class<?> type) throws Exception {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(type.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static AlertDialog awaitDialog() throws Exception {
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing();
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
