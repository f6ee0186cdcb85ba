package com.torberex.gma.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

/** Starts the app shell's components as the app itself does, and finds and clicks their views. */
public final class Screens {
    private Screens() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts ConnectivityService with Startup's intent, its TCP server on a free port (PORT
     * extra), and takes back the JVM-wide crash handler the service installs (it waits for ever
     * on the main thread, then exits the JVM).
     */
    public static ServiceController<ConnectivityService> startConnectivityService() throws IOException {
        Intent intent = new Intent(app(), ConnectivityService.class)
                .putExtra(ConnectivityService.STARTUP_PARAMETERS, Bundle.EMPTY)
                .putExtra(ConnectivityService.PORT_PARAM, freePort());
        ServiceController<ConnectivityService> service = Robolectric.buildService(ConnectivityService.class, intent);
        service.create().get().restoreDefaultUncaughtExceptionHandler();
        service.startCommand(0, 1);
        idle();
        return service;
    }

    /** Closes what the service opened, as Android does once the service is stopped. */
    public static void stop(ServiceController<ConnectivityService> service) {
        if (service != null && ConnectivityService.getInstance() == service.get()) {
            service.destroy();
        }
    }

    /** Builds the activity that the app started last and shows it. */
    public static <T extends Activity> T startNext(Class<T> expected) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return activity;
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
            idle();
        }
    }

    /** The shown view whose text is exactly the given text, or null. */
    public static TextView findText(View root, CharSequence text) {
        if (root instanceof TextView && text.toString().equals(((TextView) root).getText().toString())
                && root.isShown()) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static TextView findText(Activity activity, CharSequence text) {
        return findText(activity.getWindow().getDecorView(), text);
    }

    /** Taps the text: the list row holding it, or else its nearest clickable ancestor. */
    public static void click(Activity activity, CharSequence text) {
        View view = findText(activity, text);
        assertNotNull("no view shows '" + text + "'", view);
        while (!view.hasOnClickListeners() && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        idle();
    }
}
