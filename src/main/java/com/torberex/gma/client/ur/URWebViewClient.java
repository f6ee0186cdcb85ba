/*
 * Serves the resources a WebView-hosted UR front end requests and injects a native bridge script
 * once each page has loaded. The constructor reads the DVM connection and three resource caches
 * from the hosting activity and keeps them for its lifetime. onPageFinished adds a script tag for
 * the bridge file, and shouldInterceptRequest serves that file from the app assets. For other
 * requests, shouldInterceptRequest picks a source by the connection type: local files, the
 * resource caches, or the UR runtime on disk. Returning null leaves the WebView to load the URL
 * itself.
 */
package com.torberex.gma.client.ur;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.cache.AbstractCacheManager;
import com.torberex.gma.client.cache.FglResourcesCacheManager;
import com.torberex.gma.client.cache.HTTPResourcesCacheManager;
import com.torberex.gma.client.ur.exceptions.BootstrapException;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.NetHelper;
import com.torberex.gma.core.helpers.UriHelper;
import com.torberex.gma.core.helpers.http.WebViewClientHelper;
import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.vm.connection.AbstractDvmConnection;
import com.torberex.gma.vm.connection.HttpDvmConnection;
import com.torberex.gma.vm.connection.RemoteDvmConnection;
import com.torberex.gma.vm.connection.StreamDvmConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class URWebViewClient extends WebViewClient{
    private static final String CHARSET = "UTF-8";
    private static final String JS_MIME_TYPE = "text/javascript";

    /**
     * This name is used twice: as the relative src of the injected script tag, and as the
     * substring shouldInterceptRequest looks for so it can answer that request from the assets.
     */
    private static final String UR_NATIVEBRIDGE_NAME = "gbc.nativebridge.js";
    private static final String ASSET_UR_NATIVEBRIDGE = "ur/overrides/"+UR_NATIVEBRIDGE_NAME;

    private final URApplication mURApplication;
    private final AbstractDvmConnection mDvmConnection;
    private final AbstractCacheManager mResourcesCacheManager;
    private final HTTPResourcesCacheManager mHTTPResourcesCacheManager;
    private final FglResourcesCacheManager mFGLResourcesCacheManager;

    /**
     * Throws BootstrapException when the activity has no current application. The connection and
     * caches are read once here and kept in final fields for every later callback.
     */
    URWebViewClient(URApplication urApplication) throws BootstrapException {
        this.mURApplication = urApplication;
        this.mDvmConnection = urApplication.getActivity().getDvmConnection();
        Application application = this.mURApplication.getActivity().getCurrentApplication();
        if (application == null){
            throw new BootstrapException("No application instance found");
        }
        this.mResourcesCacheManager = application.getResourcesCacheManager();
        this.mHTTPResourcesCacheManager = application.getHTTPResourcesCacheManager();
        // Comes from the ConnectivityService singleton, not from the application; it is used only
        // for remote connections.
        this.mFGLResourcesCacheManager = ConnectivityService.getInstance().getFglResourcesCacheManager();
        Log.d("[CLIENT][UR] Created UR web view client");
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.v("public void onPageStarted(webView='", view, "', url='", url, "', favicon='", favicon, "')");
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.v("public void onPageFinished(webView='", view, "', url='", url, "')");
        Log.d("[CLIENT][UR] Page has finished loading");
        // The injected script tag makes the page request the bridge file, which comes back through
        // shouldInterceptRequest.
        this.injectURNativeBridge(view);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
        Log.v("public WebResourceResponse shouldInterceptRequest(webView='", webView, "', request='", request, "')");
        // Stays null when no branch below can supply the resource, so the WebView fetches it
        // normally.
        WebResourceResponse result = null;
        String requestedUrl = request.getUrl().toString();

        // Decode the requested URL before matching it.
        try {
            // If decoding throws, the still-encoded URL is kept, and the prefix matches below then
            // compare against encoded text.
            requestedUrl = URLDecoder.decode(requestedUrl, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }

        Log.d("[CLIENT][UR] Intercepted request : ", requestedUrl);

        // Serve the native bridge script from the assets.
        if (requestedUrl.contains(UR_NATIVEBRIDGE_NAME)) {
            try {
                return new WebResourceResponse(JS_MIME_TYPE,
                        CHARSET,
                        this.mURApplication.getActivity().getAssets().open(ASSET_UR_NATIVEBRIDGE));
            } catch (IOException e) {
                Log.d("[CLIENT][UR] Something went wrong when loading gbc native bridge file: ", e);
            }
        }

        Uri applicationURBaseUri = this.mURApplication.getSettings().getApplicationBaseUri();
        String applicationURBaseUrl = applicationURBaseUri.toString();
        // With a closed connection nothing else is intercepted.
        if (this.mDvmConnection.isClosed()) {
            return result;
        }

        // Stream connections serve prefixed resources locally or from the resource cache, and
        // base-URL requests from the FGL cache (remote) or from disk; HTTP connections fall back
        // to the HTTP cache.
        if(this.mDvmConnection instanceof StreamDvmConnection) {
            Uri urResourcePrefixUri = this.mURApplication.getSettings().getResourcePrefixFromBaseUri(applicationURBaseUri);
            if (requestedUrl.startsWith(urResourcePrefixUri.toString())) {
                String resourcePath = requestedUrl.substring(urResourcePrefixUri.toString().length() + 1);
                String[] extensions = {};
                String newPath;
                AbstractCacheManager.Response fileResponse;
                InputStream resourceStream = null;

                try {
                    // An empty extensions array is passed. A missing file is only logged, and the
                    // null stream then leads to the cache lookups.
                    resourceStream = UriHelper.getInputStreamFromPath(mDvmConnection.getActivity(),
                            resourcePath,
                            extensions);
                } catch (FileNotFoundException e) {
                    Log.e(e);
                }

                if (resourceStream == null) {
                    Log.d("[CLIENT][UR] Asking for file transfer for ",resourcePath);
                    // The cache is asked with the relative path. For webcomponents paths that
                    // fail, up to three more names are tried in order, and the first one that
                    // succeeds wins.
                    fileResponse = this.mResourcesCacheManager.askForResource(
                            this.mDvmConnection, resourcePath);
                    if (fileResponse.isOK()) {
                        resourceStream = fileResponse.getInputStream();
                    } else if(resourcePath.startsWith("webcomponents")) {
                        Log.d("[CLIENT][UR] Asking cache for webcomponent resources ",resourcePath);
                        int indexOfResourceSlash = resourcePath.lastIndexOf("/");
                        // Keeps only the file name: "webcomponents/foo/bar.js" gives "bar.js",
                        // then "webcomponents/bar.js", and last "webcomponents/bar/bar.js".
                        newPath = resourcePath.substring(indexOfResourceSlash+1);
                        fileResponse = this.mResourcesCacheManager.askForResource(
                                this.mDvmConnection, newPath);
                        if (fileResponse.isOK()) {
                            resourceStream = fileResponse.getInputStream();
                        } else {
                            fileResponse = this.mResourcesCacheManager.askForResource(
                                    this.mDvmConnection, "webcomponents/" + newPath);
                            if (fileResponse.isOK()) {
                                resourceStream = fileResponse.getInputStream();
                            } else {
                                // remove the path and only use the filename: webcomponents/mycomponent.js -> webcomponents/mycomponent/mycomponent.js

                                int indexOfResourcePoint = newPath.lastIndexOf(".");
                                // A name without a dot is used whole for the directory part.
                                String newName = indexOfResourcePoint >= 0 ? newPath.substring(0, indexOfResourcePoint) : newPath;
                                fileResponse = this.mResourcesCacheManager.askForResource(
                                        this.mDvmConnection, "webcomponents/" + newName +"/"+ newPath);
                                if (fileResponse.isOK()) {
                                    resourceStream = fileResponse.getInputStream();
                                }
                            }
                        }
                    }
                }

                if (resourceStream != null) {
                    Log.d("[CLIENT][UR] Load stream from name : ", resourcePath);
                    // The MIME type is guessed from the full requested URL, and the charset is
                    // left null.
                    result = new WebResourceResponse(
                            NetHelper.getMimeTypeFromUrl(requestedUrl),
                            null,
                            resourceStream);
                } else {
                    result = null;
                    Log.e("[CLIENT][UR] Failed to load ",resourcePath);
                }

            }else if (requestedUrl.startsWith(applicationURBaseUrl)) {


                // Remote connections fetch the runtime bundle file through the FGL cache. Any
                // exception is logged and the WebView is left to load the URL.
                if(this.mDvmConnection instanceof RemoteDvmConnection){
                    try {
                        String runtimeUrPath = this.mURApplication.getSettings().translateToRenderingUrl(requestedUrl);
                        // Removes everything from the first "?" to the end, so "a/b.js?v=2"
                        // becomes "a/b.js".
                        runtimeUrPath = runtimeUrPath.replaceFirst("(\\?.*$)", "");
                        AbstractCacheManager.Response fileResponse = this.mFGLResourcesCacheManager.askForResource(this.mDvmConnection, runtimeUrPath);
                        if(fileResponse.isOK()){
                            result = new WebResourceResponse(NetHelper.getMimeTypeFromUrl(requestedUrl),
                                    CHARSET,
                                    fileResponse.getInputStream());
                        }
                    } catch(Exception e) {
                        Log.d("[CLIENT][UR] Something went wrong when fetching UR bundle resource: " + e);
                    }

                }else{

                    try {
                        // Other stream connections read the runtime bundle from the local file
                        // system, and a missing file yields null.
                        result = this.loadURRuntime(requestedUrl);
                    } catch (FileNotFoundException e) {
                        Log.d("[CLIENT][UR] Something went wrong when fetching UR bundle resource: " + e);
                    }
                }
            }
        } else if (this.mDvmConnection instanceof HttpDvmConnection) {
            Uri urResourcePrefixUri = this.mURApplication.getSettings().getResourcePrefixFromBaseUri(applicationURBaseUri);
            if (requestedUrl.startsWith(urResourcePrefixUri.toString())) {
                String resourcePath = requestedUrl.substring(urResourcePrefixUri.toString().length() + 1);
                String[] extensions = {};
                InputStream resourceStream = null;
                try {
                    resourceStream = UriHelper.getInputStreamFromPath(mDvmConnection.getActivity(),
                            resourcePath,
                            extensions);
                } catch (FileNotFoundException e) {
                    Log.e(e);
                }

                if (resourceStream != null) {
                    Log.d("[CLIENT][UR] Load stream from name : ", resourcePath);
                    // A local hit returns at once, skipping the HTTP cache.
                    return new WebResourceResponse(
                            NetHelper.getMimeTypeFromUrl(requestedUrl),
                            null,
                            resourceStream);
                } else {
                    result = null;
                    Log.e("[CLIENT][UR] Failed to load ",resourcePath);
                }
            }
            try {
                // Every request reaching this point, prefixed or not, is looked up in the HTTP
                // cache by its decoded URL; a miss or an exception leaves the result null.
                AbstractCacheManager.Response fileResponse = this.mHTTPResourcesCacheManager.askForResource(this.mDvmConnection, requestedUrl);
                if(fileResponse.isOK()){
                    result = new WebResourceResponse(NetHelper.getMimeTypeFromUrl(requestedUrl),
                            CHARSET,
                            fileResponse.getInputStream());
                }
            } catch(Exception e) {
                Log.d("[CLIENT][UR] Something went wrong when fetching UR bundle resource: " + e);
            }
        }


        return result;
    }

    private void injectURNativeBridge(final WebView webView) {
        Log.v("private void injectURNativeBridge(webView='", webView, "')");
        // Appends a script element to the first head element; the relative src resolves against
        // the page URL, so it is intercepted by the bridge-name check.
        String urNativeBridge  =
                "(function() {" +
                        "var headParent = document.getElementsByTagName('head').item(0);" +
                        "var script = document.createElement('script');" +
                        "script.type = 'text/javascript';" +
                        "script.src = '"+UR_NATIVEBRIDGE_NAME+"';" +
                        "headParent.appendChild(script);" +
                        "})()";
        Log.d("[CLIENT][UR] Injected native bridge file");
        // A javascript: URL runs the snippet inside the loaded page.
        webView.loadUrl("javascript:" + urNativeBridge);
    }

    private WebResourceResponse loadURRuntime(String requestedUrl) throws FileNotFoundException {
        Log.v("private WebResourceResponse loadURRuntime(requestedUrl='", requestedUrl, "')");
        WebResourceResponse result;
        String urPath = mURApplication.getSettings().translateToRenderingUrl(requestedUrl);
        urPath = urPath.replaceFirst("(\\?.*$)","");
        if (urPath.startsWith("file://")) {
            // '/' needs to stay
            urPath = urPath.substring(7);
        }
        File urFile = new File(urPath);
        if (urFile.exists()) {
            Log.d("[CLIENT][UR] Loaded UR resource at ", urFile.getAbsolutePath());
            result = new WebResourceResponse(NetHelper.getMimeTypeFromUrl(requestedUrl),
                    CHARSET,
                    new FileInputStream(urFile));
        } else {
            // Callers catch this and log it, so a missing runtime file ends as a null response.
            throw new FileNotFoundException("[UR] No UR runtime resource found for " + requestedUrl);
        }
        return result;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error){
        Log.v("public void onReceivedSslError(view='", view, "', handler='", handler, "', error='", error, "')");
        // SSL decisions go to the shared helper, which receives the activity and the certificates
        // allowed by the connection.
        WebViewClientHelper.onReceivedSslError(view, handler, error, this.mURApplication.getActivity(), this.mDvmConnection.getAllowedCertificates(), null);
    }
    
}
