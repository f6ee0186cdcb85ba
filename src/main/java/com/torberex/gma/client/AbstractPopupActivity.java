/*
 * Base for popup activities. When the ConnectivityService singleton exists and reports QA enabled,
 * onCreate schedules finish() on the main looper, so the popup closes itself without user input.
 */
package com.torberex.gma.client;

import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.app.AppCompatActivity;

import com.torberex.gma.core.android.Log;
import com.torberex.gma.monitor.ConnectivityService;

public abstract class AbstractPopupActivity extends AppCompatActivity
{
    /**
     * Delay before a popup closes itself in QA mode; 5000 ms is five seconds.
     */
    private static final int QA_AUTO_FINISH_TIMEOUT = 5000; //ms

    @Override
    protected void onCreate( Bundle a_savedInstanceState )
    {
        super.onCreate( a_savedInstanceState );
        Log.v( "protected void onCreate(savedInstanceState='", a_savedInstanceState, "')" );

        final ConnectivityService service = ConnectivityService.getInstance();
        // getInstance may return null, in which case no timer is scheduled.
        if( service != null && service.isQAEnabled() )
        {
            final Handler handler = new Handler( getMainLooper() );
            handler.postDelayed( new Runnable()
                                 {
                                     @Override
                                     public void run()
                                     {
                                         finish();
                                     }
                                 }, QA_AUTO_FINISH_TIMEOUT );
        }
    }
}
