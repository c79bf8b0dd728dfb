/*
 * Decrypts a hex-encoded AES ciphertext with a key derived from a passphrase, and returns an empty
 * string if any step fails.
 */
package com.tallalio;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public final class AesDecryptor {

    public static String decrypt(String s, String s1) {
        String s2 = "";
        String s3;
        String s4;
        try {
            byte abyte0[] = s.getBytes();
            KeyGenerator keygenerator = KeyGenerator.getInstance("AES");
            // The 128-bit key comes from a SHA1PRNG seeded only with the passphrase bytes, so
            // decryption relies on that generator giving the same bytes for the same seed.
            SecureRandom securerandom = SecureRandom.getInstance("SHA1PRNG");
            securerandom.setSeed(abyte0);
            keygenerator.init(128, securerandom);
            byte abyte1[] = keygenerator.generateKey().getEncoded();
            // Each pair of hex digits becomes one byte, e.g. "0aff" gives {10, -1}; integer
            // division drops an odd trailing digit.
            byte abyte2[] = new byte[s1.length() / 2];
            for (int i = 0; i < abyte2.length; i++) {
                abyte2[i] = Integer.valueOf(s1.substring(i * 2, 2 + i * 2), 16).byteValue();
            }
            SecretKeySpec secretkeyspec = new SecretKeySpec(abyte1, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretkeyspec);
            byte abyte3[] = cipher.doFinal(abyte2);
            s2 = new String(abyte3);
            s3 = s2;
        } catch (Exception exception) {
            s4 = s2;
            return s4;
        }
        return s3;
    }
}
