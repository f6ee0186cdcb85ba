/*
 * Shows a web page in a popup for a sign-on step tied to a starting HTTP DVM connection, and hands
 * control back to that connection once the page navigates to an address containing "ua/r".
 * onCreate finds the connection by the id in the intent extras, sets up the WebView and loads the
 * URL extra. The WebViewClient then sends every navigation through shouldOverrideUrlLoading and
 * every TLS error through a background check against the connection's allowed certificates. The
 * flag mApplicationIsLoading is shared by the navigation callbacks so that the hand-off runs once.
 */
package com.torberex.gma.client.sso;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.net.http.SslCertificate;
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
import com.torberex.gma.monitor.ConnectivityService;
import com.torberex.gma.vm.connection.AbstractDvmConnection;
import com.torberex.gma.vm.connection.HttpDvmConnection;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class SsoPopupActivity extends AbstractPopupActivity {

  public static final String DVM_CONNECTION_ID = "DVM_CONNECTION_ID";
  public static final String URL = "URL";

  /**
   * Set by the first navigation whose URL contains "ua/r"; after that, every later navigation is
   * swallowed.
   */
  private boolean mApplicationIsLoading;
  /**
   * The connection found for the id extra; it supplies the allowed certificates during TLS errors
   * and is started with the final URL.
   */
  private HttpDvmConnection mHttpDvmConnection;
  private String mUrl;

  @SuppressLint({ "SetJavaScriptEnabled" })
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.v("protected void onCreate(savedInstanceState='", savedInstanceState, "')");

    setContentView(R.layout.gma_activity_sso_popup);
    // Only the cancel button or a NO answer from the trust manager closes the popup; a touch
    // outside it does not.
    this.setFinishOnTouchOutside(false);

    final Button cancelButton = (Button) this.findViewById(R.id.gmaSsoPopupCancel);

    cancelButton.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        Log.v("public void onClick(v='", v, "')");

        SsoPopupActivity.this.finish();
      }
    });

    Intent intent = this.getIntent();
    // With no extras at all, none of the setup below runs, so the WebView is never configured or
    // loaded.
    if (intent.getExtras() != null) {
      if (!intent.hasExtra(SsoPopupActivity.DVM_CONNECTION_ID)) {
        Boast.showText(this, "DVM connection id isn't present in the intent extras. Finishing activity");
        this.finish();
        return;
      }

      // The -1 default cannot be returned here, because the key's presence was just checked.
      long id = intent.getLongExtra(SsoPopupActivity.DVM_CONNECTION_ID, -1L);
      AbstractDvmConnection dvmConnection = ConnectivityService.getInstance().getStartingDvmConnection(id);
      if (dvmConnection == null) {
        Boast.showText(this, "DVM connection not found. Finishing activity");
        this.finish();
        return;
      }

      if (!(dvmConnection instanceof com.torberex.gma.vm.connection.HttpDvmConnection)) {
        Boast.showText(this, "DVM connection type isn't HTTP. Finishing activity");
        // Only this exit closes the connection; the earlier exits had no connection to close.
        dvmConnection.closeConnection();
        this.finish();
        return;
      }

      mHttpDvmConnection = (HttpDvmConnection) dvmConnection;

      if (intent.hasExtra(SsoPopupActivity.URL)) {
        this.mUrl = intent.getStringExtra(SsoPopupActivity.URL);
      }

      WebView webView = (WebView) this.findViewById(R.id.gmaSsoPopupWebView);

      // The cache and remembered TLS decisions are cleared, so earlier pages leave nothing behind
      // and each certificate error reaches onReceivedSslError again.
      webView.clearCache(true);
      webView.clearSslPreferences();

      WebSettings webSettings = webView.getSettings();
      webSettings.setJavaScriptEnabled(true);

      String oldUserAgent = webSettings.getUserAgentString();
      String newUserAgent = oldUserAgent;
      // Every "wv" is removed, then the regex drops a "Chrome/" token with the digits, dots and
      // spaces after it; for example, "Version/4.0 Chrome/1.2.3 Mobile" becomes "Version/4.0
      // Mobile".
      newUserAgent = newUserAgent.replaceAll("wv", "");
      newUserAgent = newUserAgent.replaceAll("(Chrome/[\\d\\W]+)\\s?", "");
      webSettings.setUserAgentString(newUserAgent);

      webView.setWebViewClient(new WebViewClient() {

        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
          Log.v("public void onReceivedSslError(view='", view, "', handler='", handler, "', error='", error, "')");

          // The trust check runs on a new thread, and that thread answers the handler with either
          // proceed or cancel.
          Thread thread = new Thread(new Runnable() {

            public void run() {
              FX509TrustManager tm = null;

              try {
                // The trust manager needs the failing page's URL and the connection's allowed
                // certificates; if any of the three caught exceptions is thrown, tm stays null and
                // the error is cancelled below.
                tm = new FX509TrustManager(view.getContext(), new URL(error.getUrl()), mHttpDvmConnection.getAllowedCertificates(), new FX509TrustManager.OnResponseCallback() {

                  public void onResponse(X509Certificate x509certificates[], FX509TrustManager.Response response) {
                    Log.v("public void onResponse(certificateChain='", x509certificates, "', response='", response, "')");

                    switch (response) {
                    // A NO answer closes the popup; this callback ignores every other response.
                    case NO:
                      SsoPopupActivity.this.finish();
                      break;
                    default:
                      break;
                    }
                  }
                });
              } catch (NoSuchAlgorithmException | MalformedURLException | KeyStoreException e) {
                Log.e(e);
              }

              if (tm != null) {
                X509Certificate x509Certificate;

                // The platform certificate is turned into a java.security X509Certificate: its
                // encoded bytes are read from the saved-state bundle under "x509-certificate" and
                // parsed by an X.509 CertificateFactory. Missing bytes or a parse failure leave it
                // null, which leads to cancel.
                Bundle bundle = SslCertificate.saveState(error.getCertificate());
                byte[] bytes = bundle.getByteArray("x509-certificate");

                if (bytes == null) {
                  x509Certificate = null;
                } else {
                  try {
                    CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                    Certificate cert = certFactory.generateCertificate(new ByteArrayInputStream(bytes));
                    x509Certificate = (java.security.cert.X509Certificate) cert;
                  } catch (CertificateException e) {
                    x509Certificate = null;
                  }
                }

                if (x509Certificate != null) {
                  try {
                    // Only the leaf certificate is checked, as a one-element chain, with its type
                    // "X.509" passed as the auth type; a CertificateException cancels the load,
                    // otherwise it proceeds.
                    tm.checkServerTrusted(new X509Certificate[] { x509Certificate }, x509Certificate.getType());
                  } catch (CertificateException e) {
                    handler.cancel();
                    return;
                  }

                  handler.proceed();
                } else {
                  handler.cancel();
                }
              } else {
                handler.cancel();
              }
            }
          });

          thread.start();
        }

        // The API 21 entry point forwards the request's URL as a string to the older overload, so
        // both paths share one rule.
        @TargetApi(21)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
          Log.v("public boolean shouldOverrideUrlLoading(view='", view, "', request='", request, "')");

          // Android >= 21 version
          return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
          Log.v("public boolean shouldOverrideUrlLoading(view='", view, "', url='", url, "')");

          // Once the hand-off has begun, nothing is loaded, neither here nor by the WebView,
          // because every path returns true.
          if (!mApplicationIsLoading) {
            // An address containing "ua/r" ends the popup: loading stops, the activity finishes,
            // and the DVM connection is started with that exact URL and its own timeout.
            if (url.contains("ua/r")) {
              mApplicationIsLoading = true;

              view.stopLoading();
              SsoPopupActivity.this.finish();

              try {
                mHttpDvmConnection.start(new URL(url), mHttpDvmConnection.getConnectionTimeoutMillis());
              } catch (MalformedURLException e) {
                Boast.showText(SsoPopupActivity.this, e.getMessage());
              }

              // Runs after start is attempted, whether or not the URL parsed.
              NetHelper.flushWebkitCookieManager(SsoPopupActivity.this);
            } else {
              // Other addresses load in the same view, which keeps the whole flow inside the
              // popup.
              view.loadUrl(url);
            }
          }

          return true;
        }
      });

      // If the URL extra was absent, mUrl is still null at this point.
      webView.loadUrl(mUrl);
    }
  }
}
