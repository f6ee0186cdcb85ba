/*
 * Shows a sign-on page in a WebView inside a popup and hands the result to an HTTP DVM connection.
 * onCreate reads a connection id from the intent and looks it up among ConnectivityService's
 * starting connections. It finishes early if the id or connection is missing, and closes the
 * connection first if it is not HTTP. The WebView loads the URL extra with JavaScript on and a
 * trimmed user agent. It keeps loading pages itself until a URL containing "ua/r" appears; then
 * the popup closes and that URL starts the connection. SSL errors go to WebViewClientHelper with
 * the connection's allowed certificates, and a NO response closes the popup.
 */
package com.torberex.gma.client.sso;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.torberex.gma.client.AbstractPopupActivity;
import com.torberex.gma.client.ssl.FX509TrustManager;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Boast;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.NetHelper;
import com.torberex.gma.core.helpers.http.WebViewClientHelper;
import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.vm.connection.AbstractDvmConnection;
import com.torberex.gma.vm.connection.HttpDvmConnection;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;

public class SsoPopupActivity extends AbstractPopupActivity {
	public static final String DVM_CONNECTION_ID = "DVM_CONNECTION_ID";
	public static final String URL = "URL";
	private HttpDvmConnection mHttpDvmConnection;
	private String            mUrl;
	/**
	 * Set once a URL containing "ua/r" is seen; from then on every later navigation is swallowed,
	 * so the connection is started once.
	 */
	private boolean           mApplicationIsLoading;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("protected void onCreate(savedInstanceState='", savedInstanceState,"')");

		setContentView(R.layout.gma_activity_sso_popup);

		// Touches outside the popup don't dismiss it; closing is left to the cancel button and the
		// finish calls below.
		setFinishOnTouchOutside(false);

		Button cancelButton = (Button) findViewById(R.id.gmaSsoPopupCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v("public void onClick(v='", v,"')");
				finish();
			}
		});

		Intent intent = getIntent();
		// With no extras at all the method returns before the WebView is set up, so the popup
		// stays open with nothing loaded.
		if (intent.getExtras() == null) {
			return;
		}
		if (!intent.hasExtra(DVM_CONNECTION_ID)) {
			Boast.showText(this, "DVM connection id isn't present in the intent extras. Finishing activity");
			finish();
			return;
		}
		// The -1 default isn't reached, since the extra's presence was checked above.
		long dvmConnectionId = intent.getLongExtra(DVM_CONNECTION_ID, -1);
		AbstractDvmConnection dvmConnection = ConnectivityService.getInstance().getStartingDvmConnection(dvmConnectionId);
		if (dvmConnection == null) {
			Boast.showText(this, "DVM connection not found. Finishing activity");
			finish();
			return;
		}
		if (!(dvmConnection instanceof HttpDvmConnection)) {
			Boast.showText(this, "DVM connection type isn't HTTP. Finishing activity");
			// A connection of another type is closed here as well as the activity finished.
			dvmConnection.closeConnection();
			finish();
			return;
		}
		mHttpDvmConnection = (HttpDvmConnection) dvmConnection;
		if (intent.hasExtra(URL)) {
			mUrl = intent.getStringExtra(URL);
		}
		WebView webView = (WebView) findViewById(R.id.gmaSsoPopupWebView);
		// Cache and remembered SSL decisions are cleared so the page loads without state left from
		// an earlier WebView session.
		webView.clearCache(true);
		webView.clearSslPreferences();

		// Enable javascript
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Remove the Webview signature and the Chrome version from the user agent
		String userAgent = webSettings.getUserAgentString();
		// The first replace drops every "wv"; the regex then removes "Chrome/" plus the digits,
		// dots, slashes and spaces after it, so "Chrome/1.2 Mobile" becomes "Mobile".
		webSettings.setUserAgentString(userAgent.replaceAll("wv", "").replaceAll("(Chrome/[\\d\\W]+)\\s?", ""));
		webView.setWebViewClient(new WebViewClient() {
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				Log.v("public void onReceivedSslError(view='", view ,"', handler='", handler ,"', error='", error,"')");
				WebViewClientHelper.onReceivedSslError(view, handler, error, view.getContext(), mHttpDvmConnection.getAllowedCertificates(), new FX509TrustManager.OnResponseCallback() {
					@Override
					public void onResponse(X509Certificate[] certificateChain, FX509TrustManager.Response response) {
						Log.v("public void onResponse(certificateChain='", certificateChain, "', response='", response, "')");
						// Only a NO response is acted on here, by closing the popup; other
						// responses do nothing in this callback.
						switch (response) {
							case NO:
								finish();
								break;
						}
					}
				});
			}

			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				Log.v("public boolean shouldOverrideUrlLoading(view='", view ,"', request='", request,"')");
				// The request overload delegates to the string overload so both callbacks follow
				// one rule.
				return shouldOverrideUrlLoading(view, request.getUrl().toString());
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.v("public boolean shouldOverrideUrlLoading(view='", view ,"', url='", url,"')");
				if (!mApplicationIsLoading) {
					// The flag is set first so later callbacks ignore navigation; then loading
					// stops, the activity finishes and the URL is passed to the connection with
					// its own timeout.
					if (url.contains("ua/r")) {
						mApplicationIsLoading = true;
						//Reject the request
						view.stopLoading();
						//Close the sso
						finish();
						//Start the connection
						try {
							mHttpDvmConnection.start(new URL(url), mHttpDvmConnection.getConnectionTimeoutMillis());
						}
						catch (MalformedURLException e) {
							// A malformed URL only shows a message; the popup is already finishing
							// and the connection is not started.
							Boast.showText(SsoPopupActivity.this, e.getMessage());
						}
						// Cookies are flushed whether or not start succeeded.
						NetHelper.flushWebkitCookieManager(SsoPopupActivity.this);
					} else {
						// Returning true after loading the URL by hand keeps every navigation
						// inside this WebView.
						view.loadUrl(url);
					}
				}
				// True is also returned after the flag is set, which drops pages requested after
				// the handoff.
				return true;
			}
		});
		// mUrl is null if the intent had no URL extra.
		webView.loadUrl(mUrl);
	}
}
