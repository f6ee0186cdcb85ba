/*
 * Runs a foreground service that starts a DebugHttpServer on port 6480, shows a notification whose
 * cancel action stops the service, and keeps an in-memory console of appended log text. The static
 * mInstance is set only after a successful start and cleared in onDestroy, so getInstance and
 * isRunning tell other code whether the server is live. Start and stop go out as
 * RECEIVER_NOTIFICATION broadcasts carrying IS_STARTED. recordLogcat runs logcat into a
 * timestamped file on a worker thread and reports IS_RECORD_LOGCAT_STARTED through
 * LocalBroadcastManager.
 */
package com.torberex.gma.monitor.debug;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.widgets.GeneroGridLayout;
import com.torberex.gma.core.Path;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ActivityHelper;

import java.io.File;
import java.io.IOException;

/**
 * This service records all logs and makes them accessible through an HTTP server.
 */
public class DebugService extends Service {
  /**
   * Sent to listeners as the boolean IS_STARTED extra by notifyReceivers: START maps to true and
   * STOP maps to false.
   */
  public enum State {
    START,
    STOP
  }

  /**
   * Action sent by the notification's cancel button and matched by the service's own receiver;
   * receiving it stops the service.
   */
  public static final String STOP                       = "com.torberex.gma.debugservice.DebugService.STOP";
  /**
   * Action of every status broadcast this service sends. IS_STARTED and IS_RECORD_LOGCAT_STARTED
   * are the boolean extras carried on it.
   */
  public static final String RECEIVER_NOTIFICATION      = "com.torberex.gma.debugservice.DebugService.RECEIVER";
  public static final String IS_STARTED                 = "IS_STARTED";
  public static final String IS_RECORD_LOGCAT_STARTED   = "IS_RECORD_LOGCAT_STARTED";
  private static final String CHANNEL_NAME              = "GMA DEBUG SERVICE channel";

  public static final String CHANNEL_ID = "GMA_DEBUG_CHANNEL_1";

  private static final int NOTIFICATION_ID    = 1000;
  /**
   * Cap on mConsole in characters (262,144). appendLog empties the buffer rather than trimming it
   * when a new entry would go past this cap.
   */
  private static final int MAX_LOG_BUFFER_SIZE = 256 * 1024;

  private DebugHttpServer         mHttpServer;
  private BroadcastReceiver       mBroadcastReceiver;
  /**
   * Console text returned by getConsole. It is reset by clearLogs, both on overflow and in
   * onDestroy.
   */
  private final StringBuilder     mConsole       = new StringBuilder();
  /**
   * Assigned at the end of a successful onStartCommand and set to null in onDestroy. A non-null
   * value is what isRunning reports.
   */
  private static DebugService     mInstance      = null;
  /**
   * Worker that runs logcat. Whether it is alive is the recording state used by recordLogcat and
   * isRecordingLogcat.
   */
  private Thread                  mRecordLogcatThread;

  @Nullable
  public static DebugService getInstance() {
    return mInstance;
  }

  // Make sure a call is preceded by {@link DebugService.isRunning()}
  public void setActivity(AbstractClientActivity activity) {
    Log.v("public void setActivity(activity='", activity, "')");
    // mHttpServer is assigned only in onStartCommand, which is why the call has to wait until the
    // service has started.
    this.mHttpServer.setActivity(activity);
  }

