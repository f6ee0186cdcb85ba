package com.torberex.gma.core.helpers.http;

import android.content.Context;
import android.net.http.HttpResponseCache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torberex.gma.client.ssl.FX509TrustManager;
import com.torberex.gma.client.sso.WebkitCookieManagerProxy;
import com.torberex.gma.core.Path;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.NetHelper;
import com.torberex.gma.vm.connection.AbstractDvmConnection;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

/**
 * The {@code HttpRequests} class is a Genero Mobile Utility Class for connecting to external HTTP servers.
 * It allows connecting through cookies or headers to such servers and is basically a wrapper
 * of {@link HttpURLConnection}.
 */
public class HttpRequests {
    /** The maximum size of the resources to cache */
    private static final int HTTP_CACHE_SIZE = 10 * 1024 * 1024;
    /** A counter for the current iteration of the http connections */
    private static final AtomicLong REQUESTS_COUNT = new AtomicLong();

    /**
     * A private method to provide a default value to a nullable object.
     * @param object A nullable object to check
     * @param def the default value in case object is null
     * @param <T> The object type
     * @return The object if not null, the default value otherwise
     */
    private static <T> T defaultWhenNull(@Nullable T object, @NonNull T def) {
        Log.v("private defaultWhenNull(object='", object, "', def='", def, "')");
        return (object == null) ? def : object;
    }

    /**
     * The different types of HTTP methods.
     */
    public enum Method { GET, POST }

    /**
     * The {@code Builder} class is the main building block of Http requests.
     * It implements the builder pattern in order to simplify the configuration of the requests.
     * Here is an example of how the builder can be used:
     * <pre>
     *     {@code HttpURLConnection connection = new HttpRequests.Builder(dvmConnection, "https://server.example")}
     *                  {@code .setMethod(HttpRequests.Method.POST)}
     *                  {@code .setFollowRedirects(true)}
     *                  {@code .connect(); }
     * </pre>
     */
    public static class Builder {
        /** Counter that ensure a unique Id per each <b>Builder</b> instance */
        private long mUniqIdentifier = REQUESTS_COUNT.getAndIncrement();
        /** Dvm Connection to be used to verify the certificates against the current connection */
        private final AbstractDvmConnection mDvmConnection;
        /** URL to connect to */
        private final URL mURL;
        /** Request method */
        private Method mMethod = Method.GET;
        /** HTTP Headers properties */
        private HashMap<String, String> mRequestProperties = new HashMap<>();
        /** Whether or not this request must follow eventual redirections or not */
        private boolean mFollowRedirects = false;
        /** Whether or not this request must save the response data in cache (web resources) */
        private boolean mUseCache = false;
        /** Default timeout for Connecting session */
        private int mConnectionTimeout;
        /** Flag if a certificate is not allowed */
        private boolean mCertificateNotAllowed = false;
        /** Indicates if data can be sent to the server */
        private boolean mDoOutput = false;
        /** Indicates if data can be read from the server */
        private boolean mDoInput = true;

        /**
         * Constructor of the <b>HttpRequests.Builder</b> class.
         * HTTPS certificates verifications will be done against the provided {@link AbstractDvmConnection}.
         * @param dvmConnection The DVM Connection to get the connectivity service.
         * @param url A String representing the URL of the server to connect to
         * @throws MalformedURLException if the URL is not valid or undefined
         */
        public Builder(AbstractDvmConnection dvmConnection, String url) throws MalformedURLException {
            this(dvmConnection, new URL(url));
            Log.v("public Builder(dvmConnection='", dvmConnection, "', url='", url, "')");
        }

        /**
         * Constructor of the <b>HttpRequests.Builder</b> class.
         * HTTPS certificates verifications will be done against the provided {@link AbstractDvmConnection}.
         * @param dvmConnection The DVM Connection to be used
         * @param url URL to connect to
         */
        public Builder(AbstractDvmConnection dvmConnection, URL url) {
            Log.v("public Builder(dvmConnection='", dvmConnection, "', url='", url, "')");
            mDvmConnection = dvmConnection;
            mURL = url;
        }

        /**
         * Configure the HTTP method for this request.
         * @param method The HTTP method
         * @return The builder
         * @see Method
         */
        public Builder setMethod(Method method) {
            Log.v("public Builder setMethod(method='", method, "')");
            mMethod = method;
            return this;
        }

        /**
         * Configure the connection timeout for this request.
         * @param connectTimeout duration in milliseconds
         * @return The builder
         */
        public Builder setConnectTimeout(int connectTimeout) {
            Log.v("public Builder setConnectTimeout(connectTimeout='", connectTimeout, "')");
            mConnectionTimeout = connectTimeout;
            return this;
        }

