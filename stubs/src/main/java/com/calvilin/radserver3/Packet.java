/*
 * Stand-in for the RADIUS server library com.calvilin.radserver3 (not served by any registry).
 * Written from the callers in this project and RFC 2865/2866/2433/2759/3579/3748; only the
 * members the project calls, plus the package-private machinery they need.
 */
package com.calvilin.radserver3;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** RADIUS packet layout (RFC 2865 section 3) and the authenticator arithmetic. */
final class Packet {
    static final int MAX_LENGTH = 4096;
    static final int ACCESS_REQUEST = 1;
    static final int ACCESS_ACCEPT = 2;
    static final int ACCESS_REJECT = 3;
    static final int ACCOUNTING_REQUEST = 4;
    static final int ACCOUNTING_RESPONSE = 5;
    static final int ACCESS_CHALLENGE = 11;
    static final int USER_PASSWORD = 2;
    static final int STATE = 24;
    static final int EAP_MESSAGE = 79;
    static final int MESSAGE_AUTHENTICATOR = 80;

    static final SecureRandom RANDOM = new SecureRandom();

    final int code;
    final int id;
    final byte[] authenticator;
    final AttributeList attributes;
    final byte[] raw;

    private Packet(int code, int id, byte[] authenticator, AttributeList attributes, byte[] raw) {
        this.code = code;
        this.id = id;
        this.authenticator = authenticator;
        this.attributes = attributes;
        this.raw = raw;
    }

    /** Parses a datagram; a malformed one gives RADIUSException (and is dropped by the caller). */
    static Packet decode(byte[] data, int received) throws RADIUSException {
        if (received < 20) {
            throw new RADIUSException("packet shorter than 20 bytes");
        }
        int length = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
        if (length < 20 || length > MAX_LENGTH || length > received) {
            throw new RADIUSException("bad packet length " + length);
        }
        AttributeList attrs = new AttributeList();
        int pos = 20;
        while (pos < length) {
            if (pos + 2 > length) {
                throw new RADIUSException("truncated attribute");
            }
            int type = data[pos] & 0xFF;
            int len = data[pos + 1] & 0xFF;
            if (len < 2 || pos + len > length) {
                throw new RADIUSException("bad attribute length");
            }
            attrs.addAttribute(new Attribute(type, Arrays.copyOfRange(data, pos + 2, pos + len)));
            pos += len;
        }
        return new Packet(data[0] & 0xFF, data[1] & 0xFF, Arrays.copyOfRange(data, 4, 20), attrs,
            Arrays.copyOf(data, length));
    }

