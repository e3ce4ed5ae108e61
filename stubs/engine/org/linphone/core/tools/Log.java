// Stand-in for the VoIP engine SDK, which can't be had here.
package org.linphone.core.tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes each line to android.util.Log and keeps it for the core's log collection.
 */
public class Log {
    private static final String TAG = "Linphone";
    private static final ArrayList<String> lines = new ArrayList<>();

    public static void d(Object... args) {
        String line = join(args);
        android.util.Log.d(TAG, line);
        keep("D " + line);
    }

    public static void e(Object... args) {
        String line = join(args);
        android.util.Log.e(TAG, line);
        keep("E " + line);
    }

    public static synchronized List<String> getCollectedLines() {
        return new ArrayList<>(lines);
    }

    private static synchronized void keep(String line) {
        lines.add(line);
    }

    private static String join(Object[] args) {
        StringBuilder line = new StringBuilder();
        for (Object arg : args) {
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(arg);
        }
        return line.toString();
    }
}
