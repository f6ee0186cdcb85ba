/*
 * Shows a popup message whose title and text come from the TITLE and MESSAGE string extras of the
 * starting intent. The popup closes only through its Ok button, since touching outside is
 * disabled, or through the base class's QA auto-finish timer. Long-pressing the message copies its
 * text to the clipboard as plain text.
 */
package com.torberex.gma.client;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

public class MessagePopupActivity extends AbstractPopupActivity
{
    /**
     * Intent extra keys a caller sets to fill the popup. Both are optional, and an absent key
     * leaves that part of the layout unchanged.
     */
    public static final String TITLE = "TITLE";
    public static final String MESSAGE = "MESSAGE";

    @Override
    protected void onCreate( Bundle a_savedInstanceState )
    {
        // Calling super first lets the base class start its QA timer before the layout is set.
        super.onCreate( a_savedInstanceState );
        Log.v( "protected void onCreate(savedInstanceState='", a_savedInstanceState, "')" );
        setContentView( R.layout.gma_activity_message_popup );

        // Disable finish on touch outside
        this.setFinishOnTouchOutside( false );

        // 'Ok' button
        Button okButton = (Button) findViewById( R.id.gmaMessagePopupOk );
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

        // Get the intent
        Intent intent = getIntent();

        // With no extras bundle at all, neither the title nor the message is set, and the popup
        // shows only the layout's defaults.
        if( intent.getExtras() != null )
        {
            // Set the title
            if( intent.hasExtra( TITLE ) )
            {
                this.setTitle( intent.getStringExtra( TITLE ) );
            }

            // Set the message content
            if( intent.hasExtra( MESSAGE ) )
            {
                String stdErrContent = intent.getStringExtra( MESSAGE );
                final TextView textView = (TextView) findViewById( R.id.gmaMessagePopupText );
                textView.setText( stdErrContent );
                textView.setOnLongClickListener( new View.OnLongClickListener()
                                                 {
                                                     public boolean onLongClick( View v )
                                                     {
                                                         Log.v( "public boolean onLongClick(v='", v, "')" );
                                                         // Reads the view's text at the moment of the long
                                                         // press, not the original extra.
                                                         if( textView.getText() != null )
                                                         {
                                                             ClipboardManager clipboard = (ClipboardManager) getSystemService( CLIPBOARD_SERVICE );
                                                             ClipData clip = ClipData.newPlainText( "messageContent", textView.getText().toString() );
                                                             // getSystemService can return null, in which case
                                                             // nothing is copied.
                                                             if( clipboard != null )
                                                             {
                                                                 clipboard.setPrimaryClip( clip );
                                                             }
                                                         }
                                                         // Returning false leaves the long click unconsumed,
                                                         // so other handling of the long press still runs.
                                                         return false;
                                                     }
                                                 }
                                               );
            }
        }
    }
}
