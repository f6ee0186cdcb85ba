/*
 * Loads Android's CA certificate store and walks its aliases through one shared enumeration. init
 * must return true before any other call, or the reading methods hit null fields. nextCA,
 * getX509CertificatesFromKeyStore and checkX509CertificatesFromKeyStoreWithName all consume that
 * same enumeration, so once one of them reaches the end, the others find nothing until init runs
 * again.
 */
package com.torberex.gma.vm;

import com.torberex.gma.core.android.Log;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

public final class KeyStoreScanner {

	KeyStore				keyStore;
	Enumeration<String>		aliases;

	public KeyStoreScanner() {
		Log.v("public KeyStoreScanner()");
		keyStore = null;
		aliases = null;
	}

	/**
	 * Returns false if any loading step fails, which can leave keyStore set while aliases stays
	 * null.
	 */
	public boolean init() {
		Log.v("public boolean init()");
		try {
			keyStore = KeyStore.getInstance("AndroidCAStore");
			keyStore.load(null, null);
			aliases = keyStore.aliases();

			Log.i("KeyStoreHelper", "Loaded AndroidCAStore");

			return true;
		} catch (IOException e) {
			Log.e("[VM] KeyStoreHelper", "IOException:" + e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			Log.e("[VM] KeyStoreHelper", "NoSuchAlgorithmException:"
					+ e.getMessage());
		} catch (KeyStoreException e) {
			Log.e("[VM] KeyStoreHelper", "KeyStoreException:" + e.getMessage());
		} catch (CertificateException e) {
			Log.e("[VM] KeyStoreHelper", "CertificateException:"
					+ e.getMessage());
		}
		return false;
	}

	/**
	 * Returns the encoded form of the next certificate and advances the shared enumeration;
	 * returns null once it is exhausted.
	 */
	public byte[] nextCA() throws CertificateEncodingException,
			KeyStoreException {
		Log.v("public nextCA()");
		if ( aliases.hasMoreElements() ) {
			final String alias = aliases.nextElement();
			final X509Certificate cert = (X509Certificate) keyStore.getCertificate( alias );
			Log.d("[VM] KeyStoreHelper", "Subject DN: " + cert.getSubjectDN().getName());
			return cert.getEncoded();
		}
		else {
			return null;
		}
	}

	/**
	 * Collects only the certificates the shared enumeration has not yet passed, and returns an
	 * empty list if it is already exhausted.
	 */
	public ArrayList<X509Certificate> getX509CertificatesFromKeyStore() throws KeyStoreException {
		final ArrayList<X509Certificate> x509Certificates = new ArrayList<>();
		while ( aliases.hasMoreElements() ) {
			final String alias = aliases.nextElement();
			final X509Certificate cert = (X509Certificate) keyStore.getCertificate( alias );
			x509Certificates.add(cert);
		}
		return x509Certificates;
	}

	/**
	 * Uses a case-sensitive substring match on the subject DN and stops at the first hit, leaving
	 * later aliases unread for the next call.
	 */
	public boolean checkX509CertificatesFromKeyStoreWithName(final String name) throws KeyStoreException {
		Log.v("public boolean checkX509CertificatesFromKeyStoreWithName(name='", name, "')");
		boolean isCertificateHere = false;
		while ( aliases.hasMoreElements() ) {
			final String alias = aliases.nextElement();
			final X509Certificate cert = (X509Certificate) keyStore.getCertificate( alias );
			if (cert.getSubjectDN().getName().contains(name)) {
				isCertificateHere = true;
				break;
			}
		}
		return isCertificateHere;
	}

}
