/*
 * Listens on a TCP port, 6400 by default, on its own thread, and routes each accepted socket by
 * peeking at its first bytes. "meta" starts a remote runtime connection, "fgldb" attaches a
 * debugger to a running embedded connection, "feinfo" returns package information lines, and any
 * other header gets the socket closed. The constructor binds the socket and starts the thread, so
 * the server is listening once it has been constructed. stop unblocks accept by connecting to the
 * same port and sending 'B', then waits for the thread to finish. Start and stop are announced
 * through a local broadcast.
 */
package com.torberex.gma.vm.server;

import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Boast;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.DebugHelper;
import com.torberex.gma.core.helpers.NotificationsHelper;
import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.vm.connection.AbstractDvmConnection;
import com.torberex.gma.vm.connection.DebugConnection;
import com.torberex.gma.vm.connection.EmbeddedDvmConnection;
import com.torberex.gma.vm.connection.RemoteDvmConnection;
import com.torberex.gma.vm.connection.StreamDvmConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Locale;

public class RemoteFglServer extends AbstractFglServer implements Runnable {

    public static final String RECEIVER_NOTIFICATION = "com.torberex.gma.vm.server.RemoteFglServer.RECEIVER_NOTIFICATION";
    /**
     * Boolean extra of the broadcast: true for START, false for STOP.
     */
    private static final String IS_STARTED = "IS_STARTED";
    public static final int DEFAULT_PORT = 6400;

    private static final String META_MARK = "meta";
    private static final String FGLDB_MARK = "fgldb";
    private static final String FEINFO_MARK = "feinfo";
    private static final String GET_MARK = "GET";
    private static final String POST_MARK = "POST";
    /**
     * Kept so that stop can connect back to the same port.
     */
    private final int mPort;

    public enum State {START, STOP}

    private final Thread mThread;
    private ServerSocket mServerSocket;
    private boolean mStopped = false;

    public RemoteFglServer(ConnectivityService service) throws IOException {
        this(service, DEFAULT_PORT);
        Log.v("public RemoteFglServer(service='", service, "')");
    }

    public RemoteFglServer(ConnectivityService service, int port) throws IOException {
        super(service);
        Log.v("public RemoteFglServer(service='", service, "', port='", port, "')");
        Log.i("Create a new server socket");
        mPort = port;

        try {
            this.mServerSocket = new ServerSocket();
            // Reuse is enabled before bind so that a recently used port can be bound again. On
            // failure a toast shows the port and the exception is rethrown, so no thread is
            // started.
            this.mServerSocket.setReuseAddress(true);
            this.mServerSocket.bind(new InetSocketAddress(port));
        } catch (IOException exception) {
            Log.e("[VM][SERVER] Unable to listen on port '" + port + "'", exception);
            String str = service.getString(R.string.error_unable_to_listen_on_port);
            Boast.showText(service, String.format(str, Integer.toString(port)), Toast.LENGTH_LONG);
            throw exception;
        }

        try {
            this.mServerSocket.setReuseAddress(true);
        } catch (SocketException exception) {
            Log.e("[VM][SERVER] Unable to set SO_REUSEADDR on the server socket started on port '" + port + "'", exception);
            Boast.showText(service, R.string.error_unable_to_configure_server_socket, Toast.LENGTH_LONG);
            throw exception;
        }

        // The thread starts only after the socket is bound.
        this.mThread = new Thread(this, "RemoteFglServer");
        this.mThread.start();
    }

    public Thread getThread() {
        return mThread;
    }

    public ServerSocket getServerSocket() {
        return mServerSocket;
    }

