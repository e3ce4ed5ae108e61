package org.linphone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper until a condition holds, while AsyncTask and image work goes on in the
 * background; the clock moves on so that delayed posts come due.
 */
public class MainLooper {

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; ; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            // Gives up after 501 rounds, which is about 10 s of real sleep while the looper clock
            // moves on by 20 ms each round.
            assertTrue("timed out", i < 500);
            Thread.sleep(20);
        }
    }
}
