/*
 * Runs a stream connection to a runtime hosted in the same app, feeding it buffered streams handed
 * over by the caller. The nested Builder creates the connection in its constructor and starts the
 * stream exchange only when its start method is called; a failure during start is recorded on the
 * connection and the connection is then closed. The connection keeps a file search path, the
 * application directory followed by the FGLIMAGEPATH entries, and derives its web component URIs
 * from that path. A debug connection can be attached from within the package, and it is stopped
 * when the connection closes.
 */
package com.torberex.gma.vm.connection;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.core.BuildConfig;
import com.torberex.gma.core.Path;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.NetHelper;
import com.torberex.gma.vm.server.EmbeddedFglServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class EmbeddedDvmConnection extends StreamDvmConnection {

    /**
     * Order is kept: the application directory comes first, then the FGLIMAGEPATH entries in
     * listed order. getFileSearchPath hands out this same list instance.
     */
    private ArrayList<String> mFileSearchPath = new ArrayList<String>();
    /**
     * Set through setDebugConnection and cleared in onClosed after it has been stopped; null means
     * no debugger is attached.
     */
    private DebugConnection mDebugConnection;

    public static class Builder extends AbstractDvmConnection.Builder {

        private final EmbeddedDvmConnection mEmbeddedDvmConnection;
        private final BufferedInputStream mBufferedInputStream;
        private final BufferedOutputStream mBufferedOutputStream;

        public Builder(EmbeddedFglServer server, BufferedInputStream bufferedInputStream, BufferedOutputStream bufferedOutputStream) throws IOException {
            super();
            Log.v("public Builder(server='", server, ", bufferedInputStream='", bufferedInputStream, "', bufferedOutputStream='", bufferedOutputStream, "')");
            // The connection exists from here on, so getDvmConnection returns it even if start
            // later fails.
            mEmbeddedDvmConnection = new EmbeddedDvmConnection(server);
            mBufferedInputStream = bufferedInputStream;
            mBufferedOutputStream = bufferedOutputStream;
        }

        @Override
        public EmbeddedDvmConnection getDvmConnection() {
            return mEmbeddedDvmConnection;
        }

        @Override
        public void start() {
            Log.v("public void start()");
            try {
                mEmbeddedDvmConnection.start(mBufferedInputStream, mBufferedOutputStream);
            } catch (Exception e) {
                mEmbeddedDvmConnection.addRaisedException(e);
                mEmbeddedDvmConnection.close();
            }
        }
    }

    private EmbeddedDvmConnection(EmbeddedFglServer server) throws IllegalCharsetNameException, UnsupportedCharsetException {
        super(server);
        Log.v("public EmbeddedDvmConnection(server='", server, "')");
        mFileSearchPath.add(server.getApplicationSettings().getApplicationDirectory());

        String fglImagePath = server.getApplicationSettings().getEnvironmentVariables().get("FGLIMAGEPATH");
        if (fglImagePath != null) {
            // The value is split on ':', so "/a:/b" adds "/a" and "/b"; "/a::/b" also adds an
            // empty string between them.
            mFileSearchPath.addAll(Arrays.asList(fglImagePath.split(":")));
        }
    }

    @Override
    public void onClosed() {
        Log.v("public void onClosed()");
        // Stop the debugger before the superclass finishes closing, and drop the reference so a
        // later onClosed does not stop it again.
        if (mDebugConnection != null) {
            mDebugConnection.stop();
            mDebugConnection = null;
        }
        super.onClosed();
    }

    @Override
    public final String buildClientMetaString(HashMap<String, Object> extraOptions) {
        Log.v("public String buildClientMetaString(extraOptions='" + extraOptions + "')");
        StringBuilder meta = new StringBuilder();
        String hostname = NetHelper.getHostName();
        // The count of existing connections plus one, so with 2 open connections the value sent is
        // "3".
        int connectionIndex = getConnectivityService().getConnectionCount() + 1;
        // Builds one brace-nested line ending in "}\n". The clientInfo value packs key=value pairs
        // separated by '^'. Unlike remote mode, no port, hardware address or host address is sent.
        meta.append("meta Client{");
        meta.append("{name \"GMA\"}");
        meta.append("{encoding \"").append(getEncoding()).append("\"}");
        meta.append("{version \"").append(BuildConfig.VERSION_NAME).append("\"}");
        meta.append("{host \"").append(hostname).append("\"}");
        meta.append("{connections \"").append(connectionIndex).append("\"}");
        meta.append("{frontEndID2 \"{").append(FRONT_END_ID2).append("}\"}");
        meta.append("{encapsulation \"1\"}");
        meta.append("{filetransfer \"1\"}");
        meta.append("{clientInfo \"");
        meta.append("host-name=").append(hostname);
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
        return mFileSearchPath;
    }

    @Override
    public List<String> getWebComponentUris() {
        ArrayList<String> webComponentUris = new ArrayList<String>();
        webComponentUris.add("file://" + Path.getPrivateFglDirPath(getConnectivityService()));

        for (String path : mFileSearchPath) {
            webComponentUris.add("file://" + path);
        }
        return webComponentUris;
    }

    /**
     * Only stores the reference; onClosed is what stops it.
     */
    void setDebugConnection(DebugConnection debugConnection) {
        Log.v("public void setDebugConnection(debugConnection='", debugConnection, "')");
        mDebugConnection = debugConnection;
    }

    @Override
    public String getApplicationURBaseUri() {
        // In embedded mode the program is loaded from local files
        return "file://" + Path.getPrivateFglURPath(getActivity());
    }

    @Override
    public String getRenderingBaseUri() {
        // Rendering uses the same local file base as the application UR files.
        return getApplicationURBaseUri();
    }

    @Override
    public void onRuntimeStatusChanged(AbstractNode.RuntimeStatus runtimeStatus) {
        // Only logs the new status; no other action is taken.
        Log.v("public void onRuntimeStatusChanged(runtimeStatus='", runtimeStatus, "')");
    }

}
