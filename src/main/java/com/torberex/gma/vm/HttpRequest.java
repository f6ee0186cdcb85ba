package com.torberex.gma.vm;

import com.torberex.gma.core.android.Log;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Class HttpRequest used as webservice COM Class<br/>
 * Hold all the request informations for the COM webservice API
 */
public class HttpRequest implements Callable<ComHttpException> {
	/**
	 * Shared by all instances. It is created on the first getAsyncResponse call and is not shut
	 * down in this class.
	 */
	private static ExecutorService pool = null;

	private static final int RequestNoWait = 0;
	/**
	 * RequestNoWait means no request is pending. Each do*Request sets RequestWait only after the
	 * request is sent, and getResponse or getAsyncResponse set it back once the response is taken
	 * or fails. While it is RequestWait, new requests fail with -15558.
	 */
	private AtomicInteger state = new AtomicInteger(RequestNoWait);
	private static final int RequestWait = 1;
	private Future<ComHttpException> future = null;

	/** Real http connection */
	private HttpURLConnection mHttpConnection = null;
	/** HttpAuthentication object used by the COM API */
	private HttpAuthentication mHttpAuth = null;

	/** internal url */
	private URL mUrl = null;
	/** current method */
	private String mMethod = null;

	/** http connection timeout */
	private int mConnectTimeout = 0;
	/** http connection read timeout */
	private int mReadTimeout = 0;

	/** headers */
	private HashMap<String, ArrayList<String>> mHeaders = null; // contains all the headers set

	/** max size of the Response */
	private int mMaxResponseLength = -1;
	/** autoreply to http request needs redirection */
	private boolean mAutoReply = true;
	/** charset used on request mime-type */
	private String mUserDefinedCharset = null;
	/** mime-type used for request */
	private String mUserDefinedContentType = null;

	/**
     * Constructor for webservice COM API
     */
    protected HttpRequest(String myUrl) throws ComHttpException {
        Log.v("protected HttpRequest(myUrl='",myUrl,"')");
		mUrl = validateURL(myUrl);

		mMethod = "GET";
		// By default, Charset is not set and Content type not specified

		// headers
		mHeaders = new HashMap<String, ArrayList<String>>();
	}

	/**
	 * This method releases the resources used by the class.
	 */
	public void destroying() {
        Log.v("public void destroying()");

        // Interrupts pending asynchronous processing. mHttpConnection is not disconnected here.
        if (future != null) {
            future.cancel(true);
            future = null;
        }
	}

    /**
     * Escapes '%' signs that do not start a valid %XX sequence, then accepts only http and https
     * URLs. A null URL gives -15548 with a message. An unparsable URL or another scheme gives
     * -15548 without one.
     */
    private URL validateURL(String myUrl) throws ComHttpException {
        Log.v("private URL validateURL(myUrl='",myUrl,"')");

        String validateURL = "";
        if (myUrl == null) {
            throw new ComHttpException(ComHttpException.COM_BAD_URI,"The url cannot be null");
        }
        // Only a '%' after index 0 starts the rewrite, and the loop stops at the first index that
        // is not positive. Text between '%' signs is copied unchanged.
        final int posPercent = myUrl.indexOf('%');
        if (posPercent > 0) {
            final String urlEncodedPattern = "%[a-fA-F0-9]{2}";
            StringBuilder sbValidatedUrl = new StringBuilder();
            sbValidatedUrl.append(myUrl.substring(0, posPercent));
            int currIndex = posPercent;
            for (int prevPosPercent = posPercent; prevPosPercent > 0; prevPosPercent = myUrl.indexOf('%', prevPosPercent + 1)) {
                if (prevPosPercent != currIndex) {
                    sbValidatedUrl.append(myUrl.substring(currIndex, prevPosPercent));
                    currIndex = prevPosPercent;
                }
                String charToValidate = "";
                // Takes the '%' and the two characters after it, or whatever is left when fewer
                // than two follow.
                if (prevPosPercent + 1 < myUrl.length() && (prevPosPercent + 2 < myUrl.length())) {
                    charToValidate = myUrl.substring(prevPosPercent, prevPosPercent + 3);
                } else {
                    charToValidate = myUrl.substring(prevPosPercent);
                }
                // A '%' within the two characters starts the next chunk, so the chunk ends before it.
                if (charToValidate.indexOf('%', 1) > 0) {
                    charToValidate = charToValidate.substring(0, charToValidate.indexOf('%', 1));
                }
                if (charToValidate.matches(urlEncodedPattern)) {
                    sbValidatedUrl.append(charToValidate);
                } else {
                    try {
                        sbValidatedUrl.append(URLEncoder.encode(charToValidate, "UTF-8"));
                    } catch (UnsupportedEncodingException uee) {
                        Log.e("[VM] HttpRequest.validateURL ", uee.getMessage());
                        Log.e("[VM] HttpRequest.validateURL ", stackTraceToString(uee));
                        throw new ComHttpException(ComHttpException.COM_CHARSET_RUNTIME_ERROR, uee.getMessage());
                    }
                }
                // Moves past the original chunk, whose length is the same whether it was kept or
                // encoded.
                currIndex = currIndex + charToValidate.length();
            }
            if (currIndex < myUrl.length()) {
                sbValidatedUrl.append(myUrl.substring(currIndex));
            }
            validateURL = sbValidatedUrl.toString();
        } else {
            validateURL = myUrl;
        }
        try {
            final URL url = new URL(validateURL);
            if ((url.getProtocol().compareTo("http") != 0) && (url.getProtocol().compareTo("https") != 0)) {
                throw new ComHttpException(ComHttpException.COM_BAD_URI);
            }
            return url;
        } catch (MalformedURLException mue) {
            Log.e("[VM] HttpRequest.validateURL ", mue.getMessage());
            throw new ComHttpException(ComHttpException.COM_BAD_URI);
        }
    }

    /**
     * Returns an unconnected connection set to GET with redirects followed. configureConnection
     * then applies the real settings.
     */
    private HttpURLConnection createNewConnection (URL myUrl) throws IOException, ProtocolException {

		HttpURLConnection httpConnection = null;
		if (myUrl.getProtocol().compareTo("https") == 0) {
			httpConnection = (HttpsURLConnection)myUrl.openConnection();
		}
		else {
			httpConnection = (HttpURLConnection)myUrl.openConnection();
		}
		httpConnection.setRequestMethod("GET");
		httpConnection.setInstanceFollowRedirects(true);

        return httpConnection;
	}

