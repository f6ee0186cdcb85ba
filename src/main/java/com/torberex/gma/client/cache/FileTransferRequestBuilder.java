package com.torberex.gma.client.cache;

import android.util.SparseArray;

import com.torberex.gma.core.android.Log;
import com.torberex.gma.vm.FileTransfer;
import com.torberex.gma.vm.connection.StreamDvmConnection;

import java.io.UnsupportedEncodingException;

/**
 * Asks the runtime for a file (GETFILE). The transfers the client starts take ids from -1
 * downwards, which the runtime's own transfers (from 0 upwards) never use.
 */
public class FileTransferRequestBuilder
{
    private final StreamDvmConnection mDvmConnection;
    private String mRequestedName = null;
    private String mExtensions = null;
    private FileTransfer.OnCreateOutputStreamListener mOnCreateOutputStreamListener = null;
    private FileTransfer.OnTransferEndedListener mOnTransferEndedListener = null;

    public FileTransferRequestBuilder(final StreamDvmConnection dvmConnection)
    {
        Log.v("public FileTransferRequestBuilder(dvmConnection='", dvmConnection, "')");
        mDvmConnection = dvmConnection;
    }

    public FileTransferRequestBuilder setRequestedName(final String requestedName)
    {
        mRequestedName = requestedName;
        return this;
    }

    /**
     * Extensions the runtime may try when the name has none; null for none.
     */
    public FileTransferRequestBuilder setExtensions(final String extensions)
    {
        mExtensions = extensions;
        return this;
    }

    /**
     * Gives the stream the file is written to; without it the file is written under its requested
     * name.
     */
    public FileTransferRequestBuilder setOnCreateOutputStreamListener(final FileTransfer.OnCreateOutputStreamListener onCreateOutputStreamListener)
    {
        mOnCreateOutputStreamListener = onCreateOutputStreamListener;
        return this;
    }

    public FileTransferRequestBuilder setOnTransferEndedListener(final FileTransfer.OnTransferEndedListener onTransferEndedListener)
    {
        mOnTransferEndedListener = onTransferEndedListener;
        return this;
    }

    /**
     * Registers the transfer with the connection and sends the request. The transfer ends through
     * its listener; a request that cannot be encoded ends at once as ABORTED.
     */
    public FileTransfer start()
    {
        Log.v("public FileTransfer start()");

        final FileTransfer fileTransfer;
        final SparseArray<FileTransfer> fileTransfers = mDvmConnection.getFileTransfers();
        synchronized (fileTransfers)
        {
            int id = mDvmConnection.getNextFileTransferId();
            while (fileTransfers.get(id) != null)
            {
                id--;
            }
            mDvmConnection.setNextFileTransferId(id - 1);

            fileTransfer = new FileTransfer(mDvmConnection, id, mOnTransferEndedListener);
            fileTransfers.put(id, fileTransfer);
        }

        try
        {
            fileTransfer.download(mOnCreateOutputStreamListener, mRequestedName, mExtensions, false);
        }
        catch (final UnsupportedEncodingException e)
        {
            Log.e("[CLIENT][CACHE] Unable to ask for '", mRequestedName, "'", e);
            fileTransfer.cancel();
        }
        return fileTransfer;
    }
}
