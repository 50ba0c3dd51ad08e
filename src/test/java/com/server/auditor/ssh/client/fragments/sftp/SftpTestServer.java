package com.server.auditor.ssh.client.fragments.sftp;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.server.subsystem.SubsystemFactory;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

/**
 * An SSH server on 127.0.0.1 (user "user", password "secret") whose SFTP subsystem serves a fresh
 * temporary folder as the user's home, seen as "/"; its shell is cat. The subsystem's jar is copied by the build to
 * target/test-lib, off the class path (see pom.xml), and loaded here.
 */
class SftpTestServer {
    final SshServer server = SshServer.setUpDefaultServer();
    final Path home;

    SftpTestServer() throws Exception {
        home = Files.createTempDirectory("sftp-home");
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, password, session) -> "user".equals(user) && "secret".equals(password));
        ClassLoader sftp = new URLClassLoader(new URL[]{new File("target/test-lib/sshd-sftp.jar").toURI().toURL()},
                getClass().getClassLoader());
        server.setSubsystemFactories(Collections.singletonList((SubsystemFactory)
                sftp.loadClass("org.apache.sshd.sftp.server.SftpSubsystemFactory").getConstructor().newInstance()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(home));
        // a terminal's shell: what it gets, it echoes
        server.setShellFactory(new ProcessShellFactory("cat", "cat"));
        server.start();
    }

    int port() {
        return server.getPort();
    }

    void stop() throws IOException {
        server.stop(true);
    }
}
