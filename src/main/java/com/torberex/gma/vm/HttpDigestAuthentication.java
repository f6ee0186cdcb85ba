/*
 * Builds an HTTP Digest Authorization header value from the inherited login, password, URI, HTTP
 * method and server challenge string. computeCredentials first parses the challenge into a
 * key/value map, taking the realm from it when none was set. It then picks the qop or plain
 * variant depending on whether the challenge carries qop. Each variant hashes login:realm:password
 * and method:uri with MD5, then hashes those results with the nonce, and for qop also with the
 * nonce count and a fresh client nonce.
 */
package com.torberex.gma.vm;

import com.torberex.gma.core.android.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;

public class HttpDigestAuthentication extends HttpAuthentication {
	private String mAuthType = null;

	/**
	 * Set by computeCredentials just before computeQopAuthResponse reads it; it stays null until
	 * the first qop challenge.
	 */
	private String mCnonce = null;
	/**
	 * Incremented once per computeCredentials call on a qop challenge, so the first request from
	 * an instance sends count 1.
	 */
	private int mNoncecount = 0;

	/**
	 * Filled by parseServerChallenge, with trimmed parameter names such as realm, nonce, qop,
	 * opaque and algorithm as keys.
	 */
	private HashMap<String,String> mChallengeData = null;

	public HttpDigestAuthentication(String uri, String login, String password) {
		super(uri, login, password);
		Log.v( "public HttpDigestAuthentication(uri='", uri, "', login='", login, "', password='", "***", "')" );
		mAuthType = "Digest";
		mChallengeData = new HashMap<String,String>();
	}

	public String getAuthenticationType() {
		return mAuthType;
	}

	public boolean areCredentialsValid() {
		Log.v( "public boolean areCredentialsValid()" );
		return ((mLogin != null) &&
		        (mLogin.length() != 0) &&
		        (mPassword != null) &&
		        (mPassword.length() != 0) &&
		        (mServerString != null) &&
		        (mServerString.length() != 0));
	}

	private String buildCnonce() {
		Log.v( "private String buildCnonce()" );
		SecureRandom rand = new SecureRandom();
		StringBuffer strBuf = new StringBuffer();
		// Each hex chunk is one to eight characters long, and the loop runs while the length is at
		// most 8. The result therefore has at least nine characters, and two full eight-digit
		// chunks give sixteen.
		while( strBuf.length() <= 8) {
			strBuf.append( Integer.toHexString( rand.nextInt()));
		}
		return( strBuf.toString() );
	}

	private String buildNonceCount() {
		Log.v( "private String buildNonceCount()" );
		String nc =  Integer.toHexString( mNoncecount );
		// Left-pads to eight hex digits: a count of 1 becomes 00000001, and 26 becomes 0000001a.
		while( nc.length() < 8 ) {
			nc = "0"+nc;
		}
		return( nc );
	}
	
	private void parseServerChallenge() throws ComHttpException {
		Log.v( "private void parseServerChallenge()" );
		if( mServerString.length() == 0) {
			throw new ComHttpException(ComHttpException.COM_HTTP_RUNTIME_ERROR, "Invalid server digest challenge");
		}

		// skip the authentication type
		String challengeData = mServerString.substring( mServerString.indexOf(' ')+1 ).trim();
		String[] arrayServerStringEntry = challengeData.split(",");
		for( String entry : arrayServerStringEntry) {
			// Only the first equals sign splits an entry, so a value containing '=' keeps it, and
			// entries without one are skipped. For Digest realm="r", nonce="n1" the map gets
			// realm=r and nonce=n1.
			if( entry.indexOf("=") >= 0 ) {
				String key = entry.substring( 0, entry.indexOf("=") );
				String value = entry.substring( entry.indexOf("=")+1);
				mChallengeData.put( key.trim(), value.replaceAll("\"", "").trim() );
			}
		}

		if( mChallengeData.get("realm") == null ) {
			throw new ComHttpException(ComHttpException.COM_HTTP_RUNTIME_ERROR, "Invalid server digest challenge");
		}
		// A realm set by the caller wins over the challenge's, yet the challenge must still carry
		// one.
		if( mRealm == null || mRealm.length() == 0 ) {
			mRealm = mChallengeData.get("realm");
		}

		if( mChallengeData.get("nonce") == null ) {
			throw new ComHttpException(ComHttpException.COM_HTTP_RUNTIME_ERROR, "Invalid server digest challenge : nonce missing");
		}

		return;
	}
	
	private String computeDigest( String[] arrayToDigest ) throws ComHttpException {
		Log.v( "private String computeDigest(arrayToDigest='", arrayToDigest, "')" );
		String digest = null;

		try {
			MessageDigest digester = MessageDigest.getInstance( "MD5" );
			// Parts are joined with colons before hashing, so {a,b} digests a:b; the array needs
			// at least one element.
			StringBuilder toDigestBuilder = new StringBuilder( arrayToDigest[0] );
			for( int i=1; i < arrayToDigest.length; ++i ) {
				toDigestBuilder.append( ':' ).append( arrayToDigest[i] );
			}
			digester.update( toDigestBuilder.toString().getBytes() );  
	        byte[] digestBytes = digester.digest();  
	        StringBuilder digestBuilder = new StringBuilder();
	          
	        for( byte b : digestBytes )  
	        {  
	        	// Masking with 0xff stops negative bytes from printing as sign-extended values.
	        	// Two lowercase hex digits per byte turn MD5's 16 bytes into 32 characters.
	        	digestBuilder.append( String.format("%02x", b & 0xff) );
	        }  
	          
	        digest = digestBuilder.toString();
		} catch ( NoSuchAlgorithmException e ) {
			throw new ComHttpException(ComHttpException.COM_HTTP_RUNTIME_ERROR, "Invalid digest algorithm " + e.getMessage());
		}
		return digest;
	}
	
