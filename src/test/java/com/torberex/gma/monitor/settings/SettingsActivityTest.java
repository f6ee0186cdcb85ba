/*
 * Opens the settings screen from the monitor screen, with the connectivity service running, and
 * checks the effect of each advanced switch and button in turn. Robolectric only records service
 * start requests, so the test builds the debug service itself from the intent the switch sent. The
 * logcat recording state comes back as local broadcasts, which a receiver collects. Tear-down
 * destroys the debug service if the test built it and it is still the current instance, then stops
 * the connectivity service. It also puts the static log level back, because the verbosity switch
 * changes it for every later test.
 */
package com.torberex.gma.monitor.settings;

import static com.torberex.gma.monitor.Screens.app;
import static com.torberex.gma.monitor.Screens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.webkit.CookieManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ConnectivityHelper;
import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.monitor.MonitorActivity;
import com.torberex.gma.monitor.Screens;
import com.torberex.gma.monitor.debug.DebugService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp") // every preference row on screen
public class SettingsActivityTest {
    /**
     * Started before each test and stopped in tearDown, so each test runs with its own
     * connectivity service.
     */
    private ServiceController<ConnectivityService> mService;
    /**
     * Set only after the debug switch has asked for the service; it stays null if the test fails
     * earlier, which is why tearDown checks for null.
     */
    private ServiceController<DebugService> mDebugService;

    @Before
    public void setUp() throws Exception {
        mService = Screens.startConnectivityService();
    }

    @After
    public void tearDown() {
        // Destroyed only when the service was built and DebugService still reports this same
        // object as its instance.
        if (mDebugService != null && DebugService.getInstance() == mDebugService.get()) {
            mDebugService.destroy();
        }
        Screens.stop(mService);
        // LOG_LEVEL is static and the test sets it to verbose; without this reset, tests that run
        // later would inherit the verbose level.
        Log.LOG_LEVEL = Log.LEVEL_DEBUG;
    }

    @Test
    public void switchesDriveTheServicesAndButtonsClearCookiesCacheAndOpenCertificates() throws Exception {
        // Clicking the settings label on the monitor screen asks for SettingsActivity; startNext
        // then brings up the activity that was asked for.
        MonitorActivity monitor = Screens.startNext(MonitorActivity.class);
        click(monitor, monitor.getString(R.string.settings));
        SettingsActivity settings = Screens.startNext(SettingsActivity.class);
        // The preference fragment sits in android.R.id.content. The record-logcat switch is kept
        // here because its enabled and checked states follow the debug-service switch.
        SwitchPreference recordLogcat = (SwitchPreference) ((PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference(SettingsActivity.KEY_PREF_ADVANCED_TOGGLE_RECORD_LOGCAT);

        // Debug service on: started, and logcat recording can be asked for
        assertFalse(recordLogcat.isEnabled());
        click(settings, settings.getString(R.string.settings_advanced_toggle_debug_service_title));
        // Robolectric records start requests without running them, so the newest recorded intent
        // is the one the debug switch just sent.
        List<Intent> services = shadowOf(app()).getAllStartedServices();
        Intent debug = services.get(services.size() - 1);
        assertEquals(DebugService.class.getName(), debug.getComponent().getClassName());
        mDebugService = Robolectric.buildService(DebugService.class, debug);
        // Creates the service and delivers the start command (flags 0, start id 1). The idle then
        // runs the queued main-looper work, which is what enables the recording switch.
        mDebugService.create().startCommand(0, 1);
        Screens.idle();
        assertTrue(recordLogcat.isEnabled());
        // Filled by the receiver below; it is final so the anonymous class can capture it.
        final List<Boolean> recording = new ArrayList<>();
        BroadcastReceiver recordingState = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the extra counts as not recording.
                recording.add(intent.getBooleanExtra(DebugService.IS_RECORD_LOGCAT_STARTED, false));
            }
        };
        // Registered before the click so that the broadcast announcing the start cannot be missed.
        LocalBroadcastManager.getInstance(app()).registerReceiver(recordingState, new IntentFilter(DebugService.RECEIVER_NOTIFICATION));
        click(settings, settings.getString(R.string.settings_advanced_toggle_record_logcat_title));
        // Recording started; it ends at once here, as this host has no logcat command
        Screens.waitFor("the logcat recording to end", () -> !mDebugService.get().isRecordingLogcat());
        // Unregistered before the debug service is turned off, so that later broadcasts cannot add
        // to the list checked next.
        LocalBroadcastManager.getInstance(app()).unregisterReceiver(recordingState);
        // The test checks only that some broadcast reported a recording start, because the end of
        // recording may also have been reported by then.
        assertTrue(recording.contains(true));
        // Debug service off: it stops itself, and recording can't be asked for any more
        click(settings, settings.getString(R.string.settings_advanced_toggle_debug_service_title));
        // Turning the switch off makes the service call stopSelf rather than being stopped from
        // outside.
        assertTrue(shadowOf(mDebugService.get()).isStoppedBySelf());
        assertFalse(recordLogcat.isEnabled());
        assertFalse(recordLogcat.isChecked());

        // One click on the verbosity switch sets the static level to verbose.
        click(settings, settings.getString(R.string.settings_advanced_toggle_log_verbosity_title));
        assertEquals(Log.LEVEL_VERBOSE, Log.LOG_LEVEL);

        // FGL services: the TCP server stops, then starts again on the default port
        click(settings, settings.getString(R.string.settings_advanced_toggle_fgl_service_title));
        assertFalse(ConnectivityHelper.isRemoteFglServerRunning());
        click(settings, settings.getString(R.string.settings_advanced_toggle_fgl_service_title));
        assertTrue(ConnectivityHelper.isRemoteFglServerRunning());
        // After the restart, the server socket of the connectivity service is listening on port
        // 6400.
        assertEquals(6400, mService.get().getRemoteFglServer().getServerSocket().getLocalPort());

        // A cookie is planted first so that clearing has something to remove.
        CookieManager.getInstance().setCookie("http://localhost/", "session=1");
        click(settings, settings.getString(R.string.settings_advanced_clear_cookies_title));
        assertNull(CookieManager.getInstance().getCookie("http://localhost/"));
        File cached = new File(settings.getCacheDir(), "cached.txt");
        // createNewFile returns false if the file already exists; asserting true proves this file
        // is new, so only the clear-cache button can have removed it.
        assertTrue(cached.createNewFile());
        click(settings, settings.getString(R.string.settings_advanced_clear_cache_title));
        assertFalse(cached.exists());
        // The clear-cache button also confirms with a toast; this is its text.
        assertEquals(settings.getString(R.string.cache_cleared), ShadowToast.getTextOfLatestToast());

        click(settings, settings.getString(R.string.settings_security_manage_allowed_certificates_title));
        // The certificates button is checked by starting ManageAllowedCertificatesActivity as the
        // next activity.
        Screens.startNext(ManageAllowedCertificatesActivity.class);
    }
}
