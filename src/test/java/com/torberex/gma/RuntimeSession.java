package com.torberex.gma;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.Application;
import com.torberex.gma.client.GeneroNativeActivity;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.core.Path;
import com.torberex.gma.vm.DvmChunk;
import com.torberex.gma.vm.FglRun;
import com.torberex.gma.vm.ShadowFglRun;
import com.torberex.gma.vm.connection.AbstractDvmConnection;
import com.torberex.gma.monitor.ConnectivityService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import standin.runtime.AppServer;
import standin.runtime.Runtime;
import standin.runtime.Transcript;

/**
 * Runs a program of the stand-in runtime through the app as it really joins: ConnectivityService
 * started as Startup starts it, with its TCP server on a free loopback port (PORT extra), the
 * runtime joining it one of the app's ways (remote: connecting to that TCP server on a background
 * thread), and each activity the app starts brought up until the client screen shows the first
 * group.
 * <pre>
 * static RuntimeSession remote(String programResourcePath)  e.g. "programs/hello.txt"; screen up, group 1 rendered
 * static RuntimeSession remote(String programResourcePath, Bundle startupParameters)  same, with STARTUP_PARAMETERS
 * static RuntimeSession http(String programResourcePath)  the program behind the stand-in application server (URL startup parameter)
 * static RuntimeSession http(String programResourcePath, UnaryOperator<String> startUrl, Consumer<Activity> onActivity)
 *                            same, starting from startUrl(server URL); each other activity the app starts goes to onActivity
 * static RuntimeSession logPlayer(String logResourcePath)  a log of "Receiving VM: <line>" lines replayed by the log player
 *                            (transcript() is null: there is no runtime)
 * static RuntimeSession embedded(String programResourcePath)  the program as an application module run by FglRun
 *                            (needs @Config(shadows = {ShadowFglRun.class, ShadowFglRun.ShadowIncomingHandler.class}))
 * Activity activity()        the client screen (GeneroNativeActivity)
 * void recreate()            recreates the client screen from its saved state, as Android does on a configuration change
 *                            that the screen does not handle itself; activity() is then the new screen
 * Transcript transcript()    what the runtime saw (CLIENTMETA, GROUP n, EVENT ..., CLOSE, END)
 * void idle()                runs the main looper until the runtime answered every event batch and the client handled
 *                            the answer and has nothing pending, 10 s at most; a screen that finished is destroyed
 *                            as Android would (its connection closes)
 * String awaitEvent()        the next event batch the runtime received, 10 s at most (AssertionError when none)
 * void close()               stops the runtime, the activities, the service and its servers
 * </pre>
 */
public final class RuntimeSession
{
    private static final long TIMEOUT = 10000;

    private Runtime mRuntime = null;
    private Thread mThread = null;
    private final ServiceController<ConnectivityService> mService;
    private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();
    private AbstractClientActivity mActivity = null;
    private ActivityController<? extends Activity> mClient = null;
    private ServiceController<FglRun> mVm = null;
    private AppServer mAppServer = null;
    private final Consumer<Activity> mOnActivity;
    private final Mode mMode;
    private int mEvents = 0;

    private enum Mode { REMOTE, EMBEDDED, HTTP, LOG_PLAYER }