    @Override
    public void run() {
        // Socket detection loop. Server socket listens on the given port and passes each connection to the matching handler
        try {
            Looper.prepare();
            // The toast is posted to the service handler rather than shown from this thread.
            getConnectivityService().getHandler().post(new Runnable() {

                @Override
                public void run() {
                    Boast.showText(getConnectivityService(), getConnectivityService().getString(R.string.waiting_for_incoming_connections, String.valueOf(mServerSocket.getLocalPort())));
                }
            });
            notifyReceivers(State.START);

            while (!mStopped) {
                // accept blocks until a client connects. An IOException here leaves the loop
                // through the outer catch. Errors while handling a single client are caught per
                // socket below, so the loop keeps accepting.
                final Socket socket = mServerSocket.accept();
                try {
                socket.setTcpNoDelay(true);
                final BufferedInputStream inputStream = new BufferedInputStream(socket.getInputStream());
                final BufferedOutputStream outputStream = new BufferedOutputStream(socket.getOutputStream());

                // Peek at one byte with mark and reset so that whatever handler takes the stream
                // still sees it. If the client closed at once, read returns -1, which falls
                // through to the header checks.
                inputStream.mark(1);
                int value = inputStream.read();
                inputStream.reset();

                // 'B' is the byte stop writes. The loop ends, and the server socket is closed
                // after the loop.
                if (value == 'B') {
                    // Break character received (server socket stopped when waiting for incoming connection)
                    Log.d("[VM][SERVER] Detected end of waiting. Stopping server socket...");
                    try {
                        socket.close();
                    } catch (IOException closeException) {
                        Log.e(closeException);
                    }
                    notifyReceivers(State.STOP);
                    break;
                }

                // Reads up to 6 bytes inside a 16-byte mark, and reset restores them. "meta" and
                // the GET and POST marks are matched case-sensitively, while fgldb and feinfo are
                // not, so "FGLDB" starts a debug session but "META" is rejected.
                inputStream.mark(16);
                byte[] headerBuffer = new byte[6];
                inputStream.read(headerBuffer);
                String header = new String(headerBuffer, AbstractDvmConnection.getEncoding());
                inputStream.reset();

                if (header.startsWith(META_MARK)) {
                    // DVM connection
                    Log.i("New remote DVM connected");
                    // The close listener closes the socket and reports any exceptions the
                    // connection collected.
                    new RemoteDvmConnection.Builder(this, socket, inputStream, outputStream).setOnConnectionStateChanged(new AbstractDvmConnection.OnConnectionStateChanged() {

                        @Override
                        public void onConnectionClosed(AbstractDvmConnection abstractDvmConnection) {
                            Log.v("public void onConnectionClosed(abstractDvmConnection='", abstractDvmConnection, "')");
                            try {
                                socket.close();
                            } catch (IOException e) {
                                Log.e(e);
                            }
                            if (abstractDvmConnection.raisedExceptions()) {
                                NotificationsHelper.onException((StreamDvmConnection) abstractDvmConnection);
                            }
                        }
                    }).start();

                } else if (header.toLowerCase(Locale.US).startsWith(FGLDB_MARK)) {
                    // Debug connection
                    boolean debugEnabled = false;
                    // Attaches to the first embedded connection found in the service's list. If
                    // there is none, the socket is closed.
                    for (AbstractDvmConnection runningConnection : getConnectivityService().getDvmConnections()) {
                        // Running connection must be embedded mode DVM connection in order to launch the debug connection.
                        if (runningConnection instanceof EmbeddedDvmConnection) {
                            DebugConnection debugConnection = new DebugConnection(socket, inputStream, outputStream, (EmbeddedDvmConnection) runningConnection);
                            debugConnection.start();
                            debugEnabled = true;
                            break;
                        }
                    }
                    if (!debugEnabled) {
                        Log.i("FGLDB is only available for running embedded dvm connections");
                        socket.close();
                    }
                } else if (header.toLowerCase(Locale.US).startsWith(FEINFO_MARK)) {
                    // Send package information to the caller
                    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
                    for (String info : DebugHelper.getPackageInformations(getConnectivityService())) {
                        bufferedWriter.write(info);
                        bufferedWriter.newLine();
                    }
                    bufferedWriter.flush();
                    socket.close();
                } else if (header.startsWith(GET_MARK) || header.startsWith(POST_MARK)) {
                    Log.e("[VM][SERVER] HTTP tokens not yet supported on common server");
                    socket.close();
                } else {
                    Log.e("[VM][SERVER] Unknown incomming socket token: '", header, "'");
                    socket.close();
                }
                } catch (IOException clientException) {
                    Log.e("[VM][SERVER] An exception occurred while handling an incoming connection :", clientException);
                    try {
                        socket.close();
                    } catch (IOException closeException) {
                        Log.e(closeException);
                    }
                }
            }
        } catch (IOException e) {
            // The 'B' path broadcasts STOP itself and breaks out of the loop, so each way out of
            // the loop broadcasts STOP once.
            getConnectivityService().getHandler().post(new Runnable() {

                @Override
                public void run() {
                    Boast.showText(getConnectivityService(), R.string.server_socket_for_remote_connections_closed);
                }
            });
            notifyReceivers(State.STOP);
        }
        Log.d("[VM][SERVER] RemoteFglServer thread stopped");
        try {
            // The field is cleared only if close succeeds; stop checks it for null and skips
            // connecting once the server has shut down.
            mServerSocket.close();
            mServerSocket = null;
        } catch (IOException exception) {
            Log.e("[VM][SERVER] An exception occurred while closing the server socket :", exception);
        }
    }

    private void notifyReceivers(State state) {
        Log.v("private void notifyReceivers(state='", state, "')");
        Intent intent = new Intent(RECEIVER_NOTIFICATION);
        intent.putExtra(IS_STARTED, state == State.START);
        LocalBroadcastManager.getInstance(getConnectivityService()).sendBroadcast(intent);
    }

    @Override
    public void stop() {
        Log.v("public void stop()");
        // The wake-up connection is made on a separate thread, while the calling thread waits on
        // the server thread below.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Read into a local variable once, because the server thread may set the field
                    // to null at any time.
                    ServerSocket serverSocket = mServerSocket;
                    if (serverSocket == null) {
                        return;
                    }
                    Socket socket = new Socket(serverSocket.getInetAddress(), mPort);
                    // Send 'B' to unlock socket.
                    // This allow server socket to leave the 'accept' blocking method.
                    OutputStream o = socket.getOutputStream();
                    o.write('B');
                    o.flush();
                    socket.close();
                } catch (IOException ioException) {
                    Log.e(ioException);
                }
            }
        }).start();

        // join blocks the caller until the accept loop has exited and the server socket has been
        // closed.
        if (mThread.isAlive()) {
            try {
                mThread.join();
            } catch (InterruptedException e) {
                Log.e(e);
            }
        }
    }

    @Override
    public String getFGLServer() {
        // The loopback address.
        return "127.0.0.1";
    }
}
