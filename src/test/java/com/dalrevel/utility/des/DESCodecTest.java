package com.dalrevel.utility.des;

import static org.junit.jupiter.api.Assertions.*;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.junit.jupiter.api.Test;

class DESCodecTest {
    private static byte[] encrypt(String text, String secret) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(secret.getBytes("UTF8"))));
        return cipher.doFinal(text.getBytes("UTF8"));
    }

    @Test
    void decryptsWithTheSharedSecretAndFailsWithAnother() throws Exception {
        byte[] crypt = encrypt("<AdminRequest/>", "agentsecret");
        assertEquals("<AdminRequest/>", new String(DESCodec.decrypt(crypt, "agentsecret"), "UTF8"));
        assertThrows(DESCodec.DecryptFailedException.class, () -> DESCodec.decrypt(crypt, "othersecret"));
    }
}
