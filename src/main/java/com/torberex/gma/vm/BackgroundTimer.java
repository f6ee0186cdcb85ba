/*
 * Runs per-id countdown timers in a service and broadcasts a per-id event when each one expires. A
 * timer is created by a start intent carrying an idRef and a timeout in seconds, and it starts
 * counting at once. Later local broadcasts restart, cancel or remove it by idRef, or restart
 * several at once from a map. All timers live in mHashMap and post on a Handler, so every map
 * access and firing happens on the same thread. A partial wake lock is held while the service is
 * in the foreground, and the service stops itself when the last timer is removed.
 */
package com.torberex.gma.vm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ForegroundServiceNotificationHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

public class BackgroundTimer extends Service {

  private static final String CHANNEL_ID = "GMA_BACKGROUND_TIMER_CHANNEL_1";
  private static final String CHANNEL_NAME = "GMA BACKGROUND_TIMER channel";

  /**
   * Keyed by idRef, and each entry owns at most one pending post. Removing the last entry through
   * removeTimer stops the service.
   */
  private final HashMap<Integer, DvmWriterRunnable> mHashMap = new HashMap<>();
  private PowerManager.WakeLock mWakelock = null;

  @Override
  public void onCreate() {
    Log.v("public void onCreate()");

    PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
    // A partial wake lock keeps the CPU running with the screen off, so posted timers can still
    // fire while the device sleeps.
    mWakelock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Gma::BackgroundTimer");

    // register to handle broadcast messages
    IntentFilter filter = new IntentFilter();
    filter.addAction("BACKGROUND_TIMER_SERVICE_START_FOREGROUND");
    filter.addAction("BACKGROUND_TIMER_SERVICE_STOP_FOREGROUND");
    filter.addAction("BACKGROUND_TIMER_SERVICE_ADD_MAP");
    filter.addAction("BACKGROUND_TIMER_SERVICE_SCHEDULE");
    filter.addAction("BACKGROUND_TIMER_SERVICE_CANCEL");
    filter.addAction("BACKGROUND_TIMER_SERVICE_REMOVE");
    // Registered for the whole service lifetime and unregistered in onDestroy. Local broadcasts
    // only reach receivers in this process.
    LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    Log.v("public void onDestroy()");

    LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

    // Pending posts are removed before clearing the map so that no timer calls sendMessage after
    // the service is destroyed.
    Iterator<Map.Entry<Integer, DvmWriterRunnable>> iterator = mHashMap.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<Integer, DvmWriterRunnable> entry = iterator.next();
      entry.getValue().removeCallbacks();
      iterator.remove();
    }