	private String computeQopAuthResponse() throws ComHttpException {
		Log.v( "private String computeQopAuthResponse()" );
		Log.e("[VM] ServerString:", mServerString );
		Log.e( String.format( "method=\"%s\"\nuri=\"%s\"\nrealm=\"%s\"\nusername=\"%s\"\npassword=\"%s\"\nqop=\"auth\"\nnc=\"%s\"\ncnonce=\"%s\"\nnonce=\"%s\"\n",
		    this.mHttpMethod, this.mUri, this.mRealm, "***", "***", buildNonceCount(), "***", "***"));
        String[] arrayA1 = { this.mLogin,this.mRealm, this.mPassword }; 
		String HA1 = computeDigest( arrayA1  );
        Log.e( String.format("A1=%s:%s:%s", "***", this.mRealm, "***") );
		Log.e( String.format( "HA1=%s","***" ));

		String[] arrayA2 = { this.mHttpMethod, this.mUri };
		String HA2 = computeDigest( arrayA2 );
        Log.e( String.format("A2=%s:%s", this.mHttpMethod, this.mUri) );
		Log.e( String.format( "HA2=%s",HA2 ));
		
        // The qop=auth response is the MD5 of HA1:nonce:nc:cnonce:auth:HA2, with nc formatted the
        // same way as in the header.
        String[] arrayResponse = { HA1, mChallengeData.get("nonce"), buildNonceCount(), mCnonce, "auth", HA2 };
        String rv = computeDigest( arrayResponse );
        Log.e( String.format("RC=%s:%s:%s:%s:%s:%s", "***", "***", buildNonceCount(), "***", "auth", HA2) );
		Log.e( String.format( "compareto=\"%s\"","***" ));
        return rv;
	}

	private String computeQopAuthIntResponse() {
		Log.v( "private String computeQopAuthIntResponse()" );
		Log.i("HttpDigestAuthentication.computeQopAuthIntResponse ", " return nothing");
		return "";
	}

	private String computeResponse() throws ComHttpException {
		Log.v( "private String computeResponse()" );
		String[] arrayA1 = { this.mLogin,this.mRealm, this.mPassword }; 
		String HA1 = computeDigest( arrayA1  );

		String[] arrayA2 = { this.mHttpMethod, this.mUri };
		String HA2 = computeDigest( arrayA2 );
		
        // Without qop, the response is the MD5 of HA1:nonce:HA2.
        String[] arrayResponse = { HA1, mChallengeData.get("nonce"), HA2 };
        return computeDigest( arrayResponse );
	}

	public String computeCredentials() throws ComHttpException {
		Log.v( "public String computeCredentials()" );
		if (( mLogin == null ) ||
				( mPassword == null ) ||
				( mServerString == null )) {
			Log.e("[VM] HttpAuthentication.computeCredentials ", "Invalid login, password or server challenge");
		    throw new ComHttpException(ComHttpException.COM_ERROR_OPERATION_FAILED, "Invalid login, password or server challenge" );
		}

		// Runs before the header is built because it may replace mRealm. Its exceptions are raised
		// outside the try below, so they reach the caller.
		parseServerChallenge();
		String headerValue = "Digest ";

		headerValue += "username=\"" + this.mLogin + "\", ";
		
		headerValue += "realm=\"" + this.mRealm + "\", ";

		headerValue += "nonce=\"" + mChallengeData.get( "nonce" ) + "\", ";

		headerValue += "uri=\"" + this.mUri + "\", ";
		
		String response = null;
		String qopOpt = mChallengeData.get("qop");
		try {
			if( qopOpt != null ) {
				mCnonce = buildCnonce();
				mNoncecount ++;
				// auth-int is chosen only when the list holds exactly that one value; any other
				// value goes to the auth branch.
				String[] qopValues = qopOpt.split(", ");
				String qopstr = "-";
				if( qopValues.length == 1 && qopValues[0].compareTo("auth-int") == 0 ) {
					response = computeQopAuthIntResponse();
					qopstr = ", qop=auth-int";
				} else {
					response = computeQopAuthResponse();
					qopstr = ", qop=auth";
				}
				headerValue += "response=\"" + response + "\"";
				if( mChallengeData.get("opaque") != null ) {
					headerValue += ", opaque=\"" + mChallengeData.get("opaque") + "\"";
				}
				headerValue += qopstr;
				headerValue += ", nc=" + buildNonceCount();
				headerValue += ", cnonce=\"" + mCnonce + "\"";
				if( mChallengeData.get("algorithm") != null ) {
					headerValue += ", algorithm=\"" + mChallengeData.get("algorithm") + "\"";
				}
			} else {
				response = computeResponse();
				headerValue += "response=\"" + response + "\"";
			}
		}
		catch( ComHttpException che ){
			Log.e("[VM] HttpDigestAuthentication.computeCredentials ", "Could not compute challenge response ");
			headerValue = null;
			return headerValue;
		}	
		Log.e("[VM] Header:[","***","]");
		return headerValue;
	}
}
