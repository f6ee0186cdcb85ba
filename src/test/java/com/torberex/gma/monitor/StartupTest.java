/*
 * Checks that Startup unpacks the bundled runtime again only when the MD5 stored in GMA_INSTALLER
 * no longer matches. A marker file left in the runtime folder survives a second launch with the
 * same value. It disappears once the stored value is changed, and the first launch's MD5 is then
 * written back. launch builds Startup, waits for it to finish and checks that it started
 * ConnectivityService.
 */
package com.torberex.gma.monitor;

import static com.torberex.gma.monitor.Screens.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import com.torberex.gma.core.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Test
    public void bundledRuntimeIsInstalledAgainOnlyWhenItsArchiveChanged() throws Exception {
        launch();
        SharedPreferences installed = app().getSharedPreferences("GMA_INSTALLER", 0);
        // This is the MD5 the first launch recorded.
        String md5 = installed.getString("FGLGWS_MD5", "");
        File marker = new File(Path.getPrivateFglDirPath(app()), "left-by-the-user");
        assertTrue(marker.createNewFile());

        launch();
        assertTrue("same archive, nothing installed", marker.exists());

        // commit writes synchronously, so the next launch reads the changed value.
        installed.edit().putString("FGLGWS_MD5", "an older archive").commit();
        launch();
        assertFalse("another archive, runtime folder replaced", marker.exists());
        assertEquals(md5, installed.getString("FGLGWS_MD5", ""));
    }

    /** Launches the app and waits until Startup has handed over to ConnectivityService. */
    private static void launch() throws InterruptedException {
        Startup startup = Robolectric.buildActivity(Startup.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), Startup.class)).setup().get();
        Screens.waitFor("Startup to finish", startup::isFinishing);
        // getNextStartedService consumes this launch's start, so the next launch checks its own.
        assertEquals(ConnectivityService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }
}
