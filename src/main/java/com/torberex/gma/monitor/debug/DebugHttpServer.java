package com.torberex.gma.monitor.debug;

import android.net.Uri;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.Application;
import com.torberex.gma.client.widgets.GeneroGridLayout;
import com.torberex.gma.core.android.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The debug service's HTTP server, listening on every local address of the device on the port the
 * service gives. It answers GET requests one at a time:
 * <ul>
 * <li>"/" (or "/console"): the console log the service has recorded, as plain text;</li>
 * <li>"/highlight?idRef=N": flashes the view of node N in the activity shown at that time;</li>
 * <li>"/grid": switches the layout grid overlay of the screens built from then on.</li>
 * </ul>
 */
public class DebugHttpServer {

    private final DebugService mDebugService;
    private final int          mPort;

    private ServerSocket mServerSocket;
    private Thread       mThread;

    /**
     * The client activity in front, set by the service as activities come and go (null if none).
     */
    private volatile AbstractClientActivity mActivity;

    public DebugHttpServer(final DebugService debugService, final int port) {
        Log.v("public DebugHttpServer(debugService='", debugService, "', port='", port, "')");
        mDebugService = debugService;
        mPort = port;
    }

    public void setActivity(final AbstractClientActivity activity) {
        Log.v("public void setActivity(activity='", activity, "')");
        mActivity = activity;
    }

    /**
     * Opens the server socket and starts answering requests in a thread of its own.
     *
     * @throws IOException if the port cannot be listened on
     */
    public void start() throws IOException {
        Log.v("public void start()");
        mServerSocket = new ServerSocket();
        mServerSocket.setReuseAddress(true);
        mServerSocket.bind(new InetSocketAddress(mPort));

        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("[DEBUG] HTTP server listening on port ", mServerSocket.getLocalPort());
                while (!mServerSocket.isClosed()) {
                    try (Socket socket = mServerSocket.accept()) {
                        serve(socket);
                    } catch (IOException e) {
                        // Once stop() has closed the server socket, accept() fails and the loop ends
                        if (!mServerSocket.isClosed()) {
                            Log.w("[DEBUG] HTTP request failed ", e);
                        }
                    }
                }
                Log.d("[DEBUG] HTTP server stopped");
            }
        }, "DebugHttpServer");
        mThread.setDaemon(true);
        mThread.start();
    }

    /**
     * Closes the server socket, which ends the serving thread, and waits a little for that thread:
     * a thread blocked in accept() finishes closing the socket only as it wakes, and may still
     * take a request that came in meanwhile.
     */
    public void stop() {
        Log.v("public void stop()");
        if (mServerSocket != null) {
            try {
                mServerSocket.close();
            } catch (IOException e) {
                Log.w("[DEBUG] Unable to close the HTTP server socket ", e);
            }
        }
        if (mThread != null) {
            try {
                mThread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void serve(final Socket socket) throws IOException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        final String requestLine = reader.readLine();
        if (requestLine == null) {
            return;
        }
        // The headers are read up to the empty line that ends them; none of them is used.
        String header = reader.readLine();
        while (header != null && !header.isEmpty()) {
            header = reader.readLine();
        }
        Log.d("[DEBUG] HTTP request: ", requestLine);

        final String[] parts = requestLine.split(" ");
        if (parts.length < 2 || !parts[0].equals("GET")) {
            respond(socket, "405 Method Not Allowed", "Only GET is served\n");
            return;
        }

        final Uri uri = Uri.parse(parts[1]);
        final String path = uri.getPath() == null ? "/" : uri.getPath();
        switch (path) {
            case "/":
            case "/console":
                respond(socket, "200 OK", mDebugService.getConsole());
                break;
            case "/highlight":
                respond(socket, highlight(uri.getQueryParameter("idRef")));
                break;
            case "/grid":
                respond(socket, "200 OK", "Layout grid " + (GeneroGridLayout.toggleDebugGrid() ? "enabled" : "disabled") + "\n");
                break;
            default:
                respond(socket, "404 Not Found", "Not found: " + path + "\n");
                break;
        }
    }

    private String[] highlight(final String idRefParameter) {
        final AbstractClientActivity activity = mActivity;
        final Application application = activity != null ? activity.getCurrentApplication() : null;
        if (application == null) {
            return new String[]{"409 Conflict", "No application is shown\n"};
        }

        final int idRef;
        try {
            idRef = Integer.parseInt(idRefParameter);
        } catch (NumberFormatException e) {
            return new String[]{"400 Bad Request", "idRef must be a node id\n"};
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                application.highlight(idRef);
            }
        });
        return new String[]{"200 OK", "Highlighted node " + idRef + "\n"};
    }

    private void respond(final Socket socket, final String[] statusAndBody) throws IOException {
        respond(socket, statusAndBody[0], statusAndBody[1]);
    }

    private void respond(final Socket socket, final String status, final String body) throws IOException {
        final byte[] content = body.getBytes(StandardCharsets.UTF_8);
        final String head = "HTTP/1.1 " + status + "\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\n"
                + "Content-Length: " + content.length + "\r\n"
                + "Connection: close\r\n\r\n";
        final OutputStream outputStream = socket.getOutputStream();
        outputStream.write(head.getBytes(StandardCharsets.ISO_8859_1));
        outputStream.write(content);
        outputStream.flush();
    }
}
