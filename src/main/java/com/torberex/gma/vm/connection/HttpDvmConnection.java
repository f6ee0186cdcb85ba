/*
 * Manages an HTTP session with a remote application server and relays its traffic to a UI handler.
 * A start method connects to a base URL, or to a sub-application URL for a child connection. The
 * first response's headers are read into connection state, and the first body line is queued as
 * the opening meta message. Outgoing requests go into a FIFO queue that a main-thread handler
 * drains one at a time while no current request is set; the same handler fires periodic keep-alive
 * pings. Incoming messages are buffered in mPendingData until a UI handler is set, then forwarded
 * in arrival order.
 */
package com.torberex.gma.vm.connection;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.MessagePopupActivity;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.sso.SsoPopupActivity;
import com.torberex.gma.core.BuildConfig;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.AsyncTasksFactory;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.NetHelper;
import com.torberex.gma.core.helpers.http.HttpRequests;
import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.monitor.debug.DebugService;
import com.torberex.gma.vm.DvmChunk;
import com.torberex.gma.vm.HttpDvmRequest;
import com.torberex.gma.vm.android.HttpConnectionExceptionPopupActivity;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

/**
 * Connection to GAS application through HTTP (GAS mode)
 */
public class HttpDvmConnection extends AbstractDvmConnection implements Handler.Callback
{
    // Constants
    private static final int TIMEOUT_MESSAGE = 1;
    /**
     * What codes for mPeriodicActionsHandler: TIMEOUT_MESSAGE fires the keep-alive, and
     * PROCESS_NEXT_REQUEST asks for one queued request to be dequeued.
     */
    private static final int PROCESS_NEXT_REQUEST = 2;


    /**
     * Connect timeout in milliseconds, used by Builder.start when setTimeout was never called.
     */
    public static final int DEFAULT_TIMEOUT = 5000;
    /**
     * Response header names read by processStart; each is public, so code outside this class can
     * use the same names.
     */
    public static final String X_TORBEREX_CLOSED_HEADER = "X-TorbeRex-Closed";
    public static final String X_TORBEREX_ERROR_HEADER = "X-TorbeRex-Error";
    public static final String X_TORBEREX_ID_HEADER = "X-TorbeRex-Id";
    public static final String X_TORBEREX_PICTURE_URI_HEADER = "X-TorbeRex-PictureURI";
    public static final String X_TORBEREX_TIMEOUT_HEADER = "X-TorbeRex-Timeout";
    public static final String X_TORBEREX_WEBCOMPONENT_HEADER = "X-TorbeRex-WebComponent";
    public static final String X_TORBEREX_NEWTASK_HEADER = "X-TorbeRex-NewTask";
    public static final String X_TORBEREX_USER_ACTIVITY_HEADER = "X-TorbeRex-User-Activity";
    public static final String X_TORBEREX_GBC_HEADER = "X-TorbeRex-GBC";



    /**
     * Creates the connection at construction time so that getDvmConnection can hand it out before
     * start; start then applies the URL and the timeout.
     */
    public static class Builder extends AbstractDvmConnection.Builder
    {
        private final HttpDvmConnection mHttpDvmConnection;
        private URL                     mUrl;
        /**
         * Sentinel -1 means no timeout was set; any other value, including 0, is passed to the
         * connection as given.
         */
        private int                     mTimeout = -1; // -1 = not set

        /**
         * Create a new HttpDvmConnection
         */
        public Builder( final ConnectivityService service, final URL url )
        {
            Log.v( "public Builder(service='", service, "', url='", url, "')" );

            mHttpDvmConnection = new HttpDvmConnection( service );
            mUrl = url;
        }

        @Override
        public HttpDvmConnection getDvmConnection()
        {
            return mHttpDvmConnection;
        }

        public Builder setTimeout( final int timeout )
        {
            Log.v( "public Builder setTimeout(timeout='", timeout, "')" );

            mTimeout = timeout;
            return this;
        }

        @Override
        public void start()
        {
            Log.v( "public void start()" );

            // Replaces the -1 sentinel with DEFAULT_TIMEOUT, so an unconfigured builder connects
            // with a 5000 ms connect timeout.
            mHttpDvmConnection.start( mUrl, mTimeout == -1 ? DEFAULT_TIMEOUT : mTimeout );
        }
    }


    // Attributes
    private URL                     mBaseUrl;
    private String                  mProtocol;
    private String                  mHost;
    private int                     mPort;
    private int                     mConnectionTimeoutMillis;
    private String                  mPathPrefix;
    private String                  mGasSessionId;
    private int                     mAppId = 0;
    private int                     mPageId = 0;
    private String                  mPictureUri;
    /**
     * Keep-alive delay in milliseconds. It is overwritten only when the first response has a
     * timeout header. Child connections copy the parent's value.
     */
    private int                     mKeepAliveTimeout = 1000; // without a timeout header: the shortest delay one gives
    private String                  mWebComponentUri;
    private String mGBCBaseUri;

    public int mCommandId = 0;

    /**
     * Messages for the UI, held until mHandler is set. Writers and flushAnswerMessagesToUI lock on
     * this list so that buffering and forwarding do not interleave.
     */
    private LinkedList<Message>     mPendingData = new LinkedList<Message>();

