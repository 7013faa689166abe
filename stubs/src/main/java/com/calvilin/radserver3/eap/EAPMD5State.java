/*
 * Stand-in for the RADIUS server library com.calvilin.radserver3 (not served by any registry).
 * Written from the callers in this project and RFC 2865/2866/2433/2759/3579/3748; only the
 * members the project calls, plus the package-private machinery they need.
 */
package com.calvilin.radserver3.eap;

/** What the server remembers between an EAP-MD5 challenge and its response (RFC 3748 5.4). */
public class EAPMD5State {
    /** EAP identifier of the challenge request (the response carries the same). */
    public int identifier;
    /** Progress of the conversation; 4 = challenge sent. */
    public int state;
    /** The identity of the peer. */
    public byte[] name;
    /** The 16-byte challenge sent. */
    public byte[] challenge;

    public EAPMD5State() {
    }
}
