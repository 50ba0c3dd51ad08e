package com.server.auditor.ssh.client.keymanager;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * SSH server on 127.0.0.1 for the key tests: user "user" with password "secret", or any key in
 * HOME/.ssh/authorized_keys; shell and exec run /bin/sh with HOME set to a temporary directory.
 * Counts the keys it accepted and the shells it opened.
 */
class KeysTestServer {
    final Path home;
    final SshServer sshd = SshServer.setUpDefaultServer();
    final AtomicInteger keyLogins = new AtomicInteger();
    final AtomicInteger shells = new AtomicInteger();

    KeysTestServer() throws IOException {
        home = Files.createTempDirectory("keys-home");
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> "user".equals(user) && "secret".equals(password));
        final AuthorizedKeysAuthenticator keys = new AuthorizedKeysAuthenticator(home.resolve(".ssh/authorized_keys"));
        sshd.setPublickeyAuthenticator((user, key, session) -> {
            boolean ok = "user".equals(user) && keys.authenticate(user, key, session);
            if (ok) {
                keyLogins.incrementAndGet();
            }
            return ok;
        });
        sshd.setShellFactory(channel -> {
            shells.incrementAndGet();
            return new ShCommand(null);
        });
        sshd.setCommandFactory((channel, command) -> new ShCommand(command));
        sshd.start();
    }

    int getPort() {
        return sshd.getPort();
    }

    void stop() throws IOException {
        sshd.stop(true);
    }

    private class ShCommand implements Command {
        private final String mCommand;
        private InputStream mIn;
        private OutputStream mOut;
        private ExitCallback mExit;
        private Process mProcess;

        ShCommand(String command) {
            mCommand = command;
        }

        @Override
        public void start(ChannelSession channel, Environment env) throws IOException {
            ProcessBuilder builder = mCommand == null ? new ProcessBuilder("/bin/sh", "-i")
                    : new ProcessBuilder("/bin/sh", "-c", mCommand);
            builder.environment().put("HOME", home.toString());
            builder.directory(home.toFile()).redirectErrorStream(true);
            mProcess = builder.start();
            new Thread(() -> pipe(mIn, mProcess.getOutputStream())).start();
            new Thread(() -> {
                pipe(mProcess.getInputStream(), mOut);
                try {
                    mExit.onExit(mProcess.waitFor());
                } catch (InterruptedException ignored) {
                }
            }).start();
        }

        private void pipe(InputStream in, OutputStream out) {
            byte[] buffer = new byte[1024];
            try {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    out.flush();
                }
            } catch (IOException ignored) {
            }
        }

        @Override
        public void destroy(ChannelSession channel) {
            mProcess.destroy();
        }

        @Override
        public void setInputStream(InputStream in) {
            mIn = in;
        }

        @Override
        public void setOutputStream(OutputStream out) {
            mOut = out;
        }

        @Override
        public void setErrorStream(OutputStream err) {
        }

        @Override
        public void setExitCallback(ExitCallback callback) {
            mExit = callback;
        }
    }
}