    private Handler                 mHandler = null;
    /**
     * Runs on the service's main looper with this object as callback, so handleMessage, keep-alive
     * pings and queue draining all run on the main thread.
     */
    private Handler mPeriodicActionsHandler;
    /**
     * Non-null while a request is in flight. handleMessage dequeues nothing while it is set, which
     * keeps queued requests strictly sequential.
     */
    private HttpDvmRequest          mCurrentRequest = null;

    /**
     * FIFO of requests waiting to be sent; every access is synchronized on the list itself.
     */
    private final LinkedList<RequestData>   mPendingOutgoingRequests = new LinkedList<RequestData>();

    /**
     * Pool built with the same core size, maximum size and keep-alive as the AsyncTask pool, but
     * with its own unbounded queue. Its work therefore waits here instead of in the shared
     * AsyncTask queue.
     */
    public final ThreadPoolExecutor mThreadPoolExecutor;


    /**
     * Snapshot of one queued request, holding the arguments later passed to the HttpDvmRequest
     * constructor once the request reaches the head of the queue.
     */
    private static class RequestData
    {
        DvmChunk.Type       mType;
        String              mData;
        int                 mPageId;
        boolean             mIsUserActivity;
        int                 mRetryTimeIndex;

        RequestData(final DvmChunk.Type type, final String data, final int pageId, final boolean isUserActivity, final int retryTimeIndex)
        {
            Log.v("public RequestData(type='", type, "', data='", data, "', isUserActivity='", isUserActivity, "', retryTimeIndex='", retryTimeIndex, "')");

            mType = type;
            mData = data;
            mPageId = pageId;
            mIsUserActivity = isUserActivity;
            mRetryTimeIndex = retryTimeIndex;
        }

        /**
         * An AUI request with no payload counts as a poll; onAfterConnectionOrders queues exactly
         * this kind to keep the server exchange going.
         */
        boolean isPoll()
        {
            return ( mType == DvmChunk.Type.AUI && mData == null );
        }
    }


    /*
     * Public API
     */

    /**
     * Create a first connection to GAS
     */
    private HttpDvmConnection( final ConnectivityService service )
    {
        // Passes the creation time to the parent class together with the service.
        super( service, System.currentTimeMillis() );
        Log.v( "private HttpDvmConnection(service='", service, "')" );

        // Create a handler on the main thread
        mPeriodicActionsHandler = new Handler( service.getMainLooper(), this );

        final ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
        // An unbounded queue means the pool never grows beyond its core size.
        // allowCoreThreadTimeOut below lets even core threads exit when idle.
        mThreadPoolExecutor = new ThreadPoolExecutor(
                threadPoolExecutor.getCorePoolSize(),
                threadPoolExecutor.getMaximumPoolSize(),
                threadPoolExecutor.getKeepAliveTime( TimeUnit.SECONDS ),
                TimeUnit.SECONDS, queue);
        mThreadPoolExecutor.allowCoreThreadTimeOut( true );

        // Create the Java Cookie manager proxy
        NetHelper.createJavaCookieManagerProxy( service );
    }

    /**
     * Create a connection from a parent connection to GAS
     */
    public HttpDvmConnection( final HttpDvmConnection parentHttpDvmConnection )
    {
        // Runs the private constructor first, so the child gets its own handlers, pool and cookie
        // proxy. Certificates and the state listener are then shared with the parent.
        this( parentHttpDvmConnection.getConnectivityService() );
        Log.v( "public HttpDvmConnection(parentHttpDvmConnection='", parentHttpDvmConnection, "')" );

        setParentDvmConnection( parentHttpDvmConnection );
        setOnConnectionStateChanged( parentHttpDvmConnection.getConnectionStateChanged() );
        setAllowedCertificates( parentHttpDvmConnection.getAllowedCertificates() );
    }

    /**
     * Returns at once. The network work runs on a background task, and failures reach
     * onPostExecute.
     */
    public void start( final URL url, final int connectionTimeoutMillis )
    {
        Log.v( "public void start(url='", url, "', connectionTimeoutMillis='", connectionTimeoutMillis, "')" );

        if( BuildConfig.DEBUG )
        {
            printPackageInformations();
        }

        // Use asynchronous method to create HTTP connection
        AsyncTasksFactory.createAndExecute( new AsyncTasksFactory.Callback<URL, Exception>()
        {
            // Returns the failure instead of throwing it, so onPostExecute can record it and close
            // the connection.
            @Override
            public Exception doInBackground( final AsyncTask asyncTask, final URL... param )
            {
                Log.v( "public Exception doInBackground(param='", param, "')" );

                try
                {
                    // Always a top-level start: isChildStart false makes processStart issue a GET.
                    processStart( url, false, connectionTimeoutMillis );
                    return null;
                }
                catch( final Exception exception )
                {
                    return exception;
                }
            }

            @Override
            public void onPostExecute( final Exception exception )
            {
                Log.v( "public void onPostExecute(exception='", exception, "')" );

                // Null means processStart returned normally, including when it stopped early for
                // SSO or a closed or error header; in those cases nothing is closed here.
                if( exception != null )
                {
                    Log.e( "[VM][CONNECTION] An error occured while connecting to a GAS:", exception );
                    addRaisedException( exception );

                    // Stop the connection!
                    close();
                }
            }

        }, new URL[0] );
    }


