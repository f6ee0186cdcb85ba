/*
 * Shows the failure text from the extras and offers two actions on the connection the request
 * belonged to. Both buttons look that connection up through ConnectivityService only when clicked,
 * so a connection closed while the popup was shown is skipped. Retry rebuilds the failed chunk
 * from the DVM_CHUNK_* extras and queues it again, while Close posts a CLOSE message to the
 * connection. Either button finishes the popup, whether or not the connection was found.
 */
package com.torberex.gma.vm.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torberex.gma.client.AbstractPopupActivity;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.vm.DvmChunk;
import com.torberex.gma.vm.connection.AbstractDvmConnection;
import com.torberex.gma.vm.connection.HttpDvmConnection;

/**
 * Tells that a request to the application server failed after all its retries (TITLE and MESSAGE
 * extras). Retry sends the same request again (DVM_CHUNK_* extras) on the connection
 * DVM_CONNECTION_ID; Close ends the application of that connection.
 */
public class HttpRequestExceptionPopupActivity extends AbstractPopupActivity
{
    public static final String TITLE = "TITLE";
    public static final String MESSAGE = "MESSAGE";
    /**
     * A long id that getHttpDvmConnection resolves; -1 is used when the extra is missing.
     */
    public static final String DVM_CONNECTION_ID = "DVM_CONNECTION_ID";
    /**
     * These four extras describe the failed chunk so that Retry can rebuild it without the
     * original object.
     */
    public static final String DVM_CHUNK_TYPE = "DVM_CHUNK_TYPE";
    public static final String DVM_CHUNK_DATA = "DVM_CHUNK_DATA";
    public static final String DVM_CHUNK_PAGE_ID = "DVM_CHUNK_PAGE_ID";
    public static final String DVM_CHUNK_IS_USER_ACTIVITY = "DVM_CHUNK_IS_USER_ACTIVITY";

    @Override
    protected void onCreate( Bundle a_savedInstanceState )
    {
        super.onCreate( a_savedInstanceState );
        Log.v( "protected void onCreate(savedInstanceState='", a_savedInstanceState, "')" );
        setContentView( R.layout.gma_activity_http_request_exception_popup );

        // Disable finish on touch outside
        this.setFinishOnTouchOutside( false );

        // Final so that the click listeners can read the chunk extras later.
        final Intent intent = getIntent();
        if( intent.hasExtra( TITLE ) )
        {
            setTitle( intent.getStringExtra( TITLE ) );
        }
        if( intent.hasExtra( MESSAGE ) )
        {
            final TextView textView = (TextView) findViewById( R.id.gmaHttpRequestExceptionPopupText );
            textView.setText( intent.getStringExtra( MESSAGE ) );
        }

        Button retryButton = (Button) findViewById( R.id.gmaHttpRequestExceptionPopupRetry );
        retryButton.setOnClickListener( new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick( View v )
                                            {
                                                Log.v( "public void onClick(v='", v, "')" );
                                                // Looked up at click time rather than in onCreate,
                                                // so the state of the connection is current.
                                                final HttpDvmConnection connection = getHttpDvmConnection();
                                                if( connection != null )
                                                {
                                                    // The failed request is still the current one:
                                                    // free its slot and queue it again
                                                    connection.setCurrentRequest( null );
                                                    // Missing extras fall back to an AUI chunk, page id
                                                    // 0 and a user activity flag of true; the type byte
                                                    // is turned back into its enum through fromByte.
                                                    connection.pushRequestToGAS( DvmChunk.Type.fromByte( intent.getByteExtra( DVM_CHUNK_TYPE, DvmChunk.Type.AUI.getByte() ) ),
                                                                                 intent.getStringExtra( DVM_CHUNK_DATA ),
                                                                                 intent.getIntExtra( DVM_CHUNK_PAGE_ID, 0 ),
                                                                                 intent.getBooleanExtra( DVM_CHUNK_IS_USER_ACTIVITY, true ),
                                                                                 0 );
                                                }
                                                // Also reached when the connection is gone, in which
                                                // case the request is simply dropped.
                                                finish();
                                            }
                                        }
                                      );

        Button closeButton = (Button) findViewById( R.id.gmaHttpRequestExceptionPopupClose );
        closeButton.setOnClickListener( new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick( View v )
                                            {
                                                Log.v( "public void onClick(v='", v, "')" );
                                                // Close does nothing more than post CLOSE; it leaves
                                                // the connection itself open.
                                                final HttpDvmConnection connection = getHttpDvmConnection();
                                                if( connection != null )
                                                {
                                                    // The application UI finishes on CLOSE, and its
                                                    // activity then closes the connection
                                                    connection.postMessage( Message.obtain( null, DvmChunk.Type.CLOSE.getByte() ) );
                                                }
                                                // The popup closes even when no connection was
                                                // found.
                                                finish();
                                            }
                                        }
                                      );
    }

    /**
     * The open HTTP connection the failed request belongs to, or null.
     */
    private HttpDvmConnection getHttpDvmConnection()
    {
        // With no running service instance there is nothing to look the id up in.
        final ConnectivityService service = ConnectivityService.getInstance();
        if( service == null )
        {
            return null;
        }
        // A missing DVM_CONNECTION_ID extra gives -1 here.
        final AbstractDvmConnection connection = service.getDvmConnection( getIntent().getLongExtra( DVM_CONNECTION_ID, -1 ) );
        // instanceof is also false for a null result, so an unknown id needs no separate check; a
        // closed connection is treated the same as a missing one.
        if( connection instanceof HttpDvmConnection && !connection.isClosed() )
        {
            return (HttpDvmConnection) connection;
        }
        Log.w( "[VM][HTTP] The connection of the failed request is gone" );
        return null;
    }
}
