package org.linphone.navigation;

import android.content.Context;
import android.util.Log;

/**
 * Logs an uncaught exception with its stack trace, then hands it to the handler that was the
 * default before this one, so the process ends as it would have.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    Context context;
    Thread.UncaughtExceptionHandler previousHandler;

    public CrashHandler(Context context) {
        this.context = context;
        // The default handler at the moment this one is built.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Each screen installs a new handler: hand on to the one before them all, not to a chain.
        if (previousHandler instanceof CrashHandler) {
            previousHandler = ((CrashHandler) previousHandler).previousHandler;
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Names the class of the context passed in, i.e. the screen that installed this handler.
        Log.e("CrashHandler", "Uncaught exception in " + context.getClass().getSimpleName(), throwable);
        // When there was no default handler before, the exception is only logged.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
