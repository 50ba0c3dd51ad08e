/*
 * Encrypts and decrypts strings with AES in CBC mode plus an HMAC-SHA256 tag, packing salts, IV,
 * ciphertext and tag into the JNCryptor AES256v2Ciphertext byte layout, and Base64 for text
 * columns. The ForRemote helpers take the sync encryption key, HMAC key and salts from
 * ServerAuditorStorage, while the ForLocal helpers use the single local key for both encryption
 * and HMAC. cryptString and decryptString first store their keys in instance fields, which
 * encryptData and decryptData then read, so those lower methods depend on a prior key assignment,
 * and two calls running at once on one instance share those fields.
 */
package com.server.auditor.ssh.client.encryption;

import android.text.TextUtils;
import android.util.Base64;

import com.valmenex.terminal.caughtexception.CaughtExceptionSingleton;
import com.google.analytics.tracking.android.EasyTracker;
import com.server.auditor.ssh.client.app.ServerAuditorStorage;
import com.server.auditor.ssh.client.utils.EncryptionUtil;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.lang3.Validate;
import org.cryptonode.jncryptor.AES256v2Ciphertext;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.InvalidDataException;

public abstract class BaseEncryption {

    /**
     * One shared SecureRandom supplies every 16-byte IV.
     */
    private static final Random sSecureRandom = new SecureRandom();
    private static final String HMAC_ALGORITHM = "HmacSHA256";
    private static final String AES_CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";

    /**
     * Set by cryptString and decryptString, then read by encryptData and decryptData.
     */
    private SecretKey mSecretKey;
    private SecretKey mHMacSecretKey;

    public byte[] cryptString(String textToCrypt, SecretKey encryptionKey, SecretKey hmacKey, byte[] encryptionSalt, byte[] hmacSalt, byte[] iv) {

        Validate.notNull(encryptionKey, "Secret Key is null");
        Validate.notNull(iv, "iv is null");
        Validate.notNull(encryptionSalt, "salt is null");
        Validate.notNull(hmacSalt, "hmac salt is null");

        //Set secret keys(encryption and hmac)
        mSecretKey = encryptionKey;
        mHMacSecretKey = hmacKey;

        // getBytes uses the platform default charset, the same one that new String in
        // decryptString uses to turn bytes back into text.
        byte[] plaintext = textToCrypt.getBytes();
        byte[] ciphertext = new byte[0];
        try {
            ciphertext = encryptData(plaintext, encryptionSalt, hmacSalt, iv);
        } catch (CryptorException e) {
            // A CryptorException is reported to the caught-exception callback and then rethrown as
            // an unchecked NullPointerException carrying the same message.
            CaughtExceptionSingleton.getInstance().getCallback().onCaughtException(e);
            e.printStackTrace();
            throw new NullPointerException(e.getMessage());
        }
        return ciphertext;
    }

    protected String encryptStringForRemote(String plainText) { //Encrypt each string for sync

        // Null or empty input is returned as it is, so blank fields are never encrypted.
        if (!TextUtils.isEmpty(plainText)) {

            ServerAuditorStorage saStorage = ServerAuditorStorage.getInstance();

            // 16 bytes is the AES block size, the IV length CBC requires; a new IV per call makes
            // equal strings encrypt differently.
            byte[] iv = EncryptionUtil.getRandomBytes(sSecureRandom, 16);

            byte[] encrypted = cryptString(plainText, saStorage.getEncryptionKeySync(),
                    saStorage.getHMacKeySync(), saStorage.getSalt(), saStorage.getHMacSalt(), iv);

            // Base64.DEFAULT adds line breaks to long output, which Base64.decode with DEFAULT
            // accepts when reading back.
            plainText = Base64.encodeToString(encrypted, Base64.DEFAULT);

            return plainText;
        }

        return plainText;

    }

    protected String encryptStringForLocal(String plainText) { //Encrypt each string for local storage

        if (!TextUtils.isEmpty(plainText)) {
            ServerAuditorStorage saStorage = ServerAuditorStorage.getInstance();
            byte[] iv = EncryptionUtil.getRandomBytes(sSecureRandom, 16);
            // The local key fills both the encryption and HMAC key slots and the local salt fills
            // both salt slots; decryptStringForLocal passes the same key twice to match.
            byte[] encrypted = cryptString(plainText, saStorage.getEncryptionKeyLocal(),
                    saStorage.getEncryptionKeyLocal(), saStorage.getLocalSalt(), saStorage.getLocalSalt(), iv);
            plainText = Base64.encodeToString(encrypted, Base64.DEFAULT);

            return plainText;
        }

        return plainText;

    }

    protected String decryptStringForRemote(String encryptionText) throws NullPointerException { //Decrypt each string for sync request(when download updates)

        if (!TextUtils.isEmpty(encryptionText)) {

            ServerAuditorStorage saStorage = ServerAuditorStorage.getInstance();
            byte[] encrypted = Base64.decode(encryptionText, Base64.DEFAULT);

            // A null IV makes decryptData take the IV stored in the ciphertext itself.
            encryptionText = decryptString(encrypted, saStorage.getEncryptionKeySync(), saStorage.getHMacKeySync(), null);

            return encryptionText;
        }
        return encryptionText;
    }

    protected String decryptStringForLocal(String encryptionText) { //Decrypt each string for local storage

        if (!TextUtils.isEmpty(encryptionText)) {
            ServerAuditorStorage saStorage = ServerAuditorStorage.getInstance();

            byte[] encrypted = Base64.decode(encryptionText, Base64.DEFAULT);

            encryptionText = decryptString(encrypted, saStorage.getEncryptionKeyLocal(), saStorage.getEncryptionKeyLocal(), null);

            return encryptionText;

        }

        return encryptionText;

    }

