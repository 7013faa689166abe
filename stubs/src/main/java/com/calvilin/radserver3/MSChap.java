/*
 * Stand-in for the RADIUS server library com.calvilin.radserver3 (not served by any registry).
 * Written from the callers in this project and RFC 2865/2866/2433/2759/3579/3748; only the
 * members the project calls, plus the package-private machinery they need.
 */
package com.calvilin.radserver3;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.MD4Digest;

/** The MS-CHAP primitives of RFC 2433 / RFC 2759 (MD4 from Bouncy Castle, DES from the JDK). */
public class MSChap {

    public MSChap() throws RADIUSException {
        try {
            Cipher.getInstance("DES/ECB/NoPadding");
        } catch (GeneralSecurityException e) {
            throw new RADIUSException("DES not available: " + e.getMessage());
        }
    }

    /** The password (UTF-8 bytes) as the little-endian Unicode MS-CHAP hashes. */
    public byte[] toUnicode(byte[] password) {
        return new String(password, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_16LE);
    }

    /** RFC 2759 8.3: MD4 of the Unicode password. */
    public byte[] NtPasswordHash(byte[] unicodePassword) {
        return md4(unicodePassword);
    }

    /** RFC 2759 8.4: MD4 of the password hash. */
    public byte[] HashNtPasswordHash(byte[] passwordHash) {
        return md4(passwordHash);
    }

    /**
     * The 24-byte NT response to an 8-byte challenge (RFC 2433 A.5 / RFC 2759 8.5).
     *
     * @param unicode true when the password is already Unicode, false for UTF-8 bytes
     */
    public byte[] NtChallengeResponse(byte[] challenge, byte[] password, boolean unicode) throws RADIUSException {
        return ChallengeResponse(challenge, NtPasswordHash(unicode ? password : toUnicode(password)));
    }

    /** RFC 2759 8.5 ChallengeResponse: three DES encryptions keyed by the zero-padded 16-byte hash. */
    public byte[] ChallengeResponse(byte[] challenge, byte[] passwordHash) throws RADIUSException {
        byte[] zHash = new byte[21];
        System.arraycopy(passwordHash, 0, zHash, 0, 16);
        byte[] response = new byte[24];
        for (int i = 0; i < 3; i++) {
            byte[] key = new byte[7];
            System.arraycopy(zHash, i * 7, key, 0, 7);
            System.arraycopy(desEncrypt(challenge, key), 0, response, i * 8, 8);
        }
        return response;
    }

    /** RFC 2759 8.6 DesEncrypt: a 7-byte key spread over 8 DES key bytes (parity bits ignored). */
    private static byte[] desEncrypt(byte[] clear, byte[] key7) throws RADIUSException {
        byte[] key = new byte[8];
        key[0] = key7[0];
        key[1] = (byte) ((key7[0] << 7) | ((key7[1] & 0xFF) >>> 1));
        key[2] = (byte) ((key7[1] << 6) | ((key7[2] & 0xFF) >>> 2));
        key[3] = (byte) ((key7[2] << 5) | ((key7[3] & 0xFF) >>> 3));
        key[4] = (byte) ((key7[3] << 4) | ((key7[4] & 0xFF) >>> 4));
        key[5] = (byte) ((key7[4] << 3) | ((key7[5] & 0xFF) >>> 5));
        key[6] = (byte) ((key7[5] << 2) | ((key7[6] & 0xFF) >>> 6));
        key[7] = (byte) (key7[6] << 1);
        try {
            Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
            return des.doFinal(clear, 0, 8);
        } catch (GeneralSecurityException e) {
            throw new RADIUSException("DES failed: " + e.getMessage());
        }
    }

    private static byte[] md4(byte[] data) {
        MD4Digest md4 = new MD4Digest();
        md4.update(data, 0, data.length);
        byte[] out = new byte[16];
        md4.doFinal(out, 0);
        return out;
    }
}
