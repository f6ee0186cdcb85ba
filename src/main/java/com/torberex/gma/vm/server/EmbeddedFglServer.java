/*
 * Accepts the loopback connections of local runtimes on a background thread and hands each one to
 * a started EmbeddedDvmConnection. The constructor binds the listening socket and starts the
 * thread, and run() then loops on accept until stop() closes that socket. Each accepted socket is
 * kept in a map by connection id, which is shared between the accept thread and whichever thread
 * closes a connection. The socket is closed by the close listener or by processKilled(), whichever
 * comes first.
 */
package com.torberex.gma.vm.server;

import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.NotificationsHelper;
import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.vm.connection.AbstractDvmConnection;
import com.torberex.gma.vm.connection.EmbeddedDvmConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

/**
 * Local server for the runtimes started in this device's FglRun processes. It listens on a free
 * loopback port, and each runtime that connects gets an EmbeddedDvmConnection, whose id is the id
 * of the application settings last started.
 */
public class EmbeddedFglServer extends AbstractFglServer implements Runnable
{
    /**
     * Bound in the constructor to a port the system picks; closing it from stop() is what wakes
     * the blocked accept() in run().
     */
    private final ServerSocket mServerSocket;
    private final Thread mThread;
    /**
     * Set before the server socket is closed, so run() can tell a requested stop from an accept
     * failure.
     */
    private volatile boolean mStopped = false;

    /**
     * Socket of each open connection, by connection id.
     */
    private final HashMap<Long, Socket> mSockets = new HashMap<>();

    public EmbeddedFglServer(final ConnectivityService service) throws IOException
    {
        super(service);
        Log.v("public EmbeddedFglServer(service='", service, "')");

        // Port 0 asks for any free port, 50 is the backlog of pending connections, and binding to
        // the loopback address keeps other hosts from connecting.
        mServerSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Log.i("[VM][SERVER] Embedded server listening on ", getFGLServer());

        mThread = new Thread(this, "EmbeddedFglServer");
        mThread.start();
    }

    @Override
    public void run()
    {
        while (!mStopped)
        {
            final Socket socket;
            try
            {
                socket = mServerSocket.accept();
            }
            catch (final IOException e)
            {
                // When stop() has closed the socket, accept() throws as well; the flag keeps that
                // expected exit out of the error log.
                if (!mStopped)
                {
                    Log.e("[VM][SERVER] Embedded server stopped on error", e);
                }
                break;
            }

            try
            {
                // Disables Nagle's algorithm so short order and event writes are sent at once
                // instead of waiting to be batched.
                socket.setTcpNoDelay(true);
                final BufferedInputStream inputStream = new BufferedInputStream(socket.getInputStream());
                final BufferedOutputStream outputStream = new BufferedOutputStream(socket.getOutputStream());

                Log.i("New embedded DVM connected");
                final EmbeddedDvmConnection.Builder builder = new EmbeddedDvmConnection.Builder(this, inputStream, outputStream);
                final long connectionId = builder.getDvmConnection().getId();
                // The socket is recorded before start(), so a close that happens once the
                // connection runs finds it in the map and closes it.
                synchronized (mSockets)
                {
                    mSockets.put(connectionId, socket);
                }
                builder.setOnConnectionStateChanged(new AbstractDvmConnection.OnConnectionStateChanged()
                {
                    @Override
                    public void onConnectionClosed(final AbstractDvmConnection dvmConnection)
                    {
                        Log.v("public void onConnectionClosed(dvmConnection='", dvmConnection, "')");
                        // Runs whether the runtime left or the client closed the connection, so
                        // the socket is released in both cases.
                        closeSocket(dvmConnection.getId());
                        if (dvmConnection.raisedExceptions())
                        {
                            NotificationsHelper.onException((EmbeddedDvmConnection) dvmConnection);
                        }
                    }
                }).start();
            }
            catch (final IOException | RuntimeException e)
            {
                // A failed setup drops only this runtime: its socket is closed and the loop goes
                // on accepting others.
                Log.e("[VM][SERVER] Unable to set up the embedded DVM connection", e);
                try
                {
                    socket.close();
                }
                catch (final IOException ignored)
                {
                }
            }
        }
        Log.d("[VM][SERVER] EmbeddedFglServer thread stopped");
    }

    private void closeSocket(final long connectionId)
    {
        final Socket socket;
        synchronized (mSockets)
        {
            // Removing under the lock means each socket is closed at most once: a second call for
            // the same id, from processKilled() or the listener, gets null and does nothing. The
            // close itself runs outside the lock, so it cannot block the accept thread's put.
            socket = mSockets.remove(connectionId);
        }
        if (socket != null)
        {
            try
            {
                socket.close();
            }
            catch (final IOException e)
            {
                Log.e(e);
            }
        }
    }

    /**
     * The FglRun process of a connection died: its socket is closed, so the connection reads the
     * end of the stream and closes as if the runtime had left.
     */
    public void processKilled(final long connectionId)
    {
        Log.v("public void processKilled(connectionId='", connectionId, "')");
        closeSocket(connectionId);
    }

    /**
     * Stops accepting runtimes. The open connections go on.
     */
    @Override
    public void stop()
    {
        Log.v("public void stop()");
        mStopped = true;
        try
        {
            mServerSocket.close();
        }
        catch (final IOException e)
        {
            Log.e("[VM][SERVER] An exception occurred while closing the embedded server socket", e);
        }
        // Joining from the server thread itself would wait forever, so in that case stop() returns
        // without waiting.
        if (mThread.isAlive() && mThread != Thread.currentThread())
        {
            try
            {
                mThread.join();
            }
            catch (final InterruptedException e)
            {
                Log.e(e);
            }
        }
    }

    @Override
    public String getFGLServer()
    {
        return mServerSocket.getInetAddress().getHostAddress() + ":" + mServerSocket.getLocalPort();
    }
}