    /**
     * Returns null instead of throwing when parsing, the HMAC check or decryption fails, after
     * passing the exception to the caught-exception callback; the ForLocal and ForRemote helpers
     * return that null to their callers.
     */
    public String decryptString(byte[] encryptionText, SecretKey encryptionKey, SecretKey hmacKey, byte[] iv) throws NullPointerException {

        Validate.notNull(encryptionKey, "Secret Key is null");

        //Set secret keys(encryption and hmac)
        mSecretKey = encryptionKey;
        mHMacSecretKey = hmacKey;

        String plainText = null;
        try {
            byte[] plain = decryptData(encryptionText, iv);
            plainText = new String(plain);
        } catch (Exception e) {
            CaughtExceptionSingleton.getInstance().getCallback().onCaughtException(e, "Decrypt String");
            e.printStackTrace();
        }

        return plainText;
    }

    /**
     * Encrypts with mSecretKey, wraps salts, IV and ciphertext in AES256v2Ciphertext, then
     * computes the HMAC with mHMacSecretKey over the bytes that format marks for authentication
     * and stores it in the output; the salts are only recorded in the header, and the keys are
     * used as given.
     */
    byte[] encryptData(byte[] plaintext, byte[] encryptionSalt, byte[] hmacSalt, byte[] iv) throws CryptorException {

        try {
            Cipher cipher = Cipher.getInstance(AES_CIPHER_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, mSecretKey, new IvParameterSpec(iv));
            byte[] ciphertext = cipher.doFinal(plaintext);

            AES256v2Ciphertext output = new AES256v2Ciphertext(encryptionSalt, hmacSalt, iv, ciphertext);

            Mac mac = Mac.getInstance(HMAC_ALGORITHM);
            mac.init(mHMacSecretKey);
            byte[] hmac = mac.doFinal(output.getDataToHMAC());
            output.setHmac(hmac);
            return output.getRawData();
        } catch (GeneralSecurityException e) {
            //save log to Google Analytics for search bug
            StringBuilder builderStackTrace = new StringBuilder();
            builderStackTrace.append("Stack Trace:");
            builderStackTrace.append(e.getMessage());
            builderStackTrace.append(e.getLocalizedMessage());
            StackTraceElement[] stackTraceElements = e.getStackTrace();
            for(StackTraceElement stackTraceElement: stackTraceElements){
                builderStackTrace.append("\r\n");
                builderStackTrace.append(stackTraceElement.toString());
            }
            builderStackTrace.append(String.format("Key Length = %d", mSecretKey.getEncoded().length));

            // the plaintext itself is secret, so only its length is reported
            String params = String.format("Plaintext length = %d; encryptionSalt = %s; hmacSalt = %s; iv = %s",
                    plaintext.length, new String(encryptionSalt), new String(hmacSalt), new String(iv));

            EasyTracker.getTracker().sendEvent("BUG_SEARCH", "encrypt_data_stack_trace", builderStackTrace.toString(), 0L);
            EasyTracker.getTracker().sendEvent("BUG_SEARCH", "encrypt_data_params", params, 0L);
            throw new CryptorException("Failed to generate ciphertext.", e);
        }
    }

    /**
     * Parses the raw bytes into the AES256v2Ciphertext layout, turning malformed data into a
     * CryptorException; data not marked password-based is rejected, and encryptData always
     * supplies salts, so its output carries that mark.
     */
    private byte[] decryptData(byte[] ciphertext, byte[] iv) throws Exception {
        Validate.notNull(ciphertext, "Ciphertext cannot be null.");
        try {
            AES256v2Ciphertext aesCipherText = new AES256v2Ciphertext(ciphertext);
            if (!aesCipherText.isPasswordBased()) {
                throw new IllegalArgumentException("Ciphertext was not encrypted with a password.");
            }
            return decryptData(aesCipherText, mSecretKey, mHMacSecretKey, iv);
        } catch (InvalidDataException e) {
            throw new CryptorException("Unable to parse ciphertext.", e);
        }
    }

    private byte[] decryptData(AES256v2Ciphertext aesCipherText, SecretKey decryptionKey, SecretKey hmacKey, byte[] iv) throws CryptorException {

        // An IV passed by the caller overrides the one in the data; the helpers in this class pass
        // null.
        if (iv == null) {
            iv = aesCipherText.getIv();
        }

        try {
            // The HMAC is checked before the cipher runs, so altered data or a wrong HMAC key
            // fails without attempting decryption.
            Mac mac = Mac.getInstance(HMAC_ALGORITHM);
            mac.init(hmacKey);
            byte[] hmacValue = mac.doFinal(aesCipherText.getDataToHMAC());
            if (!Arrays.equals(hmacValue, aesCipherText.getHmac()))
                throw new CryptorException(String.format("Failed to decrypt message. HMAC Mismatch for text:\n%s", Base64.encodeToString(aesCipherText.getRawData(), Base64.DEFAULT)));

            Cipher cipher = Cipher.getInstance(AES_CIPHER_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, decryptionKey, new IvParameterSpec(iv));
            return cipher.doFinal(aesCipherText.getCiphertext());
        } catch (GeneralSecurityException e) {
            throw new CryptorException("Failed to decrypt message.", e);
        }

    }
}