    /**
     * Runs processStart synchronously on the caller's thread, unlike start(URL, int). A
     * non-numeric appId throws NumberFormatException from Integer.valueOf before any network call
     * is made.
     */
    public void start( final HttpDvmConnection parentConnection, final String appId ) throws IOException, UnsupportedOperationException, UnsupportedCharsetException, GeneralSecurityException, URISyntaxException, CertificateException
    {
        Log.v( "public void start(parentConnection='", parentConnection, "', appId='", appId, "')" );

        // Inherits data from parent connection
        mProtocol = parentConnection.mProtocol;
        mHost = parentConnection.mHost;
        mPort = parentConnection.mPort;
        mConnectionTimeoutMillis = parentConnection.mConnectionTimeoutMillis;
        mPathPrefix = parentConnection.mPathPrefix;
        mGasSessionId = parentConnection.mGasSessionId;

        // Set new app id
        mAppId = Integer.valueOf( appId );

        mPictureUri = parentConnection.mPictureUri;
        mKeepAliveTimeout = parentConnection.mKeepAliveTimeout;
        mWebComponentUri = parentConnection.mWebComponentUri;

        // The sub-application URL is built from the inherited path prefix and session id plus a
        // fresh page id. For example, with prefix "/p", session "S", app 3 and page counter 0, the
        // file is "/p/ua/sua/S?appId=3&pageId=1".
        final String file = mPathPrefix + "/ua/sua/" + mGasSessionId + "?appId=" + mAppId + "&pageId=" + nextPageId();
        final URL url = new URL( mProtocol, mHost, mPort, file );

        try
        {
            // isChildStart true makes the first request a POST. Failures are recorded and then
            // rethrown to the caller.
            processStart( url, true, mConnectionTimeoutMillis );
        }
        catch( final Exception exception )
        {
            addRaisedException( exception );
            throw exception;
        }
    }

