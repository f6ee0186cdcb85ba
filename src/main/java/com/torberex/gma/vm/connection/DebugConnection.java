package com.torberex.gma.vm.connection;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.torberex.gma.core.android.Log;
import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.vm.FglRun;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Locale;

/**
 * Relays an external debugger socket to the DVM debug port, and binds to the FglRun service to
 * send it attach, detach and interrupt requests.
 */
public class DebugConnection implements Runnable {

   /**
    * Identifier for the broadcast receiver used to attach the debugger into the GMA client.
    */
   public static final String BROADCAST_RECEIVER_DEBUGGER = "com.torberex.gma.vm.connection.DebugConnection.BROADCAST_RECEIVER_DEBUGGER";

   /**
    * Used only to wake run() when a service binding callback arrives.
    */
   private final Object mLock = new Object();

   private final Socket mSocket;
   private final DataInputStream mInputStream;
   private final DataOutputStream mOutputStream;

   private final Thread mThread;

   private EmbeddedDvmConnection mEmbeddedDvmConnection;
   private DebugDvmConnection mDebugDvmConnection;

   private BroadcastReceiver mBroadcastReceiver;

   private Messenger mService = null;
   private boolean mBound;

   /**
    * Represents a debugger connection.
    *
    * @param socket
    *       The socket to get informations from the debugger
    * @param inputStream
    *       The input stream linked to the socket
    * @param outputStream
    *       The output stream linked to the socket
    * @param embeddedDvmConnection
    *       The VM connection that will be used to send information to the Debugger
    */
   public DebugConnection(Socket socket, BufferedInputStream inputStream, BufferedOutputStream outputStream, EmbeddedDvmConnection embeddedDvmConnection) {
      Log.v("public DebugConnection(socket='", socket, "', inputStream='", inputStream, "', outputStream='", outputStream, "', embeddedDvmConnection='", embeddedDvmConnection, "')");

      mSocket = socket;
      mInputStream = new DataInputStream(inputStream);
      mOutputStream = new DataOutputStream(outputStream);

      // The thread is created but not started; start() may be called only once, since
      // Thread.start() throws on a second call.
      mThread = new Thread(this, "DebugConnection");

      mEmbeddedDvmConnection = embeddedDvmConnection;
   }

