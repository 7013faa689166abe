/*
 * Checks X.509 certificate chains by passing every call to the JVM's default trust manager, which
 * is looked up once per instance when the field initializes. A failed client or server check is
 * rethrown as the original CertificateException, but unchecked. Accepted issuers come from the
 * same delegate.
 */
package com.dalrevel.pinsafe.user;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class DummyTrustManager implements X509TrustManager {

    private final X509TrustManager platformTrustManager = platformTrustManager();

    public void checkClientTrusted(X509Certificate[] cert, String s) {
        try {
            platformTrustManager.checkClientTrusted(cert, s);
        } catch (CertificateException e) {
            DummyTrustManager.<RuntimeException>rethrow(e);
        }
    }

    public void checkServerTrusted(X509Certificate[] cert, String s) {
        try {
            platformTrustManager.checkServerTrusted(cert, s);
        } catch (CertificateException e) {
            DummyTrustManager.<RuntimeException>rethrow(e);
        }
    }

    public X509Certificate[] getAcceptedIssuers() {
        return platformTrustManager.getAcceptedIssuers();
    }

    private static X509TrustManager platformTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory fall back to the platform's default trust store.
            factory.init((KeyStore) null);
            // Only the first X509TrustManager in the array is used; any later ones are ignored.
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        // Reached only when the factory returns no X509TrustManager at all.
        throw new IllegalStateException("No X509TrustManager available");
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrow(Throwable t) throws T {
        // Callers fix T as RuntimeException, so the compiler needs no throws clause, yet the
        // thrown object is still the CertificateException.
        throw (T) t;
    }
}
