/*
 * Stand-in for the RADIUS server library com.calvilin.radserver3 (not served by any registry).
 * Written from the callers in this project and RFC 2865/2866/2433/2759/3579/3748; only the
 * members the project calls, plus the package-private machinery they need.
 */
package com.calvilin.radserver3;

/** The EAP conversation carried by an Access-Request's EAP-Message attributes. */
public class EAPInfo {
    private final AuthInfo authInfo;
    private final byte[] raw;
    private final EAPPacket packet;

    EAPInfo(AuthInfo authInfo, byte[] raw) {
        this.authInfo = authInfo;
        this.raw = raw;
        this.packet = EAPPacket.parse(raw);
    }

    /** The EAP packet of the request, or null for an EAP-Start. */
    public EAPPacket getPacket() {
        return packet;
    }

    /**
     * Answers an EAP-Start (an empty EAP-Message, RFC 3579 2.1) with an EAP-Request/Identity in an
     * Access-Challenge, the prompt (may be null) as its data.
     *
     * @return true when the request was an EAP-Start and has been answered
     */
    public boolean handleStartPacket(String prompt) {
        if (raw.length > 0) {
            return false;
        }
        byte[] data = prompt == null ? new byte[0] : prompt.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        authInfo.setResponseAttributes(new EAPPacket(EAPPacket.REQUEST, Packet.RANDOM.nextInt(256), 1, data).toAttributeList());
        authInfo.setAccessChallenge();
        return true;
    }
}
