package com.torberex.gma.vm.connection;

import com.torberex.gma.client.model.AbstractNode;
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

/**
 * DVM connection over in-process streams; it also builds the file search path from the application
 * directory and FGLIMAGEPATH.
 */
public final class EmbeddedDvmConnection extends StreamDvmConnection {

   private ArrayList<String> mFileSearchPath = new ArrayList<String>();
   private DebugConnection mDebugConnection;

   public static class Builder extends AbstractDvmConnection.Builder {

      private final EmbeddedDvmConnection mEmbeddedDvmConnection;
      private final BufferedInputStream mBufferedInputStream;
      private final BufferedOutputStream mBufferedOutputStream;

      /**
       * Represents a builder for an EmbeddedDvmConnection.
       *
       * @param server
       *       The EmbeddedFglServer that will use the DVM connection
       * @param bufferedInputStream
       *       The stream used by the DVM to send data to the FglServer
       * @param bufferedOutputStream
       *       The stream used by the FglServer to send data to the DVM
       * @throws IOException
       *       An exception raised while reading the input stream or writing in the output one
       */
      public Builder(EmbeddedFglServer server, BufferedInputStream bufferedInputStream, BufferedOutputStream bufferedOutputStream) throws IOException {
         Log.v("public Builder(server='", server, ", bufferedInputStream='", bufferedInputStream, "', bufferedOutputStream='", bufferedOutputStream, "')");

         // The connection exists from construction on, but its streams are attached only in
         // start().
         mEmbeddedDvmConnection = new EmbeddedDvmConnection(server);
         mBufferedInputStream = bufferedInputStream;
         mBufferedOutputStream = bufferedOutputStream;
      }

      /**
       * @inheritDoc
       */
      @Override
      public EmbeddedDvmConnection getDvmConnection() {
         return mEmbeddedDvmConnection;
      }

      /**
       * @inheritDoc
       */
      @Override
      public void start() {
         Log.v("public void start()");

         try {
            mEmbeddedDvmConnection.start(mBufferedInputStream, mBufferedOutputStream);
         }
         catch (Exception e) {
            // The failure is not rethrown; it is recorded on the connection, which is then closed.
            mEmbeddedDvmConnection.addRaisedException(e);

            // close the connection
            mEmbeddedDvmConnection.close();
         }
      }
   }

   /**
    * Represents the DVM connection from the embedded GMA.
    *
    * @param server
    *       The FglServer that owns the DVM
    */
   private EmbeddedDvmConnection(EmbeddedFglServer server) throws IllegalCharsetNameException, UnsupportedCharsetException {
      super(server);
      Log.v("public EmbeddedDvmConnection(server='", server, "')");

      // The application directory always comes first in the search path, ahead of any FGLIMAGEPATH
      // entries.
      mFileSearchPath.add(server.getApplicationSettings().getApplicationDirectory());

      String fglImagePath = server.getApplicationSettings().getEnvironmentVariables().get("FGLIMAGEPATH");
      if (fglImagePath != null) {
         // Entries are separated by ':'. Example: "/a::/b" adds "/a", "" and "/b"; split() drops
         // trailing empty strings, so "/a:" adds only "/a".
         mFileSearchPath.addAll(Arrays.asList(fglImagePath.split(":")));
      }
   }

   /**
    * @inheritDoc
    */
   @Override
   public void onClosed() {
      Log.v("public void onClosed()");

      if (mDebugConnection != null) {
         // DebugConnection.stop() also clears this field through setDebugConnection(null); the
         // debug side is stopped before the base class closes.
         mDebugConnection.stop();
         mDebugConnection = null;
      }

      // delegate to the upper class
      super.onClosed();
   }

   /**
    * @inheritDoc
    */
   @Override
   public final String buildClientMetaString(HashMap<String, Object> extraOptions) {
      Log.v("public String buildClientMetaString(extraOptions='" + extraOptions + "')");

      String hostName = NetHelper.getHostName();
      // The count includes this connection: with 2 open, the client reports 3.
      int connections = getConnectivityService().getConnectionCount() + 1;

      // The version is a fixed literal; the clientInfo fields are joined with '^', and the string
      // must end with a newline.
      return "meta Client{{name \"GMA\"}{encoding \"" + getEncoding() + "\"}{version \"" + "1.40.18" + "\"}{host \"" + hostName + "\"}{connections \""
            + connections + "\"}{frontEndID2 \"{" + FRONT_END_ID2 + "}\"}{encapsulation \"1\"}{filetransfer \"1\"}{clientInfo \"host-name=" + hostName
            + "^user-name=android^app-id=" + buildApplicationIdString(getProcId()) + "^cx-mode=direct\"}" + formatClientMetaAttributes(extraOptions) + "}\n";
   }

   /**
    * @inheritDoc
    */
   @Override
   public List<String> getFileSearchPath() {
      // Returns the internal list, not a copy; changes made by callers affect this connection.
      return mFileSearchPath;
   }

   /**
    * @inheritDoc
    */
   @Override
   public List<String> getWebComponentUris() {
      ArrayList<String> webComponentUris = new ArrayList<String>();

      // The private fgl directory is listed before every search path entry.
      webComponentUris.add("file://" + Path.getPrivateFglDirPath(getConnectivityService()));

      for (String path : mFileSearchPath) {
         webComponentUris.add("file://" + path);
      }
      return webComponentUris;
   }

   /**
    * Sets the debug connection to the embedded DVM's connection (can be null)
    *
    * @param debugConnection
    *       The DebugConnection linked to the embedded DVM
    */
   void setDebugConnection(DebugConnection debugConnection) {
      // Called by DebugConnection with itself when it starts, and with null when it stops.
      Log.v("public void setDebugConnection(debugConnection='", debugConnection, "')");
      mDebugConnection = debugConnection;
   }

   /**
    * @inheritDoc
    */
   @Override
   public String getApplicationURBaseUri() {
      return "file://" + Path.getPrivateFglURPath(getActivity());
   }

   /**
    * @inheritDoc
    */
   @Override
   public String getRenderingBaseUri() {
      // Rendering uses the same base as the application UR directory.
      return getApplicationURBaseUri();
   }

   /**
    * @inheritDoc
    */
   @Override
   public void onRuntimeStatusChanged(AbstractNode.RuntimeStatus runtimeStatus) {
      Log.v("public void onRuntimeStatusChanged(runtimeStatus='", runtimeStatus, "')");
   }
}
