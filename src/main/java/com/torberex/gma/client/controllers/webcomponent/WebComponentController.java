package com.torberex.gma.client.controllers.webcomponent;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.torberex.gma.client.cache.AbstractCacheManager;
import com.torberex.gma.client.controllers.IDecorationController;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.ActionNode;
import com.torberex.gma.client.model.IActionContainerNode;
import com.torberex.gma.client.model.IAttributeNode;
import com.torberex.gma.client.model.IMenuActionNode;
import com.torberex.gma.client.model.IValueContainerNode;
import com.torberex.gma.client.model.IValueNode;
import com.torberex.gma.client.model.PropertyArrayNode;
import com.torberex.gma.client.model.PropertyDictNode;
import com.torberex.gma.client.model.WebComponentNode;
import com.torberex.gma.client.model.WindowNode;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.client.widgets.webview.GIcapiWebViewInterface17;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.NetHelper;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller of a web component field. Without a component type the field's value is the URL of
 * the page shown. With one, the page of that type is looked up (search roots of the connection,
 * then the resource cache or a file transfer), and the program talks to it through gICAPI: the
 * value goes to gICAPI.onData, the properties to onProperty, the focus to onFocus and the state
 * to onStateChanged, while the page answers with gICAPI.SetData, Action and SetFocus.
 */
public class WebComponentController extends AbstractWebComponentController implements IDecorationController {

    /**
     * Defines the page's gICAPI object on the native bridge and tells the page the host is ready.
     */
    private static final String GICAPI_SETUP = "(function(){var b=window." + JavascriptGICAPICall.GICAPI_BRIDGE + ";if(!b){return;}"
            + "var g=window." + GICAPI + "||{};"
            + "g.version=\"" + GICAPI_VERSION + "\";"
            + "g.SetData=function(d){b.SetData(d===undefined||d===null?\"\":String(d));};"
            + "g.SetFocus=function(){b.SetFocus();};"
            + "g.Action=function(a){b.Action(String(a));};"
            + "window." + GICAPI + "=g;"
            + "if(typeof window.onICHostReady==='function'){window.onICHostReady(g.version);}})()";

    private final WebComponentNode mWebComponentNode;
    private final IValueContainerNode mContainerNode;
    private final IValueNode mValueNode;

    /**
     * Last data the page sent with SetData; null until it sends some, so nothing is sent before.
     */
    private String mWidgetValue = null;
    private boolean mSendDialogTouched = false;
    private boolean mComponentLoaded = false;
    private String mLoadedPageUrl = null;
    /**
     * Directory of the component page when it was loaded from a local file: requests for missing
     * files below it are the component's own resources.
     */
    private volatile String mPageDirectory = null;

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public WebComponentController(WebComponentNode webComponentNode, IValueContainerNode valueContainerNode, IValueNode valueNode) {
        super(webComponentNode, valueContainerNode, valueNode);
        Log.v("public WebComponentController(webComponentNode='", webComponentNode, "', valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')");

        mWebComponentNode = webComponentNode;
        mContainerNode = valueContainerNode;
        mValueNode = valueNode;

        getWebView().addJavascriptInterface(new GIcapiWebViewInterface17(valueContainerNode, this), JavascriptGICAPICall.GICAPI_BRIDGE);

        // Properties are child nodes of the web component: any change is sent to the page again.
        webComponentNode.registerForChildrenChanges(new AbstractNode.OnChildrenChangedCallback() {
            @Override
            public void onChanged() {
                sendProperties();
            }
        });
        sendProperties();

        registerDialogTouchedListener();
    }

