/*
 * Derives 256-bit AES keys from a password and a Base64 salt with PBKDF2 (HMAC-SHA1, 10000
 * iterations), and rebuilds keys from their stored hexadecimal text. Each generate method starts a
 * fresh AsyncTask that derives the key off the main thread and then hands the result, which is
 * null on failure, to the one listener set through setOnKeyGenerationListener.
 * forceGenerateSecretKeyForLocal instead waits for that task and returns its key directly. The
 * local salt comes as raw bytes and is Base64-encoded first, while the remote salts already come
 * from storage as Base64 strings.
 */
package com.server.auditor.ssh.client.encryption;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import com.valmenex.terminal.caughtexception.CaughtExceptionSingleton;
import com.server.auditor.ssh.client.app.ServerAuditorStorage;
import com.server.auditor.ssh.client.encryption.interfaces.IOnGenerationKeyListener;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

public class EncryptionKeyGenerator {

    private static final String KEY_DERIVATION_ALGORITHM = "PBKDF2WithHmacSHA1";
    /**
     * Both the JCA path and the Bouncy Castle fallback use this count, so keys derived before and
     * after a change will not match for the same password and salt.
     */
    private static final int PBKDF_ITERATIONS = 10000;

    private static final int AES_256_KEY_SIZE = 256;
    private static final String AES_NAME = "AES";

    /**
     * Shared by every task this instance starts and read only when a task finishes, so it must be
     * set before completion for the key to be delivered.
     */
    private IOnGenerationKeyListener mOnGenerationKeyListener;

    public EncryptionKeyGenerator() {
    }

    public void generateKeyForLocal(String password) {
        GeneratingSecretKeyAsyncTask loadingAsyncTask = new GeneratingSecretKeyAsyncTask();
        loadingAsyncTask.execute(password, Base64.encodeToString(ServerAuditorStorage.getInstance().getLocalSalt(), Base64.DEFAULT));
    }

    public SecretKey forceGenerateSecretKeyForLocal(String password) {
        GeneratingSecretKeyAsyncTask loadingAsyncTask = new GeneratingSecretKeyAsyncTask();
        SecretKey encryptionKey = null;
        try {
            // get() blocks the calling thread until derivation ends. The task still completes
            // normally, so onPostExecute also hands the same key to the listener afterwards. On
            // interruption or failure the error is reported and null is returned.
            encryptionKey = loadingAsyncTask.execute(password, Base64.encodeToString(ServerAuditorStorage.getInstance().getLocalSalt(), Base64.DEFAULT)).get();
        } catch (InterruptedException e) {
            CaughtExceptionSingleton.getInstance().getCallback().onCaughtException(e);
            e.printStackTrace();
        } catch (ExecutionException e) {
            CaughtExceptionSingleton.getInstance().getCallback().onCaughtException(e);
            e.printStackTrace();
        }
        return encryptionKey;
    }

    public void generateKeyForRemote(String password) {
        GeneratingSecretKeyAsyncTask loadingAsyncTask = new GeneratingSecretKeyAsyncTask();
        loadingAsyncTask.execute(password, ServerAuditorStorage.getInstance().getBase64Salt());
    }

    public void generateHMacKeyForRemote(String password) {
        GeneratingSecretKeyAsyncTask loadingAsyncTask = new GeneratingSecretKeyAsyncTask();
        loadingAsyncTask.execute(password, ServerAuditorStorage.getInstance().getBase64HMacSalt());
    }

    public void generateKey(String password, String salt) {
        GeneratingSecretKeyAsyncTask loadingAsyncTask = new GeneratingSecretKeyAsyncTask();
        loadingAsyncTask.execute(password, salt);
    }

    /**
     * Returns null for null or empty text. Otherwise the hex text is parsed into a BigInteger and
     * always widened or cut to exactly 32 bytes. Text that is not valid hexadecimal makes the
     * BigInteger constructor throw NumberFormatException.
     */
    public SecretKey loadKey(String encodedKey) {
        final byte[] secretKeyBytes;
        SecretKey encryptionKey;
        if (TextUtils.isEmpty(encodedKey)) {
            encryptionKey = null;
        } else {
            // the stored key is the signed hexadecimal form of its 32 bytes, which drops leading
            // sign bytes: they are put back
            byte[] signedBytes = new BigInteger(encodedKey, 16).toByteArray();
            secretKeyBytes = new byte[AES_256_KEY_SIZE / 8];
            // A negative value is padded with 0xFF and a non-negative one with 0x00. For example,
            // a 31-byte array lands in bytes 1 to 31 and byte 0 keeps the fill. A 33-byte array,
            // from a positive key whose top bit is set, begins with a 0x00 sign byte, and only its
            // last 32 bytes are copied.
            Arrays.fill(secretKeyBytes, signedBytes[0] < 0 ? (byte) 0xFF : 0);
            int length = Math.min(signedBytes.length, secretKeyBytes.length);
            System.arraycopy(signedBytes, signedBytes.length - length, secretKeyBytes, secretKeyBytes.length - length, length);
            encryptionKey = new SecretKeySpec(secretKeyBytes, AES_NAME);
        }
        return encryptionKey;
    }

    /**
     * Tries the platform SecretKeyFactory first. If the algorithm or spec is rejected with a
     * GeneralSecurityException, it derives the key with Bouncy Castle's PKCS5S2 generator using
     * the same salt, iteration count and key length. In both cases the raw bytes are rewrapped as
     * an AES key.
     */
    private SecretKey keyForPassword(char[] password, byte[] salt) throws Exception {
        SecretKey encryptionKey;
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_DERIVATION_ALGORITHM);
            KeySpec keySpec = new PBEKeySpec(password, salt, PBKDF_ITERATIONS, AES_256_KEY_SIZE);
            SecretKey tmp = factory.generateSecret(keySpec);
            encryptionKey = new SecretKeySpec(tmp.getEncoded(), AES_NAME);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();

            PBEParametersGenerator generator = new PKCS5S2ParametersGenerator();
            generator.init(PBEParametersGenerator.PKCS5PasswordToBytes(password), salt, PBKDF_ITERATIONS);
            // The size is given in bits, so this yields a 32-byte key.
            KeyParameter key = (KeyParameter) generator.generateDerivedParameters(AES_256_KEY_SIZE);
            byte[] endcoded = key.getKey();
            encryptionKey = new SecretKeySpec(endcoded, AES_NAME);
        }

        return encryptionKey;
    }

    private SecretKey initEncryption(String password, String salt) {
        SecretKey encryptionKey = null;
        try {
            // A null password or an undecodable salt throws here and is caught below, so callers
            // get null instead of an exception.
            encryptionKey = keyForPassword(password.toCharArray(), Base64.decode(salt, Base64.DEFAULT));
        } catch (Exception e) {
            CaughtExceptionSingleton.getInstance().getCallback().onCaughtException(e, "initEncryption");
            e.printStackTrace();
        }
        return encryptionKey;
    }

    /**
     * Expects exactly two parameters, the password and then the Base64 salt. onPostExecute runs on
     * the main thread.
     */
    private final class GeneratingSecretKeyAsyncTask extends AsyncTask<String, Void, SecretKey> {

        @Override
        protected SecretKey doInBackground(String... params) {
            return initEncryption(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(SecretKey encryptionKey) {
            if (mOnGenerationKeyListener != null) {
                mOnGenerationKeyListener.onFinishGenerating(encryptionKey);
            }
            super.onPostExecute(encryptionKey);
        }
    }

    public void setOnKeyGenerationListener(IOnGenerationKeyListener onListener) {
        mOnGenerationKeyListener = onListener;
    }
}
