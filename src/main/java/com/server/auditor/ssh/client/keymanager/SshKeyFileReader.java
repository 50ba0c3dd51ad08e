/*
 * Loads an SSH private key from a path and builds an SshKeyDBModel holding the path, an empty
 * passphrase and the text of both key files. Before reading, it registers the key with a throwaway
 * JSch instance, pairing it with the sibling ".pub" file when one exists, so a JSchException from
 * that call stops the load. The private key must be readable or an IOException propagates, while a
 * missing or unreadable public key becomes an empty string.
 */
package com.server.auditor.ssh.client.keymanager;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SshKeyFileReader {

    private static final String sPubKeyPathAdditional = ".pub";

    public SshKeyDBModel readKeyFromFile(String privateKeyPath) throws JSchException, IOException {

        // The public key is looked for next to the private one, e.g. "/sdcard/id_rsa" gives
        // "/sdcard/id_rsa.pub".
        String publicKeyPath = new StringBuilder(privateKeyPath).append(sPubKeyPathAdditional).toString();
        String passphrase = "";
        File filePrivateKey = new File(privateKeyPath);
        File filePublicKey = new File(publicKeyPath);
        // The JSch instance is only used for the addIdentity check below and is dropped when the
        // method returns.
        JSch mJschHandle = new JSch ();

        // Validates the key; the public key file is used only when it exists
        if (!filePublicKey.isFile())
            mJschHandle.addIdentity(privateKeyPath);
        else
            mJschHandle.addIdentity(
                    privateKeyPath,
                    publicKeyPath,
                    null
            );

        String privateKey = readPrivateKey(filePrivateKey);
        String publicKey = readPublicKey(filePublicKey);
        return new SshKeyDBModel(privateKeyPath, passphrase, privateKey, publicKey);
    }

    private String readPrivateKey(File filePrivateKey) throws IOException {
        byte[] keys=readKey(filePrivateKey);
        // Decodes with the platform default charset.
        return new String(keys);
    }

    private String readPublicKey(File fileePublicKey) {
        String publicKey;
        try {
            byte[] keys=readKey(fileePublicKey);
            publicKey = new String(keys);
        } catch (Exception e) {
            // Any failure, such as FileNotFoundException for an absent .pub file, yields ""
            // instead of failing the whole read.
            publicKey = "";
            e.printStackTrace();
        }
        return publicKey;
    }

    /**
     * Copies the whole file in 1024-byte chunks, e.g. a 1700-byte file is read as 1024, then 676,
     * then -1 ends the loop.
     */
    private byte[] readKey(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer= new byte[1024];
        for (;;)
        {
            int bytesRead=is.read(buffer);
            if (bytesRead == -1)
                break;
            os.write(buffer,0,bytesRead);
        }
        os.flush();
        os.close();
        is.close();
        return os.toByteArray();
    }

}
