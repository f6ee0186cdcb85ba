/*
 * Starts DebugService directly and checks its foreground notification. It then writes an order
 * through StreamDvmWriter and reads it back from the console over HTTP. Firing the notification's
 * Cancel action must make the service stop itself. After destroy, isRunning is false and the port
 * refuses connections. get asserts status 200 and returns the body as UTF-8, with 2 s connect and
 * read timeouts.
 */
package com.torberex.gma.monitor.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.torberex.gma.vm.StreamDvmWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The debug service as Settings and ConnectivityService start it: its foreground notification,
 * the console log served on the loopback port it fixes (6480), and the Cancel action.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugServiceTest {
    private static final String CONSOLE = "http://127.0.0.1:6480/console";

    @Test
    public void servesTheConsoleLogUntilCancelled() throws Exception {
        ServiceController<DebugService> controller = Robolectric.buildService(DebugService.class,
                new Intent(RuntimeEnvironment.getApplication(), DebugService.class));
        try {
            DebugService service = controller.create().startCommand(0, 1).get();
            assertTrue(DebugService.isRunning());

            Notification notification = shadowOf(service).getLastForegroundNotification();
            assertEquals(1000, shadowOf(service).getLastForegroundNotificationId());
            assertEquals("Console log over HTTP on port 6480", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals("Cancel", notification.actions[0].title.toString());

            // An order the client writes to the runtime lands in the console
            new StreamDvmWriter(null, new BufferedOutputStream(new ByteArrayOutputStream()), "1")
                    .writeAui("{an 0 ActionEvent 1 {{idRef \"8\"}}{}}");
            // The console body is exactly the order wrapped in the event line the service writes,
            // followed by a blank line.
            assertEquals("event _om 0{}{{an 0 ActionEvent 1 {{idRef \"8\"}}{}}}\n\n", get(CONSOLE));

            // Idling the main looper after send delivers the action's intent to the service.
            notification.actions[0].actionIntent.send();
            ShadowLooper.idleMainLooper();
            assertTrue(shadowOf(service).isStoppedBySelf());
        } finally {
            // destroy runs in finally so the HTTP server on port 6480 is closed even after a
            // failure.
            controller.destroy();
        }
        assertFalse(DebugService.isRunning());
        // A ConnectException means nothing listens on the port any more.
        try {
            get(CONSOLE);
            fail("the HTTP server still answers after the service ended");
        } catch (ConnectException expected) {
        }
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(2000);
        connection.setReadTimeout(2000);
        try (InputStream in = connection.getInputStream()) {
            assertEquals(200, connection.getResponseCode());
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
