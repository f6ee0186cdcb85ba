package com.torberex.gma.monitor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import com.torberex.gma.client.GeneroNativeActivity;
import com.torberex.gma.client.GeneroURActivity;
import com.torberex.gma.client.UncaughtExceptionPopupActivity;
import com.torberex.gma.client.cache.FglResourcesCacheManager;
import com.torberex.gma.client.cache.ResourcesDiskCache;
import com.torberex.gma.client.ur.URRuntimeConnectionType;
import com.torberex.gma.core.BuildConfig;
import com.torberex.gma.core.IFglRunService;
import com.torberex.gma.core.IFglRunServiceCallback;
import com.torberex.gma.core.Path;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.FileHelper;
import com.torberex.gma.core.helpers.NotificationsHelper;
import com.torberex.gma.monitor.debug.DebugService;
import com.torberex.gma.vm.FileTransfer;
import com.torberex.gma.vm.android.FglLogPopupActivity;
import com.torberex.gma.vm.android.FglRunCallbackListWithDiedCallback;
import com.torberex.gma.vm.android.IFglRunCallbackDied;
import com.torberex.gma.vm.connection.AbstractDvmConnection;
import com.torberex.gma.vm.connection.EmbeddedDvmConnection;
import com.torberex.gma.vm.connection.HttpDvmConnection;
import com.torberex.gma.vm.connection.LogPlayerConnection;
import com.torberex.gma.vm.connection.StreamDvmConnection;
import com.torberex.gma.vm.server.EmbeddedFglServer;
import com.torberex.gma.vm.server.RemoteFglServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The connectivity service allows the application to start a FGL Runtime environment
 * and manages its dvm connections.
 */
public final class ConnectivityService extends Service {

    /**
     * Intent extra holding the Bundle of startup parameters read when no application is deployed
     * for autostart.
     */
    public static final String STARTUP_PARAMETERS = "STARTUP_PARAMETERS";

    /**
     * Key used to define the fgl executable to run.<br>
     * This parameter is only read if acceptance tests are present
     */
    public static final String PATH_PARAM = "PATH";

    /**
     * Key used to define the URL of the application to connect to.<br>
     * This parameter is only read if acceptance tests are present
     */
    public static final String URL_PARAM = "URL";

    /**
     * Key used to set the time out
     */
    public static final String TIMEOUT_PARAM = "TIMEOUT";

    /**
     * Key used to define the parameters of the fgl executable being run at startup.<br>
     * This parameter is only read if acceptance tests are present
     */
    public static final String PARAMETERS_PARAM = "PARAMETERS";

    /**
     * Key used to define the environment variables of the fgl executable being run at startup.<br>
     * The key "ENV_MY_VARIABLE" with value "my_value" will set the environment variables
     * "MY_VARIABLE='my_value'".<br>
     * This parameter is only read if acceptance tests are present
     */
    public static final String ENV_PREFIX_PARAM = "ENV_";

    /**
     * Key used to define or not if the debug service will be initialized.<br>
     * This parameter is only read if acceptance tests are present
     */
    public static final String DEBUG_SERVICE_PARAM = "DEBUG_SERVICE";

    /**
     * Key used to define the port of the fgl tcp server.<br>
     * This parameter is only read if monitor is compiled for debug or no application
     * is deployed to start automatically
     */
    public static final String PORT_PARAM = "PORT";

    /**
     * Key used to define is qa is being launched.<br>
     * This parameter is only read if acceptance tests are present
     */
    public static final String IS_QA_PARAM = "IS_QA";

    /**
     * Key used to print a message<br>
     * This parameter is only read if acceptance tests are present
     */
    public static final String MESSAGE_PARAM = "MESSAGE";

    /**
     * Key used to enable the UR
     * This parameter is only read if acceptance tests are present
     */
    public static final String IS_UR_PARAM = "IS_UR";

    /**
     * Key used to set the UR server URL
     */
    public static final String UR_URL_PARAM = "UR_URL";

    /**
     * Key used to set the application locale. It can be 'en_US', 'fr_FR', 'fr_CA', etc
     * This parameter is only read if acceptance tests are present
     */

    public static final String LOCALE_PARAM = "LOCALE";

    /**
     * Key used to choose the dvm agent connection type if not using an
     * URL param.
     */
    public static final String CONNECTION_TYPE_PARAM = "CONNECTION_TYPE_PARAM";

    /**
     * The single instance
     */
    private static ConnectivityService mInstance = null;


