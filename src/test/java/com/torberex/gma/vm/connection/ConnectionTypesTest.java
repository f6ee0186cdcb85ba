/*
 * Starts the hello program over each connection kind, using the RuntimeSession factories for HTTP,
 * log player and embedded runs, and checks which connection class the client uses and what the
 * transcript records. The HTTPS cases put an HttpsServer in front of the application server:
 * throughHttpsFront rewrites the start URL to that front, httpsFront forwards each request, and
 * selfSigned makes its key with the JDK's keytool. Popups are seen through the callback given to
 * RuntimeSession.http; the refusal tests treat an AssertionError from the start as the sign that
 * no application screen came up. One test drives FX509TrustManager directly from two threads so
 * that two popups are open at the same time.
 */
package com.torberex.gma.vm.connection;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.torberex.gma.RuntimeSession;
import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.sso.SsoPopupActivity;
import com.torberex.gma.client.ssl.AllowCertificatePopupActivity;
import com.torberex.gma.client.ssl.AllowedCertificate;
import com.torberex.gma.client.ssl.FX509TrustManager;
import com.torberex.gma.core.R;
import com.torberex.gma.vm.FglRun;
import com.torberex.gma.vm.ShadowFglRun;
import com.torberex.gma.vm.android.HttpConnectionExceptionPopupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** The four connection types (remote is ConnectivityServiceTest's). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowFglRun.class, ShadowFglRun.ShadowIncomingHandler.class})
public class ConnectionTypesTest {

    @Test
    public void httpApplicationIsPlayedThroughTheApplicationServer() throws Exception {
        RuntimeSession session = RuntimeSession.http("programs/hello.txt");
        try {
            AbstractClientActivity activity = (AbstractClientActivity) session.activity();
            assertTrue(activity.getDvmConnection() instanceof HttpDvmConnection);
            // awaitLine returns the first transcript line starting with CLIENTMETA; cx-mode=gas
            // marks a connection through the application server.
            assertTrue(session.transcript().awaitLine("CLIENTMETA", 0).contains("cx-mode=gas"));
            activity.onBackPressed();
            // The back press reaches the program as an ActionEvent on the element with idRef "8";
            // the number in between varies, so the pattern takes any digits.
            assertTrue(session.awaitEvent().matches("\\{an 0 ActionEvent \\d+ \\{\\{idRef \"8\"}} \\{}}"));
            session.idle();
            // The program's answer to that event shows up as a second group.
            assertTrue(session.transcript().getLines().contains("GROUP 2"));
        } finally {
            session.close();
        }
    }

    /** A server answering with an HTML page is a sign-on portal: its popup, once signed on, starts the application. */
    @Test
    public void httpSignOnPageOpensTheSsoPopupWhichStartsTheApplication() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from getAddress below.
        HttpServer portal = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        portal.createContext("/", exchange -> {
            byte[] page = "<html><body>Sign on</body></html>".getBytes(UTF_8);
            // The text/html content type is what makes the client take this answer for a sign-on
            // page.
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        portal.start();
        List<Activity> popups = new ArrayList<>();
        // The URL function passed below wraps the real start URL after next=, which is where the
        // portal would send the user back.
        String login = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + portal.getAddress().getPort() + "/login?next=";
        RuntimeSession session = RuntimeSession.http("programs/hello.txt", url -> login + url, activity -> {
            popups.add(activity);
            // Signed on: the portal sends the page back to the application
            WebView web = activity.findViewById(R.id.gmaSsoPopupWebView);
            String page = shadowOf(web).getLastLoadedUrl();
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.substring(page.indexOf("next=") + 5));
        });
        try {
            assertEquals(1, popups.size());
            assertTrue(popups.get(0) instanceof SsoPopupActivity);
            // After following the redirect, the popup finishes itself.
            assertTrue(popups.get(0).isFinishing());
            assertTrue(session.transcript().awaitLine("GROUP 1", 0) != null);
        } finally {
            session.close();
            portal.stop(0);
        }
    }

    /** An untrusted certificate asks the user (debug build); once allowed, the application runs over HTTPS. */
    @Test
    public void httpsWithAnUntrustedCertificateAsksTheUserFirst() throws Exception {
        // A one-element array lets the lambda store the front, which is built only once the start
        // URL is known, so that finally can stop it.
        HttpsServer[] front = new HttpsServer[1];
        List<Activity> popups = new ArrayList<>();
        // The subject alternative name is the loopback IP, which matches the host in the rewritten
        // URL, so only trust is in question.
        RuntimeSession session = RuntimeSession.http("programs/hello.txt", throughHttpsFront(front, "ip:" + InetAddress.getLoopbackAddress().getHostAddress()), activity -> {
            popups.add(activity);
            TextView message = activity.findViewById(R.id.gmaAllowCertificatePopupMessage);
            // The popup message names the certificate subject.
            assertTrue(message.getText().toString().contains("CN=standin"));
            activity.findViewById(R.id.gmaAllowCertificatePopupYes).performClick();
        });
        try {
            assertTrue(popups.get(0) instanceof AllowCertificatePopupActivity);
            assertEquals(1, popups.size()); // allowed for the session: asked once
            assertTrue(session.transcript().awaitLine("GROUP 1", 0) != null);
        } finally {
            session.close();
            // front[0] stays null if the start failed before its URL was rewritten.
            if (front[0] != null) front[0].stop(0);
        }
    }

    /** Back on the certificate popup refuses the certificate: the start ends with an error instead of waiting forever. */
    @Test
    public void httpsBackOnTheCertificatePopupRefusesIt() throws Exception {
        HttpsServer[] front = new HttpsServer[1];
        List<Activity> popups = new ArrayList<>();
        try {
            // If the start succeeds, the session is closed and the IllegalStateException below
            // fails the test, because the catch handles only AssertionError.
            RuntimeSession.http("programs/hello.txt", throughHttpsFront(front, "ip:" + InetAddress.getLoopbackAddress().getHostAddress()), activity -> {
                popups.add(activity);
                if (activity instanceof AllowCertificatePopupActivity) activity.onBackPressed();
            }).close();
            throw new IllegalStateException("the application started over a refused certificate");
        } catch (AssertionError noScreen) {
            assertTrue(popups.get(0) instanceof AllowCertificatePopupActivity);
            assertTrue(popups.get(0).isFinishing());
            // Exactly two popups appear: the certificate question, then the error popup of the
            // refused start.
            assertEquals(2, popups.size());
            assertTrue(popups.get(1) instanceof HttpConnectionExceptionPopupActivity); // the refused start's error
        } finally {
            if (front[0] != null) front[0].stop(0);
        }
    }

    /** A certificate allowed by the user still has to name the host: one made for another name ends the start with an error. */
    @Test
    public void httpsAllowedCertificateOfAnotherHostIsRefused() throws Exception {
        HttpsServer[] front = new HttpsServer[1];
        List<Activity> popups = new ArrayList<>();
        try {
            // The name elsewhere.example cannot match the loopback IP, so even a certificate the
            // user allowed has to fail the host check.
            RuntimeSession.http("programs/hello.txt", throughHttpsFront(front, "dns:elsewhere.example"), activity -> {
                popups.add(activity);
                if (activity instanceof AllowCertificatePopupActivity) activity.findViewById(R.id.gmaAllowCertificatePopupYes).performClick();
            }).close();
            throw new IllegalStateException("the application started over a certificate of another host");
        } catch (AssertionError noScreen) {
            assertTrue(popups.get(0) instanceof AllowCertificatePopupActivity);
            // Only the last popup is checked, since the number of popups before it is not fixed
            // here.
            assertTrue(popups.get(popups.size() - 1) instanceof HttpConnectionExceptionPopupActivity);
        } finally {
            if (front[0] != null) front[0].stop(0);
        }
    }

    /** Two connections ask at once, each with its own certificate: each popup's answer decides its own connection only. */
    @Test
    public void httpsEachCertificatePopupAnswersItsOwnConnection() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        URL url = new URL("https://" + InetAddress.getLoopbackAddress().getHostAddress() + "/");
        // Both trust managers share this list of certificates allowed for the session, so one
        // popup's answer must not end up applying to the other connection.
        ArrayList<AllowedCertificate> sessionAllowed = new ArrayList<>();
        // Two threads are used because each checkServerTrusted waits for its popup's answer.
        ExecutorService connections = Executors.newFixedThreadPool(2);
        try {
            List<Future<?>> checks = new ArrayList<>();
            List<Intent> popups = new ArrayList<>();
            for (String name : new String[] {"CN=first", "CN=second"}) {
                X509Certificate[] chain = {(X509Certificate) selfSigned(name, "ip:" + url.getHost()).getCertificate("standin")};
                FX509TrustManager trustManager = new FX509TrustManager(application, url, sessionAllowed, null); // one a request, as HttpRequests makes it
                checks.add(connections.submit(() -> {
                    trustManager.checkServerTrusted(chain, "ECDHE_ECDSA");
                    return null;
                }));
                // Polls for up to 1000 × 10 ms, about 10 s, until there is one popup intent for
                // each submitted check.
                for (int wait = 0; popups.size() < checks.size() && wait < 1000; wait++) {
                    Intent popup = shadowOf(application).getNextStartedActivity();
                    if (popup != null) popups.add(popup);
                    else Thread.sleep(10);
                }
                // Checking each popup's message right after submitting its check ties popups[i] to
                // checks[i].
                assertTrue(popups.get(popups.size() - 1).getStringExtra(AllowCertificatePopupActivity.MESSAGE).contains(name));
            }
            // The popup activity is built from its recorded intent and answered; idling the main
            // looper delivers the answer to the waiting thread.
            Robolectric.buildActivity(AllowCertificatePopupActivity.class, popups.get(0)).setup().get().findViewById(R.id.gmaAllowCertificatePopupYes).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // A normal return means that connection was trusted; a timeout or exception here fails
            // the test.
            checks.get(0).get(10, TimeUnit.SECONDS); // the first connection is allowed
            Robolectric.buildActivity(AllowCertificatePopupActivity.class, popups.get(1)).setup().get().findViewById(R.id.gmaAllowCertificatePopupNo).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            try {
                checks.get(1).get(10, TimeUnit.SECONDS);
                throw new IllegalStateException("the second certificate was allowed by the first popup's answer");
            } catch (ExecutionException refused) {
                // The refusal reaches the caller as the CertificateException thrown by
                // checkServerTrusted, wrapped by the Future.
                assertTrue(refused.getCause() instanceof CertificateException);
            }
        } finally {
            // shutdownNow interrupts a check that is still waiting, so a failed test does not
            // leave threads blocked.
            connections.shutdownNow();
        }
    }

    /** A key store with the self-signed certificate "standin" for dname and the subject alternative name san, made now with keytool. */
    private static KeyStore selfSigned(String dname, String san) throws Exception {
        // createTempFile leaves an empty file behind; it is deleted so that keytool writes a fresh
        // store at that path instead of opening an empty one.
        File store = File.createTempFile("standin", ".p12");
        store.delete();
        // Uses the keytool of the running JDK to make an EC secp256r1 key pair, valid for one day,
        // in a PKCS12 store protected with the same password used to load it.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "standin",
                "-keyalg", "EC", "-groupname", "secp256r1", "-dname", dname, "-ext", "san=" + san, "-validity", "1",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "standin").start();
        // Exit code 0 means keytool wrote the store.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "standin".toCharArray());
        }
        // The key store has already been loaded into memory, so its file is no longer needed.
        store.delete();
        return keys;
    }

    /** The start URL turned to an HTTPS front (httpsFront, kept in front[0] to be stopped) of the application server it names. */
    private static UnaryOperator<String> throughHttpsFront(HttpsServer[] front, String san) {
        return url -> {
            front[0] = httpsFront(url, san);
            return "https://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + front[0].getAddress().getPort() + URI.create(url).getPath();
        };
    }

    /** An HTTPS server in front of the application server at url, its self-signed certificate made for the subject alternative name san. */
    private static HttpsServer httpsFront(String url, String san) {
        try {
            KeyStore keys = selfSigned("CN=standin", san);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, "standin".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            // Null trust managers and a null random source make SSLContext use its defaults; only
            // the key side is set.
            tls.init(keyManagers.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            URI origin = URI.create(url);
            server.createContext("/", exchange -> {
                // Resolving the request URI against the origin keeps both path and query on their
                // way to the application server.
                HttpURLConnection forward = (HttpURLConnection) origin.resolve(exchange.getRequestURI().toString()).toURL().openConnection();
                forward.setRequestMethod(exchange.getRequestMethod());
                forward.setUseCaches(false);
                byte[] body = exchange.getRequestBody().readAllBytes();
                // The body is forwarded only when the request carried one.
                if (body.length > 0) {
                    forward.setDoOutput(true);
                    forward.getOutputStream().write(body);
                }
                int status = forward.getResponseCode();
                forward.getHeaderFields().forEach((name, values) -> {
                    // Copies only Content-Type and headers whose first ten characters match the
                    // prefix checked here, ignoring case; a null name is the status line and is
                    // skipped.
                    if (name != null && (name.regionMatches(true, 0, "X-TorbeRex", 0, 10) || name.equalsIgnoreCase("Content-Type"))) exchange.getResponseHeaders().put(name, values);
                });
                // When the status is 400 or more, getInputStream throws, so the answer is sent
                // without a body.
                byte[] answer = status < 400 ? forward.getInputStream().readAllBytes() : new byte[0];
                // A length of -1 tells HttpExchange that there is no body; 0 would mean a chunked
                // body.
                exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            });
            server.start();
            return server;
        } catch (Exception e) {
            // The lambda that calls this cannot throw checked exceptions, so any failure becomes
            // an AssertionError.
            throw new AssertionError(e);
        }
    }

    /** A log's "Receiving VM:" lines are replayed as the runtime's lines (programs/hello.log: hello's first group). */
    @Test
    public void logPlayerReplaysTheRecordedOrders() {
        RuntimeSession session = RuntimeSession.logPlayer("programs/hello.log");
        try {
            AbstractClientActivity activity = (AbstractClientActivity) session.activity();
            assertTrue(activity.getDvmConnection() instanceof LogPlayerConnection);
            // The replayed orders alone build the user interface: its root node carries the text
            // "Hello".
            assertEquals("Hello", activity.getCurrentApplication().getUserInterfaceNode().getAttribute(AbstractNode.AttributeType.TEXT));
        } finally {
            session.close();
        }
    }

    @Test
    public void embeddedApplicationRunsInFglRunAndJoinsTheEmbeddedServer() throws Exception {
        RuntimeSession session = RuntimeSession.embedded("programs/hello.txt");
        try {
            AbstractClientActivity activity = (AbstractClientActivity) session.activity();
            assertEquals(AbstractDvmConnection.Type.EMBEDDED, activity.getDvmConnection().getType());
            // cx-mode=direct in the client meta marks the embedded connection.
            assertTrue(session.transcript().awaitLine("CLIENTMETA", 0).contains("cx-mode=direct"));
            activity.onBackPressed();
            session.awaitEvent();
            session.idle();
            // The first back press moves the program on; this second one is answered with CLOSE.
            activity.onBackPressed(); // answered with CLOSE: the screen ends and tells FglRun to stop
            session.awaitEvent();
            session.idle();
            // The closed screen is destroyed, and ShadowFglRun's STOP handling has cleared the
            // runtime it held.
            assertTrue(activity.isDestroyed());
            assertEquals(null, ShadowFglRun.runtime()); // FglRun was told to stop
        } finally {
            session.close();
        }
    }

    /** A second start while an application runs is refused and leaves that application running. */
    @Test
    public void embeddedApplicationKeepsRunningWhenAnotherIsStarted() throws Exception {
        RuntimeSession session = RuntimeSession.embedded("programs/hello.txt");
        try {
            FglRun vm = (FglRun) FglRun.getContext();
            // A second start command (start id 2) is sent to the FglRun instance that is already
            // running the application.
            vm.onStartCommand(new Intent(vm, FglRun.class), 0, 2);
            assertFalse(shadowOf(vm).isStoppedBySelf()); // stopping would end the process and the running application
        } finally {
            session.close();
        }
    }
}
