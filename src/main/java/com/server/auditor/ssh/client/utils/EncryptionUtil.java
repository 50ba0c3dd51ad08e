package com.server.auditor.ssh.client.utils;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import javax.crypto.SecretKey;

public class EncryptionUtil {

    /**
     * count must not be negative; the quality of the bytes is whatever the given Random provides.
     */
    public static byte[] getRandomBytes(Random random, int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    /**
     * Lower-case hex of the SHA-256 of the UTF-8 text, 64 characters.
     */
    public static String getSHA256(String text) {
        return digestToHex("SHA-256", text, 64);
    }

    /**
     * Lower-case hex of the MD5 of the UTF-8 text, 32 characters.
     */
    public static String getMd5(String text) {
        return digestToHex("MD5", text, 32);
    }

    /**
     * Lower-case hex of the MD5 of the bytes, 32 characters.
     */
    public static String getMd5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String digestToHex(String algorithm, String text, int length) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(Charset.forName("UTF-8")));
            // Signum 1 reads the digest as unsigned. The zero padding restores leading zeros that
            // BigInteger drops, so a digest starting with byte 0x0a still begins "0a".
            return String.format("%0" + length + "x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Hex of the key bytes as a signed number, which EncryptionKeyGenerator.loadKey reads back;
     * null for no key.
     */
    public static String secretKeyToString(SecretKey secretKey) {
        // The bytes are read as a signed two's-complement number, so the length varies: {0x00,
        // 0x10} gives "10" and {0xff} gives "-1".
        return secretKey == null ? null : new BigInteger(secretKey.getEncoded()).toString(16);
    }
}
