/*
 * Runs one native VM program per process and lets bound clients control it. onStartCommand checks
 * the application extras and records the service as the single static instance. It then binds to
 * ConnectivityService, which receives a callback that reports this run's connection id. It builds
 * the foreground notification and starts a thread that calls the native main. The thread
 * broadcasts whether the VM is running before and after main, and exits the process when main
 * returns. Bound clients get a Messenger whose static handler maps message codes to native
 * debugger calls, foreground changes or a process exit, reaching the service through the static
 * instance. Destroying the service, and unbinding its last client, end the process.
 */
package com.torberex.gma.vm;

import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import com.torberex.gma.core.IFglRunService;
import com.torberex.gma.core.IFglRunServiceCallback;
import com.torberex.gma.core.Path;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Boast;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ForegroundServiceNotificationHelper;
import com.torberex.gma.monitor.ConnectivityService;

import java.util.ArrayList;
import java.util.List;

public class FglRun extends Service {

  /**
   * Keys for the extras that onStartCommand reads from the start intent.
   */
  public final static String APPLICATION_PATH = "APPLICATION_PATH";
  public final static String APPLICATION_NAME = "APPLICATION_NAME";
  public final static String CONNECTION_ID = "CONNECTION_ID";
  public final static String ENVIRONMENT = "ENVIRONMENT";
  public final static String PARAMETERS = "PARAMETERS";
  public final static String STDOUT = "stdout.log";
  public final static String STDERR = "stderr.log";

  /**
   * Action for the broadcast carrying IS_RUNNING, sent before and after the native main runs.
   */
  public static final String RECEIVER_NOTIFICATION = "RECEIVER_NOTIFICATION";
  public static final String IS_RUNNING = "IS_RUNNING";
  /**
   * Message codes that clients send through the Messenger; IncomingHandler switches on them.
   */
  public static final int ATTACH_DEBUGGER = 1;
  public static final int DETACH_DEBUGGER = 2;
  public static final int INTERRUPT_DEBUGGER = 3;
  public static final int START_FOREGROUND = 4;
  public static final int STOP_FOREGROUND = 5;
  public static final int STOP = 6;

  /**
   * Blocks until the VM program ends, so it is only called on the separate VM thread.
   */
  private static native int main(String fglDir, String vml, String appPath, String appName, List<String> params, List<String> envv);

  private static native void stop();

  private static native void attachDebugger();

  private static native void detachDebugger();

  private static native void interruptDebugger();

  public static final String CHANNEL_ID = "GMA_FGLRUN_CHANNEL_1";
  private static final String CHANNEL_NAME = "GMA FGLRUN channel";

  /**
   * Non-null only between a successful start and process exit. It refuses a second start, and lets
   * the static handler reach the service.
   */
  private static FglRun mInstance;
  private Notification mNotification;
  private IFglRunService mService;
  /**
   * -1 marks a start intent without CONNECTION_ID.
   */
  private long mConnectionId;

  public static Context getContext() {
    return mInstance;
  }
  public Notification getNotification() {
    return mNotification;
  }

  /**
   * Given to ConnectivityService so it can ask which connection this VM run serves.
   */
  private IFglRunServiceCallback mCallback = new IFglRunServiceCallback.Stub() {
    @Override
    public long getConnectionId() throws RemoteException {
      return mConnectionId;
    }
  };

