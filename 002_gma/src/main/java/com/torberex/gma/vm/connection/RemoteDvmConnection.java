/*
 * Connects the runtime to a client socket that a server has accepted, on top of the stream-based
 * connection. The nested Builder creates the connection from the server and the socket and keeps
 * the buffered streams. Its start() passes those streams to the inherited start, which creates and
 * starts the reader and writer. If starting throws, the exception is recorded on the connection
 * and the connection is closed, so failure is reported through the connection. The socket's local
 * address and the server socket's port are kept only to fill in the client meta line.
 */
package com.torberex.gma.vm.connection;

import com.torberex.gma.client.model.AbstractNode;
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

public class RemoteDvmConnection extends StreamDvmConnection
{
    public static class Builder extends AbstractDvmConnection.Builder
    {
        private final RemoteDvmConnection mRemoteDvmConnection;
        private BufferedOutputStream mBufferedOutputStream;
        private BufferedInputStream mBufferedInputStream;

        /**
         * The connection is created here, but no I/O happens yet. The streams are only stored
         * until start() passes them on.
         */
        public Builder(final RemoteFglServer server, final Socket clientSocket, final BufferedInputStream inputStream, final BufferedOutputStream outputStream) throws IOException
        {
            Log.v("public Builder(server='", server, "', socket='", clientSocket, "', bufferedInputStream='", inputStream, "', bufferedOutputStream='", outputStream, "')");
            // The connection constructor reads the socket's local address and the server socket's
            // local port now, so both sockets must be available at this point.
            mRemoteDvmConnection    = new RemoteDvmConnection( server, clientSocket );
            mBufferedInputStream    = inputStream;
            mBufferedOutputStream   = outputStream;
        }

        @Override public RemoteDvmConnection getDvmConnection()
        {
            return mRemoteDvmConnection;
        }

        @Override public void start()
        {
            Log.v("public void start()");
            try {
                mRemoteDvmConnection.start(mBufferedInputStream, mBufferedOutputStream);
            }
            catch (Exception e) {
                mRemoteDvmConnection.addRaisedException(e);
                mRemoteDvmConnection.close();
            }
        }
    }

    private final InetAddress   mLocalAddress;
    private final int           mPort;

    /**
     * This constructor is private, so instances are only created through the Builder.
     */
    private RemoteDvmConnection( final RemoteFglServer server, final Socket socket ) throws IllegalCharsetNameException, UnsupportedCharsetException
    {
        super( server );

        Log.v("private RemoteDvmConnection(server='", server, "', socket='", socket, "')");
        mLocalAddress   = socket.getLocalAddress();
        mPort           = server.getServerSocket().getLocalPort();
    }

    /**
     * Each field is wrapped as {key "value"}, and the hw-addr and app-id values come from
     * inherited helpers. Extra attributes are formatted and placed just before the final closing
     * brace.
     */
    @Override public String buildClientMetaString( HashMap<String, Object> clientMetaExtra )
    {
        Log.v( "public String buildClientMetaString()" );
        final String host = NetHelper.getHostName();
        // One is added to the count reported by the connectivity service, so a reported count of 2
        // is sent as "3".
        final int nbConnectionWithFMIConnection = getConnectivityService().getConnectionCount() + 1;

        // The whole string is built by concatenation, so a '%' in the host, the address or the
        // extras is kept as it is. The clientInfo fields are separated by '^', and the meta ends
        // with a newline.
        return ( "meta Client{"
                + "{name \"GMA\"}"
                + "{encoding \""          + AbstractDvmConnection.getEncoding()
                + "\"}{version \""        + "1.40.18"
                + "\"}{host \""           + host
                + "\"}{connections \""    + nbConnectionWithFMIConnection
                + "\"}{port \""           + mPort
                + "\"}{frontEndID2 \"{"   + FRONT_END_ID2
                + "}\"}{encapsulation \"1"
                + "\"}{filetransfer \"1"
                + "\"}{clientInfo \"host-name="     + host
                + "^hw-addr="           + buildHardwareAddressString( mLocalAddress )
                + "^host-addr="         + mLocalAddress.getHostAddress()
                + "^user-name=android"
                + "^app-id="            + buildApplicationIdString( super.getProcId() )
                + "^cx-mode=direct"
                + "\"}"                 + formatClientMetaAttributes( clientMetaExtra )
                + "}\n" );
    }

    /**
     * A remote connection has no file search path and no web component URIs, and it uses fixed
     * base URIs.
     */
    @Override public List<String> getFileSearchPath()
    {
        return Collections.emptyList();
    }

    @Override public List<String> getWebComponentUris()
    {
        return Collections.emptyList();
    }

    @Override public String getApplicationURBaseUri()
    {
        return "gbc://localhost";
    }

    @Override public String getRenderingBaseUri()
    {
        return "gbc://";
    }

    /**
     * Runtime status changes are only logged.
     */
    @Override public void onRuntimeStatusChanged( AbstractNode.RuntimeStatus runtimeStatus )
    {
        Log.v( "public void onRuntimeStatusChanged(runtimeStatus='", runtimeStatus, "')" );
    }
}