    /**
     * Only the frames are listed, one per line, with no message or cause.
     */
    private String stackTraceToString(Throwable e) {
        Log.v("private String stackTraceToString(e='",e,"')");
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement element : e.getStackTrace()) {
			sb.append(element.toString());
			sb.append("\n");
		}
		return sb.toString();
	}

	private void displayHeader( HttpURLConnection connection ) {
        Log.v("private void displayHeader(connection='",connection,"')");
        Map<String, List<String>> reqProp = connection.getRequestProperties();
		Set<String> reqKeys = reqProp.keySet();
		Iterator<String> itKeys = reqKeys.iterator();
		String name = null;
		List<String> values = null;
		String value = "";
		int countHeader = 1;
		while (itKeys.hasNext()) {
			value = "";
			name = itKeys.next();
			values = reqProp.get(name);
			for (int i=0; i<values.size(); i++) {
				value += " : "+values.get(i);
			}
			Log.e("[VM] HttpRequest ", "header "+(countHeader)+" = "+name+"/"+value);
			countHeader++;
		}
		return;
	}

	private void DisplayServerCertificates( HttpURLConnection connection ) {
        Log.v("private void DisplayServerCertificates(connection='",connection,"')");
        // Display Certificate

		String proto = connection.getURL().getProtocol();
		// getServerCertificates throws IllegalStateException before the connection is established.
		// That is logged, not thrown.
		if (proto.compareToIgnoreCase("https") == 0) {
			HttpsURLConnection httpsConnection = (HttpsURLConnection)connection;
			try {
				Log.e("[VM] HttpRequest.DisplayServerCertificates ", "Cipher Suite : " + httpsConnection.getCipherSuite());
				Certificate[] serverCertif = httpsConnection.getServerCertificates();
				for (int i=0; i<serverCertif.length; i++) {
					Certificate certif = serverCertif[i];
					Log.e("[VM] HttpRequest.DisplayServerCertificates ", "Certificate num "+(i));

					Log.e("[VM] HttpRequest.DisplayServerCertificates ", "Certificate type : "+(certif.getType()));
					Log.e("[VM] HttpRequest.DisplayServerCertificates ", "Certificate hashCode : "+(certif.hashCode()));
					Log.e("[VM] HttpRequest.DisplayServerCertificates ", "Certificate PublicKey algorithm: "+(certif.getPublicKey().getAlgorithm()));
					Log.e("[VM] HttpRequest.DisplayServerCertificates ", "Certificate PublicKey format : "+(certif.getPublicKey().getFormat()));
				}
			} catch (IllegalStateException ise) {
				Log.e("[VM] HttpRequest.DisplayServerCertificate ", "IllegalStateException : the connection may not be initialized, could not display the used certificates");
				Log.e("[VM] HttpRequest.DisplayServerCertificate ", ise.getMessage());
				Log.e("[VM] HttpRequest.DisplayServerCertificate ", stackTraceToString(ise));
			} catch (SSLPeerUnverifiedException spue) {
				Log.e("[VM] HttpRequest.DisplayServerCertificate ", "SSLPeerUnverifiedException : the peer's identity may have not been verified");
				Log.e("[VM] HttpRequest.DisplayServerCertificate ", spue.getMessage());
				Log.e("[VM] HttpRequest.DisplayServerCertificate ", stackTraceToString(spue));
			}
		}
		else {
			Log.e("[VM] HttpRequest.DisplayServerCertificate ", "Not an HTTPS connection");
		}
	}

	private void DisplayLocalCertificates( HttpsURLConnection connection ) {
        Log.v("private void DisplayLocalCertificates(connection='",connection,"')");
        // Display Certificate

		String proto = connection.getURL().getProtocol();
		if (proto.compareToIgnoreCase("https") == 0) {
			HttpsURLConnection httpsConnection = connection;
			try {
				Log.e("[VM] HttpRequest.DisplayLocalCertificates ", "Cipher Suite : " + httpsConnection.getCipherSuite());
				Certificate[] localCertif = httpsConnection.getLocalCertificates();
				if( localCertif != null )
				{
					for (int i=0; i<localCertif.length; i++) {
						Certificate certif = localCertif[i];
						Log.e("[VM] HttpRequest.DisplayLocalCertificates ", "Certificate num "+(i));

						Log.e("[VM] HttpRequest.DisplayLocalCertificates ", "Certificate type : "+(certif.getType()));
						Log.e("[VM] HttpRequest.DisplayLocalCertificates ", "Certificate hashCode : "+(certif.hashCode()));
						Log.e("[VM] HttpRequest.DisplayLocalCertificates ", "Certificate PublicKey algorithm: "+(certif.getPublicKey().getAlgorithm()));
						Log.e("[VM] HttpRequest.DisplayLocalCertificates ", "Certificate PublicKey format : "+(certif.getPublicKey().getFormat()));
					}

				}
				else {
					Log.e("[VM] HttpRequest.DisplayLocalCertificates ", "No local certificate have been used");
				}
			} catch (IllegalStateException ise) {
				Log.e("[VM] HttpRequest.DisplayLocalCertificate ", "IllegalStateException : the connection may not be initialized, could not display the used certificates");
				Log.e("[VM] HttpRequest.DisplayLocalCertificate ", ise.getMessage());
				Log.e("[VM] HttpRequest.DisplayLocalCertificate ", stackTraceToString(ise));
			}
		}
		else {
			Log.e("[VM] HttpRequest.DisplayLocalCertificate ", "Not an HTTPS connection");
		}
	}


	/**
	 * Factory method for generating a HttpRequest through VM. strUrl parameter
	 * cannot be null (if null a ComHttpException is thrown)
	 *
	 * @throws ComHttpException
	 */
    public static HttpRequest create(String strUrl) throws ComHttpException {
        Log.v("public HttpRequest create(strUrl='",strUrl,"')");
		HttpRequest httpReq = null;
		// A null URL is refused before construction with -15548. Runtime failures during
		// construction become -15599.
		if (strUrl == null) {
			Log.e("[VM] HttpRequest.create ", "URL cannot be null");
			throw new ComHttpException(ComHttpException.COM_BAD_URI);
		}
		try {
			httpReq = new HttpRequest(strUrl);
		} catch (ComHttpException che)	{
			throw che;
		} catch (Exception e) { // RuntimeException put to 15599
			Log.e("[VM] HttpRequest.create ", e.getMessage());
			throw new ComHttpException(ComHttpException.COM_ERROR_INTERNAL);
		}
		return httpReq;
	}

    /**
     * Applies method, redirect policy, timeouts and user headers to a fresh connection. Callers
     * set Content-Type, Content-Length and Authorization afterwards, so those win over user
     * values. Any failure becomes -15549.
     */
    private HttpURLConnection configureConnection(HttpURLConnection httpConnection) throws ComHttpException {
		try	{
			// 1) set request method
			httpConnection.setRequestMethod(mMethod);
			// 1rst redirection setting
			if ((mMethod.compareTo("GET") == 0) || (mMethod.compareTo("HEAD") == 0)) {
				httpConnection.setInstanceFollowRedirects(mAutoReply);
			}
			if ((mMethod.compareToIgnoreCase("POST") == 0) || (mMethod.compareTo("PUT") == 0)) {
				// default setting for POST or PUT
				httpConnection.setDoOutput(true);
			}
			else if (mMethod.compareTo("GET") == 0) {
				// default setting for GET
				httpConnection.setDoInput(true);
			}

			httpConnection.setConnectTimeout(mConnectTimeout);
			httpConnection.setReadTimeout(mReadTimeout);
			// 3) headers processing
			// Get Fields keys
			Set<String> keySet = mHeaders.keySet();
			// Get the keysIterator
			Iterator<String> itKey = keySet.iterator();
			String key = null;
			String value = null; // headers always a String separated by comas.
			ArrayList<String> valueList = null;

			while (itKey.hasNext()) {
				// Several values for one name are joined with commas, so ["a", "b"] gives "a,b".
				// setRequestProperty replaces any earlier value for that name.
				StringBuilder valueBuilder = new StringBuilder();
				key = itKey.next();
				valueList = mHeaders.get(key);
				for (int i=0; i<valueList.size(); i++) {
					valueBuilder.append(valueList.get(i));
					if ((i+1) < valueList.size())
						valueBuilder.append(',');
				}
				value = valueBuilder.toString();
				httpConnection.setRequestProperty(key, value);
			}
		}
		catch (Exception e)	{
			Log.e("[VM] HttpRequest.configureConnection ", e.getMessage());
			Log.e("[VM] HttpRequest.configureConnection ", stackTraceToString(e));
			throw new ComHttpException(ComHttpException.COM_HTTP_RUNTIME_ERROR, e.getMessage());
		}

		return httpConnection;
	}

	/**
	 * Change the request method to set. The request method will be set when
	 * connecting.
	 * Http method accepted: GET,POST,PUT,HEAD,DELETE
	 *
	 * @param httpMethod
	 *            the new value for Request method value, not case-sensitive, not null
	 */
    public void setMethod(String httpMethod) throws ComHttpException {
        Log.v("public void setMethod(httpMethod='",httpMethod,"')");
        if (httpMethod == null) {
			Log.e("[VM] HttpRequest.setMethod ", "Method parameter cannot be null");
			throw new ComHttpException(ComHttpException.COM_INVALID_PARAMETERS);
		}
		if ((httpMethod.compareToIgnoreCase("POST") != 0) &&
			(httpMethod.compareToIgnoreCase("PUT") != 0) &&
			(httpMethod.compareToIgnoreCase("GET") != 0) &&
			(httpMethod.compareToIgnoreCase("HEAD") != 0) &&
			(httpMethod.compareToIgnoreCase("DELETE") != 0) ) {
			Log.e("[VM] HttpRequest.setMethod ", httpMethod+" is not supported");
			throw new ComHttpException(ComHttpException.COM_STREAM_UNSUPPORTED);
		}
		else {
			mMethod = httpMethod.toUpperCase(Locale.getDefault());
		}
	}

	/**
	 * Set the additional header fields of the request before use. When a
	 * header has been previously set, the new value is added to the previous
	 * ones. Content-Type is set using Charset attribute and content-type method.
	 *
	 * @param name
	 *            the new HttpRequest header name to add
	 * @param value
	 *            the new HttpRequest header value to add
	 */
    public void setHeader(String name, String value) throws ComHttpException {
        Log.v("public void setHeader(name='",name,"', value='",value,"')");
		// Only Content-Type, Content-Length and Transfer-Encoding are matched ignoring case.
		// Other names are map keys compared exactly, so "Accept" and "accept" are sent as separate
		// headers.
		if (name == null) {
			Log.e("[VM] HttpRequest.setHeader ", "name parameter cannot be null");
			throw new ComHttpException(ComHttpException.COM_INVALID_PARAMETERS);
		}
		if (value == null) {
			Log.e("[VM] HttpRequest.setHeader ", "value parameter cannot be null");
			throw new ComHttpException(ComHttpException.COM_INVALID_PARAMETERS);
		}
		// Content-Type is redone using Charset attribute.
		if (name.compareToIgnoreCase("Content-Type") == 0) {
			// Content-Type is kept out of mHeaders and written by each request method, with the
			// charset appended. A later call replaces it instead of adding to it.
			mUserDefinedContentType = value;
		}
		else if (name.compareToIgnoreCase("Content-Length") == 0) {
			Log.e("[VM] HttpRequest.setHeader ", "Content-Length cannot be set");
			throw new ComHttpException(ComHttpException.COM_HTTP_RUNTIME_ERROR, "Content-Length cannot be set");
		}
		else if (name.compareToIgnoreCase("Transfer-Encoding") == 0) {
			Log.e("[VM] HttpRequest.setHeader ", "Transfer-Encoding cannot be set");
			throw new ComHttpException(ComHttpException.COM_HTTP_RUNTIME_ERROR, "Transfer-Encoding cannot be set");
		}
		else {
			// DO NOT REMOVE PREVIOUS HEADERS
			ArrayList<String> values = mHeaders.get(name);
			// Values accumulate. Setting one name twice sends both values, comma-joined.
			if( values != null )
				values.add(value);
			else {
				values = new ArrayList<String>();
				values.add(value);
			}
			mHeaders.put(name, values);
		}
	}

	/**
	 * Remove the additional header fields of the request before use.
	 *
	 * @param name
	 *            the header name of the HttpRequest to remove
	 */
    public void removeHeader(String name) throws ComHttpException {
        Log.v("public void removeHeader(name='",name,"')");
		if (name == null) {
			Log.e("[VM] HttpRequest.removeHeader ", "name parameter cannot be null");
			throw new ComHttpException(ComHttpException.COM_INVALID_PARAMETERS);
		}
		// Content-Type is cleared, Content-Length and Transfert-Encoding are refused even for
		// removal, and other names are removed by exact spelling.
		if (name.compareToIgnoreCase("Content-Type") == 0) {
			mUserDefinedContentType = null;
		}
		else if (name.compareToIgnoreCase("Content-Length") == 0) {
			Log.e("[VM] HttpRequest.setHeader ", "Content-Length cannot be removed");
			throw new ComHttpException(ComHttpException.COM_HTTP_RUNTIME_ERROR, "Content-Length cannot be removed");
		}
		else if (name.compareToIgnoreCase("Transfert-Encoding") == 0) {
			Log.e("[VM] HttpRequest.setHeader ", "Transfert-Encoding cannot be removed");
			throw new ComHttpException(ComHttpException.COM_HTTP_RUNTIME_ERROR, "Transfert-Encoding cannot be removed");
		}
		else
			mHeaders.remove(name);
	}

	/**
	 * Clear the additional header fields of the request before use. All previously
	 * headers set with setHeader are removed.
	 *
	 */
    public void clearHeaders() {
        Log.v("public void clearHeaders()");
        // Charset and authentication are kept.
        mUserDefinedContentType = null;
		mHeaders.clear();
	}

	/**
	 * Set the Charset value used in HTTP request Content-Type header. Charset
	 * is not set by default. If it is not set, then no Charset is added to the
	 * Content-Type header.
	 *
	 * @param charset
	 */
    public void setCharset(final String charset) { // can be null
        Log.v("public void setCharset(charset='",charset,"')");
        // Null means no charset parameter. For doTextRequest it also selects ISO-8859-1 for the
        // body. The name is not checked until a request is sent.
        mUserDefinedCharset = charset;
	}

	/**
	 * Set the Authentication information for current HttpRequest
	 *
	 * @param login
	 *            login value for HTTP authentication
	 * @param password
	 *            password value for HTTP authentication
	 * @param scheme
	 *            scheme value for HTTP authentication (Basic, Digest or
	 *            Anonymous)
	 * @param realm
	 */
    public void setAuthentication(String login, String password, String scheme, String realm) throws ComHttpException {

		// Login and password must be non-empty, otherwise -15535.
		if ((login == null) || (login.length() == 0)) {
			Log.e("[VM] HttpRequest.setAuthentication ", "login cannot be null or empty");
			throw new ComHttpException(ComHttpException.COM_INVALID_PARAMETERS);
		}
		if ((password == null) || (password.length() == 0)) {
			Log.e("[VM] HttpRequest.setAuthentication ", "password cannot be null or empty");
			throw new ComHttpException(ComHttpException.COM_INVALID_PARAMETERS);
		}

		// ignore case
		if (scheme == null) {
			scheme = "";
		}
		// The scheme is read only when no authentication object exists yet, including one created
		// from a 401 challenge. After that the scheme argument is ignored, and only login,
		// password and realm change. With no object, a null or unknown scheme fails with -15555
		// and sets nothing.
		if (mHttpAuth == null) {
			// The path without query is only a starting URI. Each request replaces it with path
			// plus query.
			String uri = mUrl.getPath();
			if (scheme.compareToIgnoreCase("Basic") == 0) {
				mHttpAuth = new HttpBasicAuthentication(uri,null,null);
			}
			else if (scheme.compareToIgnoreCase("Digest") == 0) {
				mHttpAuth = new HttpDigestAuthentication(uri,null,null);
			}
			else if (scheme.compareToIgnoreCase("Anonymous") == 0) {
				mHttpAuth = new HttpAuthentication(uri,null,null);
			}
			else	{
				Log.e("[VM] HttpRequest.setAuthentication ","Unsupported scheme");
				throw new ComHttpException(ComHttpException.COM_STREAM_UNSUPPORTED);
			}
		}
		mHttpAuth.setLogin(login);
		mHttpAuth.setPassword(password);
		mHttpAuth.setRealm(realm);
	}

	/**
	 * Remove the Authentication scheme of the request and reset login,
	 * password, scheme and realm
	 *
	 */
    public void clearAuthentication() {
        Log.v("public void clearAuthentication()");
        // Also drops an Authorization header added with setHeader under that exact spelling.
        mHeaders.remove("Authorization");
		mHttpAuth = null;
	}

	/**
	 * Sets the "http.keepAlive" system property.
	 *
	 * @param keep
	 *            indicates if the connection should be kept.
	 */
    public void setKeepConnection(final boolean keep)
	{
        Log.v("public void setKeepConnection(keep='",keep,"')");
        // This is a process-wide system property, so it affects every HttpURLConnection in the
        // process, not only this request.
        System.setProperty("http.keepAlive", keep ? "true" : "false");
	}

	/**
	 * This method sets the socket timeout of the request to the specific value.
	 *
	 * @param time
	 *            the specified time in seconds. A negative value means no
	 *            expiration, 0 is set to 1 millisecond.
	 */
    public void setTimeOut(int time)
	{
        Log.v("public void setTimeOut(time='",time,"')");
        // Converts seconds to milliseconds, so 30 gives 30000. HttpURLConnection treats 0 as no
        // timeout, so negatives map to 0 and 0 becomes 1 ms. Above 2147483 the product overflows
        // int. A wrapped negative value is rejected by setReadTimeout, and the next request fails
        // with -15549.
        if (time < 0)
			mReadTimeout = 0;
		else if (time == 0) // none is not supported
			mReadTimeout = 1;
		else
			mReadTimeout = time*1000;
	}

	/**
	 * This method sets the socket connection timeout of the request to the
	 * specific value.
	 *
	 * @param time
	 *            the specified time in seconds. A negative value means no
	 *            expiration, 0 is set to 1 millisecond.
	 */
    public void setConnectionTimeOut(int time)
	{
        Log.v("public void setConnectionTimeOut(time='",time,"')");
        // Same mapping and overflow limit as setTimeOut, applied to the connect timeout.
        if (time < 0)
			mConnectTimeout = 0;// default value
		else if (time == 0) // none is not supported
			mConnectTimeout = 1;
		else
			mConnectTimeout = 1000 * time;
	}

	/**
	 * This method sets the maximum size of an HttpResponse expressed in bytes.
	 *
	 * @param length
	 *            The length of the HTTP response to store in a buffer (expressed
	 *            in kB,value greater than 0)
	 */
    public void setMaximumResponseLength(final int length)
	{
        Log.v("public void setMaximumResponseLength(length='",length,"')");
        // Converts kB to bytes, so 64 gives 65536. Values above 2097151 overflow int. The field
        // stays -1 until this is called.
        mMaxResponseLength = length * 1024; // int (max 2GB)
	}

	/**
	 * By default, autoReply is true. When autoReply, all subsequent requests
	 * (when getResponse or getAsyncResponse) will be made through the URL
	 * provided by the server. Those requests will be sent while current permited
	 * , i.e. GET or HEAD HTTP Methods.
	 *
	 * @param autoreply
	 */
    public void setAutoReply(final boolean autoreply) {
        Log.v("public void setAutoReply(autoreply='",autoreply,"')");
        // Affects only GET and HEAD. It sets redirect following for them and allows the 401 retry
        // and redirect follow in processResponse.
        mAutoReply = autoreply;
	}

	/**
	 * Execute the HttpRequest configured with http method GET, DELETE or HEAD
	 */
    public void doRequest() throws ComHttpException {
        // Sends GET, HEAD or DELETE with no body. The state must be RequestNoWait (-15558) and the
        // method one of those three (-15555). A failed send leaves the state unchanged, so the
        // object stays usable.
        Log.v("public void doRequest()");
        if (state.get() == RequestWait) {
			Log.e("[VM] HttpRequest.doRequest ", "cannot fire a new request while waiting for a response");
			throw new ComHttpException(ComHttpException.COM_STREAM_WAIT_FOR_RESPONSE);
		}
		if ((mMethod.compareTo("GET") !=0) &&
			(mMethod.compareTo("HEAD") != 0 ) &&
			(mMethod.compareTo("DELETE") != 0) ) {
			Log.e("[VM] HttpRequest.doRequest ", "Bad HTTP method");
			throw new ComHttpException(ComHttpException.COM_STREAM_UNSUPPORTED);
		}
		try	{
			HttpURLConnection connection = createNewConnection(mUrl);
			// Add public headers
			configureConnection(connection);

            if (mUserDefinedContentType != null) {
                final StringBuilder contentTypeBuilder = new StringBuilder(mUserDefinedContentType);
			    if (mUserDefinedCharset != null) {
                    contentTypeBuilder.append(';');
                    contentTypeBuilder.append("charset");
                    contentTypeBuilder.append('=');
                    contentTypeBuilder.append(mUserDefinedCharset);
                }
                connection.setRequestProperty("Content-Type", contentTypeBuilder.toString());
            }
			connection.setRequestProperty("Content-Length", "0");

			// Pre-emptive Authorization is computed for each request from the path plus query,
			// e.g. "/svc?id=1", and the current method. It is sent only when credentials are set,
			// and the other request methods do the same.
			if (mHttpAuth != null) // pre-emptive authentications
			{
				if( mHttpAuth.areCredentialsValid())
				{
					final StringBuilder authURI = new StringBuilder(connection.getURL().getPath());
					final String queryString = connection.getURL().getQuery();
					if(queryString != null)
					{
						authURI.append("?");
						authURI.append(queryString);
					}

					mHttpAuth.setUri(authURI.toString());
					mHttpAuth.setHttpMethod(mMethod);
					String challenge = mHttpAuth.computeCredentials();
					connection.setRequestProperty("Authorization", challenge);
				}
			}

			connection.connect();
			mHttpConnection = connection;
			state.set(RequestWait);
		}
		catch(IOException ioe)	{
			Log.e("[VM] HttpRequest.doRequest ", ioe.getMessage());
			Log.e("[VM] HttpRequest.doRequest ", stackTraceToString(ioe));
			throw new ComHttpException(ComHttpException.COM_HTTP_RUNTIME_ERROR, ioe.getMessage());
		} catch (ComHttpException che) {
            throw che;

        } catch (Exception e) {
			Log.e("[VM] HttpRequest.doRequest ", e.getMessage());
			Log.e("[VM] HttpRequest.doRequest ", stackTraceToString(e));
			throw new ComHttpException(ComHttpException.COM_ERROR_INTERNAL);
		}

	}

	/**
	 * Execute the HttpRequest configured with http method PUT or POST<br/>
	 * The HttpRequest will be sent with a body containing reqBody
	 *
	 * @param reqBody
	 */
    public void doTextRequest(String reqBody) throws ComHttpException {
        // The body is checked before the state, so a null or empty body gives -15535 even while a
        // response is pending.
        Log.v("public void doTextRequest(reqBody='",reqBody,"')");
        BufferedOutputStream outWriter = null;
		if ((reqBody == null) || (reqBody.length() == 0)) {
			Log.e("[VM] HttpRequest.doTextRequest ", "request body cannot be null or empty");
			throw new ComHttpException(ComHttpException.COM_INVALID_PARAMETERS);
		}
		if (state.get() == RequestWait) {
			Log.e("[VM] HttpRequest.doTextRequest ", "cannot fire a new request while waiting for a response");
			throw new ComHttpException(ComHttpException.COM_STREAM_WAIT_FOR_RESPONSE);
		}
		if ((mMethod.compareTo("POST") != 0) &&
			(mMethod.compareTo("PUT") != 0 )) {
			Log.e("[VM] HttpRequest.doTextRequest ", "bad HTTP method");
			throw new ComHttpException(ComHttpException.COM_STREAM_UNSUPPORTED);
		}
		try	{
			HttpURLConnection connection = createNewConnection(mUrl);
			configureConnection(connection);

			// Content-Type defaults to "text/plain" if not set by the user
			connection.setInstanceFollowRedirects(false);
			// Set request header
            final StringBuilder contentTypeBuilder;
            if (mUserDefinedContentType != null) {
                contentTypeBuilder = new StringBuilder(mUserDefinedContentType);
            } else {
                contentTypeBuilder = new StringBuilder("text/plain");
            }
            byte[] body;
			// The body bytes follow the charset, or ISO-8859-1 without one. The fixed length is
			// the byte count: "é" is 1 byte in ISO-8859-1 but 2 in UTF-8. An unknown charset name
			// fails here with -15549.
			if (mUserDefinedCharset != null) {
                contentTypeBuilder.append(';');
                contentTypeBuilder.append("charset");
                contentTypeBuilder.append('=');
                contentTypeBuilder.append(mUserDefinedCharset);
                body = reqBody.getBytes(mUserDefinedCharset);
			} else {
				body = reqBody.getBytes("ISO-8859-1");
			}
			connection.setRequestProperty("Content-Type",contentTypeBuilder.toString());
			// Fixed-length streaming sends this Content-Length, and the stream must receive
			// exactly that many bytes.
			connection.setFixedLengthStreamingMode(body.length); // set content-length

			// Set Auth header
			if (mHttpAuth!=null) // pre-empetive authentications
			{
				if( mHttpAuth.areCredentialsValid())
				{
					StringBuilder authURI = new StringBuilder(connection.getURL().getPath());
					final String queryString = connection.getURL().getQuery();
					if(queryString != null)
					{
						authURI.append("?");
						authURI.append(queryString);
					}
					mHttpAuth.setUri(authURI.toString());
					mHttpAuth.setHttpMethod(mMethod);
					String challenge = mHttpAuth.computeCredentials();
					connection.setRequestProperty("Authorization", challenge);
				}
			}
			// Write body
			outWriter = new BufferedOutputStream(connection.getOutputStream());
			outWriter.write(body, 0,body.length);
			outWriter.flush();
			outWriter.close(); // throw an IOException if something goes wrong
			mHttpConnection = connection;
			state.set(RequestWait);
		}
		catch(IOException ioe) {

			Log.e("[VM] HttpRequest.doTextRequest ", ioe.getMessage());
			Log.e("[VM] HttpRequest.doTextRequest ", stackTraceToString(ioe));
			throw new ComHttpException(ComHttpException.COM_HTTP_RUNTIME_ERROR, ioe.getMessage());
		} catch (ComHttpException che) {
            throw che;

        } catch (Exception e) {
			Log.e("[VM] HttpRequest.doTextRequest ", e.getMessage());
			Log.e("[VM] HttpRequest.doTextRequest ", stackTraceToString(e));
			throw new ComHttpException(ComHttpException.COM_ERROR_INTERNAL);
		}

	}

	/**
	 * Execute the HttpRequest configured with http method PUT or POST<br/>
	 * The HttpRequest will be sent with a binary data
	 *
	 * @param data
	 */
    public void doDataRequest(byte[] data) throws ComHttpException {
        // data must be non-null. A null array throws NullPointerException from the length check,
        // and an empty one gives -15535.
        Log.v("public void doDataRequest(data='",data,"')");
        BufferedOutputStream out = null;
		if (data.length == 0) {
			Log.e("[VM] HttpRequest.doDataRequest ", "data cannot be empty");
			throw new ComHttpException(ComHttpException.COM_INVALID_PARAMETERS);
		}
		if (state.get() == RequestWait) {
			Log.e("[VM] HttpRequest.doDataRequest ", "cannot fire a new request while waiting for a response");
			throw new ComHttpException(ComHttpException.COM_STREAM_WAIT_FOR_RESPONSE);
		}
		if ((mMethod.compareTo("POST") != 0) &&
			(mMethod.compareTo("PUT") != 0 ))
		{
			Log.e("[VM] HttpRequest.doDataRequest ", "Bad HTTP method");
			throw new ComHttpException(ComHttpException.COM_STREAM_UNSUPPORTED);
		}

		try	{
			// If error during POST or PUT, no exception is throw, but a
			// non-success HTTP code is returned
			HttpURLConnection connection = createNewConnection(mUrl);
			configureConnection(connection);

			connection.setInstanceFollowRedirects(false);

			// Set request header
			StringBuilder contentTypeBuilder = null;
			if (mUserDefinedContentType != null) {
				contentTypeBuilder = new StringBuilder(mUserDefinedContentType);
			} else {
				contentTypeBuilder = new StringBuilder("application/octet-stream");
			}

			// The charset only labels the Content-Type. The bytes are sent as given.
			if (mUserDefinedCharset != null) {
				contentTypeBuilder.append(';');
				contentTypeBuilder.append("charset");
				contentTypeBuilder.append('=');
				contentTypeBuilder.append(mUserDefinedCharset);
			}

			connection.setRequestProperty("Content-Type",contentTypeBuilder.toString());
			connection.setFixedLengthStreamingMode(data.length); // set content-length

			// Set Auth header
			if (mHttpAuth!=null) // pre-empetive authentications
			{
				if( mHttpAuth.areCredentialsValid())
				{
					StringBuilder authURI = new StringBuilder(connection.getURL().getPath());
					final String queryString = connection.getURL().getQuery();
					if(queryString != null)
					{
						authURI.append("?");
						authURI.append(queryString);
					}
					mHttpAuth.setUri(authURI.toString());
					mHttpAuth.setHttpMethod(mMethod);
					String challenge = mHttpAuth.computeCredentials();
					connection.setRequestProperty("Authorization", challenge);
				}
			}
			// Write body
			out = new BufferedOutputStream(connection.getOutputStream());
			out.write(data, 0,data.length);
			out.flush();
			out.close();
			mHttpConnection = connection;
			state.set(RequestWait);
		}
		catch(IOException ioe) {
			Log.e("[VM] HttpRequest.doDataRequest ", ioe.getMessage());
			Log.e("[VM] HttpRequest.doDataRequest ", stackTraceToString(ioe));
			throw new ComHttpException(ComHttpException.COM_HTTP_RUNTIME_ERROR, ioe.getMessage());
		} catch (ComHttpException che) {
            throw che;

        } catch (Exception e) {
			Log.e("[VM] HttpRequest.doDataRequest ", e.getMessage());
			Log.e("[VM] HttpRequest.doDataRequest ",  stackTraceToString(e));
			throw new ComHttpException(ComHttpException.COM_ERROR_INTERNAL);
		}
	}

	/**
	 * Execute the HttpRequest configured with http method POST or GET,
	 * Content-type "application/x-www-form-urlencoded"<br/>
	 * With POST the HttpRequest will be sent with a body containing the query,
	 * with GET the query is appended to the url<br/>
	 *
	 * @param query , utf8
	 */
    public void doFormEncodedRequest(String query, boolean utf8) throws ComHttpException {
        Log.v("public void doFormEncodedRequest(query='",query,"', utf8='",utf8,"')");
        if ((query == null) || (query.length() == 0)) {
			Log.e("[VM] HttpRequest.doFormEncodedRequest ", "query cannot be null or empty");
			throw new ComHttpException(ComHttpException.COM_INVALID_PARAMETERS);
		}
		if (state.get() == RequestWait) {
			Log.e("[VM] HttpRequest.doFormEncodedRequest ", "cannot fire a new request while waiting for a response");
			throw new ComHttpException(ComHttpException.COM_STREAM_WAIT_FOR_RESPONSE);
		}
		if ((mMethod.compareTo("POST") != 0) &&
			(mMethod.compareTo("GET")  != 0 ) ) {
			Log.e("[VM] HttpRequest.doFormEncodedRequest ", "Bad HTTP method");
			throw new ComHttpException(ComHttpException.COM_STREAM_UNSUPPORTED);
		}
		// For GET Method, no MIME-Type
		if (mMethod.compareTo("GET") == 0) {
			// GET with any Content-Type set fails with -15549. POST accepts only the exact
			// lowercase "application/x-www-form-urlencoded", with no parameters.
			if (mUserDefinedContentType != null) {
				Log.e("[VM] HttpRequest.doFormEncodedRequest ", "Content-type not allowed with GET HTTP method");
				throw new ComHttpException(ComHttpException.COM_HTTP_RUNTIME_ERROR, "Content-Type not allowed in GET");
			}
		}
		// For POST MIME-Type is urlencoded or default MIME-Type
		else if (mMethod.compareTo("POST") == 0) {
			if (mUserDefinedContentType != null)	{
				if (mUserDefinedContentType.compareTo("application/x-www-form-urlencoded") != 0) {
					Log.e("[VM] HttpRequest.doFormEncodedRequest ","Bad MIME in Content-Type");
					throw new ComHttpException(ComHttpException.COM_HTTP_RUNTIME_ERROR, "Bad MIME in Content-Type");
				}
			}
		}
		// encode
		try	{
			String urlEncodedQuery = new String();
			// Delimiters come back as tokens. A single '=' or '&' is held back and written only
			// before the next value, so a trailing one is dropped. A doubled one becomes one
			// encoded literal character. Example: "a=b&&c x" gives tokens a, =, b, &, &, "c x" and
			// encodes to "a=b%26c+x".
			StringTokenizer tokenizer = new StringTokenizer(query,"&=",true);
			String previousToken = new String();
			while (tokenizer.hasMoreTokens())
			{
				String token = tokenizer.nextToken();
				if( token.equals("="))
				{
					// Two '=' in a row stand for one literal '=' in the data. previousToken is
					// reset so no separator is written before the next value.
					if( previousToken.equals("=") )
					{
						// replace '=' by encoded form i.e. "%3d"
						urlEncodedQuery = urlEncodedQuery + "%3d";
						previousToken = new String();
						continue;
					}
					else
					{
						previousToken = "=";
						continue;
					}
				}
				else if( token.equals("&"))
				{
					if( previousToken.equals("&") )
					{
						// replace '&' by encoded form i.e. "%26"
						urlEncodedQuery = urlEncodedQuery + "%26";
						previousToken = new String();
						continue;
					}
					else
					{
						previousToken = "&";
						continue;
					}
				}
				else
				{
					if (previousToken.equals("=")) {
						urlEncodedQuery = urlEncodedQuery + '=';
					}
					if (previousToken.equals("&")) {
						urlEncodedQuery = urlEncodedQuery + '&';
					}
				}
				// encoded the value token
				if( utf8 )
				{
					urlEncodedQuery = urlEncodedQuery + URLEncoder.encode(token, "UTF8");
				}
				else
				{
					// default system charset
					urlEncodedQuery = urlEncodedQuery + URLEncoder.encode(token, Charset.defaultCharset().name());
				}
				previousToken = token;
			}
			// The encoded query holds only ASCII, so its byte count equals its character count
			// under an ASCII-compatible default charset.
			int contentLength = urlEncodedQuery.getBytes().length;
			if (mMethod.compareTo("POST") == 0) {
				HttpURLConnection connection = createNewConnection(mUrl);
				configureConnection(connection);

				// All response to POST will be handled during getResponse
				// OR getAsyncResponse.
				connection.setInstanceFollowRedirects(false);
				if (mHttpAuth!=null) {
					// "empetive" authentication
					if( mHttpAuth.areCredentialsValid()) {
						final StringBuilder authURI = new StringBuilder(connection.getURL().getPath());
						final String queryString = connection.getURL().getQuery();
						if(queryString != null) {
							authURI.append("?");
							authURI.append(queryString);
						}
						mHttpAuth.setUri(authURI.toString());
						mHttpAuth.setHttpMethod(mMethod);
						String challenge = mHttpAuth.computeCredentials();
						connection.setRequestProperty("Authorization", challenge);
					}
				}
				// For POST the header is always form-urlencoded with no charset parameter. It is
				// set after configureConnection, so it replaces a user value, which was only
				// checked to equal this exact type.
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setRequestProperty("Content-Length", Integer.toString(contentLength));

				BufferedOutputStream outWriter = new BufferedOutputStream(connection.getOutputStream());
				outWriter.write(urlEncodedQuery.getBytes(), 0, contentLength);
				outWriter.flush();
				outWriter.close();
				mHttpConnection = connection;
				state.set(RequestWait);
			} else { // GET method: the query string is appended to the url,
					 // after "&" if the url already contains one
				String currUrl = mUrl.toExternalForm();
				final StringBuilder getUrl = new StringBuilder(currUrl);
				if (currUrl.indexOf('?') > 0) {
					getUrl.append("&");
				} else {
					getUrl.append("?");
				}
				getUrl.append(urlEncodedQuery);
				URL getRequestUrl = validateURL(getUrl.toString());
				HttpURLConnection connection = createNewConnection(getRequestUrl);
				configureConnection(connection);

				// Need to handle pre-empetive authentication
				if (mHttpAuth!=null) {
					// "empetive" authentication
					if( mHttpAuth.areCredentialsValid()) {
						final StringBuilder authURI = new StringBuilder(connection.getURL().getPath());
						final String queryString = connection.getURL().getQuery();
						if(queryString != null)	{
							authURI.append("?");
							authURI.append(queryString);
						}
						mHttpAuth.setUri(authURI.toString());
						mHttpAuth.setHttpMethod(mMethod);
						String challenge = mHttpAuth.computeCredentials();
						connection.setRequestProperty("Authorization", challenge);
					}
				}

				// Here we do not need to set content-length but it's ok to set 0
				connection.setRequestProperty("Content-Length", "0");

				connection.connect();
				mHttpConnection = connection;
				state.set(RequestWait);
			}
		} catch (UnsupportedEncodingException uee) {
			// Caught before IOException, its superclass, so encoding failures map to -15552 rather
			// than -15549.
			Log.e("[VM] HttpRequest.doFormEncodedRequest ",uee.getMessage());
			Log.e("[VM] HttpRequest.doFormEncodedRequest ", stackTraceToString(uee));
			throw new ComHttpException(ComHttpException.COM_CHARSET_RUNTIME_ERROR, uee.getMessage());
		}
		catch(IOException ioe) {
			Log.e("[VM] HttpRequest.doFormEncodedRequest ", ioe.getMessage());
			Log.e("[VM] HttpRequest.doFormEncodedRequest ", stackTraceToString(ioe));
			throw new ComHttpException(ComHttpException.COM_HTTP_RUNTIME_ERROR, ioe.getMessage());
		} catch (ComHttpException che) {
            throw che;

        } catch (Exception e) {
			Log.e("[VM] HttpRequest.doFormEncodedRequest ", e.getMessage());
			Log.e("[VM] HttpRequest.doFormEncodedRequest ", stackTraceToString(e));
			throw new ComHttpException(ComHttpException.COM_ERROR_INTERNAL);
		}

	}

    /**
     * Handles 401 and 301/302/303 for the pending connection and leaves every other code to
     * HttpResponse. Returns null on success or the error to raise instead of throwing it. It may
     * replace mUrl, mHttpAuth and mHttpConnection.
     */
    private ComHttpException processResponse() {
        Log.v("private ComHttpException processResponse()");
        ComHttpException ret = null;
        try {
            int responseCode = mHttpConnection.getResponseCode();
            if (responseCode == 401) // UNAUTHORIZE_CODE
            {
                // A 401 without WWW-Authenticate leaves serverString null. The contains call then
                // fails, and that is returned as -15549.
                String serverString = mHttpConnection.getHeaderField("WWW-Authenticate");
                // On a first 401 with no authentication object, only a scheme is chosen from the
                // challenge, with no credentials, and the connection is closed without a retry.
                // Digest is tested first and is the only one that keeps the challenge here. Any
                // other scheme leaves mHttpAuth null.
                if (mHttpAuth == null) {
                    if (serverString.contains("Digest ")) {
                        mHttpAuth = new HttpDigestAuthentication(mHttpConnection.getURL().getPath(), null, null);
                        mHttpAuth.setServerString(serverString);
                    } else if (serverString.contains("Basic ")) {
                        mHttpAuth = new HttpBasicAuthentication(mHttpConnection.getURL().getPath(), null, null);
                    }
                    mHttpConnection.disconnect();
                } else {
                    mHttpAuth.setServerString(serverString);
                    // Retries only for GET or HEAD with autoReply and credentials already set. The
                    // retry is sent by doRequest but its response is not processed again, so a
                    // second 401 is returned as the response instead of looping.
                    if ((mMethod.compareTo("GET") == 0) || (mMethod.compareTo("HEAD") == 0))
                    {
                        if (mAutoReply) {
                            if( mHttpAuth.areCredentialsValid())
                            {
                                // credential preset by user
                                mUrl = validateURL(mHttpConnection.getURL().toString());
                                mHttpConnection.disconnect();
                                // doRequest refuses to run while the state is RequestWait, so it
                                // is cleared first. doRequest sets it back once the new request is
                                // sent.
                                state.set(RequestNoWait);
                                doRequest();
                            }
                        }
                    }
                }
            }
            else if ((responseCode == 301) || (responseCode == 302) || (responseCode == 303)) {
                String redirectUrl = mHttpConnection.getHeaderField("Location");
                URL url = mHttpConnection.getURL();
                if ((redirectUrl.indexOf("http://") != 0) && (redirectUrl.indexOf("https://") != 0)) {
                    StringBuilder buildUrl = new StringBuilder(url.getProtocol());
                    buildUrl.append("://");
                    buildUrl.append(url.getHost());
                    if (url.getPort() >= 0) {
                        buildUrl.append(':');
                        buildUrl.append(url.getPort());
                    }
                    buildUrl.append(redirectUrl);
                    redirectUrl = buildUrl.toString();
                }

                // mUrl takes the redirect target even when it is not followed, so a later request
                // on this object goes there.
                mUrl = validateURL(redirectUrl);
                mHttpConnection.disconnect();
                // doRequest() for GET or HEAD requestMethod and autoReply true
                if ((mMethod.compareTo("GET") == 0) || (mMethod.compareTo("HEAD") == 0)) {
                    if (mAutoReply) {
                        // Credentials go only to the same host, and never from https to http.
                        if ((mHttpAuth != null) && (!mUrl.getHost().equalsIgnoreCase(url.getHost())
                                || ("https".equals(url.getProtocol()) && !"https".equals(mUrl.getProtocol())))) {
                            mHttpAuth = null;
                        }
                        state.set(RequestNoWait);
                        doRequest();
                    }
                }
            }
        } catch (ComHttpException che) {
            ret = che;
        } catch (IOException ioe) {
            Log.e("[VM] HttpRequest.processResponse ", ioe.getMessage());
            Log.e("[VM] HttpRequest.processResponse ", stackTraceToString(ioe));
            ret = new ComHttpException(ComHttpException.COM_HTTP_RUNTIME_ERROR, ioe.getMessage());
		} catch (Exception e) {
			Log.e("[VM] HttpRequest.processResponse ", e.getMessage());
			Log.e("[VM] HttpRequest.processResponse ", stackTraceToString(e));
			ret = new ComHttpException(ComHttpException.COM_HTTP_RUNTIME_ERROR, e.getMessage());
		}
        return ret;
	}

	/**
	 * Method called indirectly by the system. <br/>
	 * Processes the response of the request. <br/>
	 * Returns null on success, or the ComHttpException describing what went
	 * wrong when processing the response
	 *
	 */
    @Override
    public ComHttpException call() {
        // Runs processResponse on a pool thread. Anything escaping it becomes -15566.
        Log.v("public ComHttpException call()");
        ComHttpException ret = null;
        try	{
            Log.d("[VM] HttpRequest.call : Starting COM async thread");
            ret = processResponse();
            Log.d("[VM] HttpRequest.call : Stopped COM async thread");
        } catch (Exception e) {
            Log.e("[VM] HttpRequest.call ", e.getMessage());
            Log.e("[VM] HttpRequest.call ", stackTraceToString(e));
            ret = new ComHttpException(ComHttpException.COM_ERROR_OPERATION_FAILED, e.getMessage());
        }
        return ret;
    }

	/**
	 * Synchronously treat HTTP response from current HTTP request and return a
	 * HttpResponse object. Handles redirection (GET or HEAD) and HTTP
	 * authentication when credentials are available and the HTTP Method
	 * supports them.
	 *
	 */
	public HttpResponse getResponse() throws ComHttpException {
        // Requires a sent request (-15556). The state returns to RequestNoWait on success and on
        // failure, so the object can send again. The response wraps mHttpConnection, which may be
        // a retried or redirected connection.
        if (state.get() == RequestNoWait) {
            Log.e("[VM] HttpRequest.getAsyncResponse ", "cannot have a response without firing a request");
            throw new ComHttpException(ComHttpException.COM_STREAM_NO_REQUEST_SENT);
        }
        state.set(RequestWait);
        ComHttpException ret = processResponse();
        if (ret != null) {
            state.set(RequestNoWait);
            throw ret;
        }

        state.set(RequestNoWait);
        return new HttpResponse(mHttpConnection,mMaxResponseLength);
	}

	/**
	 * Asynchronously treat HTTP response from current HTTP request and return a
	 * HttpResponse object. Handles redirection (GET or HEAD) and HTTP
	 * authentication when credentials are available and the HTTP Method
	 * supports them.
	 *
	 * The first call starts the processing in a background thread and returns
	 * null; following calls return null until the processing is done, then
	 * return the HttpResponse or throw the error raised during processing.
	 */
    public HttpResponse getAsyncResponse() throws ComHttpException {
        if (state.get() == RequestNoWait) {
            Log.e("[VM] HttpRequest.getAsyncResponse ", "cannot have a response without firing a request");
            throw new ComHttpException(ComHttpException.COM_STREAM_NO_REQUEST_SENT);
        }

        // The first call submits this object to the pool and returns null. Later calls poll
        // without blocking.
        if (future == null) {
            try {
                if (pool == null) {
                    Log.d("[VM] HttpRequest.getAsyncResponse : instantiate Executor");
                    pool = Executors.newCachedThreadPool();
                }
                state.set(RequestWait);
                future = pool.submit(this);
            } catch (Exception e) {
                Log.d("[VM] HttpRequest.getAsyncResponse ",e.getMessage());
                Log.d("[VM] HttpRequest.getAsyncResponse ",stackTraceToString(e));
                throw new ComHttpException(ComHttpException.COM_ERROR_OPERATION_FAILED, e.getMessage());
            }
            return null;
        }	else {
            if (future.isDone()) {
                ComHttpException ret = null;
                try {
                    // get does not block because isDone was checked. An exception escaping call
                    // surfaces as -15566.
                    ret = future.get();
                } catch (Exception e) {
                    Log.d("[VM] HttpRequest.getAsyncResponse ",e.getMessage());
                    Log.d("[VM] HttpRequest.getAsyncResponse ",stackTraceToString(e));
                    throw new ComHttpException(ComHttpException.COM_ERROR_OPERATION_FAILED, e.getMessage());
                }

                if (ret != null) {
                    future = null;
                    state.set(RequestNoWait);
                    throw ret; // throw the error raised while processing the response
                }
                // Clearing future lets the next request submit a new task.
                future = null;
                state.set(RequestNoWait);
                return new HttpResponse(mHttpConnection, mMaxResponseLength);
            }
            return null;
        }
	}
}