   /**
    * Instance of an object to communicate with the GMA service
    */
   private ServiceConnection mConnection = (new ServiceConnection() {

      /**
       * Called when the application connects to the GMA service
       *
       * @param className
       *       name of the class
       * @param service
       *       The Service object for a specific component name. The Service object is the communication channel to the Service
       */
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         Log.v("public void onServiceConnected(className='", className, "', service='", service, "')");

         mService = new Messenger(service);
         mBound = true;

         // notify that the service has been bound
         synchronized (mLock) {
            // run() tests mBound after its timed wait, so a notify that arrives before the wait
            // begins costs only the timeout, not the result.
            mLock.notify();
         }
      }

      /**
       * Called when the application disconnects from the GMA service
       *
       * @param className
       *       name of the class
       */
      @Override
      public void onServiceDisconnected(ComponentName className) {
         Log.v("public void onServiceDisconnected(className='", className, "')");

         mService = null;
         mBound = false;

         // notify that the service has been unbound
         synchronized (mLock) {
            mLock.notify();
         }
      }
   });

   /**
    * Attach the debugger to the fgl client process
    */
   public void attachDebugger() {
      Log.v("public void attachDebugger()");
      // Requests are dropped silently while the service is not bound.
      if (!mBound) {
         return;
      }

      // Message.what is 1 here, 2 in detachDebugger and 3 in interruptDebugger; the receiving
      // handler can tell these requests apart only by that value.
      Message msg = Message.obtain(null, FglRun.ATTACH_DEBUGGER, 0, 0);
      try {
         mService.send(msg);
      }
      catch (RemoteException e) {
         Log.e(e);
      }
   }

   /**
    * Detach the debugger from the fgl client process
    */
   public void detachDebugger() {
      Log.v("public void detachDebugger()");
      if (!mBound) {
         return;
      }

      Message msg = Message.obtain(null, FglRun.DETACH_DEBUGGER, 0, 0);
      try {
         mService.send(msg);
      }
      catch (RemoteException e) {
         Log.e(e);
      }
   }

   /**
    * Interrupt the debugger running the fgl client
    */
   public void interruptDebugger() {
      Log.v("public void interruptDebugger()");
      if (!mBound) {
         return;
      }

      Message msg = Message.obtain(null, FglRun.INTERRUPT_DEBUGGER, 0, 0);
      try {
         mService.send(msg);
      }
      catch (RemoteException e) {
         Log.e(e);
      }
   }

   /**
    * Connect to the VM debuggers
    */
   @Override
   public void run() {

      // stop() copes with a receiver that was never registered and a service that was never bound,
      // so it can run this early.
      if (mEmbeddedDvmConnection == null) {
         Log.e("[VM][CONNECTION] No embedded dvm connection");
         stop();
         return;
      }

      // broadcast receiver used to attach the debugger into the GMA client
      mBroadcastReceiver = new BroadcastReceiver() {

         /**
          * Writes an empty message to the embedded DVM when the debugger broadcast is received.
          *
          * @param context
          *       the context
          * @param intent
          *       the intent
          */
         @Override
         public void onReceive(Context context, Intent intent) {
            Log.v("public void onReceive(context='", context, "', intent='", intent, "')");
            // Each debugger broadcast writes an empty message to the embedded DVM through its
            // writer.
            mEmbeddedDvmConnection.getDvmWriter().writeEmpty();
         }
      };

      // notify the embedded client that it is used by the debugger
      mEmbeddedDvmConnection.setDebugConnection(this);

      // connect to the FGL client and VM through the debugger
      try {
         // get the GMA service connectivity
         ConnectivityService service = ConnectivityService.getInstance();
         if (service == null) {
            Log.e("[VM][CONNECTION] Unable to get the service instance");
            stop();
            return;
         }

         // register our broadcast receiver in the GMA service connectivity
         service.registerReceiver(mBroadcastReceiver, new IntentFilter(BROADCAST_RECEIVER_DEBUGGER));

         // bind our service and connect to the client process
         service.bindService(new Intent(service, FglRun.class), mConnection, Context.BIND_AUTO_CREATE);

         // wait for the binding
         synchronized (mLock) {
            // Waits at most 5 seconds for onServiceConnected.
            mLock.wait(5000);
         }
         if (!mBound) {
            Log.e("[VM][CONNECTION] Cannot bound fgl process");
            stop();
            return;
         }

         Log.i("Debug connection is listening");

         try {
            byte c;

            // wait for the debugger
            do {
               // Everything the debugger sends up to the first newline is discarded before
               // attaching. If the socket closes first, the EOFException reaches the outer catch.
               c = mInputStream.readByte();
            }
            while (c != '\n');

            // attach the debugger into the FGL client
            attachDebugger();

            // number of attempts to connect to the dvm debug socket
            int stopCount = 5;

            try {
               // connect to the VM debuggers
               while (stopCount > 0 && (mDebugDvmConnection == null || !mDebugDvmConnection.getSocket().isConnected())) {
                  try {
                     mDebugDvmConnection = new DebugDvmConnection(this);
                  }
                  catch (ConnectException e) {
                     Log.i("Cannot connect to the dvm socket on 4711");
                     Log.i("Waiting " + stopCount + " seconds to connect");
                     stopCount--;

                     //noinspection BusyWait
                     Thread.sleep(1000);
                  }
               }
               if ((mDebugDvmConnection == null) || !mDebugDvmConnection.getSocket().isConnected()) {
                  Log.e("[VM][CONNECTION] Cannot connect to the debug dvm socket on 4711");
                  stop();
                  return;
               }

               // start the DVM debug connection to allow sending data to the DVM debugger
               mDebugDvmConnection.start();

               // read data from the debugger script
               int len;
               byte[] buffer = new byte[1024];
               String stringBuf;
               // "interrupt\n" is recognized, in any case, only when it arrives alone in one read;
               // in any other case the bytes are forwarded verbatim. The bytes are decoded with
               // the platform default charset.
               while ((len = mInputStream.read(buffer)) != -1) {
                  stringBuf = new String(buffer, 0, len);
                  if (stringBuf.toLowerCase(Locale.US).equals("interrupt\n")) {
                     interruptDebugger();
                  }
                  else {
                     mDebugDvmConnection.getOutputStream().write(buffer, 0, len);
                     mDebugDvmConnection.getOutputStream().flush();
                  }
               }
            }
            catch (IOException e) {
               Log.d("[VM][CONNECTION] Debug socket closed");
            }
         }
         catch (SocketException e) {
            Log.d("[VM][CONNECTION] Socket closed");
         }
      }
      catch (Exception e) {
         Log.e(e);
      }
      // Every path that has not already returned ends here, so cleanup runs once the debugger or
      // the DVM socket closes.
      stop();
   }

   /**
    * Starts the thread.
    */
   public void start() {
      Log.v("public void start()");

      mThread.start();
   }

   /**
    * Stops the Debug thread.
    */
   public void stop() {
      Log.v("public void stop()");

      // stop() can run more than once, from run() and from EmbeddedDvmConnection.onClosed(), so
      // every step here must tolerate being repeated.
      ConnectivityService service = ConnectivityService.getInstance();

      // unregister the broadcast receiver
      try {
         if (service != null && mBroadcastReceiver != null) {
            service.unregisterReceiver(mBroadcastReceiver);
         }
      }
      catch (IllegalArgumentException e) {
         // Unregistering a receiver that is not registered throws IllegalArgumentException.
         Log.d(e.getMessage());
      }

      // detach the debugger from the Genero client
      detachDebugger();

      // unbind the service and disconnect it from the Genero client
      if (mBound && service != null) {
         // detachDebugger() above must come before the unbind, since it sends only while mBound is
         // true.
         try {
            service.unbindService(mConnection);
            mBound = false;
         }
         catch (IllegalArgumentException e) {
            // mBound is cleared even if the unbind fails, so a later stop() does not try again.
            mBound = false;
         }
      }

      // close the connection and remove it from the debugger DVM connection
      if (mDebugDvmConnection != null) {
         mDebugDvmConnection.stop();
         mDebugDvmConnection = null;
      }

      // remove the connection from the embedded DVM connection
      if (mEmbeddedDvmConnection != null) {
         // This goes through the package-private setter; it clears the embedded connection's
         // reference to this debug connection.
         mEmbeddedDvmConnection.setDebugConnection(null);
      }

      closeSocket();
   }

   /**
    * Returns the debugger's socket output stream
    *
    * @return the debugger's socket output stream
    */
   public DataOutputStream getOutputStream() {
      return mOutputStream;
   }

   /**
    * Closes the debugger's socket.
    */
   private void closeSocket() {
      Log.v("private void closeSocket()");

      try {
         // Closing the socket makes the blocking read in run() throw, which ends the relay loop.
         mSocket.close();
      }
      catch (IOException e) {
         Log.e("[VM][CONNECTION] Unable to close the debug connection socket", e);
      }
   }
}
