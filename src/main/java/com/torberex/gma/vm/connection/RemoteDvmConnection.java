/*
 * Stream connection to a runtime that reached this device over a TCP socket accepted by
 * RemoteFglServer. Its Builder creates the connection at once and starts it on demand, recording
 * any start failure on the connection and then closing it. At construction the connection captures
 * the accepted socket's local address and the server's listening port, and reports both in the
 * client meta string. It serves no local files, so its search path and web component lists are
 * empty, and its URIs use the gbc scheme.
 */
package com.torberex.gma.vm.connection;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.core.BuildConfig;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.NetHelper;
import com.torberex.gma.vm.server.RemoteFglServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class RemoteDvmConnection extends StreamDvmConnection {

    /**
     * The device address the runtime connected to; it feeds both hw-addr and host-addr in
     * clientInfo.
     */
    private final InetAddress mLocalAddress;
    /**
     * The server's listening port, not the accepted socket's port; 6400 when the server uses its
     * default.
     */
    private final int mPort;

    public static class Builder extends AbstractDvmConnection.Builder {

        private final RemoteDvmConnection mRemoteDvmConnection;
        /**
         * These streams were already buffered by the server and reset after it peeked at the
         * header, so start reads the meta line from its first byte.
         */
        private BufferedInputStream mBufferedInputStream;
        private BufferedOutputStream mBufferedOutputStream;

        public Builder(RemoteFglServer server, Socket socket, BufferedInputStream bufferedInputStream, BufferedOutputStream bufferedOutputStream) throws IOException {
            super();
            Log.v("public Builder(server='", server, "', socket='", socket, "', bufferedInputStream='", bufferedInputStream, "', bufferedOutputStream='", bufferedOutputStream, "')");
            mRemoteDvmConnection = new RemoteDvmConnection(server, socket);
            mBufferedInputStream = bufferedInputStream;
            mBufferedOutputStream = bufferedOutputStream;
        }

        @Override
        public RemoteDvmConnection getDvmConnection() {
            return mRemoteDvmConnection;
        }

        @Override
        public void start() {
            Log.v("public void start()");
            try {
                mRemoteDvmConnection.start(mBufferedInputStream, mBufferedOutputStream);
            } catch (Exception e) {
                // Keep the exception before closing so the server's close listener can pass it to
                // NotificationsHelper.
                mRemoteDvmConnection.addRaisedException(e);
                mRemoteDvmConnection.close();
            }
        }
    }

    private RemoteDvmConnection(RemoteFglServer server, Socket socket) throws IllegalCharsetNameException, UnsupportedCharsetException {
        super(server);
        Log.v("private RemoteDvmConnection(server='", server, "', socket='", socket, "')");
        mLocalAddress = socket.getLocalAddress();
        // getServerSocket returns null once the server loop has ended and closed its socket.
        mPort = server.getServerSocket().getLocalPort();
    }

    @Override
    public String buildClientMetaString(HashMap<String, Object> extraOptions) {
        Log.v("public String buildClientMetaString()");
        StringBuilder meta = new StringBuilder();
        String hostname = NetHelper.getHostName();
        // Same numbering as in embedded mode: the existing connection count plus one.
        int connectionIndex = getConnectivityService().getConnectionCount() + 1;
        meta.append("meta Client{");
        meta.append("{name \"GMA\"}");
        meta.append("{encoding \"").append(AbstractDvmConnection.getEncoding()).append("\"}");
        meta.append("{version \"").append(BuildConfig.VERSION_NAME).append("\"}");
        meta.append("{host \"").append(hostname).append("\"}");
        meta.append("{connections \"").append(connectionIndex).append("\"}");
        // Unlike embedded mode, the port is sent here, and clientInfo also carries hw-addr and
        // host-addr.
        meta.append("{port \"").append(mPort).append("\"}");
        meta.append("{frontEndID2 \"{").append(FRONT_END_ID2).append("}\"}");
        meta.append("{encapsulation \"1\"}");
        meta.append("{filetransfer \"1\"}");
        meta.append("{clientInfo \"");
        meta.append("host-name=").append(hostname);
        meta.append("^hw-addr=").append(buildHardwareAddressString(mLocalAddress));
        meta.append("^host-addr=").append(mLocalAddress.getHostAddress());
        meta.append("^user-name=android");
        meta.append("^app-id=").append(buildApplicationIdString(getProcId()));
        meta.append("^cx-mode=direct");
        meta.append("\"}"); // client info
        meta.append(formatClientMetaAttributes(extraOptions));
        meta.append("}\n"); // Client

        return meta.toString();
    }

    @Override
    public List<String> getFileSearchPath() {
        // Collections.emptyList is immutable.
        return Collections.emptyList();
    }

    @Override
    public List<String> getWebComponentUris() {
        return Collections.emptyList();
    }

    @Override
    public String getApplicationURBaseUri() {
        // There is no local file base; UR resources are addressed through the gbc scheme.
        return "gbc://localhost";
    }

    @Override
    public String getRenderingBaseUri() {
        return "gbc://";
    }

    @Override
    public void onRuntimeStatusChanged(AbstractNode.RuntimeStatus runtimeStatus) {
        Log.v("public void onRuntimeStatusChanged(runtimeStatus='", runtimeStatus, "')");
    }
}