    /**
     * Connections that have started but not yet connected. Guarded by synchronizing on the list
     * itself.
     */
    private final ArrayList<AbstractDvmConnection> mStartingDvmConnections = new ArrayList<>();
    /**
     * Connected connections. Guarded by synchronizing on the list itself.
     */
    private final ArrayList<AbstractDvmConnection> mDvmConnections = new ArrayList<>();
    /**
     * Remote callbacks whose registration cookie carries the connection id, reported back when
     * their process dies.
     */
    private final FglRunCallbackListWithDiedCallback<IFglRunServiceCallback> mDiedableCallbacks;



    private final Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;
    private EmbeddedFglServer mEmbeddedFglServer = null;
    private RemoteFglServer mRemoteFglServer = null;

    /**
     * Binder given to clients
     */
    public class LocalBinder extends Binder {
        /**
         * Return this instance of LocalService so clients can call public methods
         *
         * @return A connectivity service instance
         */
        public ConnectivityService getService() {
            // In-process binder only; it returns this service directly.
            return ConnectivityService.this;
        }
    }

    /**
     * Logs uncaught exceptions, closes the connections and exits the process
     */
    private static class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {


        /**
         * Static, so all handler instances share one monitor.
         */
        private static final Object mLock = new Object();

        /*
         * Catches the unhandled exceptions so we can show them in a new Activity
         */
            @Override
        public void uncaughtException(Thread thread, final Throwable ex) {

                Log.v("public void uncaughtException(thread='", thread, "', ex='", ex, "')");
            ex.printStackTrace();

            // treatUncaughtException always runs on the main looper thread. A crash on any other
            // thread is posted there, so the wait on mLock and the exit happen on the main thread.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                treatUncaughtException(ex);
            } else {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        treatUncaughtException(ex);
                    }
                });
            }
        }

        private void treatUncaughtException(Throwable ex) {
            Log.v("private void treatUncaughtException(ex='", ex, "')");

            StringBuilder errorMessage = new StringBuilder();
            errorMessage.append(ex.toString());
            errorMessage.append("\n\n");
            errorMessage.append("Cause: ").append(ex.getCause());
            errorMessage.append("\n");
            // One stack frame per line after the cause.
            for (int i = 0; i < ex.getStackTrace().length; i++) {
                errorMessage.append("\n");
                errorMessage.append(ex.getStackTrace()[i].toString());
            }

            Log.e(
                    "[MONITOR] ################ ERROR START ################"
            );

            Log.e(errorMessage.toString());

            Log.e(
                    "[MONITOR] ################ ERROR END ################"
            );



            ConnectivityService instance = ConnectivityService.getInstance();
            if (instance != null) {
                instance.closeDvmConnections();


                // The error popup and the blocking wait happen only in debug builds.
                if (BuildConfig.DEBUG) {

                    Intent intent = new Intent(instance, UncaughtExceptionPopupActivity.class);
                    intent.putExtra("TITLE", errorMessage.toString());
                    intent.putExtra("DEBUG_SERVICE_ENABLED", DebugService.isRunning());
                    intent.putExtra("PROCESS_ID", android.os.Process.myPid());
                    intent.putExtra("QA_ENABLED", instance.isQAEnabled());

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    instance.startActivity(intent);

                    try {
                        synchronized (mLock) {
                            // In debug builds this blocks the main thread while the popup is
                            // shown. Nothing in this class calls notify on mLock, so
                            // System.exit(2) below is reached only once the wait is interrupted.
                            mLock.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
                // Exit code 2. Release builds reach it right after closing the connections, and so
                // does a crash with no running service.
                System.exit(2);
        }
    }
    private IBinder mBinder = new LocalBinder();

    private Handler mHandler = new Handler();

    private boolean mQAEnabled = false;


    private FglResourcesCacheManager mFGLResourcesCacheManager;

    /**
     * Binder used with FGLRUN
     */
    public final IFglRunService.Stub mFglrunBinder = new IFglRunService.Stub() {


        @Override
        public void registerCallback(IFglRunServiceCallback fglRunCallback)
            throws RemoteException
        {
            Log.v("public void registerCallback(callback='", fglRunCallback, "')");
            Bundle bundle = new Bundle();
            // The connection id is stored as the registration cookie so the death callback in the
            // constructor can tell which connection's FglRun process died.
            bundle.putLong("CONNECTION_ID", fglRunCallback.getConnectionId());
            mDiedableCallbacks.register(fglRunCallback, bundle);
        }


        @Override
        public void unregisterCallback(IFglRunServiceCallback fglRunCallback) {

            Log.v("public void unregisterCallback(callback='", fglRunCallback, "')");
            mDiedableCallbacks.unregister(fglRunCallback);
        }
    };


    /**
     * Default constructor
     */
    public ConnectivityService() {

        Log.v("public ConnectivityService()");

        mDefaultUncaughtExceptionHandler =
            Thread.getDefaultUncaughtExceptionHandler();

        // Replaces the process-wide default handler as soon as the service object is built. The
        // previous handler is kept so restoreDefaultUncaughtExceptionHandler can put it back,
        // which happens when QA is enabled.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());


        IFglRunCallbackDied<IFglRunServiceCallback> remoteCallbackDied =
            new IFglRunCallbackDied<IFglRunServiceCallback>() {
                @Override
                public void remoteCallbackDied(
                    IFglRunServiceCallback fglRunCallback,
                    Object           cookie
                ) {
                    Log.v("public void remoteCallbackDied(fglRunCallback='", fglRunCallback,
                            "', cookie='", cookie, "')");

                    // -1 marks "unknown connection". Bundle.getLong returns 0 for an absent key,
                    // so only a cookie that is not a Bundle reaches the early return below.
                    long connectionId = -1;
                    if (cookie instanceof Bundle) {
                        Bundle bundle = (Bundle) cookie;
                        connectionId = bundle.getLong("CONNECTION_ID");
                    }

                    if (connectionId == -1) {
                        Log.e(
                            "[MONITOR] FglRun process died but connection id is -1. " +
                            "Something went wrong with the IPC"
                        );
                        return;
                    }

                    // Order matters. The stderr popup is shown first, then receivers are told
                    // nothing is running, then the embedded server is told the process was killed.
                    showVMLogsIfNecessary(connectionId);

                    Intent intent = new Intent("RECEIVER_NOTIFICATION");
                    intent.putExtra("IS_RUNNING", false);
                    sendBroadcast(intent);

                    if (mEmbeddedFglServer != null) {
                        mEmbeddedFglServer.processKilled(connectionId);
                    }
                }
            };

        mDiedableCallbacks = new FglRunCallbackListWithDiedCallback<>(remoteCallbackDied);
    }


    /**
     * Restores the default uncaught exception handler
     */
    public void restoreDefaultUncaughtExceptionHandler() {

        Log.v("public void restoreDefaultUncaughtExceptionHandler()");
        Thread.setDefaultUncaughtExceptionHandler(mDefaultUncaughtExceptionHandler);
    }


    /**
     * Returns the single instance of the service
     *
     * @return The single instance or null
     */
    public static ConnectivityService getInstance() {

        return mInstance;
    }


    /**
     * Gets the fgl resources cache manager
     *
     * @return a FglResourcesCacheManager
     */
    public FglResourcesCacheManager getFglResourcesCacheManager() {

        return mFGLResourcesCacheManager;
    }


    /**
     * Triggered when the service starts
     *
     * @param intent  The intent used to start the service
     * @param  flags   Additional data about this start request. Currently either
     *                 0, START_FLAG_REDELIVERY, or START_FLAG_RETRY.
     * @param  startId A unique integer representing this specific request to start.  Use with
     *                 stopSelfResult(int).
     * @return The return value indicates what semantics the system should
     *         use for the service's current started state.  It may be one of the
     *         constants associated with the START_CONTINUATION_MASK bits.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {

        Log.v("public int onStartCommand(intent='", intent, "', flags='", flags,"', startId='", startId, "')");
        Log.w("onStartCommand ", intent != null ? intent : "(null), ", flags, ", ", startId);

        // mInstance guards against a second initialization. A repeated start of an already running
        // service only logs and returns. It never re-reads the intent, so later startup parameters
        // or ports are ignored.
        if (mInstance != null) {
            Log.e(
                "[MONITOR] Tried to start another connectivity service. " +
                "Another one is already running"
            );
            return Service.START_NOT_STICKY;
        } else {
            Log.d("[MONITOR] Starting connectivity service");
            // Set before the servers are created, so getInstance() is non-null from here on,
            // including for the uncaught-exception handler. When startup fails below, stopSelf
            // leads to onDestroy, which resets it to null.
            mInstance = this;

            try {
                mEmbeddedFglServer = new EmbeddedFglServer(this);
            } catch (IOException e) {
                Log.e("[MONITOR] Unable to initialize the local server socket", e);
                // Stopping here triggers onDestroy, which clears mInstance and stops whatever was
                // already created.
                stopSelf();
                return Service.START_NOT_STICKY;
            }

            try {
                // The TCP server for external applications is opened only in debug builds or when
                // no deployed application starts automatically.
                if (
                    BuildConfig.DEBUG ||
                    !isAutoStart()
                ) {
                    // Default port when there is no intent or it has no PORT extra.
                    int port = RemoteFglServer.DEFAULT_PORT;

                    if (intent != null) {
                        port = intent.getIntExtra(PORT_PARAM, port);
                    }

                    startRemoteFglServer(port);
                }
            } catch(IOException e) {
                Log.e("[MONITOR] Unable to start the server socket", e);
                stopSelf();
                return Service.START_NOT_STICKY;
            }



            Log.d("[CACHE] Created FGL cache manager");
            File fglResourcesCache = new File(Path.getPrivateFglResourcesCachePath(this));
            ResourcesDiskCache.ResourcesCacheParams resourcesCacheParams =
                    new ResourcesDiskCache.ResourcesCacheParams(fglResourcesCache);
            ResourcesDiskCache cache = new ResourcesDiskCache(resourcesCacheParams);
            mFGLResourcesCacheManager  = new FglResourcesCacheManager(cache);

            // The UR frontend setting is only ever turned on here, for a valid deployed connection
            // type. It is never turned off.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            URRuntimeConnectionType urType = getDeployURRuntimeConnectionType();
            if(urType != null)
            {
                editor.putBoolean("settings_frontends_ur", true);
                editor.apply();
            }

            // Debug builds always start the debug service once, regardless of startup parameters.
            if (
                DebugService.getInstance() == null &&
                BuildConfig.DEBUG
            ) {
                startService(new Intent(this, DebugService.class));
            }

            if (isAutoStart()) {
                // The deployed path is relative to the private apps directory.
                String path = Path.getPrivateAppsPath(this) + File.separatorChar +
                    getDeployAutostartApplicationPath();
                startApplication(AbstractDvmConnection.Type.EMBEDDED, path, null, null);
            } else {
                Bundle startupParams = null;
                if (intent != null) {
                    startupParams = intent.getBundleExtra(STARTUP_PARAMETERS);
                }
                if (startupParams == null) {
                    // A missing bundle becomes an empty one, so parsing can read keys without null
                    // checks and still launch the UI.
                    startupParams = Bundle.EMPTY;
                }
                parseStartupParameters(startupParams);
            }
        }

        // The service is not recreated by the system after being killed.
        return Service.START_NOT_STICKY;
    }


    /**
     * Parses the startup parameters when we use acceptance tests
     */
    public void parseStartupParameters(Bundle startupParams) {

        Log.v("public void parseStartupParameters(params='", startupParams, "')");

        boolean showUI = true;

        boolean hasAcceptanceTestDependencies = false;



        // We check if the acceptance tests are in the classpath
        // If yes, we can parse the tool params
        // If no, we simply use the monitor and we do not parse params
        try {
            // The presence of this test class gates all parameter parsing. Without it, every
            // startup parameter is ignored and only the MonitorActivity is launched.
            Class.forName("com.torberex.gma.tests.AbstractTest");
            hasAcceptanceTestDependencies = true;
        } catch (ClassNotFoundException e) {
            hasAcceptanceTestDependencies = false;
        }

        if (hasAcceptanceTestDependencies) {
            boolean enableDebugService = false;
            String debugServiceValue = startupParams.getString(DEBUG_SERVICE_PARAM);

            if (debugServiceValue != null) {
                enableDebugService = debugServiceValue.equals("enable");
            }

            if (
                DebugService.getInstance() == null &&
                enableDebugService
            ) {
                startService(new Intent(this, DebugService.class));
            }

            if (startupParams.containsKey(MESSAGE_PARAM)) {
                Log.d(startupParams.getString(MESSAGE_PARAM));
            }

            if (startupParams.containsKey(LOCALE_PARAM)) {
                String locale = startupParams.getString(LOCALE_PARAM);

                if (locale != null) {
                    Resources resources = getResources();

                    Configuration conf = resources.getConfiguration();
                    DisplayMetrics dm = resources.getDisplayMetrics();
                    // Expects language and country separated by '_'. For example, "fr_CA" becomes
                    // Locale("fr", "CA"). A value without '_' throws at index 1.
                    String[] splittedLocale = locale.split("_");

                    conf.setLocale(new Locale(splittedLocale[0], splittedLocale[1]));

                    resources.updateConfiguration(conf, dm);
                }
            }

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            // The shared preferences are cleared whenever the qa parameter is given
            if(startupParams.containsKey(IS_QA_PARAM))
            {
                String qaEnabled = startupParams.getString(IS_QA_PARAM);
                if (qaEnabled != null && qaEnabled.equals("enable")) {
                    setQAEnabled(true);

                    // Gives the exception handling back to the default handler
                    restoreDefaultUncaughtExceptionHandler();
                }


                Log.d("[MONITOR] Has qa is enabled, clear shared preferences");
                editor.clear();
                editor.apply();
            }

            if (startupParams.containsKey(IS_UR_PARAM)) {
                // parseBoolean yields true only for "true" in any case. Every other value,
                // including "enable", stores false.
                boolean enabled = Boolean.parseBoolean(startupParams.getString(IS_UR_PARAM));
                editor.putBoolean("settings_frontends_ur", enabled);
                editor.apply();
            }

            // URL takes precedence: when it is set, PATH, PARAMETERS, ENV_ and
            // CONNECTION_TYPE_PARAM are not read. A malformed URL is only logged and showUI stays
            // true.
            String url = startupParams.getString(URL_PARAM);
            if (url != null) {
                try {
                    new HttpDvmConnection.Builder(this, new URL(url))
                        .setOnConnectionStateChanged(new AbstractDvmConnection.OnConnectionStateChanged() {
                            @Override
                            public void onConnectionClosed(AbstractDvmConnection dvmConnection) {
                                Log.v("public void onConnectionClosed(abstractDvmConnection='", dvmConnection, "')");

                                if (dvmConnection.raisedExceptions()) {
                                    NotificationsHelper.onException((HttpDvmConnection) dvmConnection);
                                }
                            }
                        })
                        .start();

                    // After a successful launch the monitor UI is shown only in QA mode.
                    showUI = mQAEnabled;

                } catch (MalformedURLException e) {
                    Log.e(e);
                }
            } else {
                String fglExecutablePath = startupParams.getString(PATH_PARAM);
                if (fglExecutablePath != null) {
                    String fglParametersParam = startupParams.getString(PARAMETERS_PARAM);
                    ArrayList<String> parameters = null;
                    if (fglParametersParam != null) {
                        parameters = new ArrayList<>();
                        // Parameters are split on runs of whitespace after trimming. For example,
                        // " -a  b " gives ["-a", "b"]. A blank value gives one empty-string
                        // element.
                        parameters.addAll(
                            Arrays.asList(fglParametersParam.trim().split("\\s+"))
                        );
                    }

                    Map<String, String> environmentVariables = null;
                    for (String fglSystem : startupParams.keySet()) {
                        // The prefix is stripped from the key, so "ENV_MY_VARIABLE" becomes
                        // "MY_VARIABLE". The map stays null when no key has the prefix.
                        if (fglSystem.startsWith(ENV_PREFIX_PARAM)) {
                            if (environmentVariables == null) {
                                environmentVariables = new HashMap<>();
                            }

                            environmentVariables.put(
                                fglSystem.substring(ENV_PREFIX_PARAM.length()),
                                startupParams.getString(fglSystem)
                            );
                        }
                    }


                    AbstractDvmConnection.Type connectionType = AbstractDvmConnection.Type.EMBEDDED;

                    String value =  startupParams.getString(CONNECTION_TYPE_PARAM);

                    if(value != null) {
                        // Must be an exact, case-sensitive Type constant name. Any other value
                        // makes valueOf throw IllegalArgumentException.
                        connectionType = AbstractDvmConnection.Type.valueOf(value);
                    }

                    // A log player replays the recorded log file given as PATH
                    if (connectionType == AbstractDvmConnection.Type.LOG_PLAYER) {
                        new LogPlayerConnection(this, new File(fglExecutablePath));
                    } else {
                        startApplication(
                            connectionType,
                            fglExecutablePath,
                            parameters,
                            environmentVariables
                        );
                    }

                    showUI = mQAEnabled;
                }
            }
        }

        // start UI
        if (showUI) {
            Intent i = new Intent(ConnectivityService.this, MonitorActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    }

    /**
     * Starts the remote fgl server that is used by external applications to run into this VM
     */
    public void startRemoteFglServer() throws IOException {

        Log.v("public void startRemoteFglServer()");
        mRemoteFglServer = new RemoteFglServer(this);
    }


    /**
     * Starts the remote fgl server that is used by external applications to run into this VM
     *
     * @param port The port the server connects
     * @throws IOException if an IO exceptions happens
     */
    public void startRemoteFglServer(int port) throws IOException {

        Log.v("public void startRemoteFglServer(port='", port, "')");
        mRemoteFglServer = new RemoteFglServer(this, port);
    }


    /**
     * Tells if an application is deployed to start automatically
     *
     * @return true if an autostart application path is set
     */
    public boolean isAutoStart() {

        // Autostart is decided solely by the deployed resource string being non-empty.
        return !getDeployAutostartApplicationPath().isEmpty();
    }


    /**
     * File path of the xcf of the application to start at the monitor startup.
     *
     * @return The file path
     */
    private String getDeployAutostartApplicationPath() {

        return getResources()
            .getString(R.string.deploy_autostart_application_path);
    }

    /**
     * Connection type to set autoconnect UR
     *
     * @return the deployed connection type or null if not set or unknown
     */
    private URRuntimeConnectionType getDeployURRuntimeConnectionType() {
        String deployed = getResources()
                .getString(R.string.deploy_ur_runtime_connection_type);

        if(!deployed.isEmpty()) {
            try {
                // The value is upper-cased with Locale.US so the match does not depend on the
                // device locale, such as Turkish dotted and dotless i. An unknown name gives null
                // instead of an exception.
                return URRuntimeConnectionType.valueOf(deployed.toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Starts an application with the embedded or the remote fgl server
     *
     * @param connectionType        The connection type
     * @param executablePath        The executable path
     * @param parameters            The executable parameters ordered by index
     * @param environmentVariables  The environment variables
     *
     * @return the connection id or -1 if error
     */
    public long startApplication(
        AbstractDvmConnection.Type   connectionType,
        String                       executablePath,
        ArrayList<String>            parameters,
        Map<String, String>          environmentVariables
    ) {
        Log.v("public long startApplication(executablePath='", executablePath,
                "', parameters='", parameters, "', environmentVariables='", environmentVariables, "')");

        try {
            if (connectionType == AbstractDvmConnection.Type.REMOTE) {
                Log.d("[MONITOR] Starting application with the embedded VM as REMOTE");
                // onStartCommand creates mRemoteFglServer only in debug builds or when no
                // application is deployed for autostart. Otherwise a REMOTE start finds it unset.
                return mRemoteFglServer.startApplication(
                    executablePath,
                    parameters,
                    environmentVariables
                );
            } else {
                Log.d("[MONITOR] Starting application with the embedded VM as EMBEDDED");
                return mEmbeddedFglServer.startApplication(
                        executablePath,
                        parameters,
                        environmentVariables
                );
            }
        } catch (FileNotFoundException fnf) {
            Log.e("[MONITOR] Application not found: ", new File(executablePath).getPath(), fnf);
        } catch (IllegalArgumentException ia) {
            File f = new File(executablePath);
            Log.e("[MONITOR] File '", f.getPath(), "' isn't a valid Genero executable", ia);
        } catch (IOException ioe) {
            Log.e("[MONITOR] Unable to read the XCF file: ", new File(executablePath).getPath(), ioe);
        }

        // -1 covers all three caught failures: missing file, invalid executable and unreadable
        // XCF.
        return -1;
    }


    /**
     * Triggered when the service is about to be used
     *
     * @param  intentIn  The intent used to start the service
     * @return the binder to pass to the client
     */
    public final IBinder onBind(Intent intentIn) {

        Log.v("public IBinder onBind(intent='", intentIn, "')");
        Log.i("onBind ", intentIn != null ? intentIn : "(null)");
        // Binding with TYPE="FGLRUN" hands out the AIDL binder used by FglRun processes. Every
        // other bind gets the in-process LocalBinder.
        if (
            intentIn != null &&
            intentIn.hasExtra("TYPE") &&
            intentIn.getStringExtra("TYPE").equals("FGLRUN")
        ) {
            return mFglrunBinder;
        }

        // Binding before any start command still triggers onStartCommand, so the servers and cache
        // get initialized.
        if (mInstance == null) {
            startService(intentIn);
        }
        return mBinder;
    }


    /*
     * Triggered when the service is about to close
     */
    @Override
    public final void onDestroy() {

        Log.v("public void onDestroy()");
        Log.i("Stops the connectivity service");

        closeDvmConnections();

        if (mEmbeddedFglServer != null) {
            mEmbeddedFglServer.stop();
        }

        if (mRemoteFglServer != null) {
            mRemoteFglServer.stop();
        }

        if (mFGLResourcesCacheManager != null) {
            mFGLResourcesCacheManager.close();
        }

        // Cleared only after connections, servers and cache are closed, so a later start can
        // initialize a fresh instance.
        mInstance = null;

        super.onDestroy();
    }


    /**
     * Closes all the DvmConnection
     */
    public void closeDvmConnections() {

        Log.v("public void closeDvmConnections()");
        closeDvmConnections(null);
    }


    /**
     * Closes all DvmConnection with the specified type
     *
     * @param clazz the dvm connection class type to close
     */
    public void closeDvmConnections(Class clazz) {

        Log.v("public void closeDvmConnections()");
        // Closing happens while holding the list lock. With a null class, every connection is
        // closed.
        synchronized (mDvmConnections) {
            for (AbstractDvmConnection dvmConnection : mDvmConnections) {
                if (
                    clazz == null ||
                    clazz.isInstance(dvmConnection)
                ) {
                    dvmConnection.close();
                }
            }
        }
    }


    /**
     * Adds a DvmConnection in the collection at start
     *
     * @param dvmConnection the dvm connection that is starting
     */
    public void onStartingDvmConnection(final AbstractDvmConnection dvmConnection) {

        Log.v("public void onStartingDvmConnection(dvmConnection='", dvmConnection, "')");
        Log.d("[MONITOR] On starting dvm connection ", dvmConnection.getClass().getSimpleName());
        synchronized (mStartingDvmConnections) {
            mStartingDvmConnections.add(dvmConnection);
        }
    }


    /**
     * Adds a DvmConnection in the collection when new
     *
     * @param dvmConnection the dvm connection that connected
     */
    public void onNewDvmConnection(final AbstractDvmConnection dvmConnection) {

        Log.v("public void onNewDvmConnection(dvmConnection='", dvmConnection, "')");
        Log.d("[MONITOR] On new dvm connection ", dvmConnection.getClass().getSimpleName());
        // A connection moves from the starting list to the active list. The two lists use separate
        // locks, so it briefly appears in both and is never in neither.
        synchronized (mDvmConnections) {
            mDvmConnections.add(dvmConnection);
        }

        synchronized (mStartingDvmConnections) {
            mStartingDvmConnections.remove(dvmConnection);
        }

        // Cleans remnant cache
        File dir = new File(Path.getPrivateCacheConnectionsPath(this));

        // Cache folders are named by connection id. Every numeric folder whose id has no active
        // connection is deleted. Because the new connection was added above, its own folder is
        // kept.
        for (String dirName : dir.list()) {
            try {
                long connectionId = Long.parseLong(dirName);
                if (getDvmConnection(connectionId) ==  null) {
                    Path.deleteApplicationCacheFolders(this, connectionId);
                }
            } catch (NumberFormatException ex) {
                // Not a connection cache folder
            }
        }

        // UI work runs through mHandler. It was created with the looper of the thread that built
        // the service, which is the main thread for a service.
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                // In autostart mode the embedded server is stopped and dropped once the deployed
                // application has connected. After that, an EMBEDDED startApplication cannot be
                // served.
                if (isAutoStart() && mEmbeddedFglServer != null) {
                    mEmbeddedFglServer.stop();
                    mEmbeddedFglServer = null;
                }

                Class<?> activityClass;
                // Only UNIVERSAL rendering opens the UR activity. Every other rendering type falls
                // back to the native activity.
                switch (dvmConnection.getRendering().getType()) {
                    case UNIVERSAL:
                        activityClass = GeneroURActivity.class;
                        break;

                    default:
                        activityClass = GeneroNativeActivity.class;
                        break;
                }

                Intent intent;
                Context context;
                // A child connection is started on top of its parent's activity
                if (dvmConnection.getParentDvmConnection() != null) {
                    AbstractDvmConnection parentDvmConnection = dvmConnection.getParentDvmConnection();
                    context = parentDvmConnection.getActivity();

                    intent = new Intent(context, activityClass);
                } else {
                    context = ConnectivityService.this;

                    intent = new Intent(ConnectivityService.this, activityClass);
                    // Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK.
                    // A child connection instead uses its parent's activity as the context, so it
                    // stacks on that task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                intent.putExtra("dvmConnectionId", dvmConnection.getId());

                context.startActivity(intent);
            }
        });
    }


    /**
     * Removes a DvmConnection in the list when we close the connection
     *
     * @param dvmConnection the dvm connection that is closing
     */
    public void onDvmConnectionClosed(final AbstractDvmConnection dvmConnection) {

        Log.v("public void onClosed(dvmConnection='", dvmConnection, "')");
        Log.d("[MONITOR] On dvm connection closed ", dvmConnection.getClass().getSimpleName());

        // Only stream connections carry file transfers. The cache manager check means this cleanup
        // runs only after onStartCommand got past its server setup.
        if (mFGLResourcesCacheManager != null &&
            dvmConnection instanceof StreamDvmConnection) {
            StreamDvmConnection connection = (StreamDvmConnection) dvmConnection;
            SparseArray<FileTransfer> fileTransfers = connection.getFileTransfers();

            int nbFileTransfers = fileTransfers.size();
            // Finalizes the file transfers still waiting so their resources are released
            for (int i = nbFileTransfers - 1; i >= 0; i--) {
                int key = fileTransfers.keyAt(i);
                FileTransfer fileTransfer = fileTransfers.get(key);
                if (fileTransfer != null &&
                    fileTransfer.getStatus() == FileTransfer.Status.NOT_AVAILABLE
                ) {
                    fileTransfer.notifyTransferEndedListener();
                    connection.discardFileTransfer(fileTransfer.getId());
                }
            }
        }

        synchronized (mDvmConnections) {
            mDvmConnections.remove(dvmConnection);
        }


        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // In autostart mode, losing an embedded connection stops the whole service.
                // onDestroy then closes the remaining connections and servers.
                if (
                    isAutoStart() &&
                    dvmConnection instanceof EmbeddedDvmConnection
                ) {
                    Log.d("[MONITOR] Deployed app disconnected, closing");
                    stopSelf();
                }
            }
        });
    }


    /**
     * Returns the starting DVM connection
     *
     * @param connectionId the dvm connection id
     * @return the dvm connection or null if not found
     */
    public AbstractDvmConnection getStartingDvmConnection(long connectionId) {

        // Linear scan by id. The first match wins and null means not found.
        synchronized (mStartingDvmConnections) {
            for (AbstractDvmConnection dvmConnection : mStartingDvmConnections) {
                if (dvmConnection.getId() == connectionId) {
                    return dvmConnection;
                }
            }
        }

        return null;
    }


    /**
     * Returns the DVM connection
     *
     * @param connectionId the dvm connection id
     * @return the dvm connection or null if not found
     */
    public AbstractDvmConnection getDvmConnection(long connectionId) {

        synchronized (mDvmConnections) {
            for (AbstractDvmConnection dvmConnection : mDvmConnections) {
                if (dvmConnection.getId() == connectionId) {
                    return dvmConnection;
                }
            }
        }

        return null;
    }


    /**
     * Gets the vm connection count
     *
     * @return the connection count
     */
    public int getConnectionCount() {

        // Read under the list lock. The count may change right after it is returned.
        int count = 0;
        synchronized (mDvmConnections) {
            count = mDvmConnections.size();
        }

        return count;
    }


    /**
     * Gets the remote server instance
     *
     * @return the remote fgl server
     */
    public RemoteFglServer getRemoteFglServer() {

        return mRemoteFglServer;
    }


    /**
     * Gets the current active connections. Use this wisely.
     *
     * @return the active connections
     */
    public List<AbstractDvmConnection> getDvmConnections() {

        synchronized (this.mDvmConnections) {
            // Returns the live list, not a copy. The lock is released as soon as this method
            // returns, so a caller that iterates the list has to synchronize on it itself, or it
            // races with onNewDvmConnection and onDvmConnectionClosed.
            return this.mDvmConnections;
        }
    }


    /**
     * Return the main thread handler
     *
     * @return the handler
     */
    public Handler getHandler() {

        return mHandler;
    }


    /**
     * Sets the qa status
     *
     * @param value the value
     */
    public void setQAEnabled(boolean value) {

        Log.v("public void setQAEnabled(qaEnabled='", value, "')");
        mQAEnabled = value;
    }


    /**
     * Gets the qa status
     *
     * @return is qa enabled or not
     */
    public boolean isQAEnabled() {

        return mQAEnabled;
    }

    /**
     * This check if the VM finished with an error then we show it.
     * Logs containing WARNING are not shown.
     */
    public void showVMLogsIfNecessary(long connectionId) {

        Log.v("public void showVMLogsIfNecessary(id='", connectionId, "')");
        String path = Path.getPrivateAppVMLogsCachePath(this, connectionId);
        File stdErrFile = new File(path, "stderr.log");

        String fileContent = FileHelper.readFile(stdErrFile);
        // The popup needs an existing, non-empty stderr file. A single "WARNING" anywhere in it
        // suppresses the whole log.
        if(stdErrFile.exists() && !fileContent.contains("WARNING") && stdErrFile.length() != 0)
        {
            Intent intent = new Intent(this, FglLogPopupActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("STDERR_MESSAGE",
                    fileContent);

            startActivity(intent);
        }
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
        return super.onUnbind(intent);
    }
}
