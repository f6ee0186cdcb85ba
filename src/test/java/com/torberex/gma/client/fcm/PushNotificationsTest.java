/*
 * Drives one remote session through a push: it waits for the registration answer with its token,
 * fakes the push service's broadcast, runs the listener service by hand from the intent the
 * receiver started, checks the posted notification, then follows the program's action, the data it
 * reads back and its unregister call. The application object holds the shared state: the started
 * services Robolectric records, the notification manager, and what FCMUtils keeps as pending data
 * and in shared preferences. The steps must run in this order, because each event is awaited only
 * after the previous one was idled.
 */
package com.torberex.gma.client.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.provider.FirebaseInitProvider;
import com.torberex.gma.RuntimeSession;
import com.torberex.gma.monitor.Startup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * A push message received while a program that registered for push notifications runs: it is
 * stored, notified, announced to the program by its "notificationpushed" action, and read back by
 * mobile.getRemoteNotifications; then the program unregisters.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

    @Test
    public void pushedMessageIsNotifiedAndReadBackByTheProgram() {
        // The Firebase provider is set up before the session starts, so the program's registration
        // call already has it.
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Android creates the manifest's providers at process start; Robolectric only on first use
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        RuntimeSession session = RuntimeSession.remote("programs/push.txt");
        try {
            String token = session.awaitEvent();
            // The first event answers the registration call (idRef 10) with status 0 and a value
            // of at least 100 word or dash characters, the token.
            assertTrue(token, token.matches(".*\\{idRef \"10\"}\\{status \"0\"}.*\\{value \"[\\w-]{100,}\"}.*"));
            session.idle();

            // The push service's delivery, as the manifest routes it: the receiver hands it to the listener service
            shadowOf(app).clearStartedServices();
            // The "genero_notification" extra gives the title and text of the notification; the
            // "order" extra is the data the program later reads back.
            app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                    .putExtra("from", "100000000001")
                    .putExtra("order", "42")
                    .putExtra("genero_notification", "{\"title\":\"Order shipped\",\"content\":\"Your order 42 left\"}"));
            // Idling lets the receiver run; Robolectric only records the service it starts, so the
            // service is built and run by hand below.
            ShadowLooper.idleMainLooper();
            Intent delivery = shadowOf(app).getNextStartedService();
            ServiceController<FcmMessageListenerService> service = Robolectric.buildService(FcmMessageListenerService.class, delivery);
            service.create().startCommand(0, 1).destroy();

            // The notification is looked up by its id, 3000, on the service's own notification
            // manager.
            Notification notification = shadowOf((NotificationManager) service.get().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3000);
            assertEquals("Order shipped", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Your order 42 left", notification.extras.getString(Notification.EXTRA_TEXT));
            // A tap on the notification opens the Startup activity.
            assertEquals(Startup.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

            assertTrue(session.awaitEvent().matches("\\{an 0 ActionEvent \\d+ \\{\\{idRef \"3\"}} \\{}}"));
            session.idle();
            String answer = session.awaitEvent();
            assertTrue(answer, answer.contains("{idRef \"20\"}{status \"0\"}"));
            // The data reaches the program as JSON inside a quoted string value, so its quotes
            // arrive escaped with backslashes.
            assertTrue(answer, answer.contains("\\\"order\\\":\\\"42\\\""));
            // Reading the notifications back leaves no pending data.
            assertFalse(FCMUtils.hasPendingData(app));

            session.idle();
            assertTrue(session.awaitEvent().matches("\\{an 0 FunctionCallEvent \\d+ \\{\\{idRef \"30\"}\\{status \"0\"}} \\{}}"));
            // After the unregister call (idRef 30) answers with status 0, the project is no longer
            // kept in shared preferences.
            assertFalse(FCMUtils.hasProjectInSharedPreferences(app));
        } finally {
            session.close();
        }
    }
}
