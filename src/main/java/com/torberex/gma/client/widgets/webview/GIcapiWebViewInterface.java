package com.torberex.gma.client.widgets.webview;

import com.torberex.gma.client.controllers.webcomponent.AbstractWebComponentController;
import com.torberex.gma.client.model.IValueContainerNode;
import com.torberex.gma.core.android.Log;

/**
 * JavascriptInterface for interaction with icapi
 *
 * This object is exposed to the Javascript.
 * JavascriptInterface only allow functions
 */
public class GIcapiWebViewInterface
{

	/**
	 * An error message equal to "undefined", in any letter case, is treated as no error.
	 */
	private final String 						UNDEFINED = "undefined";
	private final IValueContainerNode 			mContainerNode;
	private final AbstractWebComponentController mWebComponentController;
	/**
	 * Create the JavascriptInterface
	 * 
     * @param containerNode
     *          Container node of this Webcomponent
	 * @param webComponentController
     * 			Controller controlling this Webcomponent
	 */
    public GIcapiWebViewInterface(IValueContainerNode containerNode, AbstractWebComponentController webComponentController )
    {
    	Log.v("public GIcapiWebViewInterface(containerNode='",containerNode,"', webComponentController='",webComponentController,"')");
    	
    	mContainerNode = containerNode;
    	mWebComponentController = webComponentController;
    }    

    /**
     * Function called by Javascript to send back data
     * 
     * @param data
     * 			Data of the webcomponent
     */
    public void SetData(final String data)
    {
    	// The capitalised method names are the names JavaScript calls; renaming one breaks those
    	// callers.
    	Log.v("public void SetData(data='",data,"')");
    	
    	// WebView runs JavaScript interface calls on a background thread, so the controller is
    	// only reached on the UI thread. Calls posted from one thread run in the order they were
    	// made.
    	mContainerNode.getApplication().getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run()
			{
				mWebComponentController.sendData(data);
			}
		});
	}

    /**
     * Function called by Javascript to inform that this widget has focus
     */
    public void SetFocus()
    {
    	Log.v("public void SetFocus()");
    	
    	mContainerNode.getApplication().getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run()
			{
				mWebComponentController.sendFocus();
			}
		});
	}

    /**
     * Function called by Javascript to inform that the user wants to trigger an action
     *
     * @param action
     * 			Name of the action triggered
     */
    public void Action(final String action)
    {
    	Log.v("public void Action(action='",action,"')");
    	
    	mContainerNode.getApplication().getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run()
			{
				mWebComponentController.sendAction(action);
			}
		});
    }

    /**
     * Function called by Javascript to inform that a JavaScript call ended
     * 
     * @param errorMessage
     * 			the optional error message if the call failed
     * @param returnValue
     * 			the value returned by the call
     */
    public void CallReturn(final String errorMessage, final String returnValue)
    {
    	Log.v("public void CallReturn(errorMessage='",errorMessage,"'), returnValue='",returnValue,"')");
    	
    	mContainerNode.getApplication().getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run()
			{
				// A null or "undefined" error becomes null; the return value is passed on
				// unchanged.
				mWebComponentController.onGICAPICallReturn((errorMessage == null || errorMessage.equalsIgnoreCase(UNDEFINED))? null : errorMessage, returnValue);
			}
		});
    }
}
