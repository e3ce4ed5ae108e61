package org.linphone.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.linphone.LinphoneService;
import org.linphone.navigation.PreferenceStore;
import org.linphone.navigation.Screen1;

/**
 * Starts the service, waits until it is ready, then opens the dialer for a logged-in user or the
 * login screen otherwise.
 */
public class LinphoneLauncherActivity extends Activity {
    private Handler handler;
    private final Runnable waitForService = new Runnable() {
        @Override
        public void run() {
            if (LinphoneService.isReady()) {
                onServiceReady();
            } else {
                // The service's onCreate runs on this main looper after this method returns, so
                // the first check usually fails. After that it is checked every 30 ms.
                handler.postDelayed(this, 30);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper());
        // When the service is already running, the launcher goes straight to the next screen.
        if (!LinphoneService.isReady()) {
            startService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
        }
        // The first check runs at once; if the service is ready, this activity finishes inside
        // onCreate.
        waitForService.run();
    }

    @Override
    protected void onDestroy() {
        // Drops a pending check, so a destroyed launcher opens no screen.
        handler.removeCallbacks(waitForService);
        super.onDestroy();
    }

    private void onServiceReady() {
        if (new PreferenceStore(this).isLoggedIn()) {
            startActivity(new Intent(this, DialerActivity.class));
        } else {
            startActivity(new Intent(this, Screen1.class));
        }
        // Finished, so back from the next screen does not return here.
        finish();
    }
}