  private ServiceConnection mConnectivityConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      mService = IFglRunService.Stub.asInterface(service);
      Log.d("[VM] Fglrun service attached to connectivity service");
      try {
        // If registration fails, the connectivity service is still bound but cannot query the
        // connection id.
        mService.registerCallback(mCallback);
      }
      catch (RemoteException e) {
        Log.e("[VM] Something went wrong wen trying to register FglRun service callback");
      }
      Log.d("[VM] Fglrun connected to connectivity service");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      Log.v("public void onServiceDisconnected(className='", className, "')");
      mService = null;
      Log.d("[VM] Fglrun service detached to connectivity service");
      Log.d("[VM] Fglrun disconnected to connectivity service");
    }
  };

  /**
   * Handler of incoming messages from clients.
   */
  static class IncomingHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      Log.v("public void handleMessage(msg='", msg, "')");

      // Needs mInstance set by onStartCommand for the foreground and toast cases.
      switch (msg.what) {
        case ATTACH_DEBUGGER: {
          attachDebugger();
          Boast.showText(getContext(), R.string.debugger_attached, Toast.LENGTH_LONG);
          break;
        }
        case DETACH_DEBUGGER: {
          detachDebugger();
          Boast.showText(getContext(), R.string.debugger_detached, Toast.LENGTH_LONG);
          break;
        }
        case INTERRUPT_DEBUGGER: {
          interruptDebugger();
          Boast.showText(getContext(), R.string.debugger_interrupted, Toast.LENGTH_LONG);
          break;
        }
        case START_FOREGROUND:
          mInstance.startForeground(ForegroundServiceNotificationHelper.NOTIFICATION_ID, mInstance.getNotification());
          break;
        case STOP_FOREGROUND:
          mInstance.stopForeground(true);
          break;
        case STOP:
          // The instance is cleared before exiting so nothing sees a half-dead service; the
          // broadcast below is never reached for STOP.
          FglRun.mInstance = null;
          System.exit(0);
          break;
        default:
          super.handleMessage(msg);
      }

      // Sent after every message other than STOP, including unknown codes.
      FglRun.getContext().sendBroadcast(new Intent("com.torberex.gma.vm.connection.DebugConnection.BROADCAST_RECEIVER_DEBUGGER"));
    }
  }

  /**
   * Target we publish for clients to send messages to IncomingHandler.
   */
  final Messenger mMessenger = new Messenger(new IncomingHandler());

  static {
    // Runs on class initialization, so the library is loaded before any native method is called.
    System.loadLibrary("com_torberex_gma_vm_FglRun");
  }

  @Override
  public final int onStartCommand(Intent intent, int flags, int startId) {
    Log.v("public int onStartCommand(intent='", intent, "', flags='", flags, "', startId='", startId, "')");

    Thread.currentThread().setName("FglRun (Service)");

    Log.w("onStartCommand ", intent != null ? intent : "(null), ", flags, ", ", startId);

    // Only one VM may run per process. A second start is refused without stopping the running one.
    if (mInstance != null) {
      Log.e("[VM] An embedded DVM connection already exists");
      Boast.showText(this, R.string.vm_already_running, Toast.LENGTH_LONG);
      return START_NOT_STICKY;
    }

    // Only a restart by the system delivers a null intent here, and that run is ended rather than
    // resumed.
    if (intent == null) {
      Log.i("Android tried to restart the forcefully exited process");
      stopSelf();
      return START_NOT_STICKY;
    }

    final String appPath = intent.getStringExtra(APPLICATION_PATH);
    final String appName = intent.getStringExtra(APPLICATION_NAME);
    mConnectionId = intent.getLongExtra(CONNECTION_ID, -1);

    // With any required extra missing, nothing is bound or started and mInstance stays null, so a
    // later start can still succeed.
    if (null == appPath || null == appName || -1 == mConnectionId) {
      Log.e("[VM] Unable to start fglrun without complete application information: appName = '", appName, "' appPath = '", appPath, "'");
      Boast.showText(this, R.string.incomplete_application_information, Toast.LENGTH_LONG);
      stopSelf();
      return START_NOT_STICKY;
    }

    // Set only after validation, so the handler and getContext see an instance only for a real
    // run.
    mInstance = this;

    final List<String> parameters;
    if (intent.hasExtra(PARAMETERS)) {
      parameters = intent.getStringArrayListExtra(PARAMETERS);
    } else {
      parameters = new ArrayList<>();
    }

    final List<String> environment;
    // A missing list becomes empty, so the logging loops and native main always get non-null
    // lists.
    if (intent.hasExtra(ENVIRONMENT)) {
      environment = intent.getStringArrayListExtra(ENVIRONMENT);
    } else {
      environment = new ArrayList<>();
    }

    Intent fglrunIntent = new Intent(this, ConnectivityService.class);
    fglrunIntent.putExtra("TYPE", "FGLRUN");
    // BIND_IMPORTANT asks the system to treat ConnectivityService as important as this service.
    // The result only reports whether binding started; mService is set later in the callback.
    boolean result = bindService(fglrunIntent, mConnectivityConnection, Context.BIND_IMPORTANT);
    Log.i("BINDING CONNECTIVITY SERVICE=", result);

    // Built up front so START_FOREGROUND can promote the service at any later time.
    mNotification = ForegroundServiceNotificationHelper.getForegroundNotification(this, CHANNEL_ID, CHANNEL_NAME);

    // Run the DVM main in an independent thread
    Thread vm_thread = new Thread(new Runnable() {
      @Override
      public void run() {
        final String fglDir = Path.getPrivateFglDirPath(FglRun.this);
        final String vmLogCache = Path.getPrivateAppVMLogsCachePath(FglRun.this, mConnectionId);

        Log.d("[VM] ========= STARTING VM =========");
        Log.d("[VM] FGL_DIR = ", fglDir);
        Log.d("[VM] VM_LOGS_CACHE_DIR = ", vmLogCache);
        Log.d("[VM] APP_PATH = ", appPath);
        Log.d("[VM] APP_NAME = ", appName);
        for (String parameter : parameters) {
          Log.d("[VM] PARAMETER = ", parameter);
        }
        for (String env : environment) {
          Log.d("[VM] ENVIRONMENT = ", env);
        }
        Log.d("[VM] ===============================");

        Intent intent = new Intent(RECEIVER_NOTIFICATION);
        intent.putExtra(IS_RUNNING, true);
        // Listeners learn the VM is running before main blocks.
        sendBroadcast(intent);
        FglRun.main(fglDir, vmLogCache, appPath, appName, parameters, environment);

        Log.i("FglRun execution finished. Exiting process");

        intent = new Intent(RECEIVER_NOTIFICATION);
        intent.putExtra(IS_RUNNING, false);
        sendBroadcast(intent);
        // After main returns the whole process exits, taking every thread and binding with it.
        FglRun.mInstance = null;
        System.exit(0);
      }
    }, "FglRun.main");

    vm_thread.start();
    // START_NOT_STICKY keeps the system from restarting the VM if the process is killed.
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    Log.v("public IBinder onBind(intent='", intent, "')");
    Log.w("onBind ", intent != null ? intent : "(null)");
    Log.d("[VM] FglRun service bound");
    // Clients talk to the running VM only through this Messenger.
    return mMessenger.getBinder();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    Log.w("onConfigurationChanged ", newConfig != null ? newConfig : "(null)");
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onCreate() {
    Log.v("public void onCreate()");
    Log.w("onCreate");
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    Log.v("public void onDestroy()");
    Log.w("onDestroy");
    super.onDestroy();
    mInstance = null;
    // Exiting after destroy also ends the VM thread, which would otherwise keep running in the
    // process.
    System.exit(0);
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
    Log.w("onRebind ", intent != null ? intent : "(null)");
    super.onRebind(intent);
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    Log.v("public void onTaskRemoved(rootIntent='", rootIntent, "')");
    Log.w("onTaskRemoved ", rootIntent != null ? rootIntent : "(null)");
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
    Log.w("onUnbind ", intent != null ? intent : "(null)");
    // onUnbind runs once every client has unbound. Stopping here lets the service be destroyed,
    // and onDestroy then ends the process.
    stopSelf();
    return super.onUnbind(intent);
  }
}
