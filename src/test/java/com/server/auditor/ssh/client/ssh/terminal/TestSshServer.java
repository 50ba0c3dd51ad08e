/*
 * Runs an Apache SSHD server on a free loopback port that stands in for a remote host in the
 * terminal tests. The constructor sets password login, a generated host key and factories for
 * shell and exec channels, then starts the server. Both factories create the inner Shell, and each
 * runs on its own thread. Every byte a shell reads goes into one buffer shared by all sessions and
 * guarded by its own monitor, which received() reads back as a string. Callers call stop() when
 * they are done.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An SSH server on 127.0.0.1 (user "user", password "secret") whose shell echoes what it gets,
 * runs "echo TEXT" on Enter, and keeps every byte it received. Any exec command prints the
 * system's name: Linux, Ubuntu.
 */
class TestSshServer {
    final SshServer server = SshServer.setUpDefaultServer();
    final ByteArrayOutputStream received = new ByteArrayOutputStream();

    TestSshServer() throws IOException {
        server.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port, so tests must ask port() for the real one after
        // start().
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, password, session) -> "user".equals(user) && "secret".equals(password));
        server.setShellFactory(channel -> new Shell());
        // Exec channels ignore the command text: the anonymous subclass replaces the echo loop
        // with one fixed reply, still run on the thread that start() creates.
        server.setCommandFactory((channel, command) -> new Shell() {
            @Override
            public void run() {
                try {
                    out.write("Linux\n\"DISTRIB_ID=Ubuntu\"\n".getBytes());
                    out.flush();
                } catch (IOException ignored) {
                }
                // Ends the exec channel with status 0 right after the reply, even if the write
                // failed.
                exit.onExit(0);
            }
        });
        server.start();
    }

    int port() {
        return server.getPort();
    }

    String received() {
        // Shell threads write the buffer while tests poll it, so reads and writes lock the same
        // object; the bytes decode in the platform's default charset.
        synchronized (received) {
            return new String(received.toByteArray());
        }
    }

    void stop() throws IOException {
        server.stop(true);
    }

    private class Shell implements Command, Runnable {
        InputStream in;
        OutputStream out;
        ExitCallback exit;

        @Override public void setInputStream(InputStream in) { this.in = in; }
        @Override public void setOutputStream(OutputStream out) { this.out = out; }
        @Override public void setErrorStream(OutputStream err) { }
        @Override public void setExitCallback(ExitCallback exit) { this.exit = exit; }
        @Override public void start(ChannelSession channel, Environment env) { new Thread(this).start(); }
        @Override public void destroy(ChannelSession channel) { }

        @Override
        public void run() {
            try {
                StringBuilder line = new StringBuilder();
                out.write("$ ".getBytes());
                out.flush();
                int b;
                // Reads one byte at a time until the channel's input ends (-1).
                while ((b = in.read()) != -1) {
                    synchronized (received) {
                        received.write(b);
                    }
                    // CR or LF ends a line: for "echo hello" the reply is "\r\nhello\r\n$ ", and
                    // any other line gets only "\r\n$ ".
                    if (b == '\r' || b == '\n') {
                        String command = line.toString();
                        line.setLength(0);
                        out.write(("\r\n" + (command.startsWith("echo ") ? command.substring(5) + "\r\n" : "") + "$ ").getBytes());
                    } else if (b >= ' ') {
                        line.append((char) b);
                        out.write(b);
                    }
                    out.flush();
                }
                exit.onExit(0);
            } catch (IOException e) {
                // A read or write failure ends the shell with status 1 instead of 0.
                exit.onExit(1);
            }
        }
    }
}
