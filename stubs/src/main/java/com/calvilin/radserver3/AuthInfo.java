/*
 * Stand-in for the RADIUS server library com.calvilin.radserver3 (not served by any registry).
 * Written from the callers in this project and RFC 2865/2866/2433/2759/3579/3748; only the
 * members the project calls, plus the package-private machinery they need.
 */
package com.calvilin.radserver3;

import com.calvilin.radserver3.module.LEAP;
import com.calvilin.radserver3.radutil.Util;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * An Access-Request handed to the AccessImpl, and the answer it builds: the response type
 * (Access-Accept when none is set), the response attributes, and a state object kept for the
 * request that answers an Access-Challenge (found again through the State attribute).
 */
public class AuthInfo extends RequestInfo {
    static final int MICROSOFT = 311;
    static final int MS_CHAP_RESPONSE = 1;
    static final int MS_CHAP_ERROR = 2;
    static final int MS_CHAP_CPW_1 = 3;
    static final int MS_CHAP_CPW_2 = 4;
    static final int MS_CHAP_CHALLENGE = 11;
    static final int MS_CHAP2_RESPONSE = 25;
    static final int MS_CHAP2_SUCCESS = 26;
    static final int MS_CHAP2_CPW = 27;

    private static final byte[] MAGIC1 = "Magic server to client signing constant".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] MAGIC2 = "Pad to make it do more than one iteration".getBytes(StandardCharsets.US_ASCII);

    private final Object stateObject;
    private int responseType;
    private AttributeList responseAttributes = new AttributeList();
    private boolean stateSet;
    private Object newStateObject;
    private byte[] newState;
    private boolean msChapSuccessSent;
    private EAPInfo eap;

    AuthInfo(NAS nas, InetAddress source, Packet request, Object stateObject) {
        super(nas, source, request);
        this.stateObject = stateObject;
    }

    /*
     * Answer
     */

    public void setAccessAccept() {
        responseType = Packet.ACCESS_ACCEPT;
    }

    public void setAccessReject() {
        responseType = Packet.ACCESS_REJECT;
    }

    public void setAccessChallenge() {
        responseType = Packet.ACCESS_CHALLENGE;
    }

    /** The RADIUS code of the answer: 2 Access-Accept, 3 Access-Reject, 11 Access-Challenge. */
    public void setResponseType(int code) {
        responseType = code;
    }

    int getResponseType() {
        return responseType == 0 ? Packet.ACCESS_ACCEPT : responseType;
    }

    public void setResponseAttributes(AttributeList attributes) {
        responseAttributes = new AttributeList();
        responseAttributes.addAll(attributes);
    }

    public void appendResponseAttributes(AttributeList attributes) {
        responseAttributes.addAll(attributes);
    }

    AttributeList getResponseAttributes() {
        return responseAttributes;
    }

    /*
     * State
     */

    /** The object stored with the Access-Challenge this request answers (by its State), or null. */
    public Object getStateObject() {
        return stateObject;
    }

    /** Keeps an object for the request answering this Access-Challenge; a new State is sent. */
    public void setStateObject(Object object) {
        setStateObject(object, null);
    }

    /** As setStateObject(Object), with the State value to send (a new one when null or empty). */
    public void setStateObject(Object object, byte[] state) {
        stateSet = true;
        newStateObject = object;
        newState = state;
    }

    boolean isStateSet() {
        return stateSet;
    }

    Object getNewStateObject() {
        return newStateObject;
    }

    byte[] getNewState() {
        return newState == null || newState.length == 0 ? Packet.random(16) : newState;
    }

    /** Hands out a protocol module: "LEAP" gives the LEAP session of this conversation. */
    public Object getModule(String name, AuthInfo authInfo) throws RADIUSServerException {
        if ("LEAP".equalsIgnoreCase(name)) {
            Object state = authInfo.getStateObject();
            return state instanceof LEAP ? state : new LEAP();
        }
        throw new RADIUSServerException("No module " + name);
    }

    /*
     * Methods
     */

    /** The EAP conversation of the request, or null when it carries no EAP-Message. */
    public EAPInfo getEAP() {
        if (eap == null) {
            byte[] raw = request.attributes.concat(Packet.EAP_MESSAGE);
            if (raw != null) {
                eap = new EAPInfo(this, raw);
            }
        }
        return eap;
    }

    /** CHAP (RFC 1994 / RFC 2865 5.3): MD5(ident + password + challenge) against CHAP-Password. */
    public boolean cmpCHAP(byte[] password) {
        byte[] chap = request.attributes.get(3);
        if (chap == null || chap.length != 17) {
            return false;
        }
        byte[] challenge = request.attributes.get(60);
        if (challenge == null) {
            challenge = request.authenticator;
        }
        byte[] expected = Packet.md5(new byte[] { chap[0] }, password, challenge);
        return MessageDigest.isEqual(expected, Arrays.copyOfRange(chap, 1, 17));
    }

    /**
     * Which MS-CHAP the request carries (RFC 2548 attributes): 0 none, 1 MS-CHAP v1, 2 MS-CHAP v2,
     * 3 one the server does not handle (a password change, or a challenge without a response).
     */
    public int testForMSCHAP() {
        AttributeList a = request.attributes;
        if (a.getVendor(MICROSOFT, MS_CHAP_CPW_1) != null || a.getVendor(MICROSOFT, MS_CHAP_CPW_2) != null
            || a.getVendor(MICROSOFT, MS_CHAP2_CPW) != null) {
            return 3;
        }
        byte[] challenge = a.getVendor(MICROSOFT, MS_CHAP_CHALLENGE);
        if (challenge == null) {
            return 0;
        }
        byte[] r2 = a.getVendor(MICROSOFT, MS_CHAP2_RESPONSE);
        if (r2 != null && r2.length == 50 && challenge.length == 16) {
            return 2;
        }
        byte[] r1 = a.getVendor(MICROSOFT, MS_CHAP_RESPONSE);
        if (r1 != null && r1.length == 50 && challenge.length == 8) {
            return 1;
        }
        return 3;
    }

    /**
     * Checks the MS-CHAP response against the password (RFC 2433 for v1, RFC 2759 for v2). On
     * success a v2 request gets MS-CHAP2-Success in the answer; a failure throws with MS-CHAP-Error.
     */
    public void cmpMSCHAP(byte[] password) throws AccessRejectException {
        int kind = testForMSCHAP();
        if (kind != 1 && kind != 2) {
            throw new AccessRejectException("Not an MS-CHAP request");
        }
        AttributeList a = request.attributes;
        byte[] challenge = a.getVendor(MICROSOFT, MS_CHAP_CHALLENGE);
        try {
            MSChap chap = new MSChap();
            byte[] passwordHash = chap.NtPasswordHash(chap.toUnicode(password));
            if (kind == 1) {
                byte[] r = a.getVendor(MICROSOFT, MS_CHAP_RESPONSE);
                // flags bit 1: the NT response is to be used (LM responses are not accepted)
                if ((r[1] & 1) == 1 && MessageDigest.isEqual(chap.ChallengeResponse(challenge, passwordHash), Arrays.copyOfRange(r, 26, 50))) {
                    return;
                }
                throw new AccessRejectException("MS-CHAP authentication failed", msChapError(r[0], "E=691 R=0"));
            }
            byte[] r = a.getVendor(MICROSOFT, MS_CHAP2_RESPONSE);
            byte[] peerChallenge = Arrays.copyOfRange(r, 2, 18);
            byte[] ntResponse = Arrays.copyOfRange(r, 26, 50);
            byte[] challengeHash = challengeHash(peerChallenge, challenge, userNameWithoutDomain());
            if (MessageDigest.isEqual(chap.ChallengeResponse(challengeHash, passwordHash), ntResponse)) {
                if (!msChapSuccessSent) {
                    msChapSuccessSent = true;
                    MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                    sha1.update(chap.HashNtPasswordHash(passwordHash));
                    sha1.update(ntResponse);
                    sha1.update(MAGIC1);
                    byte[] digest = sha1.digest();
                    sha1.update(digest);
                    sha1.update(challengeHash);
                    sha1.update(MAGIC2);
                    byte[] success = ("S=" + Util.toHexString(sha1.digest())).getBytes(StandardCharsets.US_ASCII);
                    VendorSpecific vs = new VendorSpecific(MICROSOFT);
                    vs.add(MS_CHAP2_SUCCESS, concat(new byte[] { r[0] }, success));
                    responseAttributes.addAttribute(vs.getAttribute());
                }
                return;
            }
            throw new AccessRejectException("MS-CHAP-V2 authentication failed",
                msChapError(r[0], "E=691 R=0 C=" + Util.toHexString(Packet.random(16)) + " V=3 M=Authentication failed"));
        } catch (RADIUSException | GeneralSecurityException e) {
            throw new AccessRejectException("MS-CHAP error: " + e.getMessage());
        }
    }

    /** RFC 2759 8.2: SHA1(PeerChallenge + AuthenticatorChallenge + UserName), first 8 bytes. */
    private static byte[] challengeHash(byte[] peerChallenge, byte[] challenge, byte[] userName) throws GeneralSecurityException {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(peerChallenge);
        sha1.update(challenge);
        sha1.update(userName);
        return Arrays.copyOf(sha1.digest(), 8);
    }

    private byte[] userNameWithoutDomain() {
        String name = getUserName();
        if (name == null) {
            name = "";
        }
        int slash = name.indexOf('\\');
        return name.substring(slash + 1).getBytes(StandardCharsets.UTF_8);
    }

    private static AttributeList msChapError(byte ident, String text) {
        VendorSpecific vs = new VendorSpecific(MICROSOFT);
        vs.add(MS_CHAP_ERROR, concat(new byte[] { ident }, text.getBytes(StandardCharsets.US_ASCII)));
        AttributeList list = new AttributeList();
        list.addAttribute(vs.getAttribute());
        return list;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
