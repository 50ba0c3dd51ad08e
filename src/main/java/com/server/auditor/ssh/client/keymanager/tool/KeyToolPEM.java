/*
 * Handles OpenSSH/PEM keys through the SpongyCastle provider, which is registered when the class
 * loads. parsePrivateKey reads the PEM text, decrypting it with the stored passphrase, and caches
 * the key pair it finds; the type and public-key getters then build on that pair. The public key
 * is either the text supplied at construction or is rebuilt from the key pair as an ssh-rsa or
 * ssh-dss line of base64 length-prefixed fields. getKeySize uses the key pair once it is parsed,
 * and before that falls back to decoding the public-key blob in KeyToolSpecific.
 */
package com.server.auditor.ssh.client.keymanager.tool;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyPair;
import java.security.Security;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;

import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openssl.PEMException;
import org.spongycastle.openssl.PEMReader;
import org.spongycastle.openssl.PEMWriter;
import org.spongycastle.openssl.PasswordFinder;
import org.spongycastle.util.encoders.Base64;

class KeyToolPEM extends KeyToolSpecific {

    /**
     * Null until parsePrivateKey succeeds; it doubles as the flag that parsing has already
     * happened.
     */
    private KeyPair mKeyPair;
    private String mFormattedPublicKey;

    static {
        // Runs once per class load, so the provider is available to PEMReader before any key is
        // parsed.
        Security.addProvider(new BouncyCastleProvider());
    }

    KeyToolPEM(String formattedPrivateKey, String password, String formattedPublicKey) {
        super(formattedPrivateKey, password);
        mFormattedPublicKey = formattedPublicKey;
    }

