package org.linphone;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the LinphoneManager, and so the engine core, alive while the app runs.
 */
public class LinphoneService extends Service {
    private static boolean ready = false;

    public static boolean isReady() {
        return ready;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LinphoneManager.create(getApplicationContext());
        // Set only after the manager exists, so the launcher never goes on without a core.
        ready = true;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so isReady is never true while the manager is gone.
        ready = false;
        LinphoneManager.destroy();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
