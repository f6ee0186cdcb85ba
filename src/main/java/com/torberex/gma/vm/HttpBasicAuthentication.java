/*
 * Builds an HTTP Basic Authorization header value from the inherited login and password, without
 * using the server challenge.
 */
package com.torberex.gma.vm;

import android.util.Base64;

import com.torberex.gma.core.android.Log;

public class HttpBasicAuthentication extends HttpAuthentication {

	private String mAuthType = null;
	
	public HttpBasicAuthentication( String uri, String login, String password ) {
		super(uri, login, password);
		Log.v( "public HttpBasicAuthentication(uri='", uri, "', login='", login, "', password='", "***", "')" );
		mAuthType = "Basic";
	}

	public String getAuthenticationType() {
		return mAuthType;
	}

	/**
	 * Unlike the base class, this check does not require a server challenge string.
	 */
	public boolean areCredentialsValid() {
		Log.v( "public boolean areCredentialsValid()" );
		return (( mLogin != null ) &&
		        ( mLogin.length() != 0 ) &&
		        ( mPassword != null ) &&
		        ( mPassword.length() != 0 ));
	}

	public String computeCredentials() throws ComHttpException {
		Log.v( "public String computeCredentials()" );
		String headerValue = "Basic ";
		if (( mLogin == null ) || ( mPassword == null )) {
			Log.e("[VM] HttpAuthentication.computeCredentials ", "Invalid login or password");
			throw new ComHttpException( ComHttpException.COM_ERROR_OPERATION_FAILED, "Invalid login or password" );
		}
		// For login u and password p, the text u:p encodes to dTpw, giving the header value Basic
		// dTpw. NO_WRAP keeps the Base64 text on one line, so the header holds no line break.
		String credential = mLogin + ":" + mPassword;
		headerValue += Base64.encodeToString(credential.getBytes(), Base64.NO_WRAP);
		return headerValue;
	}
}
