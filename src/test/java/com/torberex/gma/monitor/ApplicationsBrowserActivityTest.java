/*
 * Drives the embedded-programs flow through the monitor, the storage permission and the
 * applications browser. With the private apps folder empty, the browser returns at once and its
 * result goes back to the monitor, which shows a toast. Once files exist under that folder, the
 * browser shows its folders, lists a folder's program but hides the text file and the subfolder,
 * and a tap on the program starts FglRun. A fresh ConnectivityService is started before each test
 * and destroyed after it.
 */
package com.torberex.gma.monitor;

import static com.torberex.gma.monitor.Screens.app;
import static com.torberex.gma.monitor.Screens.click;
import static com.torberex.gma.monitor.Screens.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.torberex.gma.core.Path;
import com.torberex.gma.core.R;
import com.torberex.gma.vm.FglRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplicationsBrowserActivityTest {
    /**
     * The service this test runs against; tearDown destroys it only while it is still the
     * service's current instance.
     */
    private ServiceController<ConnectivityService> mService;

    @Before
    public void setUp() throws Exception {
        mService = Screens.startConnectivityService();
    }

    @After
    public void tearDown() {
        Screens.stop(mService);
    }

    @Test
    public void browserListsTheProgramsAndStartsTheTappedOneEmbedded() throws Exception {
        MonitorActivity monitor = Screens.startNext(MonitorActivity.class);
        String embeddedApps = monitor.getString(R.string.connection_type_embedded);

        // The user grants storage access; no program yet: the browser closes with noFile and the monitor says so
        click(monitor, embeddedApps);
        // The request the embedded entry made; the permissions are granted on the application
        // shadow, then reported back through onRequestPermissionsResult, which lets the monitor go
        // on to start the browser.
        ShadowActivity.PermissionsRequest asked = shadowOf(monitor).getLastRequestedPermission();
        shadowOf(app()).grantPermissions(asked.requestedPermissions);
        monitor.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ApplicationsBrowserActivity browser = Screens.startNext(ApplicationsBrowserActivity.class);
        // The browser has already finished with nothing to list; its result code and intent reach
        // the monitor's onActivityResult through receiveResult.
        Intent request = shadowOf(monitor).getNextStartedActivityForResult().intent;
        shadowOf(monitor).receiveResult(request, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        assertEquals("No file in GeneroApps folder", ShadowToast.getTextOfLatestToast());

        // Empty files are enough, since only names and folders count: "demo" gets a program, a
        // text file and a subfolder, and "other" gets one file.
        File apps = new File(Path.getPrivateAppsPath(app()));
        for (String name : new String[]{"demo/hello.42m", "demo/readme.txt", "demo/forms/form.per", "other/b.42r"}) {
            File file = new File(apps, name);
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        click(monitor, embeddedApps);
        browser = Screens.startNext(ApplicationsBrowserActivity.class);
        assertNotNull(findText(browser, "other"));
        click(browser, "demo");
        // After entering demo, the browser shows its current path as "./demo".
        assertNotNull(findText(browser, "./demo"));
        assertNull(findText(browser, "readme.txt"));
        assertNull(findText(browser, "forms"));
        click(browser, "hello.42m");

        // The last started service is the one the tap launched; FglRun receives the folder and the
        // file name as separate extras.
        List<Intent> services = shadowOf(app()).getAllStartedServices();
        Intent fglRun = services.get(services.size() - 1);
        assertEquals(FglRun.class.getName(), fglRun.getComponent().getClassName());
        assertEquals(new File(apps, "demo").getPath(), fglRun.getStringExtra(FglRun.APPLICATION_PATH));
        assertEquals("hello.42m", fglRun.getStringExtra(FglRun.APPLICATION_NAME));
    }
}
