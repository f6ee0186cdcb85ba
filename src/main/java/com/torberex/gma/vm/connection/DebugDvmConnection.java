package com.torberex.gma.vm.connection;

import com.torberex.gma.core.android.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class DebugDvmConnection implements Runnable {

    public static final String LOCALHOST = "127.0.0.1";
    public static final int VM_DEBUG_PORT = 4711;

    private DebugConnection mDebugConnection;

    private Thread mVmDebugThread;
    private Socket mVmDebugSocket;

    private DataOutputStream mVmDebuggerOutputStream;
    private DataInputStream mVmDebuggerInputStream;

    public DebugDvmConnection(DebugConnection debugConnection) throws IOException {
        Log.v("public DebugDvmConnection(debugConnection='", debugConnection, "')");

        mVmDebugThread = new Thread(this, "DebugDvmConnection");
        mDebugConnection = debugConnection;

        // The Socket constructor connects at once, so a ConnectException propagates and no thread
        // is created; DebugConnection catches it and retries up to five times.
        mVmDebugSocket = new Socket(LOCALHOST, VM_DEBUG_PORT);
    }

    /**
     * Transmit the data from the VM debugger into the debugger's connection
     */
    @Override
    public void run() {
        if (mVmDebugSocket == null) {
            Log.e("[VM][CONNECTION] Unable to start the debug dvm connection");
            return;
        }

        try {
            if (mVmDebugSocket.isConnected()) {
                Log.d("[VM][CONNECTION] DVM debug connected");

                mVmDebuggerOutputStream = new DataOutputStream(mVmDebugSocket.getOutputStream());
                mVmDebuggerInputStream = new DataInputStream(mVmDebugSocket.getInputStream());

                // tell the dvm to attach to the debugger
                mVmDebuggerOutputStream.write("FGLDB\n".getBytes());

                // transmit the data from the dvm to our debugger
                try {
                    int len = 0;
                    byte[] buffer = new byte[1024];
                    // A read returning -1 means the DVM closed the connection, which ends the
                    // relay. Each chunk is flushed immediately so the debugger sees replies
                    // without waiting for a buffer to fill.
                    while ((len = mVmDebuggerInputStream.read(buffer)) != -1) {
                        mDebugConnection.getOutputStream().write(buffer, 0, len);
                        mDebugConnection.getOutputStream().flush();
                    }
                }
                catch (IOException e) {
                    Log.d("[VM][CONNECTION] DVM debug socket closed");
                }
            }
            else {
                Log.e("[VM][CONNECTION] Unable to connect to the dvm debug socket");
            }
        }
        catch (IOException e) {
            Log.e(e);
        }
        // This is reached after end of stream, an I/O error or an unconnected socket, so the
        // socket is closed in every case.
        stop();
    }

    /**
     * Starts the thread
     */
    public void start() {
        Log.v("public void start()");
        mVmDebugThread.start();
    }

    /**
     * Closes the data input/output and tries to close the dvm debug
     * connection's socket.
     */
    public void stop() {
        Log.v("public void stop()");

        try {
            if (mVmDebugSocket != null) {
                // The streams are only created inside run, so they are still null if stop is
                // called before the thread has set them up.
                if (mVmDebuggerOutputStream != null) {
                    mVmDebuggerOutputStream.close();
                }
                if (mVmDebuggerInputStream != null) {
                    mVmDebuggerInputStream.close();
                }
                mVmDebugSocket.close();
            }
        }
        catch (IOException e) {
            Log.e("[VM][CONNECTION] Error while closing the dvm debug socket", e);
        }
    }

    /**
     * This returns null until run has wrapped the socket streams after start.
     */
    public DataOutputStream getOutputStream() {
        return mVmDebuggerOutputStream;
    }

    public Socket getSocket() {
        return mVmDebugSocket;
    }
}
