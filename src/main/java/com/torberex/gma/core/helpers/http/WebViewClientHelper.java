/*
 * Decides whether a WebView may load past an SSL error. It rebuilds the server certificate from
 * the error and checks it against a trust manager built from the session's allowed certificates.
 * The check runs on a new thread. A pass calls proceed on the handler. Any failure cancels the
 * load and shows a red snackbar whose text depends on the error's primary kind: the trust manager
 * could not be built, the certificate could not be decoded, or the check rejected it.
 */
package com.torberex.gma.core.helpers.http;

import android.content.Context;
import android.graphics.Color;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.torberex.gma.client.ssl.AllowedCertificate;
import com.torberex.gma.client.ssl.FX509TrustManager;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.SnackbarHelper;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

public class WebViewClientHelper {
    /**
     * Notify the host application that an SSL error occurred while loading a resource.
     * @param view The WebView that is initiating the callback.
     * @param handler An SslErrorHandler object that will handle the user's response.
     * @param error The SSL error object.
     * @param context The context.
     * @param sessionAllowedCertificates The certificates allowed for the session.
     * @param callback The callback notified of the certificate check response.
     */
    public static void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error, final Context context, final ArrayList<AllowedCertificate> sessionAllowedCertificates,
                                                 final FX509TrustManager.OnResponseCallback callback) {
        Log.v("public void onReceivedSslError(view='", view, "', handler='", handler, "', error='", error, "')");

        // The check runs on its own thread, so onReceivedSslError returns before proceed or cancel
        // is called on the handler.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                FX509TrustManager x509TrustManager = null;
                try {
                    // The trust manager is tied to the failing resource's URL. A malformed URL or
                    // a keystore or algorithm failure is only logged and leaves it null, which
                    // leads to cancel below.
                    x509TrustManager = new FX509TrustManager(context, new URL(error.getUrl()), sessionAllowedCertificates, callback);
                } catch (NoSuchAlgorithmException|MalformedURLException|KeyStoreException e) {
                    Log.e(e);
                }

                if (x509TrustManager != null) {
                    // The certificate is taken as encoded bytes from its saved Bundle state and
                    // re-parsed with an X.509 CertificateFactory, so it can be passed to the trust
                    // manager as an X509Certificate.
                    Bundle bundle = SslCertificate.saveState(error.getCertificate());
                    byte[] bytes = bundle.getByteArray("x509-certificate");
                    X509Certificate x509Certificate = null;
                    // Missing bytes and a parse failure both leave the certificate null, which is
                    // handled the same way as a rejected check.
                    if (bytes == null) {
                        x509Certificate = null;
                    } else {
                        try {
                            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                            Certificate cert = certFactory.generateCertificate(new ByteArrayInputStream(bytes));
                            x509Certificate = (X509Certificate) cert;
                        } catch (CertificateException e) {
                            x509Certificate = null;
                        }
                    }

                    if (x509Certificate != null) {
                        try {
                            // A chain holding only this one certificate is checked. A
                            // CertificateException means rejection and cancel; returning normally
                            // means proceed.
                            x509TrustManager.checkServerTrusted(new X509Certificate[] {x509Certificate}, x509Certificate.getType());
                            handler.proceed();
                        } catch (CertificateException e) {
                            handler.cancel();
                            displayCertificateError(view, error);
                        }
                    } else {
                        handler.cancel();
                        displayCertificateError(view, error);
                    }
                } else {
                    handler.cancel();
                    displayCertificateError(view, error);
                }
            }
        });
        thread.start();
    }

    /**
     * Call when a host certificate error has occurred.
     * @param view WebView the current WebView.
     * @param error SslError The current SslError object.
     */
    public static void displayCertificateError(WebView view, SslError error) {
        Log.v("public void displayCertificateError(view='", view, "', error='", error, "')");
        // With a null view nothing is shown, since the message only exists to be attached to the
        // view as a snackbar.
        if (view != null) {
            String errorMessage = "SSL ERROR: ";

            // Only the primary error is reported, so when several problems apply the message names
            // just that one. Codes not listed here fall back to the generic text.
            switch (error.getPrimaryError()) {
                case SslError.SSL_DATE_INVALID:
                    errorMessage += "The date of the certificate is invalid.";
                    break;
                case SslError.SSL_EXPIRED:
                    errorMessage += "The certificate has expired.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    errorMessage += "Certificate hostname mismatch.";
                    break;
                case SslError.SSL_NOTYETVALID:
                    errorMessage += "The certificate is not yet valid.";
                    break;
                case SslError.SSL_UNTRUSTED:
                    errorMessage += "The certificate authority is not trusted.";
                    break;
                default:
                    errorMessage += "A generic certificate error occurred.";
            }

            SnackbarHelper.showSnackbar(view, errorMessage, 0, Color.RED);
        }
    }
}
