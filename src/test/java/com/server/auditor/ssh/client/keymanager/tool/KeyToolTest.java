package com.server.auditor.ssh.client.keymanager.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jcraft.jsch.JSchException;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.keymanager.SshKeyFileReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The key parsing rules: OpenSSH PEM, PuTTY, a wrong passphrase, and reading a key file. */
@RunWith(RobolectricTestRunner.class)
public class KeyToolTest {
    // ssh-keygen -l -E md5 -f id_rsa.pub
    private static final String FINGERPRINT = "75:d0:d0:df:00:1e:7f:50:a5:3b:33:13:99:9c:80:c7";

    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(file(name).toPath()), "UTF-8");
    }

    private static File file(String name) throws Exception {
        return new File(KeyToolTest.class.getResource("/keys/" + name).toURI());
    }

    @Test
    public void pemKeyIsReadWithItsPassphraseOnly() throws Exception {
        String publicKey = read("id_rsa.pub").split(" ")[1];
        KeyTool pem = new KeyTool(read("id_rsa"), "secret", "");
        assertTrue(pem.isKeyPairValid());
        assertEquals("RSA", pem.getKeyType());
        assertEquals(1024, pem.getKeySize());
        assertEquals(FINGERPRINT, pem.makeFingerprint());
        assertEquals("ssh-rsa " + publicKey, pem.getFormatedPublicKey().trim());

        assertFalse(new KeyTool(read("id_rsa"), "wrong", "").isKeyPairValid());
        assertFalse(new KeyTool("-----BEGIN RSA PRIVATE KEY-----\nnot a key\n", "", "").isKeyPairValid());
    }

    @Test
    public void puttyKeyGivesItsPublicLines() throws Exception {
        KeyTool putty = new KeyTool(read("key.ppk"), "secret");
        assertTrue(putty.isKeyPairValid());
        assertEquals("RSA", putty.getKeyType());
        assertEquals(1024, putty.getKeySize());
        assertEquals(FINGERPRINT, putty.makeFingerprint());

        assertFalse(new KeyTool(read("key.ppk").replace("ssh-rsa", "ssh-foo"), "").isKeyPairValid());
        assertFalse(new KeyTool(read("key.ppk").replace("Public-Lines", "Lines"), "").isKeyPairValid());
    }

    @Test
    public void keyFileIsReadWithThePublicKeyBesideIt() throws Exception {
        SshKeyDBModel key = new SshKeyFileReader().readKeyFromFile(file("id_rsa").getPath());
        assertEquals(read("id_rsa"), key.getPrivateKey());
        assertEquals(read("id_rsa.pub"), key.getPublicKey());
        assertEquals(file("id_rsa").getPath(), key.getLabel());
        try {
            new SshKeyFileReader().readKeyFromFile(file("id_rsa.pub").getPath());
            fail("a public key is no private key");
        } catch (JSchException expected) {
        }
    }
}
