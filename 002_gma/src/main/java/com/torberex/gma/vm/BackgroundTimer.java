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
import android.support.v4.content.LocalBroadcastManager;

import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ForegroundServiceNotificationHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Background Timer Service responsible to broadcast a timer event at the end of each timer,
 * even if the application is in background mode.
 */
public class BackgroundTimer extends Service {

    /**
     * One runnable per idRef. A later start with the same idRef replaces the mapping. The service
     * stops itself once the last entry is removed.
     */
    private HashMap<Integer, DvmWriterRunnable> mHashMap = new HashMap<Integer, DvmWriterRunnable>();
    private final static String CHANNEL_ID = "GMA_BACKGROUND_TIMER_CHANNEL_1";
    private final static String CHANNEL_NAME = "GMA BACKGROUND_TIMER channel";

    private PowerManager.WakeLock mWakelock = null;

    /**
     * Called by the system when the service is first created.  Do not call this method directly.
     */
    @Override
    public void onCreate() {
        Log.v("public void onCreate()");

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running so Handler delays still expire with the screen
        // off. It is only acquired on START_FOREGROUND.
        mWakelock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Gma::BackgroundTimer");
        mWakelock.setReferenceCounted(false);


        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BACKGROUND_TIMER_SERVICE_START_FOREGROUND");
        intentFilter.addAction("BACKGROUND_TIMER_SERVICE_STOP_FOREGROUND");
        intentFilter.addAction("BACKGROUND_TIMER_SERVICE_SCHEDULE");
        intentFilter.addAction("BACKGROUND_TIMER_SERVICE_SCHEDULE_LIST");
        intentFilter.addAction("BACKGROUND_TIMER_SERVICE_CANCEL");
        intentFilter.addAction("BACKGROUND_TIMER_SERVICE_CANCEL_LIST");
        intentFilter.addAction("BACKGROUND_TIMER_SERVICE_REMOVE");

        // Only in-process LocalBroadcastManager broadcasts with the actions above reach this
        // receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, intentFilter);
        super.onCreate();
    }


    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.
     * System calls this method to perform clean-up.
     */
    @Override
    public void onDestroy() {
        Log.v("public void onDestroy()");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        // Pending posts are removed before clearing, so no runnable calls sendMessage after the
        // service is destroyed.
        for (Map.Entry<Integer,DvmWriterRunnable> entry: mHashMap.entrySet()){
            entry.getValue().removeCallbacks();
        }
        mHashMap.clear();

        // Calling release() on a wake lock that is not held throws, hence the isHeld check.
        if(mWakelock.isHeld()){
            mWakelock.release();
        }

        super.onDestroy();
    }