    @Override
    public void onSetAttribute(IAttributeNode node, AbstractNode.AttributeType attributeType) {
        Log.v("public void onSetAttribute(attributeType='", attributeType, "')");

        switch (attributeType) {
            case COMPONENT_TYPE:
                loadComponent();
                break;
            case VALUE:
                if (mWebComponentNode.isSimpleWebPage()) {
                    String url = mValueNode.getAuiValue();
                    if (url != null && !url.isEmpty() && !url.equals(mLoadedPageUrl)) {
                        mLoadedPageUrl = url;
                        loadUrlOrRestoreState(url);
                    }
                } else {
                    registerGICAPIJavascriptCall(new JavascriptGICAPICall("onData", JavascriptGICAPICall.quote(mValueNode.getAuiValue())));
                }
                break;
            case ACTIVE:
                //$FALL-THROUGH$
            case DIALOG_TYPE:
                sendState();
                break;
            case HIDDEN:
                getWebView().setVisibility(mContainerNode.getAuiHidden() == AbstractNode.Visibility.VISIBLE ? View.VISIBLE : View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Starts loading the page of the component type, once. Searching the roots and the file
     * transfer can wait on the program, so they run away from the UI thread.
     */
    private void loadComponent() {
        Log.v("private void loadComponent()");
        if (mComponentLoaded || mWebComponentNode.isSimpleWebPage()) {
            return;
        }
        mComponentLoaded = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                String webComponentUri = mWebComponentNode.findWebComponentUri();
                if (webComponentUri != null) {
                    Log.d("[CLIENT][CONTROLLER] Web component page found at ", webComponentUri);
                    loadUrlOrRestoreState(webComponentUri);
                } else {
                    loadComponentTypeFromCacheOrDoFileTransfer();
                }
            }
        }, "WebComponentLoader").start();
    }

