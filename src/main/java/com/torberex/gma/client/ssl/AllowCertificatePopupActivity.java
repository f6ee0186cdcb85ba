/*
 * Shows a popup asking whether to accept a certificate, with the message and title taken from the
 * launching intent's extras. Each of the three buttons sends its answer through sendAnswer as a
 * local broadcast, then closes the popup. The broadcast carries the REQUEST value from the
 * launching intent, so a waiting receiver can tell which popup answered. A long press on the
 * message copies its text to the clipboard.
 */
package com.torberex.gma.client.ssl;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torberex.gma.client.AbstractPopupActivity;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Boast;
import com.torberex.gma.core.android.Log;

public class AllowCertificatePopupActivity
	extends AbstractPopupActivity
{
	/**
	 * Action of the answer broadcast; a receiver must register an IntentFilter with exactly this
	 * string to get answers.
	 */
	public static final String CERTIFICATE_ALLOW_INTENT_FILTER = "com.torberex.gma.client.ssl.CERTIFICATE_ALLOW_INTENT_FILTER";

	/**
	 * ANSWER is the extra key for the reply, whose value is one of YES, YES_TO_ALL or NO.
	 */
	public static final String	ANSWER			= "ANSWER";
	public static final String	YES				= "YES";
	public static final String	YES_TO_ALL		= "YES_TO_ALL";
	public static final String	NO				= "NO";
	public static final String	TITLE			= "TITLE";
	public static final String	MESSAGE			= "MESSAGE";
	public static final String	REQUEST			= "REQUEST";

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		Log.v( "protected void onCreate(savedInstanceState='", savedInstanceState, "')" );

		setContentView( R.layout.gma_activity_allow_certificate_popup );

		// Touching outside would otherwise close the popup without sending any answer.
		setFinishOnTouchOutside( false );

		Button yesButton = findViewById( R.id.gmaAllowCertificatePopupYes );
		yesButton.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				Log.v( "public void onClick(v='", v, "')" );
				sendAnswer( YES );
				// Finishing after the answer is sent makes isFinishing true, so onBackPressed does
				// not send a second NO.
				finish();
			}
		} );

		Button yesToAllButton = findViewById( R.id.gmaAllowCertificatePopupYesToAll );
		yesToAllButton.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				Log.v( "public void onClick(v='", v, "')" );
				sendAnswer( YES_TO_ALL );
				finish();
			}
		} );

		Button noButton = findViewById( R.id.gmaAllowCertificatePopupNo );
		noButton.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				Log.v( "public void onClick(v='", v, "')" );
				sendAnswer( NO );
				finish();
			}
		} );

		Intent intent = getIntent();

		// With no extras, the title and message keep whatever the layout and activity already set.
		if ( intent.getExtras() != null )
		{
			if ( intent.hasExtra( TITLE ) == true )
				setTitle( intent.getStringExtra( TITLE ) );

			if ( intent.hasExtra( MESSAGE ) == true )
			{
				String message = intent.getStringExtra( MESSAGE );
				final TextView textView = findViewById( R.id.gmaAllowCertificatePopupMessage );
				textView.setText( message );
				textView.setOnLongClickListener( new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick( View v )
					{
						Log.v( "public boolean onLongClick(v='", v, "')" );
						if ( textView.getText() != null )
						{
							ClipboardManager clipboard = (ClipboardManager) getSystemService( Context.CLIPBOARD_SERVICE );
							ClipData clip = ClipData.newPlainText( "messageContent", textView.getText().toString() );
							clipboard.setPrimaryClip( clip );
							Boast.showText( AllowCertificatePopupActivity.this, R.string.message_copied, Toast.LENGTH_LONG );
						}

						// Returning false leaves the long click unconsumed, so other long-click
						// handling on the view still runs.
						return false;
					}
				} );
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// Leaving the popup without an answer refuses the certificates, so the waiting check ends
		if ( ! isFinishing() )
			sendAnswer( NO );
		super.onBackPressed();
	}

	/**
	 * Sends the user's answer to the check that opened this popup, named by its REQUEST
	 */
	private void sendAnswer( String answer )
	{
		Intent certificateTrustIntent = new Intent( CERTIFICATE_ALLOW_INTENT_FILTER );
		certificateTrustIntent.putExtra( ANSWER, answer );
		// If the launching intent had no REQUEST extra, null is sent, and a receiver comparing
		// against its own request id ignores the answer.
		certificateTrustIntent.putExtra( REQUEST, getIntent().getStringExtra( REQUEST ) );
		LocalBroadcastManager.getInstance( this ).sendBroadcast( certificateTrustIntent );
	}
}
