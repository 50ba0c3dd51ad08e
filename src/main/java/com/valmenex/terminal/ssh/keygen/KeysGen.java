/*
 * Generates an SSH key pair through JSch and returns both keys as text in buffers the caller
 * supplies. Key size, algorithm and passphrase are held as instance state. A chain of constructors
 * fills that state, defaulting to 2048 bits, RSA and an empty passphrase. generateKeys reads the
 * state when it runs.
 */
package com.valmenex.terminal.ssh.keygen;

import com.valmenex.terminal.caughtexception.CaughtExceptionSingleton;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;

import java.io.ByteArrayOutputStream;

public class KeysGen {

    /**
     * Inclusive bounds enforced by setKeySize, which every constructor reaches through the
     * constructor chain.
     */
    public static final int MAX_KEY_SIZE = 4096;
    public static final int MIN_KEY_SIZE = 768;

    private static final int sDefaultKeySize = 2048;

    private int mKeySize;

    private KeysType mKeysType;

    private String mPassphrase;

    public KeysGen() throws Exception {
        this(sDefaultKeySize);
    }

    public KeysGen(int keysSize) throws Exception {
        this(keysSize, KeysType.RSA);
    }

    public KeysGen(int keysSize, KeysType keysType) throws Exception {
        this(keysSize, keysType, "");
    }
    //TODO need to handle exceptions
    public KeysGen(int keysSize, KeysType keysType, String passphrase) throws Exception {
        this.setKeySize(keysSize);
        this.setKeysType(keysType);
        this.setPassphrase(passphrase);
    }
    //TODO need to handle exceptions
    public void setKeySize(int keySize) throws Exception {
        // The range is inclusive: 768 and 4096 pass, while 767 throws IllegalArgumentException and
        // leaves the previous size unchanged.
        if ((keySize < MIN_KEY_SIZE) || (keySize > MAX_KEY_SIZE))
            throw  new IllegalArgumentException("Invalid size of the key");

        mKeySize = keySize;
    }

    public int getKeySize() {
        return mKeySize;
    }

    public String getPassphrase() {
        return mPassphrase;
    }

    public void setPassphrase(String passphrase) {
        mPassphrase = passphrase;
    }

    public KeysType getKeysType() {
        return mKeysType;
    }

    public void setKeysType(KeysType keysType) {
        mKeysType = keysType;
    }

    /**
     * Appends the public and private keys to the given buffers and returns true. On a
     * JSchException it reports the error through the shared exception callback and returns false.
     */
    public boolean generateKeys(StringBuffer publicKeyBuffer, StringBuffer privateKeyBuffer) {
        ByteArrayOutputStream privateKeyStream = new ByteArrayOutputStream();
        ByteArrayOutputStream publicKeyStream = new ByteArrayOutputStream();

        boolean result = false;
        try {
            JSch jschLibHanlde = new JSch();

            KeyPair keyPair = KeyPair.genKeyPair(jschLibHanlde, KeysType.toJschKeyType(this.getKeysType()), this.getKeySize());
            // The passphrase must be non-null here, or getBytes throws outside the JSchException
            // handler. An empty one writes the key unencrypted.
            keyPair.writePrivateKey(privateKeyStream,
                    this.getPassphrase().isEmpty() ? null : this.getPassphrase().getBytes());
            // The public key is written with an empty comment. The buffers are appended only after
            // both writes complete.
            keyPair.writePublicKey(publicKeyStream, "");
            publicKeyBuffer.append(publicKeyStream.toString());
            privateKeyBuffer.append(privateKeyStream.toString());
            result = true;
        } catch (JSchException e) {
            CaughtExceptionSingleton.getInstance().getCallback().onCaughtException(e);
        }
        return result;
    }
}