    /**
     * Sends the first request and validates the status. It then handles SSO, closed and error
     * responses, captures session headers and reads only the first body line as the meta. Finally
     * it registers the connection, starts the keep-alive timer and posts the connected event. Any
     * exception disconnects and is rethrown.
     */
    private void processStart( final URL requestUrl, final boolean isChildStart, final int connectionTimeoutMillis ) throws IOException, GeneralSecurityException, URISyntaxException, CertificateException
    {
        Log.v( "private void processStart(requestUrl='", requestUrl, "', isChildStart='", isChildStart, "', connectionTimeoutMillis='", connectionTimeoutMillis, "')" );

        // Initialize attributes
        mBaseUrl = requestUrl;
        mProtocol = requestUrl.getProtocol();
        mHost = requestUrl.getHost();
        mPort = requestUrl.getPort();
        mConnectionTimeoutMillis = connectionTimeoutMillis;

        HttpURLConnection httpURLConnection = null;

        try
        {
            // Create the list of properties to connect to the first HTTP GAS url.
            final HashMap<String, String> requestProperties = new HashMap<String, String>();
            // Sent only on this first request; whether later requests send the same headers
            // depends on HttpDvmRequest.
            requestProperties.put( "User-Agent", "GMA" );
            requestProperties.put( "Accept", "text/plain,application/octet-stream" );
            requestProperties.put( "Accept-Encoding", "gzip" );

            // Connect to GAS
            Log.d( "[VM][CONNECTION][HTTP] Starting new HTTP connection to ", requestUrl );

            // Redirects are turned off so that the 301/302 branch below can handle them and
            // recompute the base URL from the final location.
            httpURLConnection = new HttpRequests.Builder( this, requestUrl )
                .setMethod( isChildStart ? HttpRequests.Method.POST : HttpRequests.Method.GET)
                .setFollowRedirects( false )
                .setUseCache( false )
                .setRequestProperties( requestProperties )
                .setConnectTimeout( connectionTimeoutMillis )
                .connect( );

            // Follow redirection manually
            final int status = httpURLConnection.getResponseCode();
            // Only 301 and 302 are followed; any other 3xx status passes on to the checks below.
            if( status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP )
            {
                String newLocation = httpURLConnection.getHeaderField( "Location" );
                // A relative location gets the scheme, host and port of the request URL. With a
                // request path of "/a/ua/r" and a Location of "/b/ua/r", the text before "/a/ua/r"
                // in the full URL is prepended to "/b/ua/r".
                if( newLocation.startsWith( "/" ) )
                {
                    final String urlPath = requestUrl.getPath();
                    final String baseUrl = requestUrl.toString().substring( 0, requestUrl.toString().indexOf( urlPath ) );
                    newLocation = baseUrl + newLocation;
                }

                Log.d( "[VM][CONNECTION][HTTP] Got redirection response code. Redirecting to ", newLocation );
                // The nested call does the whole start for the new URL, as a GET even for a child
                // start. This call then only disconnects and returns, so its own state assignments
                // are superseded.
                processStart( new URL( newLocation ), false, connectionTimeoutMillis );
                httpURLConnection.disconnect();
                return;
            }

            if( status == HttpURLConnection.HTTP_NOT_FOUND )
            {
                throw new FileNotFoundException( getConnectivityService().getString( R.string.connection_application_not_found ) );
            }

            // A 404 has already thrown above. Other statuses of 400 and up throw unless the body
            // is plain text, which is instead shown in a popup, after which execution continues to
            // the checks below.
            if( status >= 400 )
            {
                final String field = httpURLConnection.getHeaderField( "Content-Type" );
                if( !Objects.equals( field, "text/plain" ) )
                {
                    throw new UnsupportedOperationException( getConnectivityService().getString( R.string.http_connection_error, String.valueOf( status ) ) );
                }
                else
                {
                    // Reads the whole error body line by line, dropping the line breaks, so the
                    // popup message is one joined string.
                    final InputStream inputStream = httpURLConnection.getErrorStream();
                    final BufferedReader in = new BufferedReader( new InputStreamReader( inputStream ) );
                    final StringBuilder response = new StringBuilder();

                    String currentLine;
                    while( ( currentLine = in.readLine() ) != null )
                    {
                        response.append( currentLine );
                    }

                    in.close();

                    // NEW_TASK is needed because the activity is started from a service context
                    // and not from an activity.
                    final Intent httpConnectionExceptionPopupActivity = new Intent( getConnectivityService(), HttpConnectionExceptionPopupActivity.class );
                    httpConnectionExceptionPopupActivity.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                    httpConnectionExceptionPopupActivity.putExtra( "BASE_URL", getBaseUrl() );
                    httpConnectionExceptionPopupActivity.putExtra( "TITLE", getConnectivityService().getString( R.string.http_connection_error, String.valueOf( status ) ) );
                    httpConnectionExceptionPopupActivity.putExtra( "MESSAGE", response.toString() );
                    getConnectivityService().startActivity( httpConnectionExceptionPopupActivity );
                }
            }

            // Check if there is an SSO portal to connect or if an instance of GAS has already been found
            String field = httpURLConnection.getHeaderField( "Content-Type" );
            // An HTML answer is taken as an SSO login page. The popup gets this connection's id,
            // and the method returns before registering with the service or starting the
            // keep-alive.
            final boolean isSso = ( field != null && field.contains( "text/html" ) );
            if( isSso )
            {
                // This url is an SSO login page: start a popup activity
                Log.d( "[VM][CONNECTION][HTTP] Starting SSO popup with URL=", mBaseUrl );
                final Intent ssoPopupIntent = new Intent( getConnectivityService(), SsoPopupActivity.class );
                ssoPopupIntent.putExtra( "URL", mBaseUrl.toString() );
                ssoPopupIntent.putExtra( "DVM_CONNECTION_ID", getId() );
                ssoPopupIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                getConnectivityService().startActivity( ssoPopupIntent );
                httpURLConnection.disconnect();
                return;
            }

            // Recompute Base URL because httpUrlConnection can have been redirected
            final URL url = httpURLConnection.getURL() != null ? httpURLConnection.getURL() : requestUrl;

            // State is reset from the URL the connection finally answered from, which can differ
            // from requestUrl; the timeout is kept as given.
            mBaseUrl = url;
            mProtocol = url.getProtocol();
            mHost = url.getHost();
            mPort = url.getPort();
            mConnectionTimeoutMillis = connectionTimeoutMillis;

            // Print headers
            Log.d( "[VM][CONNECTION][HTTP] Got GAS answer #" + getId() + ": Headers " + NetHelper.formatHeaders( httpURLConnection.getHeaderFields() ) );

            // Compute path prefix
            final String file = url.getFile();
            // The path before "/ua/" becomes the prefix for later URLs. "/p/ua/r/app" gives "/p",
            // "/ua/r/app" gives "", and a path with no "/ua/" is rejected.
            final int prefixEnd = file.indexOf( "/ua/" );
            if( prefixEnd == -1 )
            {
                throw new UnsupportedOperationException( getConnectivityService().getString( R.string.http_connection_unsupported_protocol ) );
            }
            // From here on, later requests and child connections build their URLs from this
            // prefix.
            mPathPrefix = file.substring( 0, prefixEnd );

            // Check if connection has been closed by the server
            field = httpURLConnection.getHeaderField( X_TORBEREX_CLOSED_HEADER );
            // A closed header ends the start: a CLOSE chunk is posted, and there is no
            // registration, meta or keep-alive.
            if( field != null && field.equals( "true" ) )
            {
                Log.d( "[VM][CONNECTION][HTTP] Got HTTP header ", X_TORBEREX_CLOSED_HEADER );
                postMessage( Message.obtain( null, DvmChunk.Type.CLOSE.getByte() ) );
                httpURLConnection.disconnect();
                return;
            }

            // Check for error
            field = httpURLConnection.getHeaderField( X_TORBEREX_ERROR_HEADER );
            // An error header posts the error and then CLOSE. postMessage shows a popup for the
            // error only when mAppId is 0.
            if( field != null && !field.isEmpty() )
            {
                Log.d( "[VM][CONNECTION][HTTP] Got HTTP header ", X_TORBEREX_ERROR_HEADER );
                // 2000: error event
                postMessage( Message.obtain( null, HttpDvmRequest.HTTP_REQUEST_ERROR, field ) );
                postMessage( Message.obtain( null, DvmChunk.Type.CLOSE.getByte() ) );
                httpURLConnection.disconnect();
                return;
            }

            // Get GAS ID
            field = httpURLConnection.getHeaderField( X_TORBEREX_ID_HEADER );
            // Without an id header, a session id already held, such as one inherited by a child
            // connection, is kept. With neither, the start fails.
            if( field != null )
            {
                Log.d( "[VM][CONNECTION][HTTP] Got HTTP header ", X_TORBEREX_ID_HEADER );
                mGasSessionId = field;
            }
            else if( mGasSessionId == null || mGasSessionId.isEmpty() )
            {
                throw new UnsupportedOperationException( getConnectivityService().getString( R.string.http_connection_invalid_header_set ) );
            }

            //Get base URI
            field = httpURLConnection.getHeaderField( X_TORBEREX_GBC_HEADER );
            // When absent, mGBCBaseUri keeps its current value, which is null on a fresh
            // connection because child starts do not copy it.
            if( field != null ) {
                Log.d("[VM][CONNECTION][HTTP] Got HTTP header ", X_TORBEREX_GBC_HEADER);
                mGBCBaseUri = field;
            }

            // Get picture uri
            field = httpURLConnection.getHeaderField( X_TORBEREX_PICTURE_URI_HEADER );
            if( field != null )
            {
                Log.d( "[VM][CONNECTION][HTTP] Got HTTP header ", X_TORBEREX_PICTURE_URI_HEADER );
                mPictureUri = field;
            }

            // Get timeout
            field = httpURLConnection.getHeaderField( X_TORBEREX_TIMEOUT_HEADER );
            if( field != null )
            {
                Log.d( "[VM][CONNECTION][HTTP] Got HTTP header ", X_TORBEREX_TIMEOUT_HEADER );
                // The header value is in seconds, is raised to at least 6, and has 5 subtracted,
                // so the timer fires before the server's limit. "30" gives 25000 ms, while "3" or
                // "6" give 1000 ms; a non-numeric value throws NumberFormatException.
                mKeepAliveTimeout = ( ( Math.max( 6, Integer.parseInt( field ) ) ) - 5 ) * 1000;
            }

            // Get web component uri
            field = httpURLConnection.getHeaderField( X_TORBEREX_WEBCOMPONENT_HEADER );
            if( field != null )
            {
                Log.d( "[VM][CONNECTION][HTTP] Got HTTP header ", X_TORBEREX_WEBCOMPONENT_HEADER );
                mWebComponentUri = field;
            }

            // Get body
            InputStream inputStream = httpURLConnection.getInputStream();

            // Check for GZIP encoded content
            final String contentEncoding = httpURLConnection.getContentEncoding();
            // Only the exact value "gzip" is unwrapped; the request asked for gzip only.
            if( contentEncoding != null && contentEncoding.equals( "gzip" ) )
            {
                inputStream = new GZIPInputStream( inputStream );
            }

            // Get the encoding from headers
            final Charset charset = getCharsetFromContentType( httpURLConnection.getContentType() );

            // Read the content from input stream with charset
            final BufferedReader reader = new BufferedReader( new InputStreamReader( inputStream, charset ) );

            // Read the 1st line: meta from server
            final String meta = reader.readLine() + "\n";
            reader.close();
            httpURLConnection.disconnect();
            // The stream is closed and the connection released before parsing, so a parse failure
            // leaves no open connection to clean up.
            parseVMMeta( meta );

            if( DebugService.isRunning() )
            {
                DebugService.getInstance().appendLog( meta );
            }

            // Check if the encoding is supported
            if( !Charset.isSupported( getEncoding() ) )
            {
                // The check follows parseVMMeta, so it tests the encoding in effect after the meta
                // line is parsed.
                throw new UnsupportedCharsetException( getEncoding() );
            }

            // Add the meta message to the pending messages
            final Message msg = Message.obtain( null, DvmChunk.Type.AUI.getByte(), meta );
            // The meta is queued directly instead of through postMessage; like every pending
            // message, it stays buffered until a UI handler is set.
            synchronized( mPendingData )
            {
                mPendingData.add( msg );
            }

            // Register to connectivity service
            getConnectivityService().onNewDvmConnection( this );

            // Start keep alive message
            mPeriodicActionsHandler.sendEmptyMessageDelayed( TIMEOUT_MESSAGE, mKeepAliveTimeout );

            // Say we are connected (1001: connected event)
            postMessage( Message.obtain( mHandler, 1001 ) );
        }
        catch( final Exception e )
        {
            // Disconnects on every failure path, including failures thrown from the nested
            // redirect call, before rethrowing.
            if( httpURLConnection != null )
            {
                httpURLConnection.disconnect();
            }

            Log.d( "[VM][CONNECTION][HTTP] Stopping HTTP connection: ", e );

            // Raise exception
            throw e;
        }
    }

