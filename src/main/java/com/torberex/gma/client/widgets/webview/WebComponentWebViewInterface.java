package com.torberex.gma.client.widgets.webview;

import android.content.Context;
import android.util.Base64;

import com.torberex.gma.client.controllers.functioncalls.IJavascriptCallResultListener;
import com.torberex.gma.client.model.IValueContainerNode;
import com.torberex.gma.client.model.WebComponentNode;
import com.torberex.gma.core.android.Log;

import java.util.UUID;

/**
 * JavascriptInterface for WebComponentController
 *
 * This object is exposed to the Javascript.
 * JavascriptInterface only allow functions
 */
public class WebComponentWebViewInterface
{
	/**
	 * Set once in the constructor and never changed.
	 */
	final WebComponentNode mWebComponentNode;
	final IValueContainerNode mContainerNode;
	final Context mContext;
    final String mDomainName;
    
    /**
     * Constructor of the WebComponentWebViewInterface
     * 
     * @param c
     * 			Context containing this IValueContainerNode
     * @param containerNode
     * 			Containernode containing this Webcomponent
     * @param webComponentNode
     * 			Webcomponent associated to this interface
     */
    public  WebComponentWebViewInterface(Context c, IValueContainerNode containerNode, WebComponentNode webComponentNode)
    {
        super();
        Log.v("public WebComponentWebViewInterface(c='",c,"', containerNode='",containerNode,"', webComponentNode='",webComponentNode,"')");
        mContext = c;
        mContainerNode = containerNode;
        mWebComponentNode = webComponentNode;
        // A new random UUID per interface instance, so each WebView gets its own name. The
        // 36-character UUID string is 36 bytes, giving 48 Base64 characters; NO_WRAP keeps it on
        // one line.
        mDomainName = Base64.encodeToString(UUID.randomUUID().toString().getBytes(), Base64.NO_WRAP);
    }

    /**
     * Function called by Javascript to send back the returned value
     * 
     * @param returnValue
     * 			Javascript function return value
     */
    public void getReturnValue(final String returnValue)  {
    	// Called from JavaScript on a background thread; the controller is only reached on the UI
    	// thread.
    	mContainerNode.getApplication().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
		    	// Notify the listener of the result, then send the next pending call
		         IJavascriptCallResultListener javascriptCallResultListener = mWebComponentNode.getController().getJavascriptCallResultListener();
		         // With no listener the result is dropped, but the next call is still sent.
		         if (javascriptCallResultListener != null) {
		         	mWebComponentNode.getController().getJavascriptCallResultListener().onJavascriptCallResult(returnValue);
		         }
		         // Sent after the listener has the current result, so results and calls stay
		         // paired in order.
		         mWebComponentNode.getController().sendNextCall();
			}
    	});    	
    }
    
    /**
     * Get the domain name used by the security layer in javascript, the domain name is a random string associated with the webview
     */
    public String getDomainName() {
    	return this.mDomainName;
    }
}
