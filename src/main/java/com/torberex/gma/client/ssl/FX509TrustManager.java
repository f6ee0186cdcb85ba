package com.torberex.gma.client.ssl;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torberex.gma.core.BuildConfig;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.db.helpers.SettingsDbHelper;
import com.torberex.gma.vm.KeyStoreScanner;

import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Modified X509TrustManager that adds a check if certificate has been installed manually by user (in his own device)
 * as trusted certificate. Otherwise, relies on standard AndroidSDK X509TrustManager
 *
 */
@SuppressLint("CustomX509TrustManager")
public class FX509TrustManager
	implements X509TrustManager
{
	/**
	 * Enumeration of potential reponse if the certificate isn't trusted
	 */
	public enum Response
	{
		YES,
		YES_TO_ALL,
		NO
	}

	public interface OnResponseCallback
	{
		void onResponse( X509Certificate[] chain , Response response );
	}

	private final Context						mContext;
	private final X509TrustManager				mStandardTrustManager;
	private final ArrayList<AllowedCertificate>	mSessionAllowedCertificates;
	private final URL							mUrl;
	private final OnResponseCallback			mOnResponseCallback;

	public FX509TrustManager( Context context , URL url ,
							  ArrayList<AllowedCertificate> sessionAllowedCertificates ,
							  OnResponseCallback onResponseCallback )
		throws NoSuchAlgorithmException, KeyStoreException
	{
		Log.v( "public FX509TrustManager(context='", context, "', url='", url, "', sessionAllowedCertificates='", sessionAllowedCertificates, "', onResponseCallback='", onResponseCallback, "')" );

		mContext = context;
		mOnResponseCallback = onResponseCallback;
		mSessionAllowedCertificates = sessionAllowedCertificates;
		mUrl = url;

		//delegate to the default X509 trust manager
		TrustManagerFactory factory = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
		factory.init( (KeyStore) null );

		TrustManager[] standardTrustManagers = factory.getTrustManagers();
		if ( standardTrustManagers.length == 0 )
			throw new NoSuchAlgorithmException( "no trust manager found" );
		mStandardTrustManager = (X509TrustManager) standardTrustManagers[ 0 ];
	}

	/**
	 * Checks the certificate chain provided by the client with the standard trust manager.
	 * <p>
	 * Please refer for mStandardTrustManager #checkClientTrusted documentation
	 *
	 * @param chain the peer certificate chain
	 * @param authType the authentication type based on the client certificate
	 * @throws CertificateException if the certificate chain is not trusted by this TrustManager
	 */
	@Override
	public void checkClientTrusted( final X509Certificate[] chain , String authType )
		throws CertificateException
	{
		Log.v( "public void checkClientTrusted(chain='", chain, "', authType='", authType, "')" );

		Log.d( "[CLIENT] Check client trusted:  authType: ", authType );
		for ( X509Certificate certificate : chain )
		{
			Log.d( "[CLIENT] Check server certificate CA=", certificate.getSubjectDN());
		}
		mStandardTrustManager.checkClientTrusted( chain , authType );
	}

	/**
	 * Check if the certificates authority as been installed on the device
	 *
	 * @param chain the peer certificate chain
	 * @return true if the whole chain has been validated against one of the authorities installed on the device
	 */
	private boolean checkCertificatesAuthorityInstalledOnDevice( X509Certificate[] chain )
	{
		Log.v( "private boolean checkCertificatesAuthorityInstalledOnDevice(chain='", chain, "')" );

		boolean authorityFound = false;
		KeyStoreScanner keyStoreScanner = new KeyStoreScanner();
		if ( keyStoreScanner.init() )
		{
			try
			{
				Set<TrustAnchor> trustAnchors = new HashSet<>();
				for ( X509Certificate caFromDevice : keyStoreScanner.getX509CertificatesFromKeyStore() )
				{
					trustAnchors.add( new TrustAnchor( caFromDevice , null ) );
				}

				if ( ! trustAnchors.isEmpty() && chain != null && chain.length > 0 )
				{
					try
					{
						CertPath certPath = CertificateFactory.getInstance( "X.509" ).generateCertPath( Arrays.asList( chain ) );
						PKIXParameters parameters = new PKIXParameters( trustAnchors );
						parameters.setRevocationEnabled( false );
						CertPathValidator.getInstance( "PKIX" ).validate( certPath , parameters );
						authorityFound = true;
					}
					catch ( Exception exception )
					{
						Log.d( "Exception received with message :" + exception.getMessage() );
					}
				}
			}
			catch ( KeyStoreException keyStoreException )
			{
				Log.d( "KeyStoreException with message :" + keyStoreException.getMessage() );
			}
		}

		return authorityFound;
	}

	/**
	 * Checks the certificate chain provided by the server with the standard trust manager.
	 * <p>
	 * Please refer for mStandardTrustManager #checkServerTrusted documentation
	 * <p>
	 * If the standard check fails, the chain is trusted when a certificate authority installed on the device verifies it,
	 * otherwise if the DEBUG BuildConfig variable is not activated, it rethrow the exception received fom TrustManager.checkServerTrusted(X509Certificate[] chain, String authType)
	 * <p>
	 * If the BuildConfig.DEBUG variable is activated, then if the certificates provided is already registered then the check
	 * is over and the certificate is considered as trusted
	 * <p>
	 * Else a popup is opened to the user and send back answer can be :
	 * <p>
	 * Case YES : certificates are registered as allowed in the session list
	 * <p>
	 * Case YES_TO_ALL : certificates are registered as allowed in the database
	 * to avoid asking other time.
	 * <p>
	 * Case NO : Don't allow certificate and don't register.
	 *
	 * @param chain the peer certificate chain
	 * @param authType the authentication type based on the server certificate
	 * @throws CertificateException if the certificate chain is not trusted by this TrustManager
	 */
	@Override
	public void checkServerTrusted( final X509Certificate[] chain , String authType )
		throws CertificateException
	{
		Log.v( "public void checkServerTrusted(chain='", chain, "', authType='", authType, "')" );

		Log.d( "[CLIENT] Check server trusted:  authType: ", authType );
		for ( X509Certificate certificate : chain )
		{
			Log.d( "[CLIENT] Check server certificate CA=", certificate.getSubjectDN() );
		}
		try
		{
			mStandardTrustManager.checkServerTrusted( chain , authType );
		}
		catch ( CertificateException ce )
		{
			if ( checkCertificatesAuthorityInstalledOnDevice( chain ) )
				return; //check is over it's ok ! do nothing

			// Not trusted by default & not in debug mode so let the exception be thrown
			if ( ! BuildConfig.DEBUG )
				throw ce;

			// Debug mode & certificate already allowed so let it pass
			if ( areCertificatesAllowed( chain ) )
				return;

			// Names this check's popup: the answers of other checks' popups are not for this one
			final String request = UUID.randomUUID().toString();
			// Set to true once the user has answered
			final boolean[] answered = { false };
			BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive( Context context , Intent intent )
				{
					Log.v( "public void onReceive(context='", context, "', intent='", intent, "')" );

					if ( ! request.equals( intent.getStringExtra( AllowCertificatePopupActivity.REQUEST ) ) )
						return;

					Bundle extras = intent.getExtras();
					if ( extras.containsKey( AllowCertificatePopupActivity.ANSWER ) )
					{
						String answer = extras.getString( AllowCertificatePopupActivity.ANSWER );

						if ( answer != null )
						{
							switch ( answer )
							{
								case AllowCertificatePopupActivity.YES:
									registerAllowedCertificatesInSession( chain );
									break;
								case AllowCertificatePopupActivity.YES_TO_ALL:
									registerAllowedCertificates( chain );
									break;
							}
						}

						if ( mOnResponseCallback != null )
							mOnResponseCallback.onResponse( chain , stringToResponse( answer ) );
					}

					synchronized ( FX509TrustManager.this )
					{
						answered[ 0 ] = true;
						FX509TrustManager.this.notifyAll();
					}
				}
			};

			LocalBroadcastManager.getInstance( mContext ).registerReceiver( broadcastReceiver , new IntentFilter( AllowCertificatePopupActivity.CERTIFICATE_ALLOW_INTENT_FILTER ) );

			Intent acceptCertificateIntent = new Intent( mContext , AllowCertificatePopupActivity.class );
			acceptCertificateIntent.putExtra( AllowCertificatePopupActivity.MESSAGE , formatCertificates( chain ) );
			acceptCertificateIntent.putExtra( AllowCertificatePopupActivity.REQUEST , request );
			acceptCertificateIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK ); // To be able to start activity from outside an activity
			mContext.startActivity( acceptCertificateIntent );

			try
			{
				synchronized ( this )
				{
					while ( ! answered[ 0 ] )
						wait(); // Wait for user to respond
				}
			}
			catch ( InterruptedException ie )
			{
				Log.e( ie );
			}

			LocalBroadcastManager.getInstance( mContext ).unregisterReceiver( broadcastReceiver );

			if ( ! areCertificatesAllowed( chain ) )
				throw ce;
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers()
	{
		return mStandardTrustManager.getAcceptedIssuers();
	}

	/**
	 * Formats a list of X509Certificate as a string
	 *
	 * @param chain the peer certificate chain
	 * @return the certificates as a string to display in the popup
	 */
	private String formatCertificates( X509Certificate[] chain )
	{
		Log.v( "private String formatCertificates(chain='", chain, "')" );

		StringBuilder formattedCertificates = new StringBuilder();
		for ( X509Certificate certificate : chain )
		{
			formattedCertificates.append( certificate.toString() );
			if ( chain[ chain.length - 1 ] != certificate )
				formattedCertificates.append( "\n\n" ).append( "------------------------" ).append( "\n\n" );
		}

		return formattedCertificates.toString();
	}

	/**
	 * Register a list of compared certificates present in the chain in the session shared list
	 *
	 * @param chain the peer certificate chain
	 */
	private void registerAllowedCertificatesInSession( X509Certificate[] chain )
	{
		Log.v( "private void registerAllowedCertificatesInSession(chain='", chain, "')" );

		if ( mSessionAllowedCertificates != null )
		{
			synchronized ( mSessionAllowedCertificates )
			{
				for ( X509Certificate certificate : chain )
				{
					AllowedCertificate allowedCertificate = new AllowedCertificate( certificate.getSubjectX500Principal().getName() , mUrl.getHost() );
					boolean isCertifAlreadyAllowed = false;
					for ( AllowedCertificate certificateInSession : mSessionAllowedCertificates )
					{
						if ( allowedCertificate.compare( certificateInSession ) )
						{
							isCertifAlreadyAllowed = true;
							break;
						}
					}

					if ( ! isCertifAlreadyAllowed )
					{
						Log.d( "[CLIENT] Registered in session certificate '", allowedCertificate.getName(), "' for domain ", allowedCertificate.getDomain() );
						mSessionAllowedCertificates.add( allowedCertificate );
					}
				}
			}
		}
		else
		{
			Log.e( "[CLIENT] Couldn't record session allowed certificate: record shared object is null" );
		}
	}

	/**
	 * Register a list of certificates present in the chain as allowed in the database
	 *
	 * @param chain the peer certificate chain
	 */
	private void registerAllowedCertificates( X509Certificate[] chain )
	{
		Log.v( "private void registerAllowedCertificates(chain='", chain, "')" );

		SettingsDbHelper settingsDbHelper = new SettingsDbHelper( mContext );
		SQLiteDatabase readableDb = settingsDbHelper.getReadableDatabase();
		SQLiteDatabase writableDb = settingsDbHelper.getReadableDatabase();
		String[] projection = { "_id", "name", "domain" };
		String selection = "name = ? AND domain = ?";

		for ( X509Certificate certificate : chain )
		{
			String certificateName = certificate.getSubjectX500Principal().getName();
			String certificateDomain = mUrl.getHost();
			Cursor cursor = readableDb.query( "allowed_certificates" , projection , selection , new String[]{ certificateName , certificateDomain } , null , null , null );
			if ( cursor.getCount() == 0 )
			{
				cursor.close();

				ContentValues values = new ContentValues();
				values.put( "name" , certificateName );
				values.put( "domain", certificateDomain );

				long newRowId = writableDb.insert( "allowed_certificates" , null , values );
				if ( newRowId != - 1 )
					Log.d( "[CLIENT] Registered in shared preferences certificate '", certificateName, "' for domain ", certificateDomain );
			}
			else
				cursor.close();
		}
		readableDb.close();
		writableDb.close();
	}

	/**
	 * Check if the certificates are allowed by the user, it checks if they are present in the database or in the session storage
	 *
	 * @param chain the peer certificate chain
	 * @return true if one of the certificates is allowed
	 */
	private boolean areCertificatesAllowed( X509Certificate[] chain )
	{
		Log.v( "private boolean areCertificatesAllowed(chain='", chain, "')" );

		if ( mSessionAllowedCertificates != null && ! mSessionAllowedCertificates.isEmpty() )
		{
			synchronized ( mSessionAllowedCertificates )
			{
				for ( AllowedCertificate sessionAllowedCertificate : mSessionAllowedCertificates )
				{
					for ( X509Certificate certificate : chain )
					{
						AllowedCertificate allowedCertificate = new AllowedCertificate( certificate.getSubjectX500Principal().getName() , mUrl.getHost() );

						if ( sessionAllowedCertificate.compare( allowedCertificate ) )
							return true;
					}
				}
			}
		}

		SettingsDbHelper settingsDbHelper = new SettingsDbHelper( mContext );
		SQLiteDatabase db = settingsDbHelper.getReadableDatabase();

		String[] projection = { "_id", "name", "domain" };
		String selection = "name = ? AND domain = ?";

		for ( X509Certificate certificate : chain )
		{
			String certificateName = certificate.getSubjectX500Principal().getName();
			String certificateDomain = mUrl.getHost();

			Cursor cursor = db.query( "allowed_certificates" , projection , selection , new String[]{ certificateName , certificateDomain } , null , null , null );
			if ( cursor.getCount() != 0 )
			{
				cursor.close();
				settingsDbHelper.close();
				return true;
			}
			cursor.close();
		}
		settingsDbHelper.close();

		return false;
	}

	public static Response stringToResponse( String answer )
	{
		Log.v( "public Response stringToResponse(answer='", answer, "')" );

		String s = answer != null ? answer : AllowCertificatePopupActivity.NO;

		switch ( s )
		{
			case AllowCertificatePopupActivity.YES:
				return Response.YES;
			case AllowCertificatePopupActivity.YES_TO_ALL:
				return Response.YES_TO_ALL;
			default:
				return Response.NO;
		}
	}
}
