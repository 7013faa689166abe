/*
 * Stand-in for the RADIUS server library com.calvilin.radserver3 (not served by any registry).
 * Written from the callers in this project and RFC 2865/2866/2433/2759/3579/3748; only the
 * members the project calls, plus the package-private machinery they need.
 */
package com.calvilin.radserver3;

import java.net.InetAddress;
import java.util.Arrays;

/** What every handler sees of a request: the client, its address and the attributes. */
abstract class RequestInfo {
    final NAS nas;
    final InetAddress source;
    final Packet request;

    RequestInfo(NAS nas, InetAddress source, Packet request) {
        this.nas = nas;
        this.source = source;
        this.request = request;
    }

    public NAS getNAS() {
        return nas;
    }

    public InetAddress getSourceAddress() {
        return source;
    }

    public AttributeList getRequestAttributeList() {
        return request.attributes;
    }

    /** The User-Name attribute, or null. */
    public String getUserName() {
        return request.attributes.getStringAttribute(1);
    }

    /** The User-Password decoded with the client's secret, NUL padding included; empty when absent. */
    public byte[] getDecodedUserPassword() {
        byte[] enc = request.attributes.get(Packet.USER_PASSWORD);
        if (enc == null) {
            return new byte[0];
        }
        return Packet.decodePassword(enc, nas.secret, request.authenticator);
    }

    /** The bytes up to the first NUL (drops the padding of a decoded password). */
    public byte[] trim(byte[] b) {
        for (int i = 0; i < b.length; i++) {
            if (b[i] == 0) {
                return Arrays.copyOf(b, i);
            }
        }
        return b;
    }
}
