/*
 * Static helpers of the service: encryption of its files, MD5 text, random ids and Unix time.
 * encode and decode share crypt, so data decodes only with the key bytes it was encoded with.
 */
package ru.pelraro.mrgservice;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class MRGS {
    /** AES with the MD5 of the key; the service's files are kept this way. */
    public static byte[] encode(byte[] data, byte[] key) {
        return crypt(Cipher.ENCRYPT_MODE, data, key);
    }

    /** The data encode gave, or null when it is not that. */
    public static byte[] decode(byte[] data, byte[] key) {
        return crypt(Cipher.DECRYPT_MODE, data, key);
    }

    private static byte[] crypt(int mode, byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The MD5 digest turns key bytes of any length into a 16-byte AES key.
            cipher.init(mode, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key), "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            MRGSLog.error("MRGS crypt failed", e);
            // Any failure, such as a wrong key on decrypt, is logged and gives null.
            return null;
        }
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // %032x zero-pads, so a digest with leading zero bytes still gives 32 hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String generateUniqueId() {
        return UUID.randomUUID().toString();
    }

    public static long timeUnix() {
        return System.currentTimeMillis() / 1000;
    }
}
