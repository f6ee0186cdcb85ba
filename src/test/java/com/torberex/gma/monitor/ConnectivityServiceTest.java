/*
 * Checks how ConnectivityService hands a connecting runtime to a client screen. One test opens a
 * RuntimeSession on a scripted program to see the native screen send its client metadata, turn
 * back presses into action events, and end the connection once the runtime answers. The other
 * starts the service itself with a given IS_UR startup parameter and lets a Runtime connect to its
 * port from a background thread. It then builds whichever activity other than the monitor the app
 * started. find walks a view tree depth first for a TextView with exactly the given text.
 */
package com.torberex.gma.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.torberex.gma.monitor.Screens.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.torberex.gma.RuntimeSession;
import com.torberex.gma.client.GeneroNativeActivity;
import com.torberex.gma.client.GeneroURActivity;
import com.torberex.gma.core.Path;
import com.torberex.gma.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;

import standin.runtime.Runtime;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityServiceTest {

    /** A runtime joining the TCP server gets its own client screen, which talks back to it. */
    @Test
    public void remoteRuntimeGetsAClientScreenThatSendsItsActions() throws Exception {
        // The try/finally closes the session and its connection even when an assertion fails.
        RuntimeSession session = RuntimeSession.remote("programs/hello.txt");
        try {
            assertTrue(session.activity() instanceof GeneroNativeActivity);
            // The client's metadata line must be in the transcript before the form's labels are
            // checked.
            assertTrue(session.transcript().awaitLine("CLIENTMETA meta Client{{name \"GMA\"}", 0) != null);
            assertNotNull(find(session.activity().getWindow().getDecorView(), "Name:"));

            session.activity().onBackPressed(); // Back fires the active "accept"
            // The event number is matched as any digits; the rest of the event must match exactly.
            assertTrue(session.awaitEvent().matches("\\{an 0 ActionEvent \\d+ \\{\\{idRef \"8\"}} \\{}}"));
            session.idle();
            assertNotNull(find(session.activity().getWindow().getDecorView(), "Thanks:"));

            session.activity().onBackPressed(); // answered with CLOSE: the screen and the connection end
            session.awaitEvent();
            session.idle();
            assertTrue(session.activity().isFinishing());
            // No connection left shows the service dropped the runtime after the close.
            assertEquals(0, ConnectivityService.getInstance().getConnectionCount());
        } finally {
            session.close();
        }
    }

    /**
     * The universal-rendering setting (here the IS_UR startup parameter that writes it): on, a
     * runtime that asks for no rendering gets the web client on the installed GBC; off, the native screen.
     */
    @Test
    public void universalRenderingSettingOpensSessionsInTheWebClient() throws Exception {
        // Each openedScreen call starts and stops its own service on a new free port, so the two
        // calls do not share state.
        Activity web = openedScreen("true");
        assertTrue(web instanceof GeneroURActivity);
        WebView page = web.findViewById(R.id.gmaGeneroBrowserMainWebview);
        assertEquals("gbc://localhost/index.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(openedScreen("false") instanceof GeneroNativeActivity);
    }

    /** The screen the service opens for a remote runtime (programs/hello.txt) under that IS_UR parameter. */
    private static Activity openedScreen(String isUR) throws Exception {
        Bundle parameters = new Bundle();
        parameters.putString(ConnectivityService.IS_UR_PARAM, isUR);
        int port = Screens.freePort();
        Path.createStaticCacheFolders(app()); // as Startup does before it starts the service
        ServiceController<ConnectivityService> service = Robolectric.buildService(ConnectivityService.class,
                new Intent(app(), ConnectivityService.class).putExtra(ConnectivityService.STARTUP_PARAMETERS, parameters)
                        .putExtra(ConnectivityService.PORT_PARAM, port)).create();
        // This puts back the JVM-wide crash handler the service installs in create, so that a
        // failure fails the test.
        service.get().restoreDefaultUncaughtExceptionHandler();
        service.startCommand(0, 1);
        Runtime runtime = new Runtime(new File(ConnectivityServiceTest.class.getResource("/programs/hello.txt").toURI()), null).setOutput(null);
        // connect blocks until the runtime ends, so it runs on its own thread while the main
        // looper is idled below.
        Thread thread = new Thread(() -> {
            try {
                runtime.connect(Runtime.DEFAULT_HOST, port);
            } catch (IOException e) {
                // stopped below
            }
        });
        thread.start();
        try {
            Intent[] screen = new Intent[1];
            // Each poll drains the started activities and keeps the last one that is not the
            // monitor; waitFor idles the main looper between polls.
            Screens.waitFor("a client screen", () -> {
                for (Intent started; (started = shadowOf(app()).getNextStartedActivity()) != null; ) {
                    if (!MonitorActivity.class.getName().equals(started.getComponent().getClassName())) {
                        screen[0] = started;
                    }
                }
                return screen[0] != null;
            });
            // The class comes from the intent, so the same code builds the web or the native
            // screen.
            return Robolectric.buildActivity(Class.forName(screen[0].getComponent().getClassName()).asSubclass(Activity.class), screen[0]).setup().get();
        } finally {
            // This cleanup runs even after a failure: it stops the runtime, waits up to 10 s for
            // its thread, then destroys the service.
            runtime.stop();
            thread.join(10_000);
            Screens.stop(service);
        }
    }

    /**
     * This returns the first match in depth-first order. contentEquals compares characters
     * whatever CharSequence the view holds, and unlike Screens.findText it does not require the
     * view to be shown.
     */
    static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
