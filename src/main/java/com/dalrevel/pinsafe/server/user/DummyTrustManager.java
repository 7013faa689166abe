package com.dalrevel.pinsafe.server.user;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A dummy <code>TrustManager</code> which can be used for testing
 * when used, this class will check certificates against the platform's
 * default trust store
 */
public class DummyTrustManager
        implements X509TrustManager {

    /**
     * Validates the client certificate chain with the platform's default
     * trust manager.
     *
     * @param chain    the peer certificate chain
     * @param authType the authentication type based on the client certificate
     *
     * @see #checkServerTrusted(X509Certificate[], String) checkServerTrusted
     */
    @Override
    public void checkClientTrusted(
            final X509Certificate[] chain,
            final String authType) throws CertificateException {
        platformTrustManager().checkClientTrusted(chain, authType);
    }

    /**
     * Validates the server certificate chain with the platform's default
     * trust manager.
     *
     * @param chain    the peer certificate chain
     * @param authType the authentication type based on the server certificate
     *
     * @see #checkClientTrusted(X509Certificate[], String) checkClientTrusted
     */
    @Override
    public void checkServerTrusted(
            final X509Certificate[] chain,
            final String authType) throws CertificateException {
        platformTrustManager().checkServerTrusted(chain, authType);
    }

    /**
     * Return an array of certificate authority certificates which are trusted
     * for authenticating peers.
     *
     * @return a non-null (possibly empty) array of acceptable CA issuer
     * certificates.
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        try {
            // The interface requires a non-null result, so this must not throw.
            return platformTrustManager().getAcceptedIssuers();
        } catch (CertificateException e) {
            // If the platform manager cannot be built, an empty array is returned rather than
            // propagating the failure.
            return new X509Certificate[0];
        }
    }

    private static X509TrustManager platformTrustManager()
            throws CertificateException {
        try {
            // A new factory is created on every call. Each check therefore sees the current
            // default trust store, but it reloads that store every time.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trust store. The cast
            // selects the KeyStore overload over the ManagerFactoryParameters one.
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            // Wrapping the error keeps the check methods within their declared
            // CertificateException.
            throw new CertificateException(e);
        }
        // This is reached only when the factory offers no X509TrustManager. Certificate checks
        // then fail with this exception instead of passing.
        throw new CertificateException("No X509TrustManager available");
    }
}
