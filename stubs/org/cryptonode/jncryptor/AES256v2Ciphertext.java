/*
 * Stands in for AES256v2Ciphertext of JNCryptor (org.cryptonode.jncryptor), which the served jar
 * keeps package-private: the RNCryptor version 2 container. Its bytes are the version (2), an
 * options byte (1 when the keys come from a password, with the two salts present), the 8-byte
 * encryption salt, the 8-byte HMAC salt, the 16-byte IV, the AES ciphertext and a 32-byte
 * HMAC-SHA256 over everything before it.
 */
package org.cryptonode.jncryptor;

import java.util.Arrays;

public class AES256v2Ciphertext {

    private static final int VERSION = 2;
    private static final int FLAG_PASSWORD = 0x01;
    private static final int SALT_LENGTH = 8;
    private static final int IV_LENGTH = 16;
    private static final int HMAC_LENGTH = 32;

    private final boolean mPasswordBased;
    private final byte[] mEncryptionSalt;
    private final byte[] mHmacSalt;
    private final byte[] mIv;
    private final byte[] mCiphertext;
    private byte[] mHmac;

    /** A password-based container; its HMAC is set afterwards with setHmac. */
    public AES256v2Ciphertext(byte[] encryptionSalt, byte[] hmacSalt, byte[] iv, byte[] ciphertext) {
        mPasswordBased = true;
        mEncryptionSalt = encryptionSalt;
        mHmacSalt = hmacSalt;
        mIv = iv;
        mCiphertext = ciphertext;
    }

    /** Parses a container from its bytes. */
    public AES256v2Ciphertext(byte[] rawData) throws InvalidDataException {
        if (rawData.length < 2) {
            throw new InvalidDataException("Not enough data.");
        }
        if (rawData[0] != VERSION) {
            throw new InvalidDataException("Expected version 2, found " + rawData[0] + ".");
        }
        mPasswordBased = (rawData[1] & FLAG_PASSWORD) != 0;
        int headerLength = 2 + (mPasswordBased ? 2 * SALT_LENGTH : 0) + IV_LENGTH;
        if (rawData.length < headerLength + HMAC_LENGTH) {
            throw new InvalidDataException("Not enough data.");
        }
        int offset = 2;
        if (mPasswordBased) {
            mEncryptionSalt = Arrays.copyOfRange(rawData, offset, offset + SALT_LENGTH);
            offset += SALT_LENGTH;
            mHmacSalt = Arrays.copyOfRange(rawData, offset, offset + SALT_LENGTH);
            offset += SALT_LENGTH;
        } else {
            mEncryptionSalt = null;
            mHmacSalt = null;
        }
        mIv = Arrays.copyOfRange(rawData, offset, offset + IV_LENGTH);
        offset += IV_LENGTH;
        mCiphertext = Arrays.copyOfRange(rawData, offset, rawData.length - HMAC_LENGTH);
        mHmac = Arrays.copyOfRange(rawData, rawData.length - HMAC_LENGTH, rawData.length);
    }

    /** The bytes the HMAC covers: everything but the HMAC itself. */
    public byte[] getDataToHMAC() {
        int length = 2 + (mPasswordBased ? 2 * SALT_LENGTH : 0) + mIv.length + mCiphertext.length;
        byte[] data = new byte[length];
        data[0] = VERSION;
        data[1] = (byte) (mPasswordBased ? FLAG_PASSWORD : 0);
        int offset = 2;
        if (mPasswordBased) {
            System.arraycopy(mEncryptionSalt, 0, data, offset, mEncryptionSalt.length);
            offset += mEncryptionSalt.length;
            System.arraycopy(mHmacSalt, 0, data, offset, mHmacSalt.length);
            offset += mHmacSalt.length;
        }
        System.arraycopy(mIv, 0, data, offset, mIv.length);
        offset += mIv.length;
        System.arraycopy(mCiphertext, 0, data, offset, mCiphertext.length);
        return data;
    }

    /** The whole container: the data the HMAC covers followed by the HMAC. */
    public byte[] getRawData() {
        byte[] data = getDataToHMAC();
        byte[] raw = Arrays.copyOf(data, data.length + mHmac.length);
        System.arraycopy(mHmac, 0, raw, data.length, mHmac.length);
        return raw;
    }

    public void setHmac(byte[] hmac) {
        mHmac = hmac;
    }

    public byte[] getHmac() {
        return mHmac;
    }

    public byte[] getIv() {
        return mIv;
    }

    public byte[] getCiphertext() {
        return mCiphertext;
    }

    public boolean isPasswordBased() {
        return mPasswordBased;
    }
}
