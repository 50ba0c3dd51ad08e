/*
 * Base for the format-specific key handlers. It holds the raw private-key text, the passphrase,
 * and the algorithm type that subclasses set while parsing. Subclasses supply parsing and the
 * public-key line. The base computes a key size from that line by decoding its base64 blob of
 * length-prefixed fields, so the size is available without a parsed private key.
 */
package com.server.auditor.ssh.client.keymanager.tool;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;

import org.spongycastle.openssl.PEMException;
import org.spongycastle.util.encoders.Base64;

abstract class KeyToolSpecific {
    abstract void parsePrivateKey() throws PEMException, IOException;

    abstract String getKeyFormat();

    abstract String getFormattedPublicKey();

    /**
     * Null until a subclass determines the algorithm; comparisons elsewhere expect "RSA" or "DSA".
     */
    protected String mType;

    protected String mFormattedPrivateKey;
    protected String mPassphrase;

    KeyToolSpecific(String formattedPrivateKey, String password) {
        mFormattedPrivateKey = formattedPrivateKey;
        // A null password is stored as an empty string, so later uses need no null check.
        mPassphrase = password == null ? "" : password;
    }

    String getFormatedPrivateKey() {
        return mFormattedPrivateKey;
    }

    String getPassphrase() {
        return mPassphrase;
    }

    /**
     * Skips the algorithm-name field, then for RSA skips the exponent and reads the modulus, while
     * for DSA it reads p. A blob of [7]"ssh-rsa" [3]e [257]n, for example, gives n's bit length,
     * 2048. It returns -1 for an unknown type, a line with fewer than two fields, or a decoding
     * failure.
     */
    public int getKeySize() {
        int keySize = -1;
        String keydata;
        String[] splitted = getFormattedPublicKey().split("\\s+");
        if (splitted.length >= 2) {
            keydata = splitted[1].replace("\n", "");

            byte[] bdata = Base64.decode(keydata);
            ByteArrayInputStream bais = new ByteArrayInputStream(bdata);
            DataInputStream dis = new DataInputStream(bais);

            BigInteger lengthPar;
            try {
                KeyTool.getByteArray(dis);
                if ("RSA".equals(mType)) {
                    KeyTool.getByteArray(dis);
                    byte[] modulus = KeyTool.getByteArray(dis);
                    // Because the fields are two's-complement, a leading zero byte keeps the value
                    // positive, and bitLength counts only the significant bits.
                    lengthPar = new BigInteger(modulus);
                } else if ("DSA".equals(mType)) {
                    byte[] prime = KeyTool.getByteArray(dis);
                    lengthPar = new BigInteger(prime);
                } else {
                    return keySize;
                }
                dis.close();
                bais.close();
            } catch (IOException e) {
                e.printStackTrace();
                return keySize;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                return keySize;
            }
            keySize = lengthPar.bitLength();
        }
        return keySize;
    }
    public String getKeyType() {
        return mType;
    }

}