    /** Post a message to the Handler
     * @param message The message
     */
    public void postMessage( final Message message )
    {
        Log.d( "public void postMessage(message='", message, "')" );

        // HTTP_REQUEST_CLOSE only marks the connection as closed; the message itself is not
        // forwarded to the UI.
        if( message.what == HttpDvmRequest.HTTP_REQUEST_CLOSE )
        {
            Log.d( "[VM][CONNECTION][HTTP] APP_ID=", mAppId, " - Application closed" );

            // Say that application is closed
            setIsClosed( true );
        }
        else if( message.what == HttpDvmRequest.HTTP_REQUEST_ERROR )
        {
            // mAppId is 0 only on connections that never went through the child start, so only
            // those show the error popup. The error message is not queued for the UI in either
            // case.
            if( mAppId == 0 )
            {
                Log.d( "[VM][CONNECTION][HTTP] APP_ID=", mAppId, " - Show error message '", message.obj.toString(), "'" );

                // Start an activity
                final Intent messageIntent = new Intent( getConnectivityService(), MessagePopupActivity.class );
                messageIntent.putExtra( "TITLE", getConnectivityService().getString( R.string.error ) );
                messageIntent.putExtra( "MESSAGE", message.obj.toString() );
                messageIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                getConnectivityService().startActivity( messageIntent );
            }
        }
        else if( message.what == HttpDvmRequest.HTTP_REQUEST_ENDED )
        {
            Log.d( "[VM][CONNECTION][HTTP] APP_ID=", mAppId, " - Connection orders ended" );
            // The end-of-orders notice is replaced by a message with code 1002 before it joins the
            // UI queue.
            synchronized( mPendingData )
            {
                mPendingData.add( Message.obtain( null, 1002 ) );
            }
            flushAnswerMessagesToUI();
        }
        else
        {
            // Flush pending messages to UI handler
            synchronized( mPendingData )
            {
                mPendingData.add( message );
            }
            flushAnswerMessagesToUI();
        }
    }

