/*
 * Drives the TCP server held by ConnectivityService over loopback, with ShadowFglRun and its
 * ShadowIncomingHandler registered as Robolectric shadows. The first test sends a one-line feinfo
 * query and expects the package-name line back. It then plays both ends of the debug relay: it
 * connects as a debugger, sends fgldb, and listens on the runtime's debug port for the relay to
 * join, checking that lines pass both ways and that ShadowFglRun.sAttached and sInterrupted each
 * reach 1. The second test shows that a connection reset before any data does not stop the server
 * answering a later query.
 */
package com.torberex.gma.vm.server;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import com.torberex.gma.RuntimeSession;
import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.vm.ShadowFglRun;
import com.torberex.gma.vm.connection.DebugDvmConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.function.BooleanSupplier;

/** What a `feinfo` query and a debugger get from the TCP server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowFglRun.class, ShadowFglRun.ShadowIncomingHandler.class})
public class RemoteFglServerTest {

    @Test
    public void feinfoGetsThePackageAndADebuggerIsRelayedToTheEmbeddedRuntime() throws Exception {
        RuntimeSession session = RuntimeSession.embedded("programs/hello.txt");
        // The port is read from the bound server socket, not fixed, so the test follows whatever
        // port the server got.
        int port = ConnectivityService.getInstance().getRemoteFglServer().getServerSocket().getLocalPort();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (Socket query = new Socket(loopback, port)) {
            query.getOutputStream().write("feinfo\n".getBytes(UTF_8));
            // The reply is one line, "gma.packageName: " followed by the application's package
            // name; readLine waits at most the 10 s that reader sets.
            assertEquals("gma.packageName: " + RuntimeEnvironment.getApplication().getPackageName(), reader(query).readLine());
        }

        // The runtime's debug port, which the relay joins once it asked FglRun to attach the debugger
        try (ServerSocket vmDebugPort = new ServerSocket();
             Socket debugger = new Socket(loopback, port)) {
            // Must come before bind to take effect; it lets a port still in TIME_WAIT from an
            // earlier run be bound again.
            vmDebugPort.setReuseAddress(true);
            vmDebugPort.bind(new InetSocketAddress(loopback, DebugDvmConnection.VM_DEBUG_PORT));
            // The 20 ms accept timeout keeps the loop turning, so the main looper keeps being
            // idled; a blocking accept would leave queued main-looper work unrun, since only this
            // thread idles it.
            vmDebugPort.setSoTimeout(20);
            OutputStream toRelay = debugger.getOutputStream();
            toRelay.write("fgldb\n".getBytes(UTF_8));
            Socket vm = null;
            // Ends on the first accepted connection or after 10 s; if the deadline passes, vm
            // stays null and reader(vm) fails the test.
            for (long deadline = System.currentTimeMillis() + 10000; vm == null && System.currentTimeMillis() < deadline; ) {
                ShadowLooper.idleMainLooper();
                try {
                    vm = vmDebugPort.accept();
                } catch (SocketTimeoutException e) {
                    // the relay binds FglRun first
                }
            }
            try (Socket runtime = vm) {
                BufferedReader fromRelay = reader(runtime);
                // The relay's first line to the runtime is "FGLDB", though the debugger sent
                // "fgldb".
                assertEquals("FGLDB", fromRelay.readLine());
                toRelay.write("where\n".getBytes(UTF_8));
                assertEquals("where", fromRelay.readLine());
                runtime.getOutputStream().write("main() at hello.4gl:1\n".getBytes(UTF_8));
                // Runtime output travels back through the relay to the debugger's socket
                // unchanged.
                assertEquals("main() at hello.4gl:1", reader(debugger).readLine());
                // Polled, because the count changes only in main-looper work that await idles.
                await(() -> ShadowFglRun.sAttached == 1);
                toRelay.write("interrupt\n".getBytes(UTF_8));
                await(() -> ShadowFglRun.sInterrupted == 1);
            }
        } finally {
            // In finally, so the session is closed even when an assertion above fails.
            session.close();
        }
    }

    @Test
    public void aConnectionDroppedAtOnceLeavesTheServerAnsweringTheNext() throws Exception {
        RuntimeSession session = RuntimeSession.embedded("programs/hello.txt");
        int port = ConnectivityService.getInstance().getRemoteFglServer().getServerSocket().getLocalPort();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try {
            // Closed with a reset, as when the peer's process dies, before it sent anything
            try (Socket dropped = new Socket(loopback, port)) {
                // Linger on with a zero timeout makes close send a TCP reset instead of a normal
                // FIN, with nothing written first.
                dropped.setSoLinger(true, 0);
            }
            // A fresh query proves the server still accepts and answers after the reset.
            try (Socket query = new Socket(loopback, port)) {
                query.getOutputStream().write("feinfo\n".getBytes(UTF_8));
                assertEquals("gma.packageName: " + RuntimeEnvironment.getApplication().getPackageName(), reader(query).readLine());
            }
        } finally {
            session.close();
        }
    }

    private static BufferedReader reader(Socket socket) throws Exception {
        // A missing reply then fails with SocketTimeoutException after 10 s instead of hanging the
        // test.
        socket.setSoTimeout(10000);
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each pass, so one already true returns at once without
        // idling; otherwise it idles, sleeps 10 ms, and retries.
        for (long deadline = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            // Thrown only once more than 10 s have passed with the condition still false.
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
        }
    }
}
