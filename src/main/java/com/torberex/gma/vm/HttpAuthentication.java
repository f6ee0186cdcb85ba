/*
 * Holds the credentials, request URI, realm, HTTP method and server challenge string for one HTTP
 * authentication, and turns them into an Authorization header value. The caller fills the fields
 * through the setters and then calls computeCredentials. That method picks a Basic or Digest
 * subclass from the text of the server challenge, copies the needed fields into it and returns
 * that subclass's result. Both subclasses read the protected fields directly.
 */
package com.torberex.gma.vm;

import com.torberex.gma.core.android.Log;

public class HttpAuthentication {

	/**
	 * Only this class's getter reads it. Each subclass declares its own private field of the same
	 * name and overrides the getter, so a plain instance reports Anonymous.
	 */
	private String mAuthType = null;

	protected String mServerString = null;
	protected String mLogin = null;
	protected String mPassword = null;
	protected String mRealm = null;
	protected String mUri = null;
	protected String mHttpMethod = null;

	public HttpAuthentication(String uri, String login, String password) {
		Log.v( "public HttpAuthentication(uri='", uri, "', login='", login, "', password='", "***", "')" );
		mAuthType = "Anonymous";
		this.mLogin = login;
		this.mPassword = password;
		this.mUri = uri;
	}

	public String getAuthenticationType() {
		return mAuthType;
	}

	public void setUri(String uri){
		Log.v( "public void setRenderingBaseUri(uri='", uri, "')" );
		this.mUri = uri;
	}
	public String getUri(){
		return mUri;
	}
	

	public void setServerString(String serverStr){
		Log.v( "public void setServerString(serverStr='", serverStr, "')" );
		mServerString = serverStr;
	}
	public String getServerString(){
		return mServerString;
	}
	
	public void setLogin( String login ) {
		Log.v( "public void setLogin(login='", login, "')" );
		mLogin = login;
	}
	public String getLogin() {
		return( mLogin );
	}

	public void setPassword( String pass ) {
		Log.v( "public void setPassword(pass='", "***", "')" );
		mPassword = pass;
	}
	public String getPassword() {
		return( mPassword );
	}


	public void setRealm( String realm ) {
		Log.v( "public void setRealm(realm='", realm, "')" );
		mRealm = realm;
	}

	public String getRealm() {
		return( mRealm );
	}
	
	public void setHttpMethod( String method ) {
		Log.v( "public void setHttpMethod(method='", method, "')" );
		mHttpMethod = method;
	}

	public String getHttpMethod() {
		return( mHttpMethod );
	}

	/**
	 * This is stricter than computeCredentials: empty strings fail here, while computeCredentials
	 * only rejects nulls.
	 */
	public boolean areCredentialsValid() {
		Log.v( "public boolean areCredentialsValid()" );
		return (( mLogin != null ) &&
		        ( mLogin.length() != 0 ) &&
		        ( mPassword != null ) &&
		        ( mPassword.length() != 0) &&
		        ( mServerString != null ) &&
		        ( mServerString.length() != 0 ));
	}

	public String computeCredentials() throws ComHttpException {
		Log.v( "public String computeCredentials()" );
		if (( mLogin == null ) || ( mPassword == null ) || ( mServerString == null )) {
			Log.e("[VM] HttpAuthentication.computeCredentials ", "Invalid login, password or server challenge");
		    throw new ComHttpException(ComHttpException.COM_ERROR_OPERATION_FAILED, "Invalid login, password or server challenge");
		}

		// Basic is tested first, so a challenge string containing both words gets Basic. Apart
		// from the constructor arguments, only the realm is carried over, because the Basic header
		// does not use the challenge.
		if( mServerString.contains( "Basic" ) ) {
			HttpBasicAuthentication lHttpBasicAuthentication = new HttpBasicAuthentication( this.mUri, this.mLogin, this.mPassword );
			lHttpBasicAuthentication.setRealm(mRealm);
			return lHttpBasicAuthentication.computeCredentials();
		}
		
		// Digest needs the full challenge string for its nonce, and the HTTP method to hash
		// together with the URI.
		if( mServerString.contains( "Digest" ) ) {
			HttpDigestAuthentication lHttpDigestAuthentication = new HttpDigestAuthentication( this.mUri, this.mLogin, this.mPassword );
			lHttpDigestAuthentication.setServerString(mServerString);	
			lHttpDigestAuthentication.setRealm(mRealm) ;
			lHttpDigestAuthentication.setHttpMethod( mHttpMethod );
			return lHttpDigestAuthentication.computeCredentials();
		}

		// When the challenge names neither scheme, callers receive null rather than an exception.
		return null;
	}

}