    private void flushAnswerMessagesToUI()
    {
        Log.v( "private void flushAnswerMessagesToUI()" );

        // Holding the lock for the whole drain keeps concurrent posters from slipping a message
        // between two forwarded ones. With no handler, everything stays queued for setHandler.
        synchronized( mPendingData )
        {
            if( mHandler != null )
            {
                while( !mPendingData.isEmpty() )
                {
                    final Message msg = mPendingData.pop();
                    mHandler.sendMessage( msg );

                    // Write Response content to the debug console
                    if( DebugService.isRunning() )
                    {
                        // Each forwarded payload is logged; msg.obj is cast to String, so payloads
                        // passed through here need to be strings or null.
                        DebugService.getInstance().appendLog( (String) msg.obj );
                    }
                }
            }
        }
    }


    /*
     * Getter/Setter
     */
    public URL getBaseUrl()
    {
        return mBaseUrl;
    }

    public String getProtocol()
    {
        return mProtocol;
    }

    public String getHost()
    {
        return mHost;
    }

    public int getPort()
    {
        return mPort;
    }

    public String getGasSessionId()
    {
        return mGasSessionId;
    }

    public int getKeepAliveTimeout()
    {
        return mKeepAliveTimeout;
    }

    public String getWebComponentUri()
    {
        return mWebComponentUri;
    }


    /*
     * Local API
     */
    public String getPathPrefix()
    {
        return mPathPrefix;
    }

    public int getAppId()
    {
        return mAppId;
    }

    @Override
    public List<String> getWebComponentUris()
    {
        // Always returns one element, which is null if the web component header was never
        // received.
        return Collections.singletonList( mWebComponentUri );
    }

    @Override
    public String getApplicationURBaseUri() {
        return mGBCBaseUri;
    }

    @Override
    public String getRenderingBaseUri()
    {
        // Same value as getApplicationURBaseUri: the GBC header value from the first response, or
        // null.
        return getApplicationURBaseUri();
    }

    public int getConnectionTimeoutMillis()
    {
        return mConnectionTimeoutMillis;
    }

    private int nextPageId()
    {
        Log.v( "public int nextPageId()" );
    	// Pre-increment, so the first id is 1. The counter is shared by child starts, AUI pushes,
    	// polls and client meta.
    	return ++mPageId;
    }

    public void setCurrentRequest( final HttpDvmRequest request )
    {
        Log.v( "public void setCurrentRequest(request='", request, "')" );
    	mCurrentRequest = request;
        // Clearing the current request with null lets the next queued request go out; the dequeue
        // itself runs later on the main thread.
        askForProcessingNextRequest();
    }



    /*
     * DvmConnection API
     */

    @Override
    public void setHandler( final Handler handler )
    {
        Log.v( "public void setHandler(handler='", handler, "')" );

    	// Setting the handler releases everything buffered before it existed, such as the meta and
    	// connected messages from processStart.
    	mHandler = handler;
    	flushAnswerMessagesToUI();
    }

    @Override
    public void closeConnection()
    {
        Log.v( "public void close()" );

        // Close the connection on GAS server side
        if( !isClosed() )
        {
            // The CLOSE request is created directly and does not go through the outgoing queue, so
            // it does not wait behind pending requests.
            new HttpDvmRequest( this, DvmChunk.Type.CLOSE, null, 0, true, 0 );
        }

        // Call parent class
        super.closeConnection();
    }

    @Override
    public void onClosed()
    {
        Log.v( "public void onClosed()" );
        super.onClosed();

        // Flush handlers
        if( mHandler != null )
        {
            // Removing everything from mPeriodicActionsHandler stops both the keep-alive loop and
            // any pending dequeue, so no request starts after close.
            mHandler.removeCallbacksAndMessages( null );
        }
        if( mPeriodicActionsHandler != null )
        {
            mPeriodicActionsHandler.removeCallbacksAndMessages( null );
        }
        mPendingData.clear();
        synchronized( mPendingOutgoingRequests )
        {
            mPendingOutgoingRequests.clear();
        }

        // Flush WebkitCookies
        NetHelper.flushWebkitCookieManager( getConnectivityService() );
    }

