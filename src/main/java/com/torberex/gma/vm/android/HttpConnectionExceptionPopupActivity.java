package com.torberex.gma.vm.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torberex.gma.client.AbstractPopupActivity;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

/**
 * Tells that a connection to an application server failed: the TITLE, the server address
 * (BASE_URL) and the MESSAGE extras. It closes through Ok, or through the QA auto-finish timer of
 * the base class.
 */
public class HttpConnectionExceptionPopupActivity extends AbstractPopupActivity
{
    public static final String BASE_URL = "BASE_URL";
    public static final String TITLE = "TITLE";
    public static final String MESSAGE = "MESSAGE";

    @Override
    protected void onCreate( Bundle a_savedInstanceState )
    {
        super.onCreate( a_savedInstanceState );
        Log.v( "protected void onCreate(savedInstanceState='", a_savedInstanceState, "')" );
        setContentView( R.layout.gma_activity_http_connection_exception_popup );

        // Disable finish on touch outside
        this.setFinishOnTouchOutside( false );

        Button okButton = (Button) findViewById( R.id.gmaHttpConnectionExceptionPopupOk );
        okButton.setOnClickListener( new View.OnClickListener()
                                     {
                                         @Override
                                         public void onClick( View v )
                                         {
                                             Log.v( "public void onClick(v='", v, "')" );
                                             finish();
                                         }
                                     }
                                   );

        Intent intent = getIntent();
        if( intent.hasExtra( TITLE ) )
        {
            setTitle( intent.getStringExtra( TITLE ) );
        }

        // The address is a java.net.URL, passed as a Serializable
        final TextView urlView = (TextView) findViewById( R.id.gmaHttpConnectionExceptionPopupUrl );
        final Object baseUrl = intent.getSerializableExtra( BASE_URL );
        if( baseUrl != null )
        {
            urlView.setText( baseUrl.toString() );
        }
        else
        {
            urlView.setVisibility( View.GONE );
        }

        if( intent.hasExtra( MESSAGE ) )
        {
            final TextView textView = (TextView) findViewById( R.id.gmaHttpConnectionExceptionPopupText );
            textView.setText( intent.getStringExtra( MESSAGE ) );
        }
    }
}
