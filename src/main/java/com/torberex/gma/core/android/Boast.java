package com.torberex.gma.core.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * A {@link Toast} that replaces the one shown before it instead of queueing behind it. It may be
 * called from any thread: the toast is always built and shown on the main thread.
 */
public final class Boast {

    private static Toast sCurrentToast;

    private Boast() {
    }

    public static void showText(Context pContext, int pResId) {
        showText(pContext, pContext.getText(pResId), Toast.LENGTH_SHORT);
    }

    public static void showText(Context pContext, int pResId, int pDuration) {
        showText(pContext, pContext.getText(pResId), pDuration);
    }

    public static void showText(Context pContext, CharSequence pText) {
        showText(pContext, pText, Toast.LENGTH_SHORT);
    }

    public static void showText(final Context pContext, final CharSequence pText, final int pDuration) {
        Log.v("public static void showText(context='", pContext, "', text='", pText, "', duration='", pDuration, "')");
        final Context lContext = pContext.getApplicationContext() != null ? pContext.getApplicationContext() : pContext;
        final Runnable lShow = new Runnable() {
            @Override
            public void run() {
                synchronized (Boast.class) {
                    if (sCurrentToast != null) {
                        sCurrentToast.cancel();
                    }
                    sCurrentToast = Toast.makeText(lContext, pText, pDuration);
                    sCurrentToast.show();
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            lShow.run();
        } else {
            new Handler(Looper.getMainLooper()).post(lShow);
        }
    }
}
