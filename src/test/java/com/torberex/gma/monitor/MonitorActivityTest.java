package com.torberex.gma.monitor;

import static com.torberex.gma.monitor.Screens.app;
import static com.torberex.gma.monitor.Screens.click;
import static com.torberex.gma.monitor.Screens.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.torberex.gma.core.R;
import com.torberex.gma.monitor.debug.DebugService;
import com.torberex.gma.monitor.settings.SettingsActivity;
import com.torberex.gma.vm.android.HttpConnectionExceptionPopupActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MonitorActivityTest {
    /** The URLs the app opened; each connection is sent to a closed loopback port, so none goes out. */
    private final List<String> mOpened = Collections.synchronizedList(new ArrayList<>());
    /**
     * This is kept so tearDown can restore the JVM-wide selector; otherwise later tests in the
     * same JVM would still go through the closed port.
     */
    private ProxySelector mDefaultProxySelector;
    private ServiceController<ConnectivityService> mService;
    /**
     * Set only by the first test; tearDown checks for null before destroying it.
     */
    private ServiceController<DebugService> mDebugService;

    @Before
    public void setUp() throws Exception {
        // freePort closes its probe socket before returning the port, so nothing in the test
        // listens on it.
        final InetSocketAddress closed = new InetSocketAddress(InetAddress.getLoopbackAddress(), Screens.freePort());
        mDefaultProxySelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                mOpened.add(uri.toString());
                // Sending every URI to an HTTP proxy at the closed address makes each connection
                // fail, which the app reports with its popup.
                return List.of(new Proxy(Proxy.Type.HTTP, closed));
            }

            // Failures are the expected outcome, so nothing is done with them.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // The active network must be connected Wi-Fi for the monitor to show the Wi-Fi address.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        setWifiAddress("127.0.0.1");
        mService = Screens.startConnectivityService();
    }

    @After
    public void tearDown() {
        // The debug service is destroyed only if it is still the current instance, in the same way
        // Screens.stop handles ConnectivityService.
        if (mDebugService != null && DebugService.getInstance() == mDebugService.get()) {
            mDebugService.destroy();
        }
        Screens.stop(mService);
        ProxySelector.setDefault(mDefaultProxySelector);
    }

    @Test
    public void monitorShowsTheServerStartsConnectionsAndOpensTheOtherScreens() throws Exception {
        // The debug service that ConnectivityService starts in debug builds
        Intent debug = shadowOf(app()).getAllStartedServices().stream()
                .filter(intent -> intent.getComponent().getClassName().equals(DebugService.class.getName())).findFirst().get();
        // The shadow only records the service start without running it, so the service is built
        // from that intent, created and started here.
        mDebugService = Robolectric.buildService(DebugService.class, debug);
        mDebugService.create().startCommand(0, 1);
        MonitorActivity monitor = Screens.startNext(MonitorActivity.class);
        // The port is read from the service's server socket because startConnectivityService
        // picked a free one.
        int port = mService.get().getRemoteFglServer().getServerSocket().getLocalPort();
        assertNotNull(findText(monitor, monitor.getString(R.string.waiting_genero_vm_on, "127.0.0.1:" + port)));
        // The debug line shows port 6480 on the same Wi-Fi address.
        assertNotNull(findText(monitor, monitor.getString(R.string.debug_connection_info, "127.0.0.1:6480")));

        // A network change refreshes the events
        setWifiAddress("127.0.0.2");
        monitor.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Screens.idle();
        assertNotNull(findText(monitor, monitor.getString(R.string.waiting_genero_vm_on, "127.0.0.2:" + port)));

        click(monitor, monitor.getString(R.string.start_demo));
        awaitOpened("https://demo.example/gas/ua/r/phonemain");

        // Run on server: the typed address gets http://
        click(monitor, monitor.getString(R.string.connection_type_http));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.runOnServerUrl)).setText("localhost:8080/ua/r/hello");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitOpened("http://localhost:8080/ua/r/hello");

        // Scan: the scanner app's result is opened
        click(monitor, monitor.getString(R.string.connection_type_http));
        // The neutral button starts the scanner.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Screens.idle();
        Intent scan = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // Feeding the result back plays the scanner app's part: the scanned URL is opened like a
        // typed one.
        shadowOf(monitor).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "http://localhost:8080/ua/r/scanned"));
        awaitOpened("http://localhost:8080/ua/r/scanned");

        click(monitor, monitor.getString(R.string.settings));
        // getNextStartedActivity consumes the recorded starts in order, so each check sees only
        // the screen its click opened.
        assertEquals(SettingsActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        click(monitor, monitor.getString(R.string.about));
        assertEquals(AboutActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // Closing the monitor (Robolectric's back press skips the activity's finish()) stops the service
        monitor.finish();
        assertEquals(ConnectivityService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void runOnServerHistoryIsSortedHoldsEachUrlOnceAndABadScanIsRefused() throws Exception {
        MonitorActivity monitor = Screens.startNext(MonitorActivity.class);
        for (String typed : new String[]{"http://localhost/b", "localhost/a", "http://localhost/b"}) {
            click(monitor, monitor.getString(R.string.connection_type_http));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((TextView) dialog.findViewById(R.id.runOnServerUrl)).setText(typed);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            awaitOpened(typed.startsWith("http") ? typed : "http://" + typed);
        }
        click(monitor, monitor.getString(R.string.connection_type_http));
        ListView history = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.runOnServerList);
        // a comes before b although b was opened first, and b is listed once.
        assertEquals(2, history.getCount());
        assertEquals("http://localhost/a", history.getItemAtPosition(0));
        assertEquals("http://localhost/b", history.getItemAtPosition(1));

        // Typing suggests the stored URLs that start with the text
        AutoCompleteTextView url = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.runOnServerUrl);
        url.setText("http://localhost/a");
        // The count is polled rather than checked once, because the adapter's filter publishes its
        // results later.
        Screens.waitFor("the suggestions", () -> url.getAdapter().getCount() == 1);
        assertEquals("http://localhost/a", url.getAdapter().getItem(0));

        // A swipe across an entry removes it once confirmed; a tap on an entry opens it
        View b = history.getChildAt(1);
        // This swipes leftwards at the row's middle, from 5 px inside its right edge to a quarter
        // of its width; for a width of 400 that is 395 to 100.
        touch(history, b.getWidth() - 5, b.getWidth() / 4, b.getTop() + b.getHeight() / 2);
        // The positive button confirms the removal.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertEquals(1, history.getCount());
        // The stored URLs are the keys of the RUN_ON_SERVER_URLS preferences, so only a remains.
        assertEquals(Set.of("http://localhost/a"), monitor.getSharedPreferences("RUN_ON_SERVER_URLS", 0).getAll().keySet());
        View a = history.getChildAt(0);
        // a was opened earlier, so the list is cleared for awaitOpened to see this tap's open.
        mOpened.clear();
        // fromX equals toX, so the finger does not move and the gesture is a tap at the row's
        // center.
        touch(history, a.getWidth() / 2, a.getWidth() / 2, a.getTop() + a.getHeight() / 2);
        awaitOpened("http://localhost/a");

        // A scanned text that is no URL is refused
        click(monitor, monitor.getString(R.string.connection_type_http));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Screens.idle();
        shadowOf(monitor).receiveResult(shadowOf(app()).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "not a url"));
        // A scan result that is not a URL opens nothing and only shows the malformed-URL toast.
        assertEquals(monitor.getString(R.string.malformed_url), ShadowToast.getTextOfLatestToast());
    }

    /** Waits until the app opened the URL and, its connection refused, shows the connection error. */
    private void awaitOpened(String url) throws InterruptedException {
        // The URL must reach the proxy first; then started activities are drained until the error
        // popup appears, which also consumes any other starts.
        Screens.waitFor(url, () -> mOpened.contains(url));
        Screens.waitFor("the connection error of " + url, () -> {
            Intent popup = shadowOf(app()).getNextStartedActivity();
            return popup != null && popup.getComponent().getClassName().equals(HttpConnectionExceptionPopupActivity.class.getName());
        });
    }

    /** A finger put down at (fromX, y), moved to (toX, y) and lifted; then the tap timeouts run out. */
    private static void touch(View view, float fromX, float toX, float y) {
        // All three events share one down time and follow 20 ms apart.
        long down = SystemClock.uptimeMillis();
        float[] xs = {fromX, toX, toX};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent event = MotionEvent.obtain(down, down + 20L * i, actions[i], xs[i], y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        // Idling past the double-tap timeout plus 100 ms lets any click handling held back for a
        // second tap run before the caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
    }

    private static void setWifiAddress(String address) throws IOException {
        // The shadow supplies a WifiInfo instance, whose address is then set from the string.
        WifiInfo info = ShadowWifiInfo.newInstance();
        info.setInetAddress(InetAddress.getByName(address));
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }
}
