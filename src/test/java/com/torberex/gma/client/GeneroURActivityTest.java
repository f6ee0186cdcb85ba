package com.torberex.gma.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.torberex.gma.client.ur.URJavascriptInterface;
import com.torberex.gma.core.Path;
import com.torberex.gma.core.R;
import com.torberex.gma.installer.AbstractInstaller;
import com.torberex.gma.installer.GbcRuntimeInstaller;
import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.vm.FglRun;
import com.torberex.gma.vm.connection.AbstractDvmConnection;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Supplier;

import standin.runtime.Runtime;

/**
 * Web-client mode: an embedded program asking for universal rendering opens GeneroURActivity,
 * whose web view loads the GBC runtime installed from the assets. Robolectric's web view runs no
 * script, so the test plays the page: it asks the client for the URLs the page would load and
 * calls gURAPI as the bridge script would.
 */
@RunWith(RobolectricTestRunner.class)
public class GeneroURActivityTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private ServiceController<ConnectivityService> mService;
    private Runtime mRuntime;
    private Thread mRuntimeThread;

    @Test
    public void universalProgramRunsInTheInstalledWebClient() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Path.createStaticCacheFolders(app); // as Startup does before its installers
        boolean[] installed = new boolean[2];
        new GbcRuntimeInstaller(app).execute(new AbstractInstaller.Callback() {
            @Override
            public void onFinish(AbstractInstaller installer, boolean state) {
                installed[0] = true;
                installed[1] = state;
            }

            @Override
            public void onProgress(AbstractInstaller installer, int progress) {
            }
        });
        await("GBC installed", () -> installed[0]);
        assertTrue(installed[1]);

        // The service with its TCP server on a free port; the embedded program as FglRun gets it.
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        mService = Robolectric.buildService(ConnectivityService.class,
                new Intent().putExtra(ConnectivityService.PORT_PARAM, port)).create().startCommand(0, 1);
        mService.get().restoreDefaultUncaughtExceptionHandler(); // a crash fails the test, not exits the JVM
        File module = new File(mFolder.getRoot(), "ur.42m");
        try (InputStream in = getClass().getResourceAsStream("/programs/ur.txt")) {
            Files.copy(in, module.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.write(new File(mFolder.getRoot(), "logo.png").toPath(), "PNG".getBytes(StandardCharsets.UTF_8));
        assertTrue(mService.get().startApplication(AbstractDvmConnection.Type.EMBEDDED, module.getPath(), null, null) > 0);
        Intent fglRun = nextStarted(FglRun.class, () -> shadowOf(app).getNextStartedService());
        mRuntime = new Runtime(module, null).setOutput(null);
        String fglServer = Runtime.fglServer(fglRun.getStringArrayListExtra(FglRun.ENVIRONMENT));
        mRuntimeThread = new Thread(() -> {
            try {
                mRuntime.connect(fglServer);
            } catch (IOException e) {
                // stopped by tearDown
            }
        });
        mRuntimeThread.start();

        Intent urIntent = nextStarted(GeneroURActivity.class, () -> shadowOf(app).getNextStartedActivity());
        GeneroURActivity activity = Robolectric.buildActivity(GeneroURActivity.class, urIntent).setup().get();
        WebView webView = activity.findViewById(R.id.gmaGeneroBrowserMainWebview);
        ShadowWebView page = shadowOf(webView);
        String index = "file://" + Path.getPrivateFglURPath(activity) + "/index.html";
        await("index loaded", () -> index.equals(page.getLastLoadedUrl()));

        // The page comes from the installed runtime; the bridge script is added once it has loaded.
        String installedIndex = new String(Files.readAllBytes(new File(Path.getPrivateGbcPath(activity), "index.html").toPath()), StandardCharsets.UTF_8);
        assertEquals(installedIndex, intercept(page, index));
        page.getWebViewClient().onPageFinished(webView, index);
        assertTrue(page.getLastLoadedUrl(), page.getLastLoadedUrl().startsWith("javascript:") && page.getLastLoadedUrl().contains("'gbc.nativebridge.js'"));
        assertTrue(intercept(page, index.replace("index.html", "gbc.nativebridge.js")).contains("onURMethodsOverriden()"));

        // The bridge is in place: the client answers with its ready message.
        URJavascriptInterface api = (URJavascriptInterface) page.getJavascriptInterface("gURAPI");
        api.onURMethodsOverriden();
        await("ready sent", () -> String.valueOf(page.getLastEvaluatedJavascript()).contains("\"gURAPI.ready\""));
        String ready = page.getLastEvaluatedJavascript();
        assertTrue(ready, ready.contains("rendering \\\"universal\\\""));

        // The page is ready: the client meta goes to the runtime, and its orders come to the page.
        api.onURReady("{\"gbcVersion\":\"placeholder\"}");
        assertNotNull(mRuntime.getTranscript().awaitLine("CLIENTMETA", 5000));
        assertTrue(mRuntime.getTranscript().getLines().toString(), mRuntime.getTranscript().getLines().get(0).contains("{gbcVersion \"placeholder\"}"));
        await("orders received", () -> String.valueOf(page.getLastEvaluatedJavascript()).contains("\"gURAPI.receive\"") && page.getLastEvaluatedJavascript().contains("om 0 {{an 0 UserInterface 0"));

        // A program resource, asked under the prefix the ready message gave, is served.
        String prefix = ready.replaceFirst("(?s).*\"nativeResourcePrefix\":\"([^\"]*)\".*", "$1").replace("\\/", "/");
        assertEquals("PNG", intercept(page, prefix + "/logo.png"));

        // The page has the client run a front call; the answer comes back to the page (the UR
        // rendering gives ppi as 96 dots per density unit).
        api.onFrontCall(2);
        await("front call answered", () -> String.valueOf(page.getLastEvaluatedJavascript()).contains("\"gURAPI.functionCallResult\""));
        assertTrue(page.getLastEvaluatedJavascript(), page.getLastEvaluatedJavascript().contains("{detail: {\"status\":0,\"result\":96,\"errorMessage\":\"\"}}"));

        // What the page sends goes to the program.
        api.onSendData("{ActionEvent 1}", "{}");
        assertTrue(mRuntime.getTranscript().awaitEvents(1, 5000));
        assertEquals(Collections.singletonList("{ActionEvent 1}"), mRuntime.getTranscript().getEvents());
    }

    @After
    public void tearDown() throws Exception {
        if (mRuntime != null) {
            mRuntime.stop();
            mRuntimeThread.join(5000);
        }
        if (mService != null) {
            mService.destroy();
        }
    }

    /** The body the web view gets for a URL, asked on a background thread as the web view does. */
    private static String intercept(ShadowWebView page, String url) throws Exception {
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        FutureTask<String> task = new FutureTask<>((Callable<String>) () -> {
            WebResourceResponse response = page.getWebViewClient().shouldInterceptRequest(null, request);
            if (response == null) {
                return null;
            }
            try (InputStream in = response.getData()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        });
        new Thread(task).start();
        await("response to " + url, task::isDone);
        return task.get();
    }

    private static Intent nextStarted(Class<?> cls, Supplier<Intent> next) throws InterruptedException {
        Intent[] found = new Intent[1];
        await(cls.getSimpleName() + " started", () -> {
            for (Intent intent; found[0] == null && (intent = next.get()) != null; ) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    private static void await(String what, Supplier<Boolean> condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.get()) {
                return;
            }
            assertTrue("timed out: " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }
}