    @Override
    public void parsePrivateKey() throws PEMException, IOException {
        // Parsing happens once; later calls return at once, even if the passphrase has since
        // changed.
        if (mKeyPair == null) {
            Reader reader = new StringReader(mFormattedPrivateKey);
            PEMReader pemParser = new PEMReader(reader,
                new PasswordFinder() {

                    @Override
                    public char[] getPassword() {
                        // Supplies the stored passphrase, which the base constructor has already
                        // turned from null into an empty string.
                        return mPassphrase.toCharArray();
                    }
                }
            );
            try {
                Object object;
                // Reads every object in the text. If several key pairs appear the last one wins,
                // and objects of other types are ignored.
                while ((object = pemParser.readObject()) != null) {
                    if (object instanceof KeyPair) {
                        mKeyPair = (KeyPair) object;
                    }
                }
            } catch (Exception e) {
                // Any failure from the reader is rethrown as PEMException, so callers deal with a
                // single exception type.
                throw new PEMException(e.getMessage());
            }
            if (mKeyPair == null || mKeyPair.getPrivate() == null) {
                throw new PEMException("In same way private key or key " +
                        "pair is null for private key");
            }
            // The provider's algorithm name, such as "RSA" or "DSA", which the rest of the class
            // compares against.
            mType = mKeyPair.getPrivate().getAlgorithm();

            reader.close();
        }
    }
    /**
     * Writes the public key as a PEM block. It needs a parsed key pair and returns null if writing
     * fails.
     */
    public String getFormattedPublicKeyPEM() {
        StringWriter sw = null;
        String publicKey = null;
        try {
            sw = new StringWriter();
            PEMWriter pw = new PEMWriter(sw);
            pw.writeObject(mKeyPair.getPublic());
            pw.flush();
            sw.close();
            publicKey = sw.toString();
        } catch (PEMException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return publicKey;
    }

    /**
     * Sets mType from the first field of the supplied public-key line when parsing has not set it
     * already; prefixes other than ssh-rsa and ssh-dss leave it empty.
     */
    private void parsePublicKey() {
        if (TextUtils.isEmpty(mType)) {
            String splitted = mFormattedPublicKey.split("\\s+")[0];
            if ("ssh-rsa".equals(splitted)) {
                mType = "RSA";
            } else if ("ssh-dss".equals(splitted)) {
                mType = "DSA";
            }
        }
    }
    /**
     * With false it returns the supplied text; with true it rebuilds the line from mKeyPair, which
     * must already be parsed. An RSA key, for example, yields "ssh-rsa " plus the base64 of
     * [len]"ssh-rsa" [len]e [len]n, then a newline.
     */
    private String getFormattedPublicKey(boolean isFromPrivateKey) {
        String result = null;

        if (!isFromPrivateKey) {
            parsePublicKey();
            result = mFormattedPublicKey;
        } else {
            ByteArrayOutputStream byteOs = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(byteOs);

            String prefix = null;
            String algorithm = getKeyType();
            if (algorithm.equals("RSA")) {
                prefix = "ssh-rsa";
                RSAPublicKey publicKey = (RSAPublicKey) mKeyPair.getPublic();
                try {

                    KeyTool.addByteArray(prefix.getBytes(), dos);
                    // BigInteger.toByteArray gives two's-complement bytes, so a modulus whose top
                    // bit is set gets a leading zero byte, which keeps it positive when read back.
                    KeyTool.addByteArray(publicKey.getPublicExponent().toByteArray(), dos);
                    KeyTool.addByteArray(publicKey.getModulus().toByteArray(), dos);
                    dos.close();
                    byteOs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return result;
                }
            } else if (algorithm.equals("DSA")) {
                prefix = "ssh-dss";
                DSAPublicKey dsaPublicKey = (DSAPublicKey) mKeyPair.getPublic();

                DSAParams dsaParams = dsaPublicKey.getParams();
                try {
                    KeyTool.addByteArray(prefix.getBytes(), dos);
                    KeyTool.addByteArray(dsaParams.getP().toByteArray(), dos);
                    KeyTool.addByteArray(dsaParams.getQ().toByteArray(), dos);
                    KeyTool.addByteArray(dsaParams.getG().toByteArray(), dos);
                    KeyTool.addByteArray(dsaPublicKey.getY().toByteArray(), dos);
                    dos.close();
                    byteOs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return result;
                }
            }
            // Algorithms other than RSA and DSA produce null.
            if (prefix == null) {
                return result;
            }
            String publicKeyEncoded = new String(Base64.encode(byteOs.toByteArray()));
            // Caching the built line means later calls take the supplied-text branch.
            mFormattedPublicKey = String.format("%s %s\n", prefix, publicKeyEncoded);
            result = mFormattedPublicKey;
        }
        return result;
    }

    /**
     * The first attempt uses the supplied text if there is any, and otherwise rebuilds from the
     * key pair. A result with a single field, or a NullPointerException, triggers the other
     * source. If that also fails, NullPointerException escapes to the caller.
     */
    @Override
    public String getFormattedPublicKey() {
        String publickey;

        try {
            publickey = getFormattedPublicKey(TextUtils.isEmpty(mFormattedPublicKey));
            if (publickey.split(" ").length <= 1) {
                throw new NullPointerException();
            }
        } catch (NullPointerException e) {
            publickey = getFormattedPublicKey(!TextUtils.isEmpty(mFormattedPublicKey));
            if (publickey.split(" ").length <= 1) {
                throw new NullPointerException();
            }
        }
        return publickey;
    }

    /**
     * A 2048-bit RSA modulus, for example, gives 2048; for DSA the size is the bit length of the
     * prime p.
     */
    @Override
    public int getKeySize() throws NullPointerException {
        String algorithm = getKeyType();
        int keySize;
        // Before the private key is parsed, the size comes from the public-key text through the
        // base class.
        if (mKeyPair == null) {
            keySize = super.getKeySize();
        } else if ("RSA".equals(algorithm)) {
            keySize = ((RSAPublicKey) mKeyPair.getPublic()).getModulus().bitLength();
        } else if ("DSA".equals(algorithm)) {
            keySize = ((DSAPublicKey) mKeyPair.getPublic()).getParams().getP().bitLength();
        } else {
            throw new NullPointerException("Key type is unknown");
        }
        return keySize;
    }

    public KeyPair getKeyPair() {
        return mKeyPair;
    }

    /**
     * Gives, for example, "openssh RSA"; while the type is still unknown it gives "openssh null".
     */
    @Override
    public String getKeyFormat() {
        return String.format("openssh %s", getKeyType());
    }
}
