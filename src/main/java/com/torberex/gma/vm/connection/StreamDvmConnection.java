/*
 * Base class for connections that exchange data with the runtime over buffered byte streams.
 * start() checks the encoding, then creates a StreamDvmReader and a StreamDvmWriter bound to this
 * connection and starts both. The write methods, setHandler and the close handling all use those
 * two objects, so they depend on start() having run. Outgoing orders such as client meta, the
 * file-transfer request, AUI text, interrupt and close are passed to the writer as chunks. The
 * connection registers with the connectivity service only once VM meta has been received. File
 * transfers are stored by id in a map guarded by its own lock.
 */
package com.torberex.gma.vm.connection;

import android.os.Handler;
import android.util.SparseArray;

import com.torberex.gma.client.cache.FileTransferRequestBuilder;
import com.torberex.gma.core.BuildConfig;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.vm.DvmChunk;
import com.torberex.gma.vm.DvmRawChunk;
import com.torberex.gma.vm.FileTransfer;
import com.torberex.gma.vm.StreamDvmReader;
import com.torberex.gma.vm.StreamDvmWriter;
import com.torberex.gma.vm.server.AbstractFglServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;

public abstract class StreamDvmConnection extends AbstractDvmConnection
{
    private StreamDvmWriter mDvmWriter;
    private StreamDvmReader mDvmReader;

    /**
     * When this is true, the client meta is sent as an AUI chunk in the connection encoding;
     * otherwise it is sent as a raw chunk. It defaults to false.
     */
    private boolean mIsClientMetaEncapsulated;
    private final AbstractFglServer mFGLServer;

    // file transfers
    private       int                         mNextFileTransferId = -1;
    /**
     * SparseArray is not synchronized, so doFileTransfer and discardFileTransfer lock on it.
     * getFileTransfers returns this same object.
     */
    private final SparseArray<FileTransfer>   mFileTransfers      = new SparseArray<>();

    /* package */ StreamDvmConnection( final AbstractFglServer fglServer )
    {
        // The id is computed by a static helper because it must be passed to the super constructor
        // before any field is set.
        super( fglServer.getConnectivityService(), getConnectionId(fglServer) );
        mFGLServer = fglServer;

        Log.v("public StreamDvmConnection(server='", fglServer, "')" );
    }

    private static long getConnectionId( final AbstractFglServer server )
    {
        // The id comes from the application settings when the server has them; otherwise it is the
        // current time in milliseconds.
        return ( server.getApplicationSettings() != null ) ? server.getApplicationSettings().getId() : System.currentTimeMillis();
    }

    protected void start( BufferedInputStream inputStream, BufferedOutputStream outputStream )
    {
        Log.v("protected void start(inputStream='", inputStream, "', outputStream='", outputStream, "')" );
        // check if we do support the given encoding
        if ( !Charset.isSupported( getEncoding() ) )
        {
            throw new UnsupportedCharsetException( getEncoding() );
        }

        if ( BuildConfig.DEBUG )
        {
            printPackageInformations();
        }

        // create dvm reader/writer
        mDvmReader = new StreamDvmReader( this, inputStream );
        // The writer also receives the process id.
        mDvmWriter = new StreamDvmWriter( this, outputStream, getProcId() );

        // start dvm reader/writer threads
        mDvmReader.start();
        mDvmWriter.start();
    }

    public void onVMMetaReceived()
    {
        Log.v("public void onVMMetaReceived()" );

        // register the connection to the ConnectivityService
        getConnectivityService().onNewDvmConnection( this );
    }

    public StreamDvmWriter getDvmWriter()
    {
        return mDvmWriter;
    }

    public StreamDvmReader getDvmReader()
    {
        return mDvmReader;
    }

    public AbstractFglServer getFGLServer()
    {
        return mFGLServer;
    }

    @Override
    public void writeClientMeta( HashMap<String, Object> hashMapExtras )
    {
        Log.v( "public void writeClientMeta(extraOptions='", hashMapExtras, "')" );

        // build client meta
        try
        {
            if ( isClientMetaEncapsulated() )
            {
                mDvmWriter.write( new DvmChunk( DvmChunk.Type.AUI, buildClientMetaString( hashMapExtras ).getBytes( getEncoding() ) ) );
            }
            else
            {
                mDvmWriter.write( new DvmRawChunk( buildClientMetaString( hashMapExtras ) ) );
            }
        }
        catch ( UnsupportedEncodingException e )
        {
            // this should never happen
            Log.e( "[VM][CONNECTION] ASCII encoding not supported. This shouldn't happen", e );
        }
    }