        /**
         * Configure if the connection should send data out.
         * @param doOutput Whether or not output is allowed
         * @return The builder
         */
        public Builder setDoOutput(boolean doOutput) {
            Log.v("public Builder setDoOutput(doOutput='", doOutput, "')");
            mDoOutput = doOutput;
            return this;
        }

        /**
         * Configure if the connection should receive data from the server.
         * @param doInput Whether or not input is allowed
         * @return The builder
         */
        public Builder setDoInput(boolean doInput) {
            Log.v("public Builder setDoInput(doInput='", doInput, "')");
            mDoInput = doInput;
            return this;
        }

        /**
         * Configure the request property (just as key/values).
         * @param requestProperties HTTP Headers as key/value representation
         * @return The builder
         */
        public Builder setRequestProperties(HashMap<String, String> requestProperties) {
            Log.v("public Builder setRequestProperties(requestProperties='", requestProperties, "')");
            mRequestProperties = requestProperties;
            return this;
        }

        /**
         * Configure if the connection should follow eventual HTTP requests redirections.
         * @param followRedirects Whether or not HTTP requests redirections must be followed
         * @return The builder
         */
        public Builder setFollowRedirects(boolean followRedirects) {
            Log.v("public Builder setFollowRedirects(followRedirects='", followRedirects, "')");
            mFollowRedirects = followRedirects;
            return this;
        }

        /**
         * Configure if the eventual requested web resources must be cached.
         * @param useCache Whether or not requested web resources must be cached.
         * @return The builder
         */
        public Builder setUseCache(boolean useCache) {
            Log.v("public Builder setUseCache(useCache='", useCache, "')");
            mUseCache = useCache;
            return this;
        }

        /**
         * Obtain the URL.
         * @return The URL
         */
        public URL getURL() {
            return mURL;
        }

        /**
         * Obtain the HTTP method.
         * @return The method
         */
        public Method getMethod() {
            return mMethod;
        }

        /**
         * Obtain the DVM Connection which is using the connection.
         * @return The current DVM Connection used in this request
         */
        public AbstractDvmConnection getDvmConnection() {
            return mDvmConnection;
        }

        /**
         * Obtain the HTTP request headers.
         * @return The headers
         */
        HashMap<String, String> getRequestProperties() {
            return mRequestProperties;
        }

        /**
         * Obtain whether this request will follow HTTP requests redirections.
         * @return Whether this request will follow HTTP requests redirections
         */
        boolean followRedirects() {
            return mFollowRedirects;
        }

        /**
         * Obtain whether this request must use the HTTP cache when accessing web resources.
         * @return Whether this request must use the HTTP cache when accessing web resources
         */
        boolean useCache() {
            return mUseCache;
        }

        /**
         * Obtain whether this request will send data to the server.
         * @return Whether this request will send data to the server
         */
        boolean doOutput() {
            return mDoOutput;
        }

        boolean doInput() {
            return mDoInput;
        }

        /**
         * Obtain the Connection Timeout.
         * @return The Connection Timeout
         */
        int getConnectionTimeout() {
            return mConnectionTimeout;
        }

        /**
         * Obtain the unique identifier for this request.
         * @return The unique identifier for this request
         */
        long getUniqID() {
            return mUniqIdentifier;
        }

        /**
         * Method to perform the <b>HTTP Connection</b>.
         * @see HttpRequests
         * @return an {@link HttpURLConnection} to work with
         * @throws GeneralSecurityException when the SSL engine is not supported by the OS
         * @throws IOException an exception occurred
         * @throws CertificateException if the certificate is not valid
         */
        @SuppressWarnings("ConstantConditions")
        public HttpURLConnection connect() throws GeneralSecurityException, IOException, CertificateException {
            Log.v("public HttpURLConnection connect()");
            Context context = getDvmConnection().getConnectivityService();

            // Make sure the default cookie manager is the Webkit cookie manager proxy
            if (CookieManager.getDefault() == null || !(CookieManager.getDefault() instanceof WebkitCookieManagerProxy)) {
                NetHelper.createJavaCookieManagerProxy(context);
            }

            // http-caching is handled by connect() when installed... we don't have to explicitly check if the
            // resource should be cached or not...
            if (HttpResponseCache.getInstalled() == null) {
                File httpCacheFolder = new File(Path.getPrivateHttpCachePath(context));
                HttpResponseCache.install(httpCacheFolder, HTTP_CACHE_SIZE);
            }

            HttpURLConnection connection;

            if (getURL().getProtocol().toLowerCase(Locale.US).equals("https")) {
                FX509TrustManager x509TrustManager = new FX509TrustManager(context, getURL(), getDvmConnection().getAllowedCertificates(), new FX509TrustManager.OnResponseCallback() {
                    @Override
                    public void onResponse(X509Certificate[] chain, FX509TrustManager.Response response) {
                        Log.v("public void onResponse(certificateChain='", chain, "', response='", response, "')");
                        switch(response) {
                            case NO:
                                mCertificateNotAllowed = true;
                                break;
                            default:
                                break;
                        }
                    }
                });

                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[] { x509TrustManager }, new SecureRandom());

                connection = (HttpsURLConnection) getURL().openConnection();
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
                ((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        Log.v("public boolean verify(hostname='", hostname, "', session='", session, "')");
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                });

            } else {
                connection = (HttpURLConnection) getURL().openConnection();
            }

