package org.linphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.activities.LinphoneLauncherActivity;
import org.linphone.navigation.PreferenceStore;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host here, and does the host's part and no more: creates
 * LinphoneLauncherActivity, creates the service it asks for, follows the activities it opens and
 * prints the screen reached. The app is first pointed at the server stand-in (stubs/backend) on
 * 127.0.0.1, port -Dbackend.port (8080 when not given), so it never calls its default addresses.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String port = System.getProperty("backend.port", "8080");
        PreferenceStore prefs = new PreferenceStore(app);
        prefs.saveSwitchConfig(1, Integer.parseInt(port), "http://127.0.0.1", "1", "http://127.0.0.1:" + port);
        prefs.setSipConfig("127.0.0.1", "5060", "0");
        // setup runs create, start and resume, so the launcher has already started the service and
        // made its first check.
        Activity screen = Robolectric.buildActivity(LinphoneLauncherActivity.class).setup().get();
        Intent next;
        do {
            Intent service;
            // Robolectric only records startService. Creating the service here is what makes
            // isReady true for the launcher's next check.
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                Robolectric.buildService(LinphoneService.class, service).create();
            }
            // Runs posted tasks for 100 ms of clock time, which covers several 30 ms launcher
            // checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Each screen started is built in turn. The loop ends on the first 100 ms pass that
            // starts no activity.
            next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                // The screen's class is taken from the intent's component name.
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(type, next).setup().get();
            }
        } while (next != null);
        StringBuilder texts = new StringBuilder();
        collectTexts(screen.getWindow().getDecorView(), texts);
        System.out.println("Screen reached: " + screen.getClass().getSimpleName() + texts);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A hidden view's children are skipped as well.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