    @Override
    public boolean isIdle()
    {
        // Idle means no dequeue is scheduled, no request is in flight and the application is
        // interactive. Queued requests alone do not make it non-idle.
        return !mPeriodicActionsHandler.hasMessages( PROCESS_NEXT_REQUEST ) && mCurrentRequest == null && !isProcessing();
    }

    @Override
    public void interrupt()
    {
        Log.v( "public void interrupt()" );
        // Like CLOSE and PING, INTERRUPT bypasses the queue and the current-request check.
        new HttpDvmRequest( this, DvmChunk.Type.INTERRUPT, null, 0, true, 0 );
    }

    @Override
    public void onRuntimeStatusChanged( final AbstractNode.RuntimeStatus status )
    {
        Log.v( "public void onRuntimeStatusChanged(status='", status, "')" );
    }

    @Override
    public void onAfterConnectionOrders()
    {
        Log.d( "public void onAfterConnectionOrders()" );
        // Queues a poll, an AUI with no payload, using a fresh page id, so the client keeps asking
        // the server for orders while the application is not interactive.
        if( isProcessing() && !isClosed() )
        {
            // If we are processing data, force an AUI push request to continue processing
            pushRequestToGAS( DvmChunk.Type.AUI );
        }
    }


    public boolean isProcessing()
    {
        final Application application = getActivity().getCurrentApplication();
        final AbstractNode.RuntimeStatus applicationRuntimeStatus = application.getApplicationRuntimeStatus();
        // Any status other than INTERACTIVE counts as processing. While processing, writeAui drops
        // AUI updates and onAfterConnectionOrders keeps polling.
        return applicationRuntimeStatus != AbstractNode.RuntimeStatus.INTERACTIVE;
    }


    @Override
    public String buildClientMetaString( final HashMap<String, Object> extraOptions )
    {
        Log.v( "public String buildClientMetaString()" );
        // Builds a single newline-terminated meta line with nested braces, carrying the current
        // encoding, the build version, an application id derived from getProcId, the connection
        // mode and any extra attributes.
        return new StringBuilder().
                    append( "meta Client{{name \"GMA\"}{encoding \"" ).append( getEncoding() ).append( "\"}{version \"" ).append( BuildConfig.VERSION_NAME ).
                    append( "\"}{encapsulation \"0\"}{filetransfer \"0\"}{clientInfo \"user-name=android^app-id=" ).append( buildApplicationIdString( getProcId() ) ).
                    append( "^cx-mode=gas\"}" ).
                    append( formatClientMetaAttributes( extraOptions ) ).append( "}\n" ).toString();
    }

    @Override
    public void writeClientMeta( final HashMap<String, Object> extraOptions )
    {
        Log.v( "public void writeClientMeta(extraOptions='", extraOptions, "')" );
        // Sent directly with a fresh page id instead of being queued, so it can overtake requests
        // already waiting.
        new HttpDvmRequest( this, DvmChunk.Type.RAW, buildClientMetaString( extraOptions ), nextPageId(), true, 0 );
    }


    @Override
    public void writeMetaFileTransfer()
    {
        Log.v( "public void writeMetaFileTransfer()" );
        // Not implemented for Http connection
    }



    @Override
    public void writeAui( final String aui, final boolean isUserActivity )
    {
        Log.v( "public void writeAui(aui='", aui, "')" );

        if( !isClosed() )
        {
            if( DebugService.isRunning() )
            {
                DebugService.getInstance().appendLog( aui );
            }

            // While the application is processing, the AUI is dropped instead of queued, though it
            // was already logged above; a page id is used only when the AUI is actually pushed.
            if( !isProcessing() )
            {
                pushRequestToGAS( DvmChunk.Type.AUI, aui, nextPageId(), isUserActivity, 0 );
                Log.d( "[VM][CONNECTION][HTTP] APP_ID=", mAppId, " -  AUI written: ", aui );
            }
        }
    }


    @Override
    public List<String> getFileSearchPath()
    {
        return Collections.emptyList();
    }

    @Override
    public boolean handleMessage( final Message msg )
    {
        Log.v( "public boolean handleMessage(msg='", msg, "')" );

        switch( msg.what )
        {
            // The keep-alive tick sends a PING when no dequeue is pending or no UI messages are
            // buffered, reschedules itself with the current keep-alive delay, then falls through
            // to try a dequeue.
            case TIMEOUT_MESSAGE:
                // If more than x mSeconds have expired, then send a PING request
                if( !mPeriodicActionsHandler.hasMessages( PROCESS_NEXT_REQUEST ) || mPendingData.isEmpty() )
                {
                    Log.d( "[VM][CONNECTION][HTTP] APP_ID=", mAppId, " - Processing timeout request" );
                    // The ping is created directly, not queued, so it can run while a queued
                    // request is still in flight.
                    new HttpDvmRequest( this, DvmChunk.Type.PING, null, 0, true, 0 );
                }

                // Start a new timer
                mPeriodicActionsHandler.sendEmptyMessageDelayed( TIMEOUT_MESSAGE, mKeepAliveTimeout );
                // Falls through to process pending requests

            case PROCESS_NEXT_REQUEST:
                synchronized( mPendingOutgoingRequests )
                {
                    // Dequeues at most one request per message. The next one is pulled only when
                    // the handler runs again, for example after setCurrentRequest(null).
                    if( mCurrentRequest == null && !mPendingOutgoingRequests.isEmpty() )
                    {
                        // Create the HTTP request
                        Log.d( "[VM][CONNECTION][HTTP] APP_ID=", mAppId, " - Processing next request" );
                        // Takes the request from the head of the queue, so requests are sent in
                        // the order they were pushed.
                        final RequestData requestData = mPendingOutgoingRequests.pollFirst();
                        new HttpDvmRequest( this, requestData.mType, requestData.mData, requestData.mPageId, requestData.mIsUserActivity, requestData.mRetryTimeIndex );
                    }
                }
        }

        return true;
    }