    @Override
    public void writeMetaFileTransfer()
    {
        Log.v( "public void writeMetaFileTransfer()" );

        try
        {
            mDvmWriter.write( new DvmRawChunk( "filetransfer\n" ) );
        }
        catch ( UnsupportedEncodingException e )
        {
            // this should never happen
            Log.e( "[VM][CONNECTION] ASCII encoding not supported. This shouldn't happen", e );
        }
    }

    public void setClientMetaIsEncapsulated( boolean isEncapsulated )
    {
        Log.v( "public void setClientMetaIsEncapsulated(isClientMetaEncapsulated='", isEncapsulated, "')" );
        mIsClientMetaEncapsulated = isEncapsulated;
    }

    public boolean isClientMetaEncapsulated()
    {
        return mIsClientMetaEncapsulated;
    }

    @Override
    public void setHandler( Handler handler )
    {
        Log.v( "public void setHandler(handler='", handler, "')" );
        // The handler is passed to the reader. If start() has not run, mDvmReader is still null
        // here.
        mDvmReader.setHandler( handler );
    }

    @Override
    public void closeConnection()
    {
        Log.v("public void closeConnection()");
        // The CLOSE chunk is handed to the writer before the superclass close logic runs.
        mDvmWriter.write( new DvmChunk( DvmChunk.Type.CLOSE ) );
        super.closeConnection();
    }

    @Override
    public void onClosed()
    {
        // The superclass handling runs first, then both workers are stopped, and then the service
        // is asked to close all HttpDvmConnection instances.
        super.onClosed();
        Log.v("public void onClosed()");
        mDvmReader.stop();
        mDvmWriter.stop();

        ConnectivityService connectivityService = getConnectivityService();
        if (connectivityService != null)
        {
            connectivityService.closeDvmConnections( HttpDvmConnection.class );
        }
    }

    @Override
    public void interrupt()
    {
        Log.v( "public void interrupt()" );
        // An interrupt is sent as an INTERRUPT chunk through the writer.
        mDvmWriter.write( new DvmChunk( DvmChunk.Type.INTERRUPT ) );
    }

    @Override
    public void writeAui( String content, boolean isUserActivity )
    {
        Log.v( "public void writeAui(content='", content, "')" );
        mDvmWriter.writeAui( content );
    }

    public FileTransferRequestBuilder newFileTransferRequest()
    {
        return new FileTransferRequestBuilder( this );
    }

    /**
     * This gets the transfer for an id or creates it. The lookup and the put happen under one
     * lock, so concurrent calls with the same id get the same FileTransfer; for example, a second
     * call with id 3 returns the object the first call created.
     */
    public FileTransfer doFileTransfer( int id )
    {
        Log.v( "public FileTransfer doFileTransfer(id='", id, "')" );
        final FileTransfer fileTransfer;

        synchronized ( mFileTransfers )
        {
            fileTransfer = mFileTransfers.get( id );

            if ( fileTransfer == null )
            {
                FileTransfer file = new FileTransfer( this, id , null );
                mFileTransfers.put( id, file );
                return file;
            }
            return fileTransfer;
        }
    }

    public void discardFileTransfer( int id )
    {
        Log.v( "public void discardFileTransfer(id='", id, "')" );
        synchronized ( mFileTransfers )
        {
            // Deleting an id that is not present leaves the map unchanged.
            mFileTransfers.delete( id );
        }
    }

    @Override
    public boolean isIdle()
    {
        // The connection always reports itself as idle.
        return true;
    }

    public SparseArray<FileTransfer> getFileTransfers()
    {
        return mFileTransfers;
    }

    public int getNextFileTransferId()
    {
        return mNextFileTransferId;
    }

    public void setNextFileTransferId( int id )
    {
        Log.v( "public void setNextFileTransferId(nextFileTransferId='", id, "')" );
        mNextFileTransferId = id;
    }

    @Override
    public void onAfterConnectionOrders()
    {
        Log.v("public void onAfterConnectionOrders()");
    }
}
