/*
 * Runs a SOCKS proxy on a local port and carries its CONNECT requests over an existing JSch
 * session. The constructor opens the listening socket and starts a daemon thread in run(), which
 * accepts clients and gives each one its own thread for serve(). serve parses a SOCKS 4, 4a or 5
 * request, opens a direct-tcpip channel, answers the client and then pumps bytes both ways. The
 * client list is shared by these threads and stop(), so every change to it is made under its lock.
 */
package com.valmenex.terminal.portforwarding;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelDirectTCPIP;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * A SOCKS (4, 4a and 5) proxy on a local port: each client's CONNECT request is carried through
 * its own "direct-tcpip" channel of the SSH session to the host and port it asked for.
 */
class DynamicForwarder implements Runnable {

    /**
     * The time in milliseconds that a channel may take to connect, here 30 seconds.
     */
    private static final int CONNECT_TIMEOUT = 30000;

    private final Session mSession;
    private final List<Socket> mClients = new ArrayList<Socket>();
    private ServerSocket mServerSocket;
    /**
     * Set only when the server socket could not be opened, and then no accept thread is started.
     */
    private Exception mException;

    DynamicForwarder(int lport, Session session, String boundAddress) {
        mSession = session;
        try {
            // The backlog holds up to 50 pending connections, and a null bind address from
            // getBindAddress binds every local interface.
            mServerSocket = new ServerSocket(lport, 50, getBindAddress(boundAddress));
            Thread thread = new Thread(this, "DynamicForwarder " + lport);
            // As a daemon, the accept thread does not keep the JVM running.
            thread.setDaemon(true);
            thread.start();
        } catch (IOException e) {
            mException = e;
        }
    }

    /**
     * As JSch binds local forwardings: no address means the loopback one, "" and "*" all.
     */
    private static InetAddress getBindAddress(String boundAddress) throws IOException {
        if (boundAddress == null || boundAddress.equals("localhost")) {
            return InetAddress.getByName("127.0.0.1");
        }
        if (boundAddress.length() == 0 || boundAddress.equals("*")) {
            return null;
        }
        return InetAddress.getByName(boundAddress);
    }

    Exception getException() {
        return mException;
    }

    void stop() {
        try {
            mServerSocket.close();
        } catch (IOException ignored) {
        }
        // Closing each socket makes the blocked reads of its serve thread fail, and that thread
        // then disconnects its channel. Its own removal waits for this lock, so it cannot disturb
        // the loop.
        synchronized (mClients) {
            for (Socket client : mClients) {
                close(client);
            }
            mClients.clear();
        }
    }

