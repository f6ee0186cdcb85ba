/*
 * Wraps the platform's default X.509 trust manager and, when it rejects a server chain, lets the
 * user accept that chain instead. checkServerTrusted first asks the standard manager, then looks
 * the chain up in the caller's session list and in the allowed_certificates table; failing both,
 * it launches AllowCertificatePopupActivity and blocks the calling thread until a matching local
 * broadcast answers. YES adds the chain's subjects to the shared session list for this URL's host,
 * YES_TO_ALL stores them in the database, and any other outcome rethrows the original
 * CertificateException. Client checks and accepted issuers go straight to the standard manager.
 */
package com.torberex.gma.client.ssl;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.db.helpers.SettingsDbHelper;

import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.UUID;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class FX509TrustManager implements X509TrustManager {

  /**
   * Answer reported to OnResponseCallback, one value per popup button.
   */
  public static enum Response {
    YES, YES_TO_ALL, NO
  }

  /**
   * Invoked from the receiver of the popup's broadcast, before the blocked check is released.
   */
  public static interface OnResponseCallback {

    void onResponse(final X509Certificate[] chain, final Response response);

  }

  /**
   * Used to register receivers, start the popup and open the settings database.
   */
  private final Context mContext;

  /**
   * May be null; then answers are never read, allowed stays false and every prompted check fails.
   */
  private final OnResponseCallback mOnResponseCallback;

  /**
   * List owned by the caller and mutated here on a YES answer; giving the same list to several
   * managers shares session approvals among them. May be null, which disables session approval.
   */
  private final ArrayList<AllowedCertificate> mSessionAllowedCertificates;

  /**
   * Only its host is used, as the domain key for every approval lookup and record.
   */
  private final URL mUrl;

  private X509TrustManager mStandardTrustManager;

  public FX509TrustManager(//
                           final Context context, //
                           final URL url, //
                           final ArrayList<AllowedCertificate> sessionAllowedCertificates, //
                           final OnResponseCallback onResponseCallback //
  ) throws NoSuchAlgorithmException, KeyStoreException {
    Log.v("public FX509TrustManager(context='", context, "', url='", url, "', sessionAllowedCertificates='", sessionAllowedCertificates, "', onResponseCallback='", onResponseCallback, "')");

    this.mContext = context;
    this.mOnResponseCallback = onResponseCallback;
    this.mSessionAllowedCertificates = sessionAllowedCertificates;
    this.mUrl = url;

    // Passing a null KeyStore makes the factory use the platform's default trusted CA store.
    final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    factory.init((KeyStore) null);

    final TrustManager[] standardTrustManagers = factory.getTrustManagers();
    // An empty result is reported as NoSuchAlgorithmException, which the constructor already
    // declares.
    if (standardTrustManagers.length == 0) {
      throw new NoSuchAlgorithmException("no trust manager found");
    }
    // Only the first manager is kept; the cast throws ClassCastException if it is not an
    // X509TrustManager.
    this.mStandardTrustManager = (X509TrustManager) standardTrustManagers[0];
  }

  @Override
  public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
    Log.v("public void checkClientTrusted(chain='", chain, "', authType='", authType, "')");
    Log.d("[CLIENT] Check client trusted:  authType: ", authType);
    for (final X509Certificate x509Certificate : chain) {
      Log.d("[CLIENT] Check server certificate CA=", x509Certificate.getSubjectDN());
    }

    // Client chains are never prompted for: a rejection by the standard manager propagates
    // unchanged.
    mStandardTrustManager.checkClientTrusted(chain, authType);
  }

  @Override
  public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
    Log.v("public void checkServerTrusted(chain='", chain, "', authType='", authType, "')");
    Log.d("[CLIENT] Check server trusted:  authType: ", authType);
    for (final X509Certificate x509Certificate : chain) {
      Log.d("[CLIENT] Check server certificate CA=", x509Certificate.getSubjectDN());
    }

    try {
      // Prompting happens only when the platform rejects the chain; an accepted chain returns here
      // with no lookup.
      this.mStandardTrustManager.checkServerTrusted(chain, authType);
    } catch (final CertificateException e) {
      // Any one certificate of the chain approved for this host, in the session list or the
      // database, is enough to skip the prompt.
      if (areCertificatesAllowed(chain)) {
        // Certificates are in white list
        return;
      }
      // Certificates are not in white list, we need to ask
      // Set to true once the user has accepted the certificates
      final boolean[] allowed = {false};
      // Set to true once the user has answered
      final boolean[] answered = {false};
      // Names this check's popup: the answers of other checks' popups are not for this one
      final String request = UUID.randomUUID().toString();
      // LocalBroadcastManager delivers on the main thread, so the checking thread must not be the
      // main thread, or it would wait for an answer that can never be delivered.
      final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
          Log.v("public void onReceive(context='", context, "', intent='", intent, "')");
          // A broadcast whose REQUEST extra differs from this check's id, or lacks it, is ignored
          // and leaves the receiver registered.
          if (!request.equals(intent.getStringExtra(AllowCertificatePopupActivity.REQUEST))) {
            return;
          }

          final Bundle extras = intent.getExtras();
          // extras is non-null here, since the REQUEST match above needed an extra.
          if ((
                  mOnResponseCallback != null) && extras.containsKey(AllowCertificatePopupActivity.ANSWER)) {
            final String answer = extras.getString(AllowCertificatePopupActivity.ANSWER);
            if (answer != null) {
              // An answer other than YES_TO_ALL or YES, including NO, leaves allowed false; a null
              // answer skips the callback entirely.
              switch (answer) {
                case AllowCertificatePopupActivity.YES_TO_ALL:
                  registerAllowedCertificates(chain);
                  allowed[0] = true;
                  mOnResponseCallback.onResponse(chain, Response.YES_TO_ALL);
                  break;

                case AllowCertificatePopupActivity.YES:
                  registerAllowedCertificatesInSession(chain);
                  allowed[0] = true;
                  mOnResponseCallback.onResponse(chain, Response.YES);
                  break;

                default:
                  mOnResponseCallback.onResponse(chain, Response.NO);
              }
            }
          }

          // This receiver only serves a single answer
          LocalBroadcastManager.getInstance(mContext).unregisterReceiver(this);

          // Setting the flag and notifying under the manager's monitor pairs with the wait loop
          // below; allowed is written before this block, so the waiting thread sees it once
          // answered is true.
          synchronized (FX509TrustManager.this) {
            answered[0] = true;
            FX509TrustManager.this.notifyAll();
          }
        }

      };
      // The receiver is registered before the popup starts, so an answer cannot arrive before
      // anyone listens.
      LocalBroadcastManager.getInstance(this.mContext).registerReceiver(//

              broadcastReceiver,
              new IntentFilter(AllowCertificatePopupActivity.CERTIFICATE_ALLOW_INTENT_FILTER));

      final Intent acceptCertificateIntent = new Intent(this.mContext, AllowCertificatePopupActivity.class);
      acceptCertificateIntent.putExtra(AllowCertificatePopupActivity.MESSAGE, formatCertificates(chain));
      acceptCertificateIntent.putExtra(AllowCertificatePopupActivity.REQUEST, request);
      // FLAG_ACTIVITY_NEW_TASK is required because mContext need not be an Activity.
      acceptCertificateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      mContext.startActivity(acceptCertificateIntent);

      try {
        synchronized (this) {
          // Looping on answered guards against spurious wakeups and against notifyAll calls made
          // by other checks sharing this monitor.
          while (!answered[0]) {
            this.wait();
          }
        }
      } catch (final InterruptedException interruptedException) {
        // If no answer arrived before the interrupt, allowed is still false and the original
        // exception is rethrown below.
        Log.e(interruptedException);
      } finally {
        // Covers the interrupted path, where the receiver never unregistered itself; removing an
        // already removed receiver does nothing in LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this.mContext).unregisterReceiver(broadcastReceiver);
      }

      // Only YES or YES_TO_ALL turn the failed platform check into success; otherwise the
      // platform's own exception reaches the caller.
      if (!allowed[0]) {
        throw e;
      }
    }
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {

    // Lists only the platform's issuers; user-approved certificates are not included.
    return this.mStandardTrustManager.getAcceptedIssuers();
  }

  /**
   * Joins each certificate's toString() with a dashed separator between entries: a chain [A, B, C]
   * gives A, separator, B, separator, C, and an empty chain gives an empty string.
   */
  private String formatCertificates(final X509Certificate[] chain) {
    Log.v("private String formatCertificates(chain='", chain, "')");

    final StringBuilder formattedCertificates = new StringBuilder();
    for (final X509Certificate x509Certificate : chain) {
      formattedCertificates.append(x509Certificate.toString());
      // Compares references with the last array element, so no separator follows the final
      // certificate.
      if (chain[chain.length - 1] != x509Certificate) {
        // We display a separator only if there is more than a single certificate
        formattedCertificates.append("\n\n------------------------\n\n");
      }
    }
    return formattedCertificates.toString();
  }

  /**
   * Records each certificate's subject name with the URL host in the shared session list, skipping
   * pairs already present, so repeated YES answers do not grow the list.
   */
  private void registerAllowedCertificatesInSession(final X509Certificate[] chain) {
    Log.v("private void registerAllowedCertificatesInSession(chain='", chain, "')");

    if (this.mSessionAllowedCertificates != null) {
      for (final X509Certificate unknownCertificate : chain) {
        final AllowedCertificate allowedCertificate = new AllowedCertificate(
                unknownCertificate.getSubjectX500Principal().getName(), //
                this.mUrl.getHost());
        boolean isCertifAlreadyAllowed = false;
        for (final AllowedCertificate allowedCert : mSessionAllowedCertificates) {
          if (allowedCertificate.compare(allowedCert)) {
            isCertifAlreadyAllowed = true;
            break;
          }
        }
        if (!isCertifAlreadyAllowed) {
          Log.d("[CLIENT] Registered in session certificate '", allowedCertificate.getName(), "' for domain ", allowedCertificate.getDomain());
          this.mSessionAllowedCertificates.add(allowedCertificate);
        }
      }
    } else {
      // Nothing is recorded, yet a YES answer still lets this one check pass.
      Log.e("[CLIENT] Couldn't record session allowed certificate: record shared object is null");
    }
  }

  /**
   * Persists each (subject name, host) pair in allowed_certificates unless a row with the same
   * pair already exists, so the chain stays approved across sessions.
   */
  private void registerAllowedCertificates(final X509Certificate[] chain) {
    Log.v("private void registerAllowedCertificates(chain='", chain, "')");

    final SettingsDbHelper settingsDbHelper = new SettingsDbHelper(mContext);
    final SQLiteDatabase settingsReadableDatabase = settingsDbHelper.getReadableDatabase();
    final SQLiteDatabase settingsWritableDatabase = settingsDbHelper.getReadableDatabase();

    final String[] allowedCertificatesProjection = new String[]{
            "_id",
            "name",
            "domain"
    };
    final String allowedCertificatesWhere;
    allowedCertificatesWhere = "name = ? AND domain = ?";
    for (final X509Certificate unknownCertificate : chain) {
      final String certificateName = unknownCertificate.getSubjectX500Principal().getName();
      final String certificateDomain = this.mUrl.getHost();
      final Cursor allowedCertificatesCursor = settingsReadableDatabase.query(
              "allowed_certificates", //
              allowedCertificatesProjection, //
              allowedCertificatesWhere, //
              new String[]{certificateName, certificateDomain}, //
              null, //
              null, //
              null);
      // The count is read and the cursor closed before any insert; a count above zero means the
      // pair is already stored.
      final int allowedCertificatesCount = allowedCertificatesCursor.getCount();
      allowedCertificatesCursor.close();
      if ((allowedCertificatesCount == 0)) {

        final ContentValues allowedCertificateValue = new ContentValues();
        allowedCertificateValue.put("name", certificateName);
        allowedCertificateValue.put("domain", certificateDomain);

        final long newRow = settingsWritableDatabase.insert("allowed_certificates", null,
                allowedCertificateValue);
        // SQLiteDatabase.insert returns -1 on failure; then the pair is not stored and only the
        // success log is skipped.
        if (newRow != -1) {
          Log.d("[CLIENT] Registered in shared preferences certificate '", certificateName, "' for domain ", certificateDomain);
        }
      }
    }
    // Both handles are closed once after the loop, not per certificate.
    settingsReadableDatabase.close();
    settingsWritableDatabase.close();
  }

  /**
   * Returns true if any one certificate of the chain matches by subject name and host, first in
   * the session list and then in allowed_certificates; for a chain [leaf, root] where only root's
   * subject is stored for host h, a check against h passes but one against another host does not.
   */
  private boolean areCertificatesAllowed(final X509Certificate[] chain) {
    Log.v("private boolean areCertificatesAllowed(chain='", chain, "')");

    final boolean certificateAllowedInSession;
    // A null or empty session list goes straight to the database lookup.
    if ((this.mSessionAllowedCertificates != null) && !this.mSessionAllowedCertificates.isEmpty()) {
      boolean result = false;
      for (final AllowedCertificate icerts : this.mSessionAllowedCertificates) {
        for (final X509Certificate unkwnowCertificate : chain) {
          final AllowedCertificate allowedCertificate = new AllowedCertificate(
                  unkwnowCertificate.getSubjectX500Principal().getName(), //
                  this.mUrl.getHost());
          if (icerts.compare(allowedCertificate)) {
            result = true;
            // The break leaves only the inner loop; result stays true while the outer loop runs
            // on.
            break;
          }
        }
      }
      certificateAllowedInSession = result;
    } else {
      certificateAllowedInSession = false;
    }
    if (certificateAllowedInSession) {
      return true;
    }

    final SettingsDbHelper settingsDbHelper = new SettingsDbHelper(mContext);
    final SQLiteDatabase settingsReadableDatabase = settingsDbHelper.getReadableDatabase();
    final String[] allowedCertificatesProjection = new String[]{
            "_id",
            "name",
            "domain"};
    final String allowedCertificatesWhere;
    allowedCertificatesWhere = "name = ? AND domain = ?";
    for (final X509Certificate unknownCertificate : chain) {
      final String certificateName = unknownCertificate.getSubjectX500Principal().getName();
      final String certificateDomain = this.mUrl.getHost();
      final Cursor allowedCertificatesCursor = settingsReadableDatabase.query(
              "allowed_certificates", //
              allowedCertificatesProjection, //
              allowedCertificatesWhere, //
              new String[]{certificateName, certificateDomain}, //
              null, //
              null, //
              null);
      // The first stored match returns at once, closing the cursor and helper before leaving.
      if ((allowedCertificatesCursor.getCount() != 0)) {
        allowedCertificatesCursor.close();
        settingsDbHelper.close();
        return true;
      } else {
        allowedCertificatesCursor.close();
      }
    }
    settingsDbHelper.close();
    return false;
  }

}
