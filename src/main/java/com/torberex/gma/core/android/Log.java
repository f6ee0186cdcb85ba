package com.torberex.gma.core.android;

import java.util.Arrays;

/**
 * Logging front for the whole application. Each call takes the parts of its message, which are
 * concatenated (an array of objects shows its elements); a trailing {@link Throwable} is handed
 * to {@link android.util.Log} as the exception of the entry. Entries pass only when their level
 * is within {@link #LOG_LEVEL}.
 */
public final class Log {

    public static final String TAG = "GMA";

    public static final int LEVEL_ERROR   = 1;
    public static final int LEVEL_WARN    = 2;
    /** Info and debug entries; the level used while verbosity is switched off. */
    public static final int LEVEL_DEBUG   = 3;
    /** Everything, verbose entries included; the level used while verbosity is switched on. */
    public static final int LEVEL_VERBOSE = 4;

    /** Current level, read and written by the settings screen (4 = verbose, 3 = not verbose). */
    public static volatile int LOG_LEVEL = LEVEL_DEBUG;

    private Log() {
    }

    public static void v(Object... pParts) {
        if (LOG_LEVEL >= LEVEL_VERBOSE) {
            print(android.util.Log.VERBOSE, pParts);
        }
    }

    public static void d(Object... pParts) {
        if (LOG_LEVEL >= LEVEL_DEBUG) {
            print(android.util.Log.DEBUG, pParts);
        }
    }

    public static void i(Object... pParts) {
        if (LOG_LEVEL >= LEVEL_DEBUG) {
            print(android.util.Log.INFO, pParts);
        }
    }

    public static void w(Object... pParts) {
        if (LOG_LEVEL >= LEVEL_WARN) {
            print(android.util.Log.WARN, pParts);
        }
    }

    public static void e(Object... pParts) {
        if (LOG_LEVEL >= LEVEL_ERROR) {
            print(android.util.Log.ERROR, pParts);
        }
    }

    private static void print(int pPriority, Object[] pParts) {
        if (pParts == null) {
            android.util.Log.println(pPriority, TAG, "null");
            return;
        }
        int lCount = pParts.length;
        Throwable lThrowable = null;
        if (lCount > 0 && pParts[lCount - 1] instanceof Throwable) {
            lThrowable = (Throwable) pParts[lCount - 1];
            lCount--;
        }
        final StringBuilder lMessage = new StringBuilder();
        for (int i = 0; i < lCount; i++) {
            final Object lPart = pParts[i];
            lMessage.append(lPart instanceof Object[] ? Arrays.deepToString((Object[]) lPart) : lPart);
        }
        if (lThrowable != null) {
            if (lMessage.length() == 0) {
                lMessage.append(lThrowable);
            }
            lMessage.append('\n').append(android.util.Log.getStackTraceString(lThrowable));
        }
        android.util.Log.println(pPriority, TAG, lMessage.toString());
    }
}