    /**
     * Runs on the web view's thread whatever the calling thread, and notes the directory of a page
     * loaded from a local file.
     */
    @Override
    void loadUrlOrRestoreState(final String url) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            getWebView().post(new Runnable() {
                @Override
                public void run() {
                    loadUrlOrRestoreState(url);
                }
            });
            return;
        }

        if (url.startsWith("file:")) {
            String path = Uri.parse(url).getPath();
            if (path != null) {
                mPageDirectory = new File(path).getParent();
            }
        }
        super.loadUrlOrRestoreState(url);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        Log.v("public void onPageFinished(webView='", webView, "', url='", url, "')");

        if (url == null || url.startsWith("javascript:") || url.equals("about:blank")) {
            return;
        }

        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mWebComponentNode.isSimpleWebPage()) {
                    getWebView().loadUrl("javascript:" + GICAPI_SETUP);
                }
                setWebViewIsReady();
                sendNextGICAPICall();
                sendNextCall();
            }
        }, ON_PAGE_READY_DELAY_MS);
    }

    /**
     * Serves a missing file below the directory of a locally loaded component page from the
     * resource cache (or a file transfer), under the path where the page was found. Anything else
     * is left to the web view.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
        if (mPageDirectory == null || !url.startsWith("file:")) {
            return null;
        }

        String path = Uri.parse(url).getPath();
        if (path == null || !path.startsWith(mPageDirectory + File.separator) || new File(path).exists()) {
            return null;
        }

        String resourceName = getFoundWebComponentPath() + path.substring(mPageDirectory.length() + 1);
        AbstractCacheManager.Response response = getApplication().getResourcesCacheManager().askForResource(getActivity().getDvmConnection(), resourceName);
        if (!response.isOK()) {
            Log.e("[CLIENT][CONTROLLER] Couldn't get web component resource '", resourceName, "'");
            return null;
        }
        return new WebResourceResponse(NetHelper.getMimeTypeFromUrl(url), null, response.getInputStream());
    }

    /**
     * The page's data becomes the field value; with a dialogTouched action, touching the data
     * fires it.
     */
    @Override
    public void sendData(String data) {
        Log.v("public void sendData(data='", data, "')");

        mWidgetValue = data;
        boolean changed = hasWidgetValueChanged();
        sendValueAndCursorsIfModified();

        ActionNode dialogTouchedNode = getDialogTouchedNode(mWebComponentNode);
        if (mSendDialogTouched && changed && dialogTouchedNode != null) {
            new ActionEvent(dialogTouchedNode).fire();
        }
    }

    /**
     * Fires the action of that name in the current dialog of the window.
     */
    @Override
    public void sendAction(String actionName) {
        Log.v("public void sendAction(actionName='", actionName, "')");

        WindowNode windowNode = mWebComponentNode.getAncestor(WindowNode.class);
        IActionContainerNode dialog = (windowNode != null) ? windowNode.getCurrentActionContainerNode() : null;
        IMenuActionNode actionNode = (dialog != null) ? dialog.getActionNode(actionName) : null;
        if (actionNode == null) {
            Log.w("[CLIENT][CONTROLLER] Web component action '", actionName, "' isn't available");
            return;
        }
        new ActionEvent(actionNode).fire();
    }

    @Override
    public void sendFocus() {
        Log.v("public void sendFocus()");
        sendFocusRequest(mWebComponentNode.getParent(), 0);
    }

    @Override
    public void onFocusedChanged(boolean polarity) {
        super.onFocusedChanged(polarity);
        if (!mWebComponentNode.isSimpleWebPage()) {
            registerGICAPIJavascriptCall(new JavascriptGICAPICall("onFocus", Boolean.toString(polarity)));
        }
    }

    /**
     * Tells the page whether it can be edited, as {"active": true|false, "dialogType": "..."}.
     */
    private void sendState() {
        if (mWebComponentNode.isSimpleWebPage()) {
            return;
        }
        try {
            JSONObject state = new JSONObject();
            state.put("active", isEditable(mContainerNode));
            AbstractNode.DialogType dialogType = mContainerNode.getAuiDialogType();
            state.put("dialogType", dialogType != null && dialogType.getDvmName() != null ? dialogType.getDvmName() : "");
            registerGICAPIJavascriptCall(new JavascriptGICAPICall("onStateChanged", JavascriptGICAPICall.quote(state.toString())));
        } catch (JSONException e) {
            Log.e("[CLIENT][CONTROLLER] Couldn't build the web component state: ", e);
        }
    }

    /**
     * Sends the properties (the PropertyDict under the web component) to the page as JSON.
     */
    private void sendProperties() {
        PropertyDictNode propertyDictNode = mWebComponentNode.getFirstChild(PropertyDictNode.class);
        if (propertyDictNode == null || mWebComponentNode.isSimpleWebPage()) {
            return;
        }
        try {
            registerGICAPIJavascriptCall(new JavascriptGICAPICall("onProperty", JavascriptGICAPICall.quote(String.valueOf(propertiesToJson(propertyDictNode)))));
        } catch (JSONException e) {
            Log.e("[CLIENT][CONTROLLER] Couldn't read the web component properties: ", e);
        }
    }

    /**
     * A PropertyDict gives an object of its children by name, a PropertyArray an array of its
     * children's values, and a Property its value.
     */
    private static Object propertiesToJson(AbstractNode node) throws JSONException {
        if (node instanceof PropertyDictNode) {
            JSONObject object = new JSONObject();
            for (AbstractNode child : node.getChildren()) {
                object.put(child.hasAttribute(AbstractNode.AttributeType.NAME) ? child.getAttribute(AbstractNode.AttributeType.NAME) : "",
                        propertiesToJson(child));
            }
            return object;
        }
        if (node instanceof PropertyArrayNode) {
            JSONArray array = new JSONArray();
            for (AbstractNode child : node.getChildren()) {
                array.put(propertiesToJson(child));
            }
            return array;
        }
        return node.hasAttribute(AbstractNode.AttributeType.VALUE) ? node.getAttribute(AbstractNode.AttributeType.VALUE) : JSONObject.NULL;
    }

    @Override
    protected String getNodeValue() {
        return mValueNode.getAuiValue();
    }

    @Override
    protected IValueNode getValueNode() {
        return mValueNode;
    }

    @Override
    protected String getWidgetValue() {
        return mWidgetValue;
    }

    /**
     * Data touched by the page fires the window's dialogTouched action (see sendData).
     */
    @Override
    public void registerDialogTouchedListener() {
        Log.v("public void registerDialogTouchedListener()");
        mSendDialogTouched = true;
    }

    /**
     * The page's state is restored by loadUrlOrRestoreState when the node is rebuilt.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        Log.v("public void onSaveInstanceState(bundle='", bundle, "')");
        Bundle webViewState = new Bundle();
        getWebView().saveState(webViewState);
        bundle.putBundle(WEB_VIEW_STATE, webViewState);
    }
}
