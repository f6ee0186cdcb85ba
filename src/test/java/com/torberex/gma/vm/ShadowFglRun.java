package com.torberex.gma.vm;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Handler;
import android.os.Message;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import standin.runtime.Runtime;

/**
 * Stand-in for FglRun's native library: main plays the application module, a program of the
 * stand-in runtime, connected to the FGLSERVER of its environment; the debugger calls are counted.
 * The FglRun process ends with its runtime, where FglRun would exit the JVM: the VM thread ends
 * instead, and STOP stops the runtime. Use with
 * {@code @Config(shadows = {ShadowFglRun.class, ShadowFglRun.ShadowIncomingHandler.class})}.
 */
@Implements(value = FglRun.class, isInAndroidSdk = false)
public class ShadowFglRun extends ShadowService
{
    private static volatile Runtime sRuntime = null;
    private static volatile Thread sThread = null;
    public static volatile int sAttached = 0;
    public static volatile int sInterrupted = 0;

    @Implementation
    protected static void __staticInitializer__()
    {
        // No native library to load
    }

    @Implementation
    protected static int main(final String fglDir, final String vml, final String appPath, final String appName,
                              final List<String> params, final List<String> envv)
    {
        sThread = Thread.currentThread();
        try
        {
            final Runtime runtime = new Runtime(new File(appPath, appName), null);
            sRuntime = runtime;
            runtime.connect(Runtime.fglServer(envv));
        }
        catch (final IOException | RuntimeException e)
        {
            try (PrintWriter err = new PrintWriter(new FileWriter(new File(vml, FglRun.STDERR), true)))
            {
                e.printStackTrace(err);
            }
            catch (final IOException ignored)
            {
            }
        }
        // The process ends here: the thread stops before FglRun's System.exit
        Thread.currentThread().setUncaughtExceptionHandler((thread, end) -> { });
        throw new ThreadDeath();
    }

    @Implementation
    protected static void stop()
    {
        final Runtime runtime = sRuntime;
        if (runtime != null)
        {
            runtime.stop();
        }
    }

    @Implementation
    protected static void attachDebugger()
    {
        sAttached++;
    }

    @Implementation
    protected static void detachDebugger()
    {
    }

    @Implementation
    protected static void interruptDebugger()
    {
        sInterrupted++;
    }

    /**
     * The runtime of the running application, or null before it started.
     */
    public static Runtime runtime()
    {
        return sRuntime;
    }

    /**
     * Ends the running application, as its process would end, and clears FglRun's instance.
     */
    @Resetter
    public static void reset()
    {
        stop();
        final Thread thread = sThread;
        if (thread != null)
        {
            try
            {
                thread.join(10000);
            }
            catch (final InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        sRuntime = null;
        sThread = null;
        sAttached = 0;
        sInterrupted = 0;
        ReflectionHelpers.setStaticField(FglRun.class, "mInstance", null);
    }

    /**
     * STOP ends the process: here the runtime stops, where FglRun would exit the JVM.
     */
    @Implements(className = "com.torberex.gma.vm.FglRun$IncomingHandler", isInAndroidSdk = false)
    public static class ShadowIncomingHandler
    {
        @RealObject
        private Handler mReal;

        @Implementation
        public void handleMessage(final Message msg)
        {
            if (FglRun.getContext() == null)
            {
                return; // the process has ended
            }
            if (msg.what == FglRun.STOP)
            {
                reset();
                return;
            }
            reflector(IncomingHandlerReflector.class, mReal).handleMessage(msg);
        }

        @ForType(className = "com.torberex.gma.vm.FglRun$IncomingHandler")
        interface IncomingHandlerReflector
        {
            @Direct
            void handleMessage(Message msg);
        }
    }
}
