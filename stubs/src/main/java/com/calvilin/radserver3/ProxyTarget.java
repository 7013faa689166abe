/*
 * Stand-in for the RADIUS server library com.calvilin.radserver3 (not served by any registry).
 * Written from the callers in this project and RFC 2865/2866/2433/2759/3579/3748; only the
 * members the project calls, plus the package-private machinery they need.
 */
package com.calvilin.radserver3;

import java.net.InetAddress;

/** A RADIUS server requests may be forwarded to. */
public class ProxyTarget {
    final String name;
    final InetAddress address;
    final int authPort;
    final int acctPort;
    final byte[] secret;

    public ProxyTarget(String name, InetAddress address, int authPort, int acctPort, String secret) {
        this.name = name;
        this.address = address;
        this.authPort = authPort;
        this.acctPort = acctPort;
        this.secret = secret == null ? new byte[0] : secret.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }
}
