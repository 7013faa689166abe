package com.dalrevel.utility.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * An SSL socket factory that can accept any server certificate (self-signed ones included) and
 * can use an SSL/TLS protocol named in a system property.
 */
public class SwivelSSLSocketFactory extends SSLSocketFactory {

    /** The protocol used when none is named. */
    private static final String DEFAULT_PROTOCOL = "TLS";

    private final SSLSocketFactory factory;

    /**
     * @param ignoreCertErrors true to accept any server certificate.
     */
    public SwivelSSLSocketFactory(boolean ignoreCertErrors) {
        this(ignoreCertErrors, DEFAULT_PROTOCOL);
    }

    /**
     * @param ignoreCertErrors true to accept any server certificate.
     * @param protocol the SSL context protocol, e.g. TLSv1.2.
     */
    protected SwivelSSLSocketFactory(boolean ignoreCertErrors, String protocol) {
        try {
            factory = createContext(ignoreCertErrors, protocol).getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @param ignoreCertErrors true to accept any server certificate.
     * @param protocol the SSL context protocol; null or empty for the default one.
     * @return an initialised SSL context.
     * @throws GeneralSecurityException if the protocol is unknown or the context can't be set up.
     */
    public static SSLContext createContext(boolean ignoreCertErrors, String protocol)
            throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance(
                protocol != null && protocol.length() > 0 ? protocol : DEFAULT_PROTOCOL);
        context.init(null,
                     ignoreCertErrors ? new TrustManager[] { new DummyTrustManager() } : null,
                     null);
        return context;
    }

    /**
     * @param ignoreCertErrors true to accept any server certificate.
     * @return a factory using the default protocol.
     */
    public static SwivelSSLSocketFactory getInstance(boolean ignoreCertErrors) {
        return new SwivelSSLSocketFactory(ignoreCertErrors);
    }

    /**
     * @param protocolProperty the name of the system property holding the protocol; when it is
     *        null or the property is not set, the default protocol is used.
     * @param ignoreCertErrors true to accept any server certificate.
     * @return a factory using the named protocol.
     */
    public static SwivelSSLSocketFactory getInstanceFromProperties(String protocolProperty,
            boolean ignoreCertErrors) {
        String protocol = (protocolProperty == null) ? null : System.getProperty(protocolProperty);
        if (protocol == null || protocol.trim().length() == 0) {
            return getInstance(ignoreCertErrors);
        }
        return new SwivelSSLSocketFactory(ignoreCertErrors, protocol.trim());
    }

    /**
     * @return the SSL context protocols this Java supports, the default first.
     */
    public static String[] getProtocols() {
        List<String> protocols = new ArrayList<String>();
        protocols.add(DEFAULT_PROTOCOL);
        try {
            for (String protocol : SSLContext.getDefault().getSupportedSSLParameters().getProtocols()) {
                // SSLv2Hello only names a hello format, not a protocol.
                if (!"SSLv2Hello".equals(protocol) && !protocols.contains(protocol)) {
                    protocols.add(protocol);
                }
            }
        } catch (NoSuchAlgorithmException e) {
            // Only the default is offered.
        }
        return protocols.toArray(new String[protocols.size()]);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return factory.createSocket();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return factory.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return factory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return factory.createSocket(address, port, localAddress, localPort);
    }
}
