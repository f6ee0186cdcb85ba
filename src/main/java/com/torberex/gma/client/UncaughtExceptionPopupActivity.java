package com.torberex.gma.client;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

/**
 * Shows an exception that no code caught (the TITLE extra holds the error and its stack). It runs
 * in a process of its own, because the crashed process keeps its main thread waiting while this
 * popup is shown; closing the popup kills that process (PROCESS_ID). The QA auto-finish of the
 * base class cannot see the crashed process's service from here, so QA_ENABLED says whether to
 * close by itself.
 */
public class UncaughtExceptionPopupActivity extends AbstractPopupActivity
{
    public static final String TITLE = "TITLE";
    public static final String DEBUG_SERVICE_ENABLED = "DEBUG_SERVICE_ENABLED";
    public static final String PROCESS_ID = "PROCESS_ID";
    public static final String QA_ENABLED = "QA_ENABLED";

    private static final int QA_AUTO_FINISH_TIMEOUT = 5000; //ms

    private int mCrashedProcessId = -1;

    @Override
    protected void onCreate( Bundle a_savedInstanceState )
    {
        super.onCreate( a_savedInstanceState );
        Log.v( "protected void onCreate(savedInstanceState='", a_savedInstanceState, "')" );
        setContentView( R.layout.gma_activity_uncaught_exception_popup );
        setTitle( R.string.uncaught_exception_popup_title );

        // Disable finish on touch outside
        this.setFinishOnTouchOutside( false );

        Intent intent = getIntent();
        mCrashedProcessId = intent.getIntExtra( PROCESS_ID, -1 );

        String message = intent.hasExtra( TITLE ) ? intent.getStringExtra( TITLE ) : "";
        if( intent.getBooleanExtra( DEBUG_SERVICE_ENABLED, false ) )
        {
            message = message + "\n\n" + getString( R.string.uncaught_exception_popup_debug_service );
        }
        final TextView textView = (TextView) findViewById( R.id.gmaUncaughtExceptionPopupText );
        textView.setText( message );

        Button okButton = (Button) findViewById( R.id.gmaUncaughtExceptionPopupOk );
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

        if( intent.getBooleanExtra( QA_ENABLED, false ) )
        {
            new Handler( getMainLooper() ).postDelayed( new Runnable()
                                                        {
                                                            @Override
                                                            public void run()
                                                            {
                                                                finish();
                                                            }
                                                        }, QA_AUTO_FINISH_TIMEOUT );
        }
    }

    /**
     * Closing the popup ends the crashed process, which waits for it.
     */
    @Override
    public void finish()
    {
        Log.v( "public void finish()" );
        super.finish();

        if( mCrashedProcessId != -1 && mCrashedProcessId != Process.myPid() )
        {
            Log.d( "[CLIENT] Killing the crashed process ", mCrashedProcessId );
            Process.killProcess( mCrashedProcessId );
            mCrashedProcessId = -1;
        }
    }
}
