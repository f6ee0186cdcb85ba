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
 * Shows what a runtime wrote on its error output (the STDERR_MESSAGE extra) after its FglRun
 * process ended. It closes through Ok, or through the QA auto-finish timer of the base class.
 */
public class FglLogPopupActivity extends AbstractPopupActivity
{
    public static final String STDERR_MESSAGE = "STDERR_MESSAGE";

    @Override
    protected void onCreate( Bundle a_savedInstanceState )
    {
        super.onCreate( a_savedInstanceState );
        Log.v( "protected void onCreate(savedInstanceState='", a_savedInstanceState, "')" );
        setContentView( R.layout.gma_activity_fgl_log_popup );
        setTitle( R.string.vm_popup_fgl_log_title );

        // Disable finish on touch outside
        this.setFinishOnTouchOutside( false );

        Button okButton = (Button) findViewById( R.id.gmaFglLogPopupOk );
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
        if( intent.hasExtra( STDERR_MESSAGE ) )
        {
            final TextView textView = (TextView) findViewById( R.id.gmaFglLogPopupText );
            textView.setText( intent.getStringExtra( STDERR_MESSAGE ) );
        }
    }
}
