package com.torberex.gma;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.monitor.MonitorActivity;
import com.torberex.gma.monitor.Startup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android would: the manifest's launcher activity (Startup), then each activity
 * or service that the app itself starts, in order. Prints each screen it reaches and saves a
 * screenshot of it under target/screens/. Run alone: mvn -q test -Dtest=AppStartTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    private final List<Class<?>> mReached = new ArrayList<>();
    private final List<ServiceController<? extends Service>> mServices = new ArrayList<>();

    @Test
    public void launchInstallsTheAssetsThenShowsTheMonitor() throws Exception {
        run(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Startup.class), 40);
        assertTrue("reached " + mReached, mReached.contains(MonitorActivity.class));
    }

    /** Follows what the app starts until nothing more is started or `steps` components ran. */
    List<Class<?>> run(Intent launch, int steps) throws Exception {
        ShadowApplication app = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication());
        Intent activity = launch;
        for (int i = 0; i < steps && activity != null; i++) {
            Class<?> cls = Class.forName(activity.getComponent().getClassName());
            Activity started = Robolectric.buildActivity(cls.asSubclass(Activity.class), activity).setup().get();
            settle();
            mReached.add(cls);
            System.out.println("[start] screen " + cls.getSimpleName());
            screenshot(started, i + "-" + cls.getSimpleName());
            for (Intent service; (service = app.getNextStartedService()) != null; ) {
                startService(service);
            }
            activity = app.getNextStartedActivity();
        }
        return mReached;
    }

    private void startService(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        Class<? extends Service> cls = Class.forName(component.getClassName()).asSubclass(Service.class);
        System.out.println("[start] service " + cls.getSimpleName());
        ServiceController<? extends Service> service = Robolectric.buildService(cls, intent).create();
        mServices.add(0, service);
        if (service.get() instanceof ConnectivityService) {
            // The service's crash handler waits for ever, then ends the JVM: give the tests theirs back.
            ((ConnectivityService) service.get()).restoreDefaultUncaughtExceptionHandler();
        }
        service.startCommand(0, 1);
        settle();
    }

    /** Stops the services that were started, as Android does once they are stopped. */
    @After
    public void stopServices() throws InterruptedException {
        for (ServiceController<? extends Service> service : mServices) {
            service.destroy();
        }
        settle();
    }

    /** Runs the main looper and lets background work (installers, servers) finish. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    private static void screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView().getRootView();
        if (root.getWidth() == 0 || root.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] screenshot target/screens/" + name + ".png");
    }
}
