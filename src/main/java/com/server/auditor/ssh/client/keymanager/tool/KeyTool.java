/*
 * Front end for SSH private keys that picks a format-specific parser and delegates to it. init
 * chooses KeyToolPutty when the key text begins with "putty" in any case, and KeyToolPEM
 * otherwise; every getter then forwards to that one instance. The static helpers write and read
 * length-prefixed byte arrays, made of a 4-byte big-endian int followed by the bytes. That is the
 * blob layout KeyToolPEM builds and KeyToolSpecific parses, and makeFingerprint hashes such a
 * blob.
 */
package com.server.auditor.ssh.client.keymanager.tool;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.utils.EncryptionUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.spongycastle.openssl.PEMException;
import org.spongycastle.util.encoders.Base64;

public class KeyTool {
    private KeyToolSpecific mSpecificTool;

    public KeyTool(SshKeyDBModel key) {
        if (key == null) {
            throw new IllegalArgumentException("ssh key is null");
        }

        String password = key.getPassphrase();
        // Passing the stored public key lets KeyToolPEM return it without parsing the private key.
        init(key.getPrivateKey(), password, key.getPublicKey());
    }

    public KeyTool(String formatedPrivateKey, String password) {
        // Without a public key, KeyToolPEM has to derive one from the parsed private key.
        init(formatedPrivateKey, password, null);
    }

    public KeyTool(String formatedPrivateKey, String password, String publicKey) {
        init(formatedPrivateKey, password, publicKey);
    }

    private void init(String formatedPrivateKey, String password, String publicKey) {
        // Locale.US keeps the lowercase check independent of the device locale. A null key text
        // throws NullPointerException here.
        if (formatedPrivateKey.toLowerCase(Locale.US).startsWith("putty")) {
            mSpecificTool = new KeyToolPutty(formatedPrivateKey, password);
        } else {
            mSpecificTool = new KeyToolPEM(formatedPrivateKey, password, publicKey);
        }
    }

    /**
     * Valid means only that parsing succeeded: PEMException and IOException map to false, while
     * runtime exceptions still propagate.
     */
    public boolean isKeyPairValid() {
        boolean result;
        try {
            parsePrivateKey();
            result =  true;
        } catch (PEMException e) {
            result = false;
        } catch (IOException e) {
            result = false;
        }

        return result;
    }

    public void parsePrivateKey() throws PEMException, IOException{
        mSpecificTool.parsePrivateKey();
    }

    public String getFormatedPrivateKey() {
        return mSpecificTool.getFormatedPrivateKey();
    }


    public int getKeySize() {
        return mSpecificTool.getKeySize();
    }

    public String getKeyType() {
        return mSpecificTool.getKeyType();
    }

    public String getFormatedPublicKey() {
        return mSpecificTool.getFormattedPublicKey();
    }

    public String getPassphrase() {
        return mSpecificTool.getPassphrase();
    }

    /**
     * For example, "ssh-rsa" is written as 00 00 00 07 followed by its seven ASCII bytes.
     */
    public static void addByteArray(byte []data, DataOutputStream dos) throws IOException {
        dos.writeInt(data.length);
        dos.write(data);
    }

    /**
     * Reverse of addByteArray. A single read call must return the full length, and a short read
     * throws IllegalArgumentException instead of retrying.
     */
    public static byte []getByteArray(DataInputStream dis) throws IOException {
        int size = dis.readInt();
        byte[] buffer = new byte[size];

        if (size < 0) {
            throw new IllegalArgumentException("Size is negative");
        }

        int rsize = dis.read(buffer);
        if (rsize != size) {
            throw new IllegalArgumentException("Read size in not the same as needed");
        }
        return buffer;
    }
    /**
     * Base64-decodes the second whitespace-separated field of the public-key line, passes it to
     * getMd5, and splits the resulting string into two-character groups joined by colons, e.g.
     * "a1b2c3" becomes "a1:b2:c3". It returns an empty string when the line has fewer than two
     * fields.
     */
    public String makeFingerprint() {
        String[] splited = mSpecificTool.getFormattedPublicKey().split("\\s+");
        if (splited.length >= 2) {
            String publicKey = splited[1].replace("\n", "");
            char []temp = EncryptionUtil.getMd5(Base64.decode(publicKey)).toCharArray();
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < temp.length / 2; i++) {
                builder.append(temp, i * 2, 2);
                builder.append(':');
            }
            // Drops the colon appended after the last pair.
            builder.deleteCharAt(builder.length() - 1);
            return builder.toString();
        } else {
            return "";
        }
    }
}