    private RuntimeSession(final String program, final Bundle startupParameters, final Mode mode,
                           final UnaryOperator<String> startUrl, final Consumer<Activity> onActivity) throws Exception
    {
        mOnActivity = onActivity;
        mMode = mode;
        final File file = new File(getClass().getClassLoader().getResource(program).toURI());
        final String name = file.getName().replaceFirst("\\.txt$", "");
        Bundle parameters = startupParameters;
        if (mode == Mode.HTTP)
        {
            // The application server in front of the runtime, given to the service as its URL startup parameter
            mRuntime = new Runtime(file, null);
            mAppServer = mRuntime.serve(0);
            parameters = new Bundle(startupParameters);
            parameters.putString(ConnectivityService.URL_PARAM, startUrl.apply(mAppServer.getUrl(name)));
        }
        else if (mode == Mode.LOG_PLAYER)
        {
            parameters = new Bundle(startupParameters);
            parameters.putString(ConnectivityService.PATH_PARAM, file.getPath());
            parameters.putString(ConnectivityService.CONNECTION_TYPE_PARAM, AbstractDvmConnection.Type.LOG_PLAYER.name());
        }
        final int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            port = free.getLocalPort();
        }
        // Startup creates the cache folders before it starts the service
        Path.createStaticCacheFolders(RuntimeEnvironment.getApplication());
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnectivityService.class)
            .putExtra(ConnectivityService.STARTUP_PARAMETERS, parameters)
            .putExtra(ConnectivityService.PORT_PARAM, port);
        mService = Robolectric.buildService(ConnectivityService.class, intent).create().startCommand(0, 1);
        // A crash must fail the test, not wait on the popup and exit the JVM.
        mService.get().restoreDefaultUncaughtExceptionHandler();

        try
        {
            if (mode == Mode.EMBEDDED)
            {
                // The program stands for the application module, started as the applications browser starts it
                final File module = new File(Path.getPrivateAppsPath(mService.get()), name + ".42r");
                module.getParentFile().mkdirs();
                Files.copy(file.toPath(), module.toPath(), StandardCopyOption.REPLACE_EXISTING);
                if (mService.get().startApplication(AbstractDvmConnection.Type.EMBEDDED, module.getPath(), null, null) == -1)
                {
                    throw new AssertionError("the embedded application did not start");
                }
            }
            else if (mode == Mode.REMOTE)
            {
                final Runtime runtime = new Runtime(file, null);
                mRuntime = runtime;
                mThread = new Thread(() -> {
                    try
                    {
                        runtime.connect(Runtime.DEFAULT_HOST, port);
                    }
                    catch (final Exception e)
                    {
                        e.printStackTrace();
                    }
                }, "standin-runtime");
                mThread.start();
            }
            awaitScreen();
        }
        catch (final Throwable e)
        {
            close();
            throw e;
        }
    }

    /** Brings up each activity the app starts until the client screen holds the first group. */
    private void awaitScreen() throws Exception
    {
        final ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        final long deadline = System.currentTimeMillis() + TIMEOUT;
        while (mActivity == null || mActivity.getCurrentApplication().getUserInterfaceNode() == null)
        {
            if (System.currentTimeMillis() > deadline)
            {
                throw new AssertionError("no client screen rendered: " + (mRuntime != null ? mRuntime.getTranscript().getLines() : "no runtime"));
            }
            ShadowLooper.idleMainLooper();
            for (Intent started; (started = app.getNextStartedService()) != null; )
            {
                // Robolectric lists binds among the starts: FglRun is started once, by the embedded server
                if (mVm == null && FglRun.class.getName().equals(started.getComponent().getClassName()))
                {
                    startFglRun(app, started);
                }
            }
            for (Intent started; (started = app.getNextStartedActivity()) != null; )
            {
                final Class<? extends Activity> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                final ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, started);
                mActivities.add(controller);
                controller.setup();
                if (controller.get() instanceof GeneroNativeActivity)
                {
                    mActivity = (AbstractClientActivity) controller.get();
                    mClient = controller;
                }
                else
                {
                    mOnActivity.accept(controller.get());
                }
            }
            if (mMode == Mode.EMBEDDED && mRuntime == null)
            {
                mRuntime = ShadowFglRun.runtime();
            }
            sleep();
        }
        idle();
    }

    /** The FglRun process as Android starts it; both services answer their binds with their own binders. */
    private void startFglRun(final ShadowApplication app, final Intent intent)
    {
        final ServiceController<FglRun> vm = Robolectric.buildService(FglRun.class, intent).create();
        mVm = vm;
        final Intent fglRun = new Intent(mService.get(), FglRun.class);
        app.setComponentNameAndServiceForBindServiceForIntent(fglRun, fglRun.getComponent(), vm.get().onBind(intent));
        final Intent connectivity = new Intent(mService.get(), ConnectivityService.class).putExtra("TYPE", "FGLRUN");
        app.setComponentNameAndServiceForBindServiceForIntent(connectivity, connectivity.getComponent(), mService.get().onBind(connectivity));
        vm.startCommand(0, 1);
    }

    /**
     * The program run by the embedded runtime (FglRun), started as an application module; needs
     * {@code @Config(shadows = {ShadowFglRun.class, ShadowFglRun.ShadowIncomingHandler.class})}.
     */
    public static RuntimeSession embedded(final String programResourcePath)
    {
        try
        {
            return new RuntimeSession(programResourcePath, Bundle.EMPTY, Mode.EMBEDDED, null, activity -> { });
        }
        catch (final Exception e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * The program behind the stand-in application server, whose URL the service is given as its
     * URL startup parameter (an HttpDvmConnection).
     */
    public static RuntimeSession http(final String programResourcePath)
    {
        return http(programResourcePath, url -> url, activity -> { });
    }

    /**
     * Same, starting from startUrl(the server's URL) (a sign-on page or an HTTPS front), with each
     * other activity the app starts handed to onActivity once it is up (to answer a popup).
     */
    public static RuntimeSession http(final String programResourcePath, final UnaryOperator<String> startUrl, final Consumer<Activity> onActivity)
    {
        try
        {
            return new RuntimeSession(programResourcePath, Bundle.EMPTY, Mode.HTTP, startUrl, onActivity);
        }
        catch (final Exception e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * A recorded log replayed by the log player (PATH and CONNECTION_TYPE_PARAM LOG_PLAYER startup
     * parameters); there is no runtime, so no transcript.
     */
    public static RuntimeSession logPlayer(final String logResourcePath)
    {
        try
        {
            return new RuntimeSession(logResourcePath, Bundle.EMPTY, Mode.LOG_PLAYER, null, activity -> { });
        }
        catch (final Exception e)
        {
            throw new AssertionError(e);
        }
    }

    public static RuntimeSession remote(final String programResourcePath)
    {
        return remote(programResourcePath, Bundle.EMPTY);
    }

    /** Same, with the startup parameters ConnectivityService is given (as the acceptance tests give them). */
    public static RuntimeSession remote(final String programResourcePath, final Bundle startupParameters)
    {
        try
        {
            return new RuntimeSession(programResourcePath, startupParameters, Mode.REMOTE, null, activity -> { });
        }
        catch (final Exception e)
        {
            throw new AssertionError(e);
        }
    }

    public Activity activity()
    {
        return mActivity;
    }

    public void recreate()
    {
        mClient.recreate();
        mActivity = (AbstractClientActivity) mClient.get();
    }

    public Transcript transcript()
    {
        return (mRuntime != null) ? mRuntime.getTranscript() : null;
    }

    public void idle()
    {
        final long deadline = System.currentTimeMillis() + TIMEOUT;
        int quiet = 0;
        while (quiet < 2 && System.currentTimeMillis() < deadline)
        {
            final Application app = mActivity.getCurrentApplication();
            // Events that could not be sent yet are retried after a delay
            ShadowLooper.idleMainLooper(app.getUserEvents().isEmpty() ? 0 : 200, TimeUnit.MILLISECONDS);
            quiet = (mActivity.isFinishing() || settled(app)) ? quiet + 1 : 0;
            sleep();
        }
        if (mActivity.isFinishing() && !mActivity.isDestroyed())
        {
            // As Android would: a finished screen is destroyed, which closes its connection
            mClient.pause().stop().destroy();
            ShadowLooper.idleMainLooper();
        }
    }

    /** The runtime answered each event batch and the client handled the answer. */
    private boolean settled(final Application app)
    {
        final List<String> lines = (mRuntime != null) ? transcript().getLines() : List.of();
        final long groups = lines.stream().filter(line -> line.startsWith("GROUP ")).count();
        final boolean answered = mRuntime == null || lines.contains("CLOSE runtime") || lines.contains("END") || groups > transcript().getEvents().size();
        return answered && app.getApplicationRuntimeStatus() != AbstractNode.RuntimeStatus.PROCESSING && app.getUserEvents().isEmpty()
               && !app.getDvmInputHandler().hasMessages(DvmChunk.Type.AUI.getByte());
    }

    public String awaitEvent()
    {
        final long deadline = System.currentTimeMillis() + TIMEOUT;
        while (transcript().getEvents().size() <= mEvents)
        {
            if (System.currentTimeMillis() > deadline)
            {
                throw new AssertionError("no event batch: " + transcript().getLines());
            }
            ShadowLooper.idleMainLooper();
            sleep();
        }
        return transcript().getEvents().get(mEvents++);
    }

    public void close()
    {
        if (mAppServer != null)
        {
            mAppServer.stop();
        }
        else if (mMode == Mode.EMBEDDED)
        {
            ShadowFglRun.reset();
        }
        else if (mThread != null)
        {
            mRuntime.stop();
            try
            {
                mThread.join(TIMEOUT);
            }
            catch (final InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        for (final ActivityController<? extends Activity> controller : mActivities)
        {
            if (controller.get().isDestroyed())
            {
                continue;
            }
            try
            {
                controller.pause().stop().destroy();
            }
            catch (final RuntimeException e)
            {
                // An activity that failed to come up: the service and servers are stopped anyway
            }
        }
        mService.destroy();
        ShadowLooper.idleMainLooper();
    }

    private static void sleep()
    {
        try
        {
            Thread.sleep(10);
        }
        catch (final InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
