/*
 * Stand-in for the RADIUS server library com.calvilin.radserver3 (not served by any registry).
 * Written from the callers in this project and RFC 2865/2866/2433/2759/3579/3748; only the
 * members the project calls, plus the package-private machinery they need.
 */
package com.calvilin.radserver3.eap;

import com.calvilin.radserver3.AccessDropException;
import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.AuthInfo;
import com.calvilin.radserver3.EAPPacket;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

/** Checks an EAP-Response/MD5-Challenge against the challenge kept in the request's state. */
public class EAPMD5Auth {
    private final AuthInfo authInfo;
    private final EAPPacket packet;
    private final EAPMD5State state;

    public EAPMD5Auth(AuthInfo authInfo, EAPPacket packet) throws AccessDropException {
        Object s = authInfo.getStateObject();
        if (!(s instanceof EAPMD5State)) {
            throw new AccessDropException("EAP-MD5 response without an outstanding challenge");
        }
        if (packet.getType() != 4) {
            throw new AccessDropException("EAP response of type " + packet.getType() + " to an EAP-MD5 challenge");
        }
        this.authInfo = authInfo;
        this.packet = packet;
        this.state = (EAPMD5State) s;
    }

    /**
     * True when the response is MD5(identifier + password + challenge) (RFC 1994). On success the
     * given attributes and an EAP-Success go into the answer.
     */
    public boolean MD5(byte[] password, AttributeList attributes) {
        byte[] data = packet.getData();
        if (data == null || data.length < 17 || data[0] != 16 || packet.getPacketIdentifier() != (state.identifier & 0xFF)) {
            return false;
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update((byte) packet.getPacketIdentifier());
            md5.update(password);
            md5.update(state.challenge);
            if (!MessageDigest.isEqual(md5.digest(), Arrays.copyOfRange(data, 1, 17))) {
                return false;
            }
        } catch (GeneralSecurityException e) {
            return false;
        }
        authInfo.appendResponseAttributes(attributes);
        authInfo.appendResponseAttributes(packet.createSuccess(packet.getPacketIdentifier()));
        return true;
    }
}
