/*
 * Stand-in for the RADIUS server library com.calvilin.radserver3 (not served by any registry).
 * Written from the callers in this project and RFC 2865/2866/2433/2759/3579/3748; only the
 * members the project calls, plus the package-private machinery they need.
 */
package com.calvilin.radserver3;

import java.util.Arrays;

/**
 * An EAP packet (RFC 3748 4): code (1 request, 2 response, 3 success, 4 failure), identifier,
 * and for requests/responses a type and type data. toAttributeList() serialises the packet into
 * EAP-Message attributes (RFC 3579), taking the type data from assemble(), which subclasses
 * override to lay out their own payload.
 */
public class EAPPacket {
    static final int REQUEST = 1;
    static final int RESPONSE = 2;
    static final int SUCCESS = 3;
    static final int FAILURE = 4;

    private int code;
    private int identifier;
    private int type;
    private byte[] data;

    public EAPPacket() {
        this(REQUEST, 0, 0, null);
    }

    public EAPPacket(int code, int identifier, int type, byte[] data) {
        this.code = code;
        this.identifier = identifier & 0xFF;
        this.type = type;
        this.data = data;
    }

    /** Parses the joined EAP-Message values; null when they are not one whole EAP packet. */
    static EAPPacket parse(byte[] raw) {
        if (raw == null || raw.length < 4) {
            return null;
        }
        int length = ((raw[2] & 0xFF) << 8) | (raw[3] & 0xFF);
        if (length < 4 || length > raw.length) {
            return null;
        }
        int code = raw[0] & 0xFF;
        if (code == REQUEST || code == RESPONSE) {
            if (length < 5) {
                return null;
            }
            return new EAPPacket(code, raw[1], raw[4] & 0xFF, Arrays.copyOfRange(raw, 5, length));
        }
        return new EAPPacket(code, raw[1], 0, null);
    }

    /** 16 random bytes for a challenge. */
    public static byte[] createChallenge16() {
        return Packet.random(16);
    }

    public int getCode() {
        return code;
    }

    public int getPacketIdentifier() {
        return identifier;
    }

    public int getType() {
        return type;
    }

    /** The type data (the bytes after the type octet). */
    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /** The type data as received, for building a packet of a more specific type from this one. */
    public byte[] getEAPPacketData() {
        return data;
    }

    /** The type data to send; subclasses lay out their payload here. */
    public byte[] assemble() {
        return data;
    }

    /** The whole packet as EAP-Message attributes. */
    public AttributeList toAttributeList() {
        byte[] typeData = assemble();
        byte[] packet;
        if (code == REQUEST || code == RESPONSE) {
            int n = typeData == null ? 0 : typeData.length;
            packet = new byte[5 + n];
            packet[4] = (byte) type;
            if (n > 0) {
                System.arraycopy(typeData, 0, packet, 5, n);
            }
        } else {
            packet = new byte[4];
        }
        packet[0] = (byte) code;
        packet[1] = (byte) identifier;
        packet[2] = (byte) (packet.length >>> 8);
        packet[3] = (byte) packet.length;
        AttributeList list = new AttributeList();
        list.addAttribute(Packet.EAP_MESSAGE, packet);
        return list;
    }

    /** EAP-Request/MD5-Challenge (RFC 3748 5.4): value size 16 and the challenge. */
    public AttributeList createMD5Request(int identifier, byte[] challenge) {
        byte[] value = new byte[1 + challenge.length];
        value[0] = (byte) challenge.length;
        System.arraycopy(challenge, 0, value, 1, challenge.length);
        return new EAPPacket(REQUEST, identifier, 4, value).toAttributeList();
    }

    /** EAP-Failure with the given identifier. */
    public AttributeList createFailure(int identifier) {
        return new EAPPacket(FAILURE, identifier, 0, null).toAttributeList();
    }

    /** EAP-Success with the given identifier. */
    public AttributeList createSuccess(int identifier) {
        return new EAPPacket(SUCCESS, identifier, 0, null).toAttributeList();
    }
}
