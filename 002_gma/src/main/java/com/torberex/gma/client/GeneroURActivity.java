/*
 * Hosts a UR application inside an activity. onCreate inflates the browser layout, builds the
 * URApplication around this activity, then calls bootstrapInteractivity. Once UR reports ready, a
 * back press is sent to it as a native action; before that, back finishes the activity. Pause and
 * resume are passed on to the application's web view.
 */
package com.torberex.gma.client;

import android.os.Bundle;
import android.view.View;

import com.torberex.gma.client.ur.URApplication;
import com.torberex.gma.client.ur.URNativeAction;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

public class GeneroURActivity extends AbstractClientActivity
{
    private URApplication mURApplication;

    @Override
    protected void onCreate( Bundle a_savedInstanceState )
    {
        Log.v( "protected void onCreate(savedInstanceState='", a_savedInstanceState, "')" );
        super.onCreate( a_savedInstanceState );

        // Setup the activity
        setContentView( R.layout.gma_activity_browser );

        Log.d( "[CLIENT][UR] Created activity" );

        // Set before bootstrapInteractivity, because the back, pause and resume handlers below
        // dereference it.
        mURApplication = new URApplication( this );

        bootstrapInteractivity();
    }

    public URApplication getURApplication()
    {
        return mURApplication;
    }

    @Override
    public void onBackPressed()
    {
        Log.v( "public void onBackPressed()" );

        if( mURApplication.isURReady() )
        {
            // Send the back native action to UR
            mURApplication.sendNativeAction( URNativeAction.BACK, BACK_ACTIONS );
        }
        else
        {
            Log.d( "[CLIENT][UR] Finish the activity as UR isn't ready" );
            finish();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        Log.v( "public void onPause()" );

        mURApplication.getWebView().onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Log.v( "public void onResume()" );

        mURApplication.getWebView().onResume();
        // Shows the web view again on every resume.
        mURApplication.getWebView().setVisibility( View.VISIBLE );
    }
}
