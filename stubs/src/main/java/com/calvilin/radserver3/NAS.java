/*
 * Stand-in for the RADIUS server library com.calvilin.radserver3 (not served by any registry).
 * Written from the callers in this project and RFC 2865/2866/2433/2759/3579/3748; only the
 * members the project calls, plus the package-private machinery they need.
 */
package com.calvilin.radserver3;

import java.net.InetAddress;

/** A RADIUS client (NAS) allowed to send requests, with its shared secret. */
public class NAS {
    /** The client's address in text form. */
    public String NAS_Address;
    /** The name the client is known by. */
    public String NASIdentifier;

    final InetAddress address;
    final byte[] secret;

    public NAS(InetAddress address, String identifier, String secret) {
        this.address = address;
        this.NAS_Address = address.getHostAddress();
        this.NASIdentifier = identifier;
        this.secret = secret == null ? new byte[0] : secret.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    public String getIdentifier() {
        return NASIdentifier;
    }
}