  @SuppressLint("UnspecifiedImmutableFlag")
  @Override
  public int onStartCommand(final Intent intent, int flags, int startId) {
    Log.v("public int onStartCommand(intent='", intent, "', flags='", flags, "', startId='", startId, "')");
    Log.w("onStartCommand ", (intent != null) ? intent : "(null), ", flags, ", ", startId);

    final int port = 6480;

    // A start command while the server already runs keeps that server and only reports START.
    if (mInstance == this) {
      notifyReceivers(State.START);
      return Service.START_NOT_STICKY;
    }

    // Otherwise a new server is built on the fixed port 6480.
    mHttpServer = new DebugHttpServer(this, port);
    try {
      mHttpServer.start();
    } catch (IOException e) {
      // If the server cannot start on the port, listeners hear STOP and the service stops itself
      // before mInstance is set, so isRunning stays false.
      notifyReceivers(State.STOP);
      Log.e("[MONITOR] Unable to start the debug HTTP server on port ", port, e);
      stopSelf();
      return START_NOT_STICKY;
    }

    // The receiver for the STOP action is built here but registered only after the notification
    // step, just before START is announced.
    final IntentFilter intentFilter = new IntentFilter(DebugService.STOP);
    mBroadcastReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        Log.v("public void onReceive(context='", context, "', intent='", intent, "')");
        // stopSelf leads to onDestroy, which clears mInstance, unregisters this receiver and stops
        // the server. Listeners are told STOP here as well.
        if (intent.getAction().equals(DebugService.STOP)) {
          DebugService.this.stopSelf();
          DebugService.this.notifyReceivers(State.STOP);
        }
      }
    };

    // Any error while setting up the notification is caught and only logged. In that case the
    // server keeps running even though startForeground was not reached.
    try {
      NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      int sdk = Build.VERSION.SDK_INT;
      // Notification channels exist only from API 26 (O). The channel is created on the first
      // start; later starts skip this block because CHANNEL_ID already exists.
      if (mgr != null && sdk >= Build.VERSION_CODES.O && (mgr.getNotificationChannel(CHANNEL_ID) == null)) {
        if (mgr.getNotificationChannel(CHANNEL_ID) == null) {
          //The user-visible name of the channel.
          NotificationChannel channel = new NotificationChannel(
                  CHANNEL_ID,
                  CHANNEL_NAME,
                  NotificationManager.IMPORTANCE_MIN);
          channel.enableLights(true);
          channel.setLightColor(getColor(R.color.primary));
          channel.enableVibration(true);
          channel.setShowBadge(true);
          mgr.createNotificationChannel(channel);
        }
      }

      NotificationCompat.Builder builder =  new NotificationCompat.Builder(this, CHANNEL_ID);
      builder.setContentTitle(getResources().getString(R.string.settings_advanced_toggle_debug_service_title));
      // The port is put into the string resource's format, so the text shows 6480.
      builder.setContentText(String.format(getResources().getString(R.string.debug_service_http_text), port));
      builder.setSmallIcon(R.drawable.gma_ic_debug_notification);
      // Below API 26 there are no channels, so this priority takes effect. From API 26 the
      // channel's IMPORTANCE_MIN decides how the notification is shown.
      if (sdk >= Build.VERSION_CODES.N) {
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
      } else {
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
      }

      // A large icon is added only when the app has a drawable named deploy_package_icon and it is
      // a BitmapDrawable. A lookup result of 0, or a missing resource, leaves just the small icon.
      int drawableId = ActivityHelper.getIdentifier(this, "deploy_package_icon", "drawable");
      if (drawableId > 0) {
        try {
          Drawable drawable = ActivityHelper.getDrawable(this, drawableId);
          if (drawable instanceof BitmapDrawable) {
            builder.setLargeIcon(((BitmapDrawable) drawable).getBitmap());
          }
        } catch (Resources.NotFoundException ignored) {}
      }

      // The cancel action sends a STOP broadcast. FLAG_ONE_SHOT lets it fire once, and
      // FLAG_CANCEL_CURRENT replaces any earlier pending intent made with request code 0.
      Intent broadcastIntent = new Intent(STOP);
      PendingIntent actionIntent;
      // FLAG_IMMUTABLE is only available from API 23
      if(sdk >= Build.VERSION_CODES.M){
        actionIntent = PendingIntent.getBroadcast(this, 0, broadcastIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      } else {
        actionIntent = PendingIntent.getBroadcast(this, 0, broadcastIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
      }

      builder.addAction(R.drawable.gma_ic_cancel, getString(android.R.string.cancel), actionIntent);
      Notification notification = builder.build();

      startForeground(NOTIFICATION_ID, notification);
    } catch (Exception e) {
      Log.e("[MONITOR] Error while building the notification");
    }
    // Set only after the server has started, so a second start command takes the early return
    // above instead of building another server.
    mInstance = this;

    registerReceiver(mBroadcastReceiver, intentFilter);
    notifyReceivers(State.START);

    Log.d(getResources().getString(R.string.debug_service_started));
    return Service.START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    Log.v("public void onDestroy()");
    Log.w("onDestroy");
    // Cleared first so that isRunning reports false while the rest of the teardown runs.
    mInstance = null;

    if (mBroadcastReceiver != null) {
      unregisterReceiver(mBroadcastReceiver);
    }

    // Teardown also turns off the debug grid, stops the server, empties the console and interrupts
    // any running logcat recording.
    GeneroGridLayout.disableDebugGrid();
    mHttpServer.stop();
    clearLogs();
    recordLogcat(false);

    Log.d(getResources().getString(R.string.debug_service_stopped));
  }

  public IBinder onBind(Intent intent) {
    Log.v("public IBinder onBind(intent='", intent, "')");
    Log.w("onBind ", (intent != null) ? intent : "(null)");
    // Binding is not offered; the service works only through start commands.
    return null;
  }

  private void notifyReceivers(State state) {
    Log.v("private void notifyReceivers(state='", state, "')");
    Intent intent = new Intent(RECEIVER_NOTIFICATION);
    intent.putExtra(IS_STARTED, state == State.START);
    // Sent as a global broadcast through Context.sendBroadcast, while the logcat state updates go
    // through LocalBroadcastManager. Listeners must register with the matching mechanism to
    // receive each kind.
    DebugService.this.sendBroadcast(intent);
  }

  public void appendLog(String log) {
    Log.v("public void appendLog(log='", log, "')");
    // Null or empty input is ignored and leaves the buffer unchanged.
    if (log == null || log.isEmpty()) {
      return;
    }
    // Each newline is doubled, so "a\nb" becomes "a\n\nb". The size check below uses this expanded
    // length.
    String modifiedLog = log.replace("\n", "\n\n");

    // When the new text would pass the cap, the whole buffer is dropped and only this entry is
    // kept. For example, 262,000 buffered characters plus a 200-character entry leaves just those
    // 200 characters. An entry that is larger than the cap on its own is still appended whole.
    if (mConsole.length() + modifiedLog.length() > MAX_LOG_BUFFER_SIZE) {
      clearLogs();
    }
    mConsole.append(modifiedLog);
  }

  public void clearLogs() {
    Log.v("public void clearLogs()");
    mConsole.setLength(0);
  }

  public String getConsole() {
    return mConsole.toString();
  }

  public static boolean isRunning() {
    return (mInstance != null);
  }

  public void recordLogcat(boolean shouldRecordLogcat) {
    Log.v("public void recordLogcat(shouldRecordLogcat='", shouldRecordLogcat, "')");
    Handler handler = new Handler(getMainLooper());

    boolean isLogcatRecordingStarted = false;
    if (shouldRecordLogcat) {
      // A new worker starts only when none is alive. A repeated start request does not create a
      // second worker and just reports that recording is active.
      if ((mRecordLogcatThread == null) || !mRecordLogcatThread.isAlive()) {
        mRecordLogcatThread = new Thread(new Runnable() {
          @Override
          public void run() {
            Looper.prepare();
            LocalBroadcastManager.getInstance(DebugService.this).sendBroadcast(
                new Intent(RECEIVER_NOTIFICATION).putExtra(IS_RECORD_LOGCAT_STARTED, true));
            File logTextFile = new File(Path.getPrivateLogcatLogsPath(DebugService.this.getBaseContext()),
                                         String.valueOf(System.currentTimeMillis()) + ".log");
            Process clearLogcatProcess = null;
            Process logcatProcess = null;
            try {
              Log.d(getResources().getString(R.string.start_recording_logcat));
              // The device log is cleared, and that command is waited for, before recording
              // starts. As a result the file holds only entries from this point on.
              clearLogcatProcess = Runtime.getRuntime().exec("logcat -c");
              clearLogcatProcess.waitFor();

              logcatProcess = Runtime.getRuntime().exec("logcat -v time -f " + logTextFile.getAbsolutePath());
              // With -f, logcat keeps writing until it is killed, so the thread blocks here. An
              // interrupt lands in the InterruptedException branch, and the finally block then
              // destroys the process.
              logcatProcess.waitFor();
            } catch (IOException e) {
              Log.e(e);
            } catch (InterruptedException e) {
              Log.i("Logcat recording interrupted");
            } finally {
              if (logcatProcess != null) {
                logcatProcess.destroy();
              }
              Log.d(getResources().getString(R.string.finished_recording_logcat));
            }
            // The worker itself broadcasts false when it ends, whether it was interrupted or
            // failed with an IOException.
            LocalBroadcastManager.getInstance(DebugService.this).sendBroadcast(
                new Intent(RECEIVER_NOTIFICATION).putExtra(IS_RECORD_LOGCAT_STARTED, false));
          }
        });
        mRecordLogcatThread.start();
        isLogcatRecordingStarted = true;
      } else {
        isLogcatRecordingStarted = true;
      }
    } else {
      // Stopping only interrupts the worker; the logcat process is ended by the worker's finally
      // block.
      if ((mRecordLogcatThread != null) && mRecordLogcatThread.isAlive()) {
        mRecordLogcatThread.interrupt();
        isLogcatRecordingStarted = false;
      }
    }
    // Reports the state decided above right away. A stop request when no worker is alive reports
    // false.
    LocalBroadcastManager.getInstance(DebugService.this).sendBroadcast(
        new Intent(RECEIVER_NOTIFICATION).putExtra(IS_RECORD_LOGCAT_STARTED, isLogcatRecordingStarted));
  }

  public boolean isRecordingLogcat() {
    return (mRecordLogcatThread != null) && mRecordLogcatThread.isAlive();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    Log.w("onConfigurationChanged ", (newConfig != null) ? newConfig : "(null)");
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onCreate() {
    Log.v("public void onCreate()");
    Log.w("onCreate");
    super.onCreate();
  }

  @Override
  public void onLowMemory() {
    Log.v("public void onLowMemory()");
    Log.w("onLowMemory");
    super.onLowMemory();
  }

  @Override
  public void onRebind(Intent intent) {
    Log.v("public void onRebind(intent='", intent, "')");
    Log.w("onRebind ", (intent != null) ? intent : "(null)");
    super.onRebind(intent);
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    Log.v("public void onTaskRemoved(rootIntent='", rootIntent, "')");
    Log.w("onTaskRemoved ", (rootIntent != null) ? rootIntent : "(null)");
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onTrimMemory(int level) {
    Log.v("public void onTrimMemory(level='", level, "')");
    Log.w("onTrimMemory ", level);
    super.onTrimMemory(level);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    Log.v("public boolean onUnbind(intent='", intent, "')");
    Log.w("onUnbind ", (intent != null) ? intent : "(null)");
    return super.onUnbind(intent);
  }
}