            connection.setRequestMethod(getMethod().name());
            connection.setInstanceFollowRedirects(followRedirects());
            connection.setUseCaches(useCache());
            connection.setConnectTimeout(getConnectionTimeout());
            connection.setDoInput(doInput());
            connection.setDoOutput(doOutput());

            // Add the associated HTTP Headers
            for (Map.Entry<String, String> entry : getRequestProperties().entrySet()) {
                connection.addRequestProperty(entry.getKey(), entry.getValue());
            }

            // Customized description of the request for the logs
            StringBuilder connectionStringBuilder = new StringBuilder();
            connectionStringBuilder.append("{ ");
            connectionStringBuilder.append("URL=".concat(String.valueOf(connection.getURL())));
            connectionStringBuilder.append(", METHOD=".concat(connection.getRequestMethod()));
            connectionStringBuilder.append(", FOLLOW_REDIRECTS=".concat(String.valueOf(connection.getInstanceFollowRedirects())));
            connectionStringBuilder.append(", USE_CACHE=".concat(String.valueOf(connection.getUseCaches())));
            connectionStringBuilder.append(", CONNECTION_TIMEOUT=".concat(String.valueOf(connection.getConnectTimeout())));
            // The HTTP Headers and associated values
            for (String key : connection.getRequestProperties().keySet()) {
                if (key != null) {
                    connectionStringBuilder.append(", PROPERTY(".concat(key).concat("=").concat(HttpRequests.<String>defaultWhenNull(connection.getRequestProperty(key), "UNKNOWN")).concat(")"));
                }
            }
            connectionStringBuilder.append(" }");
            Log.d("[HTTP-REQUEST] [", getUniqID(), "] REQUEST ", connectionStringBuilder.toString());

            connection.connect();

            if (connection instanceof HttpsURLConnection) {
                if (this.mCertificateNotAllowed) {
                    connection.disconnect();
                    throw new CertificateException("Invalid certificates are not allowed");
                }
            }

            // Don't print response data if a DoOutput is lock'ed in.
            if (!doOutput()) {
                try {
                    printResponseData(connection);
                } catch (IOException e) {
                    connection.disconnect();
                    throw e;
                }
            }

            return connection;
        }

        /**
         * Print the associated HTTP Response in the debug log.
         * If printed, the response data looks like:
         * <pre>
         *     {@code
         * [HTTP-REQUEST] [0] RESPONSE { RESPONSE_CODE=200, RESPONSE_MESSAGE=OK, HEADER(Content-Type=text/xml), HEADER(Connection=Keep-Alive) }
         * }
         * </pre>
         * @param connection the HttpURLConnection to print the response headers for
         * @throws IOException if an I/O exception occurs
         */
        public void printResponseData(HttpURLConnection connection) throws IOException {
            Log.v("public void printResponseData(connection='", connection, "')");
            StringBuilder connectionStringBuilder = new StringBuilder();
            connectionStringBuilder.append("{ ");
            connectionStringBuilder.append("RESPONSE_CODE=".concat(String.valueOf(connection.getResponseCode())));
            connectionStringBuilder.append(", RESPONSE_MESSAGE=".concat(String.valueOf(connection.getResponseMessage())));
            for (String key : connection.getHeaderFields().keySet()) {
                if (key != null) {
                    connectionStringBuilder.append(", HEADER(".concat(key).concat("=").concat(HttpRequests.<String>defaultWhenNull(connection.getHeaderField(key), "UNKNOWN")).concat(")"));
                }
            }
            connectionStringBuilder.append(" }");
            Log.d("[HTTP-REQUEST] [", getUniqID(), "] RESPONSE ", connectionStringBuilder.toString());
        }
    }
}
