/*
 * Hosts a web component page in an FWebView wrapped in a FrameLayout, exposes a Java interface
 * object to its scripts and forwards page-finished and request callbacks to this controller. Pages
 * are loaded from files obtained through the resources cache manager, or a saved web view state is
 * restored instead. JavaScript goes through two queues that stay idle until setWebViewIsReady is
 * called: plain calls are flushed together, while GICAPI calls run one at a time, each released by
 * onGICAPICallReturn. A console error during the current GICAPI call is passed to the registered
 * result listener, and onRemoved tears the view down.
 */
package com.torberex.gma.client.controllers.webcomponent;

import android.annotation.SuppressLint;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.torberex.gma.client.cache.AbstractCacheManager;
import com.torberex.gma.client.controllers.AbstractFocusableController;
import com.torberex.gma.client.controllers.functioncalls.IJavascriptCallResultListener;
import com.torberex.gma.client.model.IValueContainerNode;
import com.torberex.gma.client.model.IValueNode;
import com.torberex.gma.client.model.WebComponentNode;
import com.torberex.gma.client.widgets.webview.FWebView;
import com.torberex.gma.client.widgets.webview.IWebViewClient;
import com.torberex.gma.client.widgets.webview.WebComponentWebViewInterface;
import com.torberex.gma.client.widgets.webview.WebComponentWebViewInterface17;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.http.WebViewClientHelper;
import com.torberex.gma.monitor.debug.DebugService;

import java.io.File;
import java.util.LinkedList;

public abstract class AbstractWebComponentController extends AbstractFocusableController implements IWebViewClient {

    static final String GICAPI = "gICAPI";
    static final int ON_PAGE_READY_DELAY_MS = 100;
    static final String GICAPI_VERSION = "1.0";
    /**
     * Key under which the node's restore bundle holds the saved web view state read by
     * loadUrlOrRestoreState.
     */
    static final String WEB_VIEW_STATE = "WEB_VIEW_STATE";
    
    private final WebComponentNode mWebComponentNode;
    
    private final FWebView mWebView;

    /**
     * Set through setWebViewIsReady; until then both send methods do nothing, so calls registered
     * earlier stay queued until a send method runs again after readiness.
     */
    private boolean mWebViewIsReady = false;

    /**
     * Both queues are first in, first out: add appends at the tail and pop takes from the head.
     */
    private final LinkedList<JavascriptGICAPICall> mJavascriptGICAPICalls = new LinkedList<>();
    private final LinkedList<String> mJavascriptCalls = new LinkedList<>();

	private final WebComponentWebViewInterface mWebComponentWebViewInterface;

    /**
     * JavascriptGICAPICall whose the result must be return
     */
    private JavascriptGICAPICall mCurrentJavascriptGICAPICall = null;

    /**
     * If true, a JavascriptGICAPICall is currently processing
     */
    private boolean mGICAPIJsCallProcessing = false;

    private IJavascriptCallResultListener mJavascriptCallResultListener;

    /**
     * Guards every read and write of mFoundWebComponentPath.
     */
    private final Object mFoundWebComponentPathSync = new Object();

    /**
     * Directory prefix of the component type's HTML file among the VM resources; empty until a
     * file is found, and also empty when the file was found at the top level.
     */
    private String mFoundWebComponentPath = "";

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface", "SetJavaScriptEnabled","ObsoleteSdkInt"})
    AbstractWebComponentController(final WebComponentNode webComponentNode, IValueContainerNode valueContainerNode, IValueNode valueNode) {
        super(webComponentNode);
        Log.v("public AbstractWebComponentController(webComponentNode='",webComponentNode, "', valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')");
        mWebComponentNode = webComponentNode;
        
        mWebView = new FWebView(getActivity());
        // Lets pages start media playback without a user gesture.
        mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        mWebView.setFocusableInTouchMode(false);

        mWebView.setInitialScale(1);

        mWebView.setTag("WEBVIEW_" + webComponentNode.getAuiTag());

        // The URL overload covers platforms where the request overload is not called; both reach
        // the controller's own shouldInterceptRequest with a URL string.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.v("public void onPageFinished(view='",view, "', url='", url, "')");
                AbstractWebComponentController.this.onPageFinished(view,url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.v("public void onReceivedSslError(view='",view, "', handler='", handler, "', error='", error, "')");
                // SSL errors are decided by WebViewClientHelper against the certificates allowed
                // by the current VM connection.
                WebViewClientHelper.onReceivedSslError(view, handler, error, getActivity(), getActivity().getDvmConnection().getAllowedCertificates(), null);
            }


            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Log.v("public WebResourceResponse shouldInterceptRequest(view='", view, "', request='", request, "')");
                return AbstractWebComponentController.this.shouldInterceptRequest(view, request.getUrl().toString());
            }

