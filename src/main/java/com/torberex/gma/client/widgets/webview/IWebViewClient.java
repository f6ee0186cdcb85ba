/*
 * Declares the two WebView hooks a client supplies: notice that a page finished loading, and
 * per-URL request interception.
 */
package com.torberex.gma.client.widgets.webview;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

public interface IWebViewClient {
	public void onPageFinished(WebView webView, String url);
	public WebResourceResponse shouldInterceptRequest(WebView webView, String url);
}
