/*
 * Checks which screen the launcher opens first: Screen1 on a fresh install, DialerActivity once a
 * login is saved. launch creates the service the launcher asks for, which Robolectric leaves to
 * the test, and stopService destroys it after each test.
 */
package org.linphone.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneService;
import org.linphone.navigation.PreferenceStore;
import org.linphone.navigation.Screen1;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only when the launcher asked for the service.
     */
    ServiceController<LinphoneService> service;

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    /** Does the host's part as StartApp does and returns the class of the screen the launcher opens. */
    private String launch() {
        Robolectric.buildActivity(LinphoneLauncherActivity.class).setup();
        // Robolectric records service starts without running them, so the requested service is
        // created here with the launcher's own intent.
        Intent asked = shadowOf(app).getNextStartedService();
        if (asked != null) {
            service = Robolectric.buildService(LinphoneService.class, asked).create();
        }
        // Moving the clock 30 ms lets a short delayed post from the launcher come due before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void newInstallOpensScreen1() {
        assertEquals(Screen1.class.getName(), launch());
    }

    @Test
    public void loggedInUserGetsTheDialer() {
        new PreferenceStore(app).saveLogin("919000000001", "secret", "0", "91", "9000000001", "false");
        assertEquals(DialerActivity.class.getName(), launch());
    }
}
