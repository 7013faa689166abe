/*
 * Stand-in for the RADIUS server library com.calvilin.radserver3 (not served by any registry).
 * Written from the callers in this project and RFC 2865/2866/2433/2759/3579/3748; only the
 * members the project calls, plus the package-private machinery they need.
 */
package com.calvilin.radserver3.module;

import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.AuthInfo;
import com.calvilin.radserver3.EAPException;
import com.calvilin.radserver3.EAPInfo;
import com.calvilin.radserver3.EAPPacket;
import com.calvilin.radserver3.MSChap;
import com.calvilin.radserver3.RADIUSException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * One LEAP conversation (EAP type 17), kept as the state object between its requests. The
 * server challenges the peer (8 bytes, answered with an MS-CHAP style 24-byte response), sends
 * EAP-Success, then answers the peer's own challenge with the response built on the hash of the
 * password hash. Payload: version 1, reserved 0, count, challenge or response, user name.
 * States: 1 new, 2 challenge sent, 4 peer authenticated, 3 complete.
 */
public class LEAP {
    private static final int TYPE_LEAP = 17;
    private static final SecureRandom RANDOM = new SecureRandom();

    private int state = 1;
    private String username;
    private byte[] password;
    private byte[] peerChallenge;

    public LEAP() {
    }

    public int getState() {
        return state;
    }

    /** Ends the conversation for an identity the server does not know. */
    public void createIdentityFailure(AttributeList requestAttributes, String username) throws EAPException {
        state = 5;
        throw new EAPException("LEAP: unknown identity " + username);
    }

    public void setParameters(String username, String domain, byte[] password) throws EAPException {
        if (username == null || password == null) {
            throw new EAPException("LEAP: no user name or password");
        }
        this.username = username;
        this.password = password;
    }

    /** Handles the next request of the conversation and sets the answer on the AuthInfo. */
    public void process(AuthInfo authInfo) throws EAPException {
        EAPInfo eap = authInfo.getEAP();
        EAPPacket in = eap == null ? null : eap.getPacket();
        if (in == null) {
            throw new EAPException("LEAP: no EAP packet");
        }
        try {
            MSChap chap = new MSChap();
            byte[] name = username.getBytes(StandardCharsets.UTF_8);
            if (state == 1) {
                if (in.getCode() != 2 || (in.getType() != 1 && in.getType() != TYPE_LEAP)) {
                    throw new EAPException("LEAP: expected an identity response");
                }
                peerChallenge = new byte[8];
                RANDOM.nextBytes(peerChallenge);
                answer(authInfo, new EAPPacket(1, in.getPacketIdentifier() + 1, TYPE_LEAP, payload(peerChallenge, name)));
                state = 2;
            } else if (state == 2) {
                byte[] data = in.getData();
                if (in.getCode() != 2 || in.getType() != TYPE_LEAP || data == null || data.length < 27 || data[2] != 24) {
                    throw new EAPException("LEAP: expected the peer's response");
                }
                byte[] expected = chap.NtChallengeResponse(peerChallenge, password, false);
                if (!MessageDigest.isEqual(expected, Arrays.copyOfRange(data, 3, 27))) {
                    state = 5;
                    throw new EAPException("LEAP: wrong response");
                }
                answer(authInfo, new EAPPacket(3, in.getPacketIdentifier(), 0, null));
                state = 4;
            } else if (state == 4) {
                byte[] data = in.getData();
                if (in.getCode() != 1 || in.getType() != TYPE_LEAP || data == null || data.length < 11 || data[2] != 8) {
                    throw new EAPException("LEAP: expected the peer's challenge");
                }
                byte[] apChallenge = Arrays.copyOfRange(data, 3, 11);
                byte[] hashHash = chap.HashNtPasswordHash(chap.NtPasswordHash(chap.toUnicode(password)));
                byte[] response = chap.ChallengeResponse(apChallenge, hashHash);
                authInfo.setResponseAttributes(new EAPPacket(2, in.getPacketIdentifier(), TYPE_LEAP, payload(response, name)).toAttributeList());
                state = 3;
            } else {
                throw new EAPException("LEAP: conversation already ended");
            }
        } catch (RADIUSException e) {
            throw new EAPException("LEAP: " + e.getMessage());
        }
    }

    private void answer(AuthInfo authInfo, EAPPacket out) {
        authInfo.setResponseAttributes(out.toAttributeList());
        authInfo.setAccessChallenge();
        authInfo.setStateObject(this);
    }

    private static byte[] payload(byte[] value, byte[] name) {
        byte[] p = new byte[3 + value.length + name.length];
        p[0] = 1;
        p[2] = (byte) value.length;
        System.arraycopy(value, 0, p, 3, value.length);
        System.arraycopy(name, 0, p, 3 + value.length, name.length);
        return p;
    }
}