    /** Lays out code, id, authenticator and attributes; empty attributes only when allowed. */
    static byte[] assemble(int code, int id, byte[] authenticator, AttributeList attrs, boolean allowEmpty) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(code);
        out.write(id);
        out.write(0);
        out.write(0);
        out.write(authenticator, 0, 16);
        for (Attribute a : attrs.attributes) {
            if (a.value.length == 0 && !allowEmpty) {
                continue;
            }
            if (out.size() + a.value.length + 2 > MAX_LENGTH) {
                break;
            }
            out.write(a.type);
            out.write(a.value.length + 2);
            out.write(a.value, 0, a.value.length);
        }
        byte[] p = out.toByteArray();
        p[2] = (byte) (p.length >>> 8);
        p[3] = (byte) p.length;
        return p;
    }

    /**
     * A reply to a request: Message-Authenticator (RFC 3579 3.2) when an EAP-Message is carried,
     * then the Response Authenticator MD5(Code+ID+Length+RequestAuth+Attributes+Secret).
     */
    static byte[] encodeResponse(int code, int id, byte[] requestAuthenticator, AttributeList attrs, byte[] secret, boolean allowEmpty) {
        AttributeList list = new AttributeList();
        list.addAll(attrs);
        list.remove(MESSAGE_AUTHENTICATOR);
        boolean eap = list.exists(EAP_MESSAGE);
        if (eap) {
            list.addAttribute(new Attribute(MESSAGE_AUTHENTICATOR, new byte[16]));
        }
        byte[] p = assemble(code, id, requestAuthenticator, list, allowEmpty);
        if (eap) {
            fillMessageAuthenticator(p, secret);
        }
        System.arraycopy(md5(p, secret), 0, p, 4, 16);
        return p;
    }

    /** A request with the given authenticator (Access-Request) or a computed one (Accounting-Request). */
    static byte[] encodeRequest(int code, int id, byte[] authenticator, AttributeList attrs, byte[] secret) {
        AttributeList list = new AttributeList();
        list.addAll(attrs);
        list.remove(MESSAGE_AUTHENTICATOR);
        boolean eap = list.exists(EAP_MESSAGE);
        if (eap) {
            list.addAttribute(new Attribute(MESSAGE_AUTHENTICATOR, new byte[16]));
        }
        byte[] p = assemble(code, id, code == ACCOUNTING_REQUEST ? new byte[16] : authenticator, list, true);
        if (eap) {
            fillMessageAuthenticator(p, secret);
        }
        if (code == ACCOUNTING_REQUEST) {
            System.arraycopy(md5(p, secret), 0, p, 4, 16);
        }
        return p;
    }

    private static void fillMessageAuthenticator(byte[] p, byte[] secret) {
        int pos = findAttribute(p, MESSAGE_AUTHENTICATOR);
        byte[] mac = hmacMd5(secret, p);
        System.arraycopy(mac, 0, p, pos + 2, 16);
    }

    private static int findAttribute(byte[] p, int type) {
        int pos = 20;
        while (pos + 2 <= p.length) {
            if ((p[pos] & 0xFF) == type) {
                return pos;
            }
            int len = p[pos + 1] & 0xFF;
            if (len < 2) {
                break;
            }
            pos += len;
        }
        return -1;
    }

    /**
     * Checks a Message-Authenticator, computed with the given authenticator in the header
     * (the packet's own for a request, the request's for a reply). True when there is none.
     */
    static boolean messageAuthenticatorValid(byte[] raw, byte[] authenticator, byte[] secret) {
        int pos = findAttribute(raw, MESSAGE_AUTHENTICATOR);
        if (pos < 0) {
            return true;
        }
        if ((raw[pos + 1] & 0xFF) != 18) {
            return false;
        }
        byte[] copy = raw.clone();
        System.arraycopy(authenticator, 0, copy, 4, 16);
        Arrays.fill(copy, pos + 2, pos + 18, (byte) 0);
        return MessageDigest.isEqual(hmacMd5(secret, copy), Arrays.copyOfRange(raw, pos + 2, pos + 18));
    }

    /** RFC 2866 3: Request Authenticator = MD5(Code+ID+Length+16 zero octets+Attributes+Secret). */
    static boolean accountingRequestValid(byte[] raw, byte[] secret) {
        byte[] copy = raw.clone();
        Arrays.fill(copy, 4, 20, (byte) 0);
        return MessageDigest.isEqual(md5(copy, secret), Arrays.copyOfRange(raw, 4, 20));
    }

    /** Checks a reply's Response Authenticator against the request authenticator it answers. */
    static boolean responseValid(byte[] raw, byte[] requestAuthenticator, byte[] secret) {
        byte[] copy = raw.clone();
        System.arraycopy(requestAuthenticator, 0, copy, 4, 16);
        return MessageDigest.isEqual(md5(copy, secret), Arrays.copyOfRange(raw, 4, 20))
            && messageAuthenticatorValid(raw, requestAuthenticator, secret);
    }

    /** RFC 2865 5.2: p(i) = c(i) xor MD5(S + c(i-1)), c(0) = Request Authenticator. */
    static byte[] decodePassword(byte[] encoded, byte[] secret, byte[] authenticator) {
        byte[] plain = new byte[encoded.length];
        byte[] last = authenticator;
        for (int pos = 0; pos < encoded.length; pos += 16) {
            byte[] b = md5(secret, last);
            for (int i = 0; i < 16 && pos + i < encoded.length; i++) {
                plain[pos + i] = (byte) (encoded[pos + i] ^ b[i]);
            }
            last = Arrays.copyOfRange(encoded, pos, Math.min(encoded.length, pos + 16));
        }
        return plain;
    }

    /** RFC 2865 5.2, the other way: pads to a multiple of 16 with NULs. */
    static byte[] encodePassword(byte[] plain, byte[] secret, byte[] authenticator) {
        int len = Math.max(16, (plain.length + 15) / 16 * 16);
        byte[] padded = Arrays.copyOf(plain, Math.min(len, 128));
        byte[] enc = new byte[padded.length];
        byte[] last = authenticator;
        for (int pos = 0; pos < padded.length; pos += 16) {
            byte[] b = md5(secret, last);
            for (int i = 0; i < 16; i++) {
                enc[pos + i] = (byte) (padded[pos + i] ^ b[i]);
            }
            last = Arrays.copyOfRange(enc, pos, pos + 16);
        }
        return enc;
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    static byte[] md5(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            for (byte[] part : parts) {
                md.update(part);
            }
            return md.digest();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] hmacMd5(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, "HmacMD5"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