    @Override
    public void run() {
        // Once stop() closes the socket, accept() throws, and the loop then sees isClosed and
        // ends.
        while (!mServerSocket.isClosed()) {
            try {
                final Socket client = mServerSocket.accept();
                synchronized (mClients) {
                    mClients.add(client);
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                }, "DynamicForwarder client").start();
            } catch (IOException e) {
                // the server socket was closed by stop()
            }
        }
    }

    private void serve(Socket client) {
        Channel channel = null;
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            // The first byte is the SOCKS version, and any other version than 4 or 5 closes the
            // connection with no reply.
            int version = in.readUnsignedByte();
            int command;
            String host;
            int port;
            if (version == 4) {
                // A SOCKS 4 request holds the command, a port in network order and an IPv4
                // address, then a zero-terminated user id that is read and dropped.
                command = in.readUnsignedByte();
                port = in.readUnsignedShort();
                byte[] ip = new byte[4];
                in.readFully(ip);
                readString(in);
                // SOCKS 4a: an address 0.0.0.x asks for the name that follows the user id
                if (ip[0] == 0 && ip[1] == 0 && ip[2] == 0 && ip[3] != 0) {
                    host = readString(in);
                } else {
                    host = InetAddress.getByAddress(ip).getHostAddress();
                }
            } else if (version == 5) {
                // For the SOCKS 5 greeting, the offered methods are read but not checked, and
                // method 0 is chosen every time.
                byte[] methods = new byte[in.readUnsignedByte()];
                in.readFully(methods);
                // no authentication
                out.write(new byte[]{5, 0});
                // The request header holds the version, the command and a reserved byte. Address
                // type 3 is a length-prefixed name, 4 is IPv6, and any other type is read as IPv4.
                in.readUnsignedByte();
                command = in.readUnsignedByte();
                in.readUnsignedByte();
                int addressType = in.readUnsignedByte();
                if (addressType == 3) {
                    byte[] name = new byte[in.readUnsignedByte()];
                    in.readFully(name);
                    host = new String(name, "US-ASCII");
                } else {
                    byte[] ip = new byte[addressType == 4 ? 16 : 4];
                    in.readFully(ip);
                    host = InetAddress.getByAddress(ip).getHostAddress();
                }
                port = in.readUnsignedShort();
            } else {
                return;
            }

            boolean opened = false;
            // Only command 1, CONNECT, opens a channel. Any other command leaves opened false and
            // gets a failure reply.
            if (command == 1) {
                try {
                    channel = mSession.openChannel("direct-tcpip");
                    ((ChannelDirectTCPIP) channel).setHost(host);
                    ((ChannelDirectTCPIP) channel).setPort(port);
                    ((ChannelDirectTCPIP) channel).setOrgIPAddress(client.getInetAddress().getHostAddress());
                    ((ChannelDirectTCPIP) channel).setOrgPort(client.getPort());
                    opened = true;
                } catch (Exception e) {
                    opened = false;
                }
            }
            InputStream fromRemote = null;
            if (opened) {
                try {
                    // If the channel cannot connect within CONNECT_TIMEOUT, the client gets a
                    // failure reply and no exception reaches it.
                    fromRemote = channel.getInputStream();
                    channel.connect(CONNECT_TIMEOUT);
                } catch (Exception e) {
                    opened = false;
                }
            }
            if (version == 4) {
                // The SOCKS 4 reply is 0x5A for granted and 0x5B for rejected, and its port and
                // address fields are left zero.
                out.write(new byte[]{0, (byte) (opened ? 0x5A : 0x5B), 0, 0, 0, 0, 0, 0});
            } else {
                // The SOCKS 5 status is 0 on success, 5 when a CONNECT fails and 7 for any other
                // command. For example, command 2 gets 7. The bound address that follows is IPv4
                // type with zero bytes.
                out.write(new byte[]{5, (byte) (opened ? 0 : command == 1 ? 5 : 7), 0, 1, 0, 0, 0, 0, 0, 0});
            }
            out.flush();
            if (!opened) {
                return;
            }

            // The client-to-remote direction runs on its own thread while this thread copies
            // remote-to-client. When the remote side ends, finally closes the socket, and that
            // also ends the upload copy.
            final InputStream fromClient = in;
            final OutputStream toRemote = channel.getOutputStream();
            Thread upload = new Thread(new Runnable() {
                @Override
                public void run() {
                    copy(fromClient, toRemote);
                }
            }, "DynamicForwarder upload");
            upload.start();
            copy(fromRemote, out);
        } catch (IOException e) {
            // the client or the channel went away
        } finally {
            // channel stays null when the command was not CONNECT or openChannel threw.
            if (channel != null) {
                channel.disconnect();
            }
            close(client);
            synchronized (mClients) {
                mClients.remove(client);
            }
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        // Reads up to the zero byte and leaves it out. If the stream ends first, EOFException is
        // thrown, and serve treats that like a closed client.
        while ((b = in.readUnsignedByte()) != 0) {
            bytes.write(b);
        }
        return bytes.toString("US-ASCII");
    }

    /**
     * Copies until the end of the input, then closes the output, which for a channel sends EOF.
     */
    private static void copy(InputStream in, OutputStream out) {
        byte[] buffer = new byte[8192];
        try {
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                // Each chunk is flushed at once, so interactive traffic does not wait in a buffer.
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
