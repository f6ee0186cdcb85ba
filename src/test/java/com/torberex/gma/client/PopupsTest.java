/*
 * Drives ConnectivityService and the app's uncaught-exception handler under Robolectric until each
 * popup activity is started, then builds that popup from the captured intent and checks its text.
 * startService picks a free loopback port, starts the service with the given startup bundle and
 * keeps its controller in mService, so the @After method can destroy it. show polls the
 * application's started-activity queue, idling the main looper, until an intent for the wanted
 * class appears or ten seconds pass. The uncaught-exception test installs a security manager so
 * that the handler's exit becomes a SecurityException the test can catch.
 */
package com.torberex.gma.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.torberex.gma.core.IFglRunService;
import com.torberex.gma.core.IFglRunServiceCallback;
import com.torberex.gma.core.Path;
import com.torberex.gma.core.R;
import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.vm.android.FglLogPopupActivity;
import com.torberex.gma.vm.android.HttpConnectionExceptionPopupActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;

/**
 * The popups, each opened by the part of the app that opens it, with ConnectivityService running
 * as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupsTest {
    /**
     * Application whose queue of started activities every test reads through shadowOf.
     */
    private final android.app.Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Default handler saved before each test and put back afterwards, so a handler set during a
     * test does not carry over into the next.
     */
    private Thread.UncaughtExceptionHandler mPreviousHandler;
    /**
     * Null until startService runs, and replaced by each call, so
     * applicationServerErrorsShowPopups destroys the first service itself before it starts the
     * second.
     */
    private ServiceController<ConnectivityService> mService;

    @Before
    public void keepTheHandler() {
        mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void stopConnectivityService() {
        // Null when a test never started the service.
        if (mService != null) {
            mService.destroy();
        }
        Thread.setDefaultUncaughtExceptionHandler(mPreviousHandler);
    }

    /** ConnectivityService as Startup starts it, its TCP server on a free port. */
    private ConnectivityService startService(Bundle startupParameters) throws IOException {
        int port;
        // Binding port 0 lets the system pick a free loopback port; the try closes the socket
        // again so the service can bind that same port.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        // create() then startCommand(0, 1) run onCreate and onStartCommand with flags 0 and start
        // id 1, as a real start would; the extras carry the startup bundle and the chosen port.
        mService = Robolectric.buildService(ConnectivityService.class, new Intent(mApp, ConnectivityService.class)
                .putExtra(ConnectivityService.STARTUP_PARAMETERS, startupParameters)
                .putExtra(ConnectivityService.PORT_PARAM, port)).create().startCommand(0, 1);
        return mService.get();
    }

    @Test
    public void uncaughtExceptionShowsTheErrorWhileTheProcessWaits() throws Exception {
        startService(Bundle.EMPTY);
        // Drops the monitor the service opened, so the next started activity is the popup
        shadowOf(mApp).clearNextStartedActivities();
        // Captured so the watcher thread can check this thread's state and interrupt it, and so
        // the handler is told this is the thread that crashed.
        final Thread main = Thread.currentThread();
        // The handler keeps the crashed main thread waiting while the popup is shown, then exits:
        // the popup's start ends the wait here, and the exit is refused
        Thread popupShown = new Thread(() -> {
            // Ten-second limit, so the watcher cannot spin forever; it interrupts the thread once
            // the limit is reached either way.
            long deadline = System.currentTimeMillis() + 10000;
            // Waits for both an intent in the queue and the main thread parked in WAITING inside
            // the handler; an interrupt sent before the wait starts would not end it.
            // peekNextStartedActivity leaves the intent queued for show.
            while ((shadowOf(mApp).peekNextStartedActivity() == null || main.getState() != Thread.State.WAITING)
                    && System.currentTimeMillis() < deadline) {
                Thread.onSpinWait();
            }
            // The interrupt ends the handler's wait, so it goes on to call exit.
            main.interrupt();
        });
        popupShown.start();
        // Allows every permission check except exit, which it turns into a SecurityException
        // carrying the status, so the test JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Calls the handler directly on this thread, as if the main thread had thrown; it must
            // not return normally.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(main, new IllegalStateException("broken state"));
            fail("the process went on after an uncaught exception");
        } catch (SecurityException exit) {
            // Status 2 is the value the handler passes to exit.
            assertEquals("exit 2", exit.getMessage());
        } finally {
            // Removed in finally so that later tests run without it even when an assertion fails.
            System.setSecurityManager(null);
            popupShown.join(5000);
        }

        // The intent the watcher only peeked at is still queued, so show finds it here.
        Activity popup = show(UncaughtExceptionPopupActivity.class);
        assertTrue(text(popup, R.id.gmaUncaughtExceptionPopupText).startsWith("java.lang.IllegalStateException: broken state"));
        // The OK button finishes the popup.
        popup.findViewById(R.id.gmaUncaughtExceptionPopupOk).performClick();
        assertTrue(popup.isFinishing());
    }

    @Test
    public void runtimeDeathShowsItsErrorOutput() throws Exception {
        // One-element array lets the anonymous callback hand the registered death recipient back
        // to the test.
        final IBinder.DeathRecipient[] death = new IBinder.DeathRecipient[1];
        IFglRunServiceCallback fglRun = new IFglRunServiceCallback.Stub() {
            @Override
            public long getConnectionId() {
                // Id 7 also selects the cache folder where stderr.log is written below, and the
                // popup shows that file's text.
                return 7;
            }

            @Override
            public void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
                // The service's death recipient lands here rather than on a real binder; the test
                // keeps it to fire by hand.
                death[0] = recipient;
            }
        };
        // TYPE FGLRUN selects the binder whose interface takes runtime callbacks.
        IBinder binder = startService(Bundle.EMPTY).onBind(new Intent(mApp, ConnectivityService.class).putExtra("TYPE", "FGLRUN"));
        IFglRunService.Stub.asInterface(binder).registerCallback(fglRun);
        // Written before the death is signalled, so the log is already in place when the service
        // reacts.
        Files.write(new File(Path.getPrivateAppVMLogsCachePath(mApp, 7), "stderr.log").toPath(),
                "Program stopped at 'main.4gl', line number 3.\nFORMS statement error number -1110.".getBytes(StandardCharsets.UTF_8));

        // Simulates the runtime process dying.
        death[0].binderDied();

        Activity popup = show(FglLogPopupActivity.class);
        // The shown text ends with a newline that the file lacks.
        assertEquals("Program stopped at 'main.4gl', line number 3.\nFORMS statement error number -1110.\n", text(popup, R.id.gmaFglLogPopupText));
    }

    @Test
    public void applicationServerErrorsShowPopups() throws Exception {
        // Port 0 takes any free loopback port; a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Paths ending in /missing get a 404 with no body; every other path gets a 200 that
            // carries the X-TorbeRex-Error header.
            if (exchange.getRequestURI().getPath().endsWith("/missing")) {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().add("X-TorbeRex-Error", "Too many sessions");
                exchange.getResponseHeaders().add("Content-Type", "text/plain");
                exchange.sendResponseHeaders(200, -1);
            }
            // Closing the exchange completes each response.
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/ua/r/";

            // A 404 for the start URL leads to the connection popup, which shows that URL and the
            // not-found message.
            startService(url(base + "missing"));
            Activity connectionError = show(HttpConnectionExceptionPopupActivity.class);
            assertEquals(base + "missing", text(connectionError, R.id.gmaHttpConnectionExceptionPopupUrl));
            assertEquals(mApp.getString(R.string.connection_application_not_found), text(connectionError, R.id.gmaHttpConnectionExceptionPopupText));
            // Destroyed here so the second start gets a fresh service; the @After method destroys
            // the second one.
            mService.destroy();

            // A 200 with the error header leads to a message popup titled with the error string
            // and showing the header's value.
            startService(url(base + "full"));
            Activity message = show(MessagePopupActivity.class);
            assertEquals(mApp.getString(R.string.error), message.getTitle().toString());
            assertEquals("Too many sessions", text(message, R.id.gmaMessagePopupText));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Startup bundle holding only the start URL.
     */
    private static Bundle url(String url) {
        Bundle parameters = new Bundle();
        parameters.putString(ConnectivityService.URL_PARAM, url);
        return parameters;
    }

    /** Waits for the app to start the popup, then shows it as Android would. */
    private Activity show(Class<? extends Activity> popup) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        Intent intent;
        // getNextStartedActivity removes each intent it returns, so intents for other activities
        // are skipped and lost.
        while ((intent = shadowOf(mApp).getNextStartedActivity()) == null || !intent.getComponent().getClassName().equals(popup.getName())) {
            // Fails the test, naming the popup, once ten seconds have passed.
            assertTrue("no " + popup.getSimpleName() + " was started", System.currentTimeMillis() < deadline);
            // Idling runs the work posted to the main looper that may start the popup; the sleep
            // gives background threads time to post it.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // setup() takes the popup through create, start and resume, so its views exist for text.
        return Robolectric.buildActivity(popup, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
