package com.torberex.gma.vm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.torberex.gma.RuntimeSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/**
 * An idle action of a program, timed by the background timer service: a touch restarts its
 * countdown, it fires while the screen is in the background (the service then runs in the
 * foreground under a wake lock), and the service ends once the program drops the action.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTimerTest {

    @Test
    public void idleActionFiresInTheBackgroundAfterTheLastTouch() {
        RuntimeSession session = RuntimeSession.remote("programs/idle.txt");
        ServiceController<BackgroundTimer> timer = null;
        try {
            session.activity().onBackPressed(); // "accept": the program adds the idle action
            session.awaitEvent();
            session.idle();
            for (Intent started; timer == null && (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (BackgroundTimer.class.getName().equals(started.getComponent().getClassName())) {
                    timer = Robolectric.buildService(BackgroundTimer.class, started).create().startCommand(0, 1);
                }
            }

            // A touch one second in restarts the two-second countdown
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            long now = SystemClock.uptimeMillis();
            session.activity().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
            ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
            session.idle();
            assertEquals(1, session.transcript().getEvents().size());

            // The screen goes to the background
            Instrumentation instrumentation = ReflectionHelpers.getField(session.activity(), "mInstrumentation");
            instrumentation.callActivityOnPause(session.activity());
            ShadowLooper.idleMainLooper();
            assertEquals(2000, shadowOf(timer.get()).getLastForegroundNotificationId());
            // Android 12 refuses a PendingIntent that has no mutability flag
            assertTrue(shadowOf(shadowOf(timer.get()).getLastForegroundNotification().contentIntent).isImmutable());
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            assertTrue(session.awaitEvent().matches("\\{an 0 ActionEvent \\d+ \\{\\{idRef \"3\"}} \\{}}"));
            session.idle();
            assertTrue(shadowOf(timer.get()).isStoppedBySelf());
        } finally {
            if (timer != null) {
                timer.destroy();
            }
            session.close();
        }
    }
}