    /**
     * Called by the system every time a client explicitly starts the Service by calling
     * {@link android.content.Context#startService}, providing the arguments it supplied and a
     * unique integer token representing the start request.
     * @param intent The Intent supplied to {@link android.content.Context#startService},
     * as given.
     * @param flags Flags, 0, START_FLAG_REDELIVERY, or START_FLAG_RETRY.
     * @param startId A unique integer representing this specific request to start.
     * @return The value returned by the base implementation
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v("public int onStartCommand(intent='", intent, "', flags='", flags, "', startId='", startId, "')");
        // Missing extras default to 0. A timeout of 0 makes the timer fire almost at once, because
        // the constructor below already posts the first run.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        int idRef = intent.getIntExtra("idRef", 0);
        int timeout = intent.getIntExtra("timeout", 0);

        DvmWriterRunnable dvmWriterRunnable = new DvmWriterRunnable(idRef, timeout);
        // Replaces any runnable already stored under the same idRef.
        DvmWriterRunnable previous = mHashMap.put(idRef, dvmWriterRunnable);
        if (previous != null) {
            previous.removeCallbacks();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Return the communication channel to the service.  May return null if
     * clients can not bind to the service.
     * @param intent The Intent that was used to bind to this service,
     * as given to {@link android.content.Context#bindService
     * Context.bindService}.  Note that any extras that were included with
     * the Intent at that point will <em>not</em> be seen here.
     *
     * @return null
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.v("public IBinder onBind(intent='", intent, "')");
        // Return null because this is a pure started service.
        return null;
    }

    /**
     * Called when all clients have unbound with unbindService().
     * @param intent The Intent that was used to bind to this service,
     * as given to {@link android.content.Context#bindService
     * Context.bindService}.  Note that any extras that were included with
     * the Intent at that point will <em>not</em> be seen here.
     * @return The value returned by the base implementation
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.v("public boolean onUnbind(intent='", intent, "')");
        return super.onUnbind(intent);
    }


    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // The wake lock is acquired without a timeout. It stays held until STOP_FOREGROUND or
        // onDestroy.
        @SuppressLint("WakelockTimeout")
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("public void onReceive(context='", context, "', intent='", intent, "')");
            // idRef is 0 when absent. idRefs is null when absent, so the list cases check it.
            int idRef = intent.getIntExtra("idRef", 0);
            ArrayList<Integer> idRefs = intent.getIntegerArrayListExtra("idRefs");

            // Throws NullPointerException for an intent without an action.
            switch (Objects.requireNonNull(intent.getAction())) {
                case "BACKGROUND_TIMER_SERVICE_START_FOREGROUND": {
                    Notification mNotification = ForegroundServiceNotificationHelper.getForegroundNotification(BackgroundTimer.this, CHANNEL_ID, CHANNEL_NAME);
                    startForeground(2000, mNotification);
                    mWakelock.acquire();
                }
                break;
                case "BACKGROUND_TIMER_SERVICE_STOP_FOREGROUND": {
                    // The wake lock is released before leaving the foreground state.
                    if (mWakelock.isHeld()) {
                        mWakelock.release();
                    }
                    stopForeground(true);
                }
                break;
                case "BACKGROUND_TIMER_SERVICE_SCHEDULE": {
                    // Cancelling first restarts the countdown from the full timeout instead of
                    // leaving an earlier post pending.
                    cancelTimer(idRef);
                    scheduleEvent(idRef);
                }
                break;
                case "BACKGROUND_TIMER_SERVICE_SCHEDULE_LIST": {
                    if (idRefs != null) {
                        // Each Integer is unboxed, so a null element in the list throws
                        // NullPointerException.
                        for (int id : idRefs) {
                            cancelTimer(id);
                            scheduleEvent(id);
                        }
                    }
                }
                break;
                case "BACKGROUND_TIMER_SERVICE_CANCEL": {
                    cancelTimer(idRef);
                }
                break;
                case "BACKGROUND_TIMER_SERVICE_CANCEL_LIST": {
                    if (idRefs != null) {
                        for (int id : idRefs) {
                            cancelTimer(id);
                        }
                    }
                }
                break;
                case "BACKGROUND_TIMER_SERVICE_REMOVE": {
                    removeTimer(idRef);
                }
                break;
                default:
                    break;
            }

        }
    };

    /**
     * Restarts the countdown for idRef. Unknown ids are ignored.
     */
    private void scheduleEvent(int idRef){
        Log.v("private void scheduleEvent(idRef='", idRef, "')");
        DvmWriterRunnable dvmWriterRunnable = mHashMap.get(idRef);

        if(dvmWriterRunnable != null){
            dvmWriterRunnable.removeCallbacks();
            dvmWriterRunnable.postDelayed();
        }
    }

    /**
     * Stops the countdown but keeps the entry, so the timer can be scheduled again later. Unknown
     * ids are ignored.
     */
    private void cancelTimer(int idRef){
        Log.v("private void cancelTimer(idRef='", idRef, "')");
        DvmWriterRunnable dvmWriterRunnable = mHashMap.get(idRef);

        if(dvmWriterRunnable != null){
            dvmWriterRunnable.removeCallbacks();
        }
    }

    private void sendMessage(int idRef){
        Log.v("private void sendMessage(idRef='", idRef, "')");
        // The action includes the id, so each listener only receives events for its own timer. For
        // example, idRef 7 gives "BACKGROUND_TIMER_SEND_EVENT_7".
        Intent intent = new Intent("BACKGROUND_TIMER_SEND_EVENT_" + idRef);
        intent.putExtra("idRef", idRef);
        LocalBroadcastManager.getInstance(BackgroundTimer.this).sendBroadcast(intent);
    }

    /**
     * Drops the timer for good. The service stops only when an existing entry was removed and the
     * map is then empty.
     */
    private void removeTimer(int idRef){
        Log.v("private void removeTimer(idRef='", idRef, "')");
        DvmWriterRunnable dvmWriterRunnable = mHashMap.get(idRef);

        if(dvmWriterRunnable != null){
            dvmWriterRunnable.removeCallbacks();
            mHashMap.remove(idRef);
            if(mHashMap.isEmpty()){
                stopSelf();
            }
        }
    }


    /**
     * One-shot runnable. Each post fires sendMessage once and must be posted again to fire again.
     */
    public class DvmWriterRunnable implements Runnable {
        // Use the handler to delay sending the message.
        private final Handler mHandler = new Handler();
        private final int mIdRef;
        private final int mTimeOut;

        /**
         * The Handler is bound to the looper of the creating thread, so run() executes on that
         * thread. Creating the object starts its first countdown.
         */
        DvmWriterRunnable(int idRef, int timeOut){
            this.mIdRef = idRef;
            this.mTimeOut = timeOut;

            // Converts seconds to milliseconds, e.g. 30 gives 30000. Above 2147483 seconds the int
            // product overflows to a negative delay, which Handler treats as zero.
            mHandler.postDelayed(this, mTimeOut*1000);
        }

        @Override
        public void run()
        {
            sendMessage(mIdRef);
        }

        void postDelayed(){
            mHandler.postDelayed(this, mTimeOut*1000);
        }

        /**
         * Removes only this runnable's pending posts on its own Handler.
         */
        void removeCallbacks(){
            mHandler.removeCallbacks(this);
        }
    }
}