    /**
     * Retrieve the charset from Content-Type header.
     *
     * @param contentType The Content-Type string.
     *
     * @return the Charset object of the charset specified in the content type header
     * or the Charset of the default encoding if there is no charset specified.
     */
    public static Charset getCharsetFromContentType( final String contentType ) throws UnsupportedCharsetException
    {
        // Only a Content-Type that starts with text/plain has its charset read: "text/plain;
        // charset=UTF-8" yields UTF-8. Any other type, a missing charset parameter or a null
        // header falls back to getEncoding().
        if( contentType != null )
        {
            final TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter( ';' );
            splitter.setString( contentType );

            // Check if there is a content-type field
            if( splitter.hasNext() )
            {
                // Check if this is a text file
                String element = splitter.next().trim();
                if( element.equals( "text/plain" ) )
                {
                    while( splitter.hasNext() )
                    {
                        element = splitter.next().trim();
                        if( element.startsWith( "charset" ) )
                        {
                            // Splits "charset=NAME" on '=' and discards the key part. An unknown
                            // name makes Charset.forName throw.
                            final TextUtils.SimpleStringSplitter eltSplitter = new TextUtils.SimpleStringSplitter( '=' );
                            eltSplitter.setString( element );
                            eltSplitter.next();
                            final String charsetName = eltSplitter.next().trim();
                            return Charset.forName( charsetName );
                        }
                    }
                }
            }
        }

        // Fallback used for null, non-plain-text or charset-less content types.
        return Charset.forName( getEncoding() );
    }



    /** Push a request
     * @param type the request type
     */
    private void pushRequestToGAS( final DvmChunk.Type type )
    {
        Log.v( "public void pushRequestToGAS(type='", type, "')" );
        // Shorthand used for polls: no payload, a fresh page id, flagged as user activity, with
        // retry index 0.
        pushRequestToGAS( type, null, nextPageId(), true, 0 );
    }

    public void pushRequestToGAS( final DvmChunk.Type type, final String data, final int pageId, final boolean isUserActivity, final int retryTimeIndex )
    {
        Log.v( "public void pushRequestToGAS(type='", type, "', data='", data, "', pageId='", pageId, "', isUserActivity='", isUserActivity, "', retryTimeIndex='", retryTimeIndex, "')" );

        Log.d( "[VM][CONNECTION][HTTP] APP_ID=", mAppId, " - Push request ", type, " with data '", data, "'" );

        // Adding to the queue and scheduling the dequeue happen under the same lock as the dequeue
        // in handleMessage, so a pushed request cannot be missed between the two steps.
        synchronized( mPendingOutgoingRequests )
        {
            // Push the request to the queue
            mPendingOutgoingRequests.add( new RequestData( type, data, pageId, isUserActivity, retryTimeIndex ) );

            // Process requests if needed
            askForProcessingNextRequest();
        }
    }

    private void askForProcessingNextRequest()
    {
        Log.v( "private void askForProcessingNextRequest()" );
        // At most one PROCESS_NEXT_REQUEST is pending at a time; a request pushed while one is
        // pending is handled by the next dequeue.
        if( !mPeriodicActionsHandler.hasMessages( PROCESS_NEXT_REQUEST ) )
        {
            mPeriodicActionsHandler.sendEmptyMessage( PROCESS_NEXT_REQUEST );
        }
    }

    /** Used when re-sync is needed */
    public void tryRestoreConnection()
    {
        Log.v("public void tryRestoreConnection()");

        // Reads the in-flight request's fields directly, so this must run before anything else
        // clears or replaces mCurrentRequest.
        if( mCurrentRequest != null )
        {
            Log.d( "Trying to restore the connection: found current request, sending it again" );
            final DvmChunk.Type type = mCurrentRequest.mType;
            final String data = mCurrentRequest.mData;
            final int pageId = mCurrentRequest.mPageId;
            final boolean isUserActivity = mCurrentRequest.mIsUserActivity;
            // Clearing first both unblocks the dequeue and schedules it, so the resent request can
            // go out without waiting for the next keep-alive tick.
            setCurrentRequest( null );
            // The request is added at the tail with its retry index reset to 0, behind any
            // requests already queued, and it keeps its original page id.
            pushRequestToGAS( type, data, pageId, isUserActivity, 0 );
        }
        else
        {
            Log.d( "Trying to restore the connection: no current request found, cannot send it again" );
        }
    }
}