            @SuppressWarnings("deprecation")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                Log.v("public WebResourceResponse shouldInterceptRequest(view='", view, "', url='", url, "')");
                return AbstractWebComponentController.this.shouldInterceptRequest(view, url);
            }
        });

        final WebSettings webSettings = mWebView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);

        webSettings.setAppCacheEnabled(true);

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ){
            mWebComponentWebViewInterface = new WebComponentWebViewInterface17(getActivity(), valueContainerNode, mWebComponentNode);

        } else {
            mWebComponentWebViewInterface = new WebComponentWebViewInterface(getActivity(), valueContainerNode, mWebComponentNode);
        }         
        // Page scripts reach the interface object as a global named by getDomainName().
        mWebView.addJavascriptInterface(mWebComponentWebViewInterface, mWebComponentWebViewInterface.getDomainName());

        // Web contents debugging is switched on only when a DebugService instance exists; the
        // static setting applies to every web view of the app.
        if (DebugService.getInstance() != null) {
            enableWebContentsDebugging();
        }

        getWebView().setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(@NonNull ConsoleMessage cm) {
                Log.v("public boolean onConsoleMessage(cm='", cm, "')");
                Log.d("[CLIENT][CONTROLLER] WebComponent onConsoleMessage: ", cm.sourceId(),":",cm.lineNumber()," ", cm.message());
                // An error is reported only when the GICAPI call in flight has the same text as
                // the listener's command; the listener is then cleared so that error is reported
                // once. Returning true marks the message as handled.
                if (cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    JavascriptGICAPICall javascriptGICAPICall = getCurrentJavascriptGICAPICall();
                    if (mJavascriptCallResultListener != null && javascriptGICAPICall != null && javascriptGICAPICall.mCall.equals(mJavascriptCallResultListener.getJSCommand())) {
                        mJavascriptCallResultListener.onJavascriptCallError("WebComponent: " + cm.sourceId() + ":" + cm.lineNumber() + " " + cm.message());
                        mJavascriptCallResultListener = null;
                    }
                }
                return true;
            }
        });

        this.registerListeners(webComponentNode.getParent(), this.getWebView());

        //wrap the view in a viewgroup
        FrameLayout frameLayout = new FrameLayout(this.getActivity());
        // The FrameLayout, not the web view, is added to the parent; onRemoved relies on this when
        // it casts the web view's parent.
        frameLayout.addView(this.getWebView());

        addViewToParent(webComponentNode, this, frameLayout);
    }
      
    @Override
	public WebComponentNode getNode() {
        return mWebComponentNode;
    }

    boolean isWebViewReady() {
		return mWebViewIsReady;
	}

    void setWebViewIsReady() {
        mWebViewIsReady = true;
	}

    WebView getWebView(){
        return mWebView;
    }

    JavascriptGICAPICall getCurrentJavascriptGICAPICall() {
        return mCurrentJavascriptGICAPICall;
    }

    LinkedList<JavascriptGICAPICall> getJavascriptGICAPICalls() {
        return mJavascriptGICAPICalls;
    }

    public String getFoundWebComponentPath() {
        synchronized (mFoundWebComponentPathSync) {
            return this.mFoundWebComponentPath;
        }
    }

    public IJavascriptCallResultListener getJavascriptCallResultListener() {
        return mJavascriptCallResultListener;
    }

    public void setJavascriptCallResultListener(IJavascriptCallResultListener javascriptCallResultListener) {
        Log.v("public void setJavascriptCallResultListener(javascriptCallResultListener='",javascriptCallResultListener,"')");
        mJavascriptCallResultListener = javascriptCallResultListener;
    }

   /**
     * Returns an FWebView
     */
    @Override
    public final FWebView getView(){
        return mWebView;
    }

    /**
     * The call is queued and then flushed; if the view is not ready yet, it waits for a later
     * sendNextCall.
     */
    public void registerJavascriptCall(String javascriptCall) {
        Log.v("public void registerGICAPIJavascriptCall(javascriptCall='", javascriptCall, "')");
        mJavascriptCalls.add(javascriptCall);
        sendNextCall();
    }

    void registerGICAPIJavascriptCall(JavascriptGICAPICall javascriptGICAPICall){
        Log.v("public void registerGICAPIJavascriptCall(javascriptGICAPICall='" + javascriptGICAPICall + "')");

        mJavascriptGICAPICalls.add(javascriptGICAPICall);
        sendNextGICAPICall();
    }
    
    /**
     * Recording the call before running it lets the console error handler match errors to it.
     */
    private void callJavascriptGICAPI(JavascriptGICAPICall javascriptGICAPICall){
        Log.v("private void callJavascriptGICAPI(javascriptGICAPICall='", javascriptGICAPICall,"')");
        mCurrentJavascriptGICAPICall = javascriptGICAPICall;
        loadUrlOrRestoreState("javascript:".concat(javascriptGICAPICall.mCall));
    }
    
    /**
     * The queue is checked inside the runnable posted to the web view, and the processing flag
     * keeps a second GICAPI call from starting until onGICAPICallReturn clears it. Example: three
     * calls registered while one is running stay queued and go out one per return.
     */
    void sendNextGICAPICall() {
        Log.v("public void sendNextGICAPICall()");
        if (mWebViewIsReady) {

            mWebView.post(new Runnable() {
                @Override
                public void run() {
	                if (!mJavascriptGICAPICalls.isEmpty() && !mGICAPIJsCallProcessing) {
		                mGICAPIJsCallProcessing = true;
		                JavascriptGICAPICall javascriptGICAPICall = mJavascriptGICAPICalls.pop();
		                callJavascriptGICAPI(javascriptGICAPICall);
	                }
                }
            });
        }
    }

    /**
     * Unlike GICAPI calls, all queued plain calls run in one pass without waiting for any result.
     */
    public void sendNextCall() {
        Log.v("public void sendNextGICAPICall()");
        if (mWebViewIsReady) {

            mWebView.post(new Runnable() {
                @Override
                public void run() {
	                while (!mJavascriptCalls.isEmpty()) {
		                String javascriptCall = mJavascriptCalls.pop();
		                loadUrlOrRestoreState("javascript:".concat(javascriptCall));
	                }
                }
            });
        }
    }

    /**
     * Load the given URL, or restore the saved web view state if the node has one
     */
    @SuppressLint("ObsoleteSdkInt")
    void loadUrlOrRestoreState(String url) {
        Log.v("private void loadUrlOrRestoreState(url='",url,"')");
        Log.d("[CLIENT][CONTROLLER] Loading URL: ", url);

        // For file: URLs on API 16 and above, scripts in the page are allowed to read other file
        // URLs; the setting is only written when it is off.
        if ((url.startsWith("file:/")) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)){
            WebSettings webSettings = getWebView().getSettings();
            if (!webSettings.getAllowFileAccessFromFileURLs())
                webSettings.setAllowFileAccessFromFileURLs(true);
        }

        Bundle state = getNode().getRestoreInstanceStateBundle();
        // A saved state takes precedence over a page URL, which is then not loaded; script calls always run.
        if ((state != null) && (state.containsKey(WEB_VIEW_STATE)) && !url.startsWith("javascript:")) {
            getWebView().restoreState(state.getBundle(WEB_VIEW_STATE));
        }
        else {
            getWebView().loadUrl(url);
        }
    }
        
    /**
     * Ask the cache manager for the file and load the html file into the webView
     *
     * @param resourceName : the path of the resource to be loaded
     */
    void loadHtmlFileFromCacheOrDoFileTransfer(String resourceName) {
        // Only a successful cache response is loaded, by its file URI; a failure is logged and
        // nothing is loaded.
        Log.v("private void loadHtmlFileFromCacheOrDoFileTransfer(resourceName='",resourceName,"')");
        Log.d("[CLIENT][CONTROLLER] Ask web component '" + resourceName + "' to the VM");
        AbstractCacheManager.Response response = getApplication().getResourcesCacheManager().askForResource(getActivity().getDvmConnection(), resourceName);
        if (response.isOK()) {
            loadUrlOrRestoreState(response.getFile().toURI().toString());
        } else {
            Log.e("[CLIENT][CONTROLLER] Couldn't load HTML file from the VM '", resourceName, "'");
        }
    }
        
    /**
     * Loads the HTML file of the web component type, trying in order
     * webcomponents/<componentType>/<componentType>.html, <componentType>.html
     * and <componentType>/<componentType>.html
     */
    void loadComponentTypeFromCacheOrDoFileTransfer() {
        Log.v("private void loadComponentTypeFromFileTransfer()");
        //Try first webcomponents/webcomponent-type/webcomponent-type.html
        String webCompCompTypeCompTypeHtml = "webcomponents" + File.separatorChar + getNode().getAuiComponentType() + File.separatorChar + getNode().getAuiComponentType()
                + ".html";
        //Try second webcomponent-type.html
        String compTypeHtml = getNode().getAuiComponentType() + ".html";
        //Try third webcomponent-type/webcomponent-type.html
        String compTypeCompTypeHtml = getNode().getAuiComponentType() + File.separatorChar + getNode().getAuiComponentType() + ".html";

        // Each hit records its directory prefix before loading. Example: for component type "map",
        // a hit on webcomponents/map/map.html sets "webcomponents/map/", map.html sets "", and
        // map/map.html sets "map/". If all three fail, only a debug line is logged and the path
        // keeps its previous value.
        Log.d("[CLIENT][CONTROLLER] Ask web component '" + webCompCompTypeCompTypeHtml + "' to the VM");
        AbstractCacheManager.Response response = getApplication().getResourcesCacheManager().askForResource(getActivity().getDvmConnection(), webCompCompTypeCompTypeHtml);
        if (response.isOK()) {
            synchronized(mFoundWebComponentPathSync) {
                mFoundWebComponentPath = "webcomponents" + File.separatorChar + getNode().getAuiComponentType() + File.separatorChar;
            }
            loadUrlOrRestoreState(response.getFile().toURI().toString());
        } else {
            Log.d("[CLIENT][CONTROLLER] Ask web component '" + compTypeHtml + "' to the VM");
            response = getApplication().getResourcesCacheManager().askForResource(getActivity().getDvmConnection(), compTypeHtml);

            if (response.isOK()) {
                synchronized (mFoundWebComponentPathSync) {
                    mFoundWebComponentPath = "";
                }

                loadUrlOrRestoreState(response.getFile().toURI().toString());
            } else {
                Log.d("[CLIENT][CONTROLLER] Ask web component '" + compTypeCompTypeHtml + "' to the VM");
                response = getApplication().getResourcesCacheManager().askForResource(getActivity().getDvmConnection(), compTypeCompTypeHtml);

                if (response.isOK()) {
                    synchronized (mFoundWebComponentPathSync) {
                        mFoundWebComponentPath = getNode().getAuiComponentType() + File.separatorChar;
                    }

                    loadUrlOrRestoreState(response.getFile().toURI().toString());
                } else {
                    Log.d("[CLIENT][CONTROLLER] Couldn't load web component files '" + webCompCompTypeCompTypeHtml + "', '"+ compTypeHtml + "', '" + compTypeCompTypeHtml +"'");
                }
            }
        }
    }



    private void enableWebContentsDebugging() {
        Log.v("private void enableWebContentsDebugging()");
        FWebView.setWebContentsDebuggingEnabled(true);
    }

    public WebComponentWebViewInterface getWebComponentWebViewInterface() {
        return mWebComponentWebViewInterface;
    }

    /**
     * The error message and return value are only logged here; clearing the processing flag and
     * sending again releases the next queued GICAPI call.
     */
    public void onGICAPICallReturn(String errorMessage,String returnValue) {
        Log.v("public void onGICAPICallReturn(errorMessage='",errorMessage,"', returnValue='",returnValue,"')");
        mGICAPIJsCallProcessing = false;
        sendNextGICAPICall();
    }

    public abstract void sendAction(String eventType);

    public abstract void sendFocus();

    public abstract void sendData(String eventType);

    @Override
    public final void onRemoved(){
    	Log.v("public void onRemoved()");
        getNode().unregisterFromChildrenChanged();

        mWebView.clearCache(true);
        mWebView.loadUrl("about:blank");
        mWebView.stopLoading();
        mWebView.setWebChromeClient(null);
        mWebView.setWebViewClient(null);

        removeViewFromParent(getNode(), (FrameLayout) mWebView.getParent());
        mWebView.destroy();
    }

    @Override
    public int getGridExtraWidth() {
        return 0;
    }

    @Override
    public int getGridExtraHeight() {
        return 0;
    }

}