    // Releasing a wake lock that is not held throws, so the release is guarded.
    if (mWakelock.isHeld()) {
      mWakelock.release();
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.v("public int onStartCommand(intent='", intent, "', flags='", flags, "', startId='", startId, "')");

    // The intent is null when the system restarts the service after killing it, and then no timer
    // is added.
    if (intent != null) {
      int idRef = intent.getIntExtra("idRef", 0);
      int timeout = intent.getIntExtra("timeout", 0);
      // A missing extra reads as 0, so a zero idRef or timeout creates no timer.
      if (idRef != 0 && timeout != 0) {
        // The constructor posts at once, so the countdown starts now; a timeout of 3 fires after
        // 3000 ms.
        DvmWriterRunnable dvmWriterRunnable = new DvmWriterRunnable(idRef, timeout);
        DvmWriterRunnable previous = mHashMap.put(idRef, dvmWriterRunnable);
        // Without this, the replaced runnable's earlier post would still fire for the same idRef.
        if (previous != null) {
          previous.removeCallbacks();
        }
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public IBinder onBind(Intent intent) {
    Log.v("public IBinder onBind(intent='", intent, "')");
    return null;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    Log.v("public boolean onUnbind(intent='", intent, "')");
    return super.onUnbind(intent);
  }

  private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
    @SuppressLint("WakelockTimeout")
    @Override
    public void onReceive(Context context, Intent intent) {
      Log.v("public void onReceive(context='", context, "', intent='", intent, "')");

      if (intent != null) {
        int idRef = intent.getIntExtra("idRef", 0);

        switch (Objects.requireNonNull(intent.getAction())) {
          case "BACKGROUND_TIMER_SERVICE_START_FOREGROUND": {
            Notification notification = ForegroundServiceNotificationHelper.getForegroundNotification(BackgroundTimer.this, CHANNEL_ID, CHANNEL_NAME);
            startForeground(ForegroundServiceNotificationHelper.NOTIFICATION_ID, notification);
            // Wake locks are reference-counted by default, so a second acquire would need a second
            // release; the guard keeps the count at one.
            if (!mWakelock.isHeld()) {
              mWakelock.acquire();
            }
            break;
          }
          case "BACKGROUND_TIMER_SERVICE_STOP_FOREGROUND": {
            if (mWakelock.isHeld()) {
              mWakelock.release();
            }
            stopForeground(true);
            break;
          }
          // A true value restarts that timer from its full timeout, and a false value only cancels
          // it. Ids with no timer are skipped by both calls.
          case "BACKGROUND_TIMER_SERVICE_ADD_MAP": {
            @SuppressWarnings("unchecked")
            HashMap<Integer, Boolean> intentHashMap = (HashMap<Integer, Boolean>) intent.getSerializableExtra("map");
            if (intentHashMap != null && !intentHashMap.isEmpty()) {
              for (Map.Entry<Integer, Boolean> entry : intentHashMap.entrySet()) {
                cancelTimer(entry.getKey());

                if (entry.getValue()) {
                  scheduleEvent(entry.getKey());
                }
              }
            }
            break;
          }
          case "BACKGROUND_TIMER_SERVICE_SCHEDULE": {
            // Cancel and then schedule, so the countdown restarts from zero and does not stack a
            // second post.
            cancelTimer(idRef);
            // The timeout sent with the request replaces the one the timer was made with
            DvmWriterRunnable timer = mHashMap.get(idRef);
            int timeout = intent.getIntExtra("timeout", 0);
            if (timer != null && timeout != 0) {
              timer.mTimeOut = timeout;
            }
            scheduleEvent(idRef);
            break;
          }
          case "BACKGROUND_TIMER_SERVICE_CANCEL": {
            cancelTimer(idRef);
            break;
          }
          case "BACKGROUND_TIMER_SERVICE_REMOVE": {
            removeTimer(idRef);
            break;
          }
        }
      }
    }
  };

  /**
   * Removing any pending post first keeps at most one scheduled run per timer. Unknown ids are
   * ignored.
   */
  private void scheduleEvent(int idRef) {
    Log.v("private void scheduleEvent(idRef='", idRef, "')");

    DvmWriterRunnable dvmWriterRunnable = this.mHashMap.get(idRef);
    if (dvmWriterRunnable != null) {
      dvmWriterRunnable.removeCallbacks();
      dvmWriterRunnable.postDelayed();
    }
  }

  private void cancelTimer(int idRef) {
    Log.v("private void cancelTimer(idRef='", idRef, "')");

    DvmWriterRunnable dvmWriterRunnable = this.mHashMap.get(idRef);
    if (dvmWriterRunnable != null) {
      dvmWriterRunnable.removeCallbacks();
    }
  }

  private void sendMessage(int idRef) {
    Log.v("private void sendMessage(idRef='", idRef,"')");

    // Each timer has its own action, so a listener only receives its own id; idRef 7 gives
    // BACKGROUND_TIMER_SEND_EVENT_7.
    Intent intent = new Intent("BACKGROUND_TIMER_SEND_EVENT_" + idRef);
    intent.putExtra("idRef", idRef);
    // notify the listener registered for this timer
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  private void removeTimer(int idRef) {
    Log.v("private void removeTimer(idRef='", idRef,"')");

    DvmWriterRunnable dvmWriterRunnable = this.mHashMap.get(idRef);
    if (dvmWriterRunnable != null) {
      dvmWriterRunnable.removeCallbacks();
      this.mHashMap.remove(idRef);
      // Stopping only when the map becomes empty keeps the service alive while any timer remains.
      if (this.mHashMap.isEmpty()) {
        stopSelf();
      }
    }
  }

  /**
   * A one-shot timer: run sends the event once and does not repost. Firing again needs a SCHEDULE
   * or ADD_MAP request.
   */
  public class DvmWriterRunnable implements Runnable {
    /**
     * The no-argument Handler binds to the looper of the constructing thread, which is the service
     * main thread because timers are built in onStartCommand.
     */
    private final Handler mHandler = new Handler();
    private final int mIdRef;
    private int mTimeOut;

    DvmWriterRunnable(int idRef, int timeOut) {
      mIdRef = idRef;
      mTimeOut = timeOut;
      // mTimeOut is in seconds. The long multiplier keeps large values from overflowing int
      // milliseconds.
      mHandler.postDelayed(this, mTimeOut * 1000L);
    }

    @Override
    public void run() {
      sendMessage(mIdRef);
    }

    void postDelayed() {
      mHandler.postDelayed(this, mTimeOut * 1000L);
    }

    void removeCallbacks() {
      mHandler.removeCallbacks(this);
    }
  }
}
