package com.torberex.gma.client.widgets.webview;

import android.webkit.JavascriptInterface;

import com.torberex.gma.client.controllers.webcomponent.AbstractWebComponentController;
import com.torberex.gma.client.model.IValueContainerNode;
import com.torberex.gma.core.android.Log;

/**
 * JavascriptInterface for interaction with icapi running Android API >= 17
 *
 * This object is exposed to the Javascript.
 * JavascriptInterface only allow functions
 */
public class GIcapiWebViewInterface17 extends GIcapiWebViewInterface
{
	/**
	 * Create the JavascriptInterface
	 * 
     * @param containerNode
     *          Container node of this Webcomponent
	 * @param webComponentController
     * 			Controller controlling this Webcomponent
	 */
    public GIcapiWebViewInterface17(IValueContainerNode containerNode, AbstractWebComponentController webComponentController )
    {
    	// Every override in this class only adds @JavascriptInterface and delegates to the parent.
    	// From API 17, unannotated methods are not reachable from JavaScript.
    	super(containerNode, webComponentController);
    	Log.v("public GIcapiWebViewInterface17(containerNode='",containerNode,"', webComponentController='",webComponentController,"')");
    }

    /**
     * @see com.torberex.gma.client.widgets.webview.GIcapiWebViewInterface#SetData(String)
     */
    @Override
    @JavascriptInterface
    public void SetData(String data)
    {
    	// Without this annotation, JavaScript on API 17 or later cannot call SetData.
    	super.SetData(data);
    	// The parent also logs this call, so each call appears twice in the verbose log.
    	Log.v("public void SetData(data='",data,"')");
    }

    /**
     * @see com.torberex.gma.client.widgets.webview.GIcapiWebViewInterface#CallReturn(String,String)
     */
    @Override
    @JavascriptInterface
    public void CallReturn(String errorMessage, String returnValue)
    {
    	// The parent maps a null or "undefined" error to null.
    	super.CallReturn(errorMessage,returnValue);
    	Log.v("public void CallReturn(errorMessage='",errorMessage,"'), returnValue='",returnValue,"')");
    }

    /**
     * @see com.torberex.gma.client.widgets.webview.GIcapiWebViewInterface#Action(String)
     */
    @Override
    @JavascriptInterface
    public void Action(String action)
    {
    	super.Action(action);
    	Log.v("public void Action(action='",action,"')");
    }

    /**
     * @see com.torberex.gma.client.widgets.webview.GIcapiWebViewInterface#SetFocus()
     */
    @Override
    @JavascriptInterface
    public void SetFocus()
    {
    	// Focus is reported to the controller on the UI thread by the parent.
    	super.SetFocus();
    	Log.v("public void SetFocus()");
    }
}
