/*
 * Drives the dialer and the call screens under Robolectric against a local backend, checking key
 * entry, paste, call placement, balance display, call history and the jumps to a running call's
 * screen. Tests get the core through open or core, which create the service at most once per test,
 * and stopService destroys it afterwards. Started activities are read one at a time off the shadow
 * application's queue with nextStarted. A test that expects a given screen must first drain starts
 * caused by earlier events. Expected balances come from minutes, which recomputes them from
 * stubs/backend/backend.properties.
 */
package org.linphone.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.linphone.MainLooper.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.sun.net.httpserver.HttpServer;

import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.BackendServer;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.call.CallIncomingActivity;
import org.linphone.call.CallOutgoingActivity;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.navigation.ApiTask;
import org.linphone.navigation.ChangePinActivity;
import org.linphone.navigation.DialerFragment;
import org.linphone.navigation.PreferenceStore;
import org.mlimox.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DialerTest {
    /**
     * One backend instance serves every test in the class; tests read its port and, after asking
     * for an OTP, the code it issued through nextOtp.
     */
    @ClassRule
    public static final BackendServer server = new BackendServer();
    final Application app = RuntimeEnvironment.getApplication();
    final PreferenceStore prefs = new PreferenceStore(app);
    /**
     * Null until core() first runs in a test; stopService destroys it only when it was set.
     */
    ServiceController<LinphoneService> service;


    /**
     * Runs before each test so the app's stored endpoints point at the class-wide server, and
     * flags the intro as shown before any screen opens.
     */
    @Before
    public void pointAtServer() {
        server.pointAppAt(app);
        prefs.setIntroShown(true);
    }

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Creates the service at most once per test, so repeated calls within one test share the same
     * core; the core is read from LinphoneManager only after the service exists.
     */
    private Core core() {
        if (service == null) {
            service = Robolectric.buildService(LinphoneService.class).create();
        }
        return LinphoneManager.getCore();
    }

    /**
     * The service starts before the activity is built so the dialer finds a core, then setup runs
     * it through to resumed, and one idle of the main looper runs the work it posted while
     * starting before any view is read.
     */
    private ActivityController<DialerActivity> open(Intent intent) {
        core();
        ActivityController<DialerActivity> dialer = Robolectric.buildActivity(DialerActivity.class, intent).setup();
        shadowOf(getMainLooper()).idle();
        return dialer;
    }

    /**
     * Pops one entry from the shadow application's queue of started activities, so two calls
     * return two different starts; null means the queue is empty.
     */
    private String nextStarted() {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Drains the whole queue, so a screen started by some earlier event is not taken for one the
     * dialer starts.
     */
    private void dropStarted() {
        while (nextStarted() != null) {
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void keysEraseAndPasteBuildTheNumberThatCallPlaces() {
        DialerActivity dialer = open(null).get();
        TextView address = dialer.findViewById(R.id.address);
        // Twelve keys pressed in order; the expected text shows that a short click on Digit00 adds
        // a single 0.
        int[] keys = {R.id.Digit1, R.id.Digit2, R.id.Digit3, R.id.Digit4, R.id.Digit5, R.id.Digit6,
                R.id.Digit7, R.id.Digit8, R.id.Digit9, R.id.DigitStar, R.id.Digit00, R.id.DigitHash};
        for (int key : keys) {
            dialer.findViewById(key).performClick();
        }
        assertEquals("123456789*0#", address.getText().toString());
        // A long press on the same key adds + instead of 0.
        dialer.findViewById(R.id.Digit00).performLongClick();
        assertEquals("123456789*0#+", address.getText().toString());
        // Each erase click removes one character from the end, here + and then #.
        dialer.findViewById(R.id.erase).performClick();
        dialer.findViewById(R.id.erase).performClick();
        assertEquals("123456789*0", address.getText().toString());

        // The dialer page is found among the attached fragments so its context-menu handler can be
        // called directly, since no context menu is opened here.
        DialerFragment page = null;
        for (Fragment fragment : dialer.getFragmentManager().getFragments()) {
            if (fragment instanceof DialerFragment) {
                page = (DialerFragment) fragment;
            }
        }
        assertTrue(page.onContextItemSelected(new RoboMenuItem(R.id.paste)));
        assertEquals("An empty clipboard pastes nothing", "123456789*0", address.getText().toString());
        // The clip has spaces around the digits; the expected result shows that paste trims them
        // and appends only 44.
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("number", " 44 "));
        assertTrue(page.onContextItemSelected(new RoboMenuItem(R.id.paste)));
        assertEquals("123456789*044", address.getText().toString());

        // One click places exactly one call, with the typed text as the remote number, and starts
        // the outgoing call screen.
        dialer.findViewById(R.id.call).performClick();
        assertEquals(1, core().getCallsNb());
        assertEquals("123456789*044", core().getCalls()[0].getRemoteNumber());
        assertEquals(CallOutgoingActivity.class.getName(), nextStarted());
    }

    @Test
    public void menuOpensChangePin() {
        DialerActivity dialer = open(null).get();
        Toolbar toolbar = dialer.findViewById(R.id.toolbar);
        // performIdentifierAction returns true only when the item was handled; the dialer then
        // starts the PIN screen and finishes itself.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.change_pin, 0));
        assertEquals(ChangePinActivity.class.getName(), nextStarted());
        assertTrue(dialer.isFinishing());
    }

    @Test
    public void registeredAccountShowsTheBalanceOfTheChosenCountry() throws Exception {
        // Real credentials come from the same OTP exchange the app uses: sendOTP makes the server
        // issue a code, nextOtp reads it back, and getCredentials trades it for subscriberId and
        // password. get() blocks until each task has finished.
        String ott = "http://127.0.0.1:" + server.port + "/ott/ott.jsp";
        String number = "919000000007";
        new ApiTask(result -> { }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ott, 0, "sendOTP", number).get();
        JSONObject credentials = new ApiTask(result -> { })
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ott, 1, "getCredentials", number, server.nextOtp()).get();
        // The saved login carries country code 91, so India is the country shown first.
        prefs.saveLogin(credentials.getString("subscriberId"), credentials.getString("password"), "0", "91", "9000000007", "true");

        DialerActivity dialer = open(null).get();
        TextView status = dialer.findViewById(R.id.status);
        TextView balance = dialer.findViewById(R.id.creditbalance);
        TextView country = dialer.findViewById(R.id.creditcountry);
        // The expected figure is credit over the rate for 91, rounded down; waitFor keeps the
        // looper turning until both registration and the balance request have completed.
        String india = minutes("91") + " mins";
        waitFor(() -> status.getText().toString().equals("Registered") && balance.getText().toString().equals(india));
        assertEquals("IND", country.getText().toString());

        // Item 1 of the country dialog is Pakistan, whose rate key is 9234; choosing it sends a
        // new balance request.
        country.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        String pakistan = minutes("9234") + " mins";
        waitFor(() -> balance.getText().toString().equals(pakistan));
        assertEquals("PAK", country.getText().toString());
        assertEquals(View.VISIBLE, balance.getVisibility());
    }

    @Test
    public void balanceOfASwitchWithoutSchemeIsAskedOverTls() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 1 is enough for the single
        // connection the balance request opens.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Completes with the first byte the dialer writes on that connection; nothing is sent
            // back.
            CompletableFuture<Integer> first = BackendServer.firstByteSentTo(socket);
            // The switch host is given without a scheme, and the test expects such a host to be
            // reached over TLS.
            prefs.saveSwitchConfig(1, socket.getLocalPort(), "127.0.0.1", "1", "http://127.0.0.1:" + server.port);
            prefs.saveLogin("919000000009", "secret", "7", "91", "9000000009", "true");
            open(null);
            waitFor(first::isDone);
            // 0x16 opens a TLS handshake record, so the assertion fails if the request went out as
            // plain HTTP.
            assertEquals(0x16, (int) first.get());
        }
    }

    @Test
    public void sipUriArgumentStaysInTheAddressField() {
        DialerActivity dialer = open(null).get();
        // A second dialer page is added by hand so its arguments are in place before it creates
        // its view; commitNow makes that view exist at once.
        DialerFragment page = new DialerFragment();
        Bundle arguments = new Bundle();
        arguments.putString("SipUri", "5550400");
        page.setArguments(arguments);
        dialer.getFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        assertEquals("5550400", text(page.getView(), R.id.address));
    }

    @Test
    public void notAllowedToCallShowsZeroMinutes() throws Exception {
        // The reply carries a failed status with a refusal message; the dialer must still show the
        // balance, as 0 mins, rather than leave it blank.
        HttpServer refuser = BackendServer.answering("{\"status\":\"failed\",\"message\":\"Not allowed to make call\"}");
        try {
            int port = refuser.getAddress().getPort();
            // Both the switch address and the API base point at the refusing server.
            prefs.saveSwitchConfig(1, port, "http://127.0.0.1", "1", "http://127.0.0.1:" + port);
            prefs.saveLogin("919000000008", "secret", "7", "91", "9000000008", "true");
            TextView balance = open(null).get().findViewById(R.id.creditbalance);
            waitFor(() -> balance.getText().toString().equals("0 mins"));
            assertEquals(View.VISIBLE, balance.getVisibility());
        } finally {
            refuser.stop(0);
        }
    }

    @Test
    public void placedCallIsListedAndItsRowRedialsOrDeletes() {
        ActivityController<DialerActivity> controller = open(null);
        DialerActivity dialer = controller.get();
        TextView address = dialer.findViewById(R.id.address);
        address.setText("+1 555 0100");
        dialer.findViewById(R.id.call).performClick();
        // Ending the call at once leaves one finished call for the history; pausing and resuming
        // the dialer makes it rebuild the list.
        core().getCurrentCall().terminate();
        controller.pause().resume();
        ViewPager pager = dialer.findViewById(R.id.pager);
        // Page 1 of the pager holds the call history; the idle lets the list lay out its rows so
        // getChildAt(0) returns a row.
        pager.setCurrentItem(1);
        shadowOf(getMainLooper()).idle();

        ListView list = dialer.findViewById(R.id.contacts_list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        // The row shows the number as typed, spaces included, but a click on it fills the address
        // without spaces and goes back to the keypad page.
        assertEquals("+1 555 0100", text(row, R.id.no));
        list.performItemClick(row, 0, list.getItemIdAtPosition(0));
        assertEquals(0, pager.getCurrentItem());
        assertEquals("+15550100", address.getText().toString());

        // Deleting asks first; only the positive button removes the entry, after which the list is
        // hidden and the empty text shown.
        row.findViewById(R.id.del).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to delete this item?", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        TextView empty = dialer.findViewById(R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No call history!", empty.getText().toString());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void resumeRedirectsToTheScreenOfTheRunningCall() {
        // Receiving a call starts the incoming screen by itself; that start is dropped so the next
        // assertion sees only what the dialer starts on resume.
        Call incoming = core().receiveCall("5550101");
        dropStarted();
        ActivityController<DialerActivity> controller = open(null);
        assertEquals(CallIncomingActivity.class.getName(), nextStarted());

        // With the incoming call ended and an outgoing one placed, the next resume must pick the
        // outgoing call screen instead.
        incoming.terminate();
        core().invite("5550102");
        controller.pause().resume();
        assertEquals(CallOutgoingActivity.class.getName(), nextStarted());
    }

    @Test
    public void incomingCallCanBeAnsweredOrDeclined() {
        Call first = core().receiveCall("5550201");
        // The incoming screen is built from the intent the incoming call itself started, so it
        // gets the same extras as on a device.
        CallIncomingActivity ringing = Robolectric.buildActivity(CallIncomingActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("5550201", text(ringing.getWindow().getDecorView(), R.id.caller_number));
        ringing.findViewById(R.id.answer).performClick();
        // Answering brings the call to StreamsRunning and hands over to the outgoing call screen,
        // which then shows the answered call.
        assertEquals(Call.State.StreamsRunning, first.getState());
        assertEquals(CallOutgoingActivity.class.getName(), nextStarted());
        assertTrue(ringing.isFinishing());

        // Declining the second call releases it while the first stays up, leaving one call in the
        // core.
        Call second = core().receiveCall("5550202");
        ringing = Robolectric.buildActivity(CallIncomingActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ringing.findViewById(R.id.decline).performClick();
        assertEquals(Call.State.Released, second.getState());
        assertEquals(1, core().getCallsNb());
        assertTrue(ringing.isFinishing());
    }

    @Test
    public void transferFromTheCallScreenEndsTheRunningCall() {
        core().invite("5550301");
        CallOutgoingActivity inCall = Robolectric.buildActivity(CallOutgoingActivity.class).setup().get();
        // Transfer starts the dialer with its own intent; opened with that intent, the dialer must
        // not send the user back to the running call's screen.
        inCall.findViewById(R.id.transfer).performClick();
        Intent transfer = shadowOf(app).getNextStartedActivity();
        DialerActivity dialer = open(transfer).get();
        assertNull(nextStarted());

        ((TextView) dialer.findViewById(R.id.address)).setText("5550302");
        // Calling from transfer mode leaves no call in the core, so the running call has ended.
        dialer.findViewById(R.id.call).performClick();
        assertEquals(0, core().getCallsNb());
    }

    /** Credit over the per-minute rate of the destination, from the server stand-in's data. */
    private static int minutes(String destination) throws Exception {
        // The file path is relative to the working directory. credit is divided by
        // rate.<destination> and rounded down to whole minutes: a credit of 10 at a rate of 0.3
        // gives 33.33, so 33. BigDecimal keeps decimal rates exact, so the floor lands on the same
        // figure as decimal arithmetic.
        Properties data = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get("stubs/backend/backend.properties"))) {
            data.load(reader);
        }
        return new BigDecimal(data.getProperty("credit").trim())
                .divide(new BigDecimal(data.getProperty("rate." + destination).trim()), 0, RoundingMode.FLOOR).intValue();
    }
}
