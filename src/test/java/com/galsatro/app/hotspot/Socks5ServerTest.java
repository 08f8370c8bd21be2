/*
 * Starts a real Socks5Server on a system-chosen loopback port next to a loopback echo server,
 * writes raw SOCKS5 bytes and checks the exact bytes returned. Each test follows the protocol's
 * order: a method greeting, an optional username/password exchange, then a CONNECT or UDP
 * ASSOCIATE request, with payload flowing only after a success reply. useAccount moves the server
 * from no accounts to one account, which decides the method it picks. RecordingListener collects
 * failed logins, and readClientData is also called directly on a scripted stream.
 */
package com.galsatro.app.hotspot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The guest SOCKS5 server over loopback: greeting, username/password auth and CONNECT relaying. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class Socks5ServerTest {
    /**
     * Synchronized because the listener may run on server threads while the test thread reads the
     * list.
     */
    private final List<String> authFailures = Collections.synchronizedList(new ArrayList<>());
    private Socks5Server server;
    private ServerSocket echo;

    @Before
    public void setUp() throws IOException {
        server = new Socks5Server(RuntimeEnvironment.getApplication(), new RecordingListener(authFailures));
        server.setBindAddress("127.0.0.1");
        server.setPort(0);
        // Port 0 lets the system choose a port; connect() reads it back through getPort2.
        server.start();
        echo = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // Echoes every byte back until the peer closes; accept throws once tearDown closes echo,
        // which ends this daemon thread.
        Thread echoThread = new Thread(() -> {
            try {
                while (true) {
                    Socket peer = echo.accept();
                    new Thread(() -> {
                        try (Socket s = peer) {
                            InputStream in = s.getInputStream();
                            OutputStream out = s.getOutputStream();
                            byte[] buffer = new byte[256];
                            int read;
                            while ((read = in.read(buffer)) != -1) {
                                out.write(buffer, 0, read);
                                out.flush();
                            }
                        } catch (IOException ignored) {
                        }
                    }).start();
                }
            } catch (IOException ignored) {
            }
        });
        echoThread.setDaemon(true);
        echoThread.start();
    }

    @After
    public void tearDown() throws IOException {
        server.stop();
        echo.close();
    }

    /**
     * Gives the server exactly one account; once accounts exist, the server picks
     * username/password auth and refuses a greeting that offers only no-auth.
     */
    private void useAccount(String username, String password) {
        HotspotAuthenticationStore.UserRecord user = new HotspotAuthenticationStore.UserRecord(
                username, username, password, 0L, 0L, 0L, true, false, 0, 0L);
        server.setAuthConfig(new HotspotAuthenticationStore.StoreSnapshot(true, Collections.singletonList(user)));
    }

    private Socket connect() throws IOException {
        Socket socket = new Socket("127.0.0.1", server.getPort2());
        socket.setSoTimeout(5000);
        return socket;
    }

    private static byte[] read(InputStream in, int count) throws IOException {
        byte[] data = new byte[count];
        new DataInputStream(in).readFully(data);
        return data;
    }

    /**
     * Builds the username/password exchange: version byte 1, then the username and the password,
     * each prefixed by a one-byte length, so each must fit in 255 bytes; "guest"/"secret" gives 3
     * + 5 + 6 = 14 bytes.
     */
    private static byte[] login(String username, String password) {
        byte[] user = username.getBytes(StandardCharsets.ISO_8859_1);
        byte[] pass = password.getBytes(StandardCharsets.ISO_8859_1);
        byte[] request = new byte[3 + user.length + pass.length];
        request[0] = 1;
        request[1] = (byte) user.length;
        System.arraycopy(user, 0, request, 2, user.length);
        request[2 + user.length] = (byte) pass.length;
        System.arraycopy(pass, 0, request, 3 + user.length, pass.length);
        return request;
    }

    private static byte[] connectRequest(int port) {
        return new byte[]{5, 1, 0, 1, 127, 0, 0, 1, (byte) (port >> 8), (byte) port};
    }

    @Test
    public void authenticatedConnectRelaysToTarget() throws IOException {
        useAccount("guest", "secret");
        try (Socket socket = connect()) {
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            // Greeting with version 5 that offers two methods, 0 (none) and 2 (username/password);
            // with an account set, the server picks 2.
            out.write(new byte[]{5, 2, 0, 2});
            assertArrayEquals(new byte[]{5, 2}, read(in, 2));
            out.write(login("guest", "secret"));
            assertArrayEquals(new byte[]{1, 0}, read(in, 2));
            out.write(connectRequest(echo.getLocalPort()));
            // The reply is read as 10 bytes, the size of a reply with an IPv4 bound address:
            // version, status (0 is success), reserved, type, four address bytes and a two-byte
            // port.
            byte[] reply = read(in, 10);
            assertEquals(5, reply[0]);
            assertEquals(0, reply[1]);
            out.write("hello through socks".getBytes(StandardCharsets.UTF_8));
            // 19 is the byte length of the sent string; readFully waits for the whole echo.
            assertEquals("hello through socks", new String(read(in, 19), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void wrongPasswordIsRefusedAndReported() throws IOException {
        useAccount("guest", "secret");
        try (Socket socket = connect()) {
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            out.write(new byte[]{5, 1, 2});
            assertArrayEquals(new byte[]{5, 2}, read(in, 2));
            out.write(login("guest", "wrong"));
            byte[] status = read(in, 2);
            // The first status byte repeats the exchange version; any nonzero second byte is a
            // failure, after which the server closes, so the next read returns -1.
            assertEquals(1, status[0]);
            assertTrue(status[1] != 0);
            assertEquals(-1, in.read());
        }
        // Checked after the socket has closed; one failed login gives exactly one onAuthFailed
        // call.
        assertEquals(1, authFailures.size());
    }

    @Test
    public void methodChoiceFollowsAccounts() throws IOException {
        // Without accounts only "no authentication" is accepted.
        try (Socket socket = connect()) {
            socket.getOutputStream().write(new byte[]{5, 1, 2});
            // 0xFF means that none of the offered methods is acceptable.
            assertArrayEquals(new byte[]{5, (byte) 0xFF}, read(socket.getInputStream(), 2));
        }
        try (Socket socket = connect()) {
            socket.getOutputStream().write(new byte[]{5, 1, 0});
            assertArrayEquals(new byte[]{5, 0}, read(socket.getInputStream(), 2));
        }
        // With accounts, "no authentication" alone is refused.
        useAccount("guest", "secret");
        try (Socket socket = connect()) {
            socket.getOutputStream().write(new byte[]{5, 1, 0});
            assertArrayEquals(new byte[]{5, (byte) 0xFF}, read(socket.getInputStream(), 2));
        }
    }

    @Test
    public void refusedTargetGetsConnectionRefusedReply() throws IOException {
        int closedPort;
        // Binds a free port and closes it at once, leaving a port where nothing listens.
        try (ServerSocket unused = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = unused.getLocalPort();
        }
        try (Socket socket = connect()) {
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            out.write(new byte[]{5, 1, 0});
            assertArrayEquals(new byte[]{5, 0}, read(in, 2));
            out.write(connectRequest(closedPort));
            byte[] reply = read(in, 10);
            assertEquals(5, reply[0]);
            // Reply code 5 is the SOCKS5 code for connection refused.
            assertEquals(5, reply[1]);
        }
    }

    @Test
    public void udpAssociationRelaysDatagrams() throws IOException {
        try (DatagramSocket target = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
             DatagramSocket client = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
             Socket control = connect()) {
            OutputStream out = control.getOutputStream();
            InputStream in = control.getInputStream();
            out.write(new byte[]{5, 1, 0});
            assertArrayEquals(new byte[]{5, 0}, read(in, 2));
            int clientPort = client.getLocalPort();
            // UDP ASSOCIATE (command 3) with the client's own address and port, the address the
            // client will send from.
            out.write(new byte[]{5, 3, 0, 1, 127, 0, 0, 1, (byte) (clientPort >> 8), (byte) clientPort});
            byte[] reply = read(in, 10);
            assertEquals(0, reply[1]);
            // Bytes 8 and 9 of the reply hold the relay port, high byte first; the datagram is
            // then sent to that port on 127.0.0.1.
            int relayPort = ((reply[8] & 0xFF) << 8) | (reply[9] & 0xFF);

            int targetPort = target.getLocalPort();
            byte[] payload = "ping".getBytes(StandardCharsets.US_ASCII);
            byte[] datagram = new byte[10 + payload.length];
            // UDP request header: two reserved zero bytes, fragment 0, address type 1, the
            // target's IPv4 address and port; the payload follows at offset 10.
            byte[] header = {0, 0, 0, 1, 127, 0, 0, 1, (byte) (targetPort >> 8), (byte) targetPort};
            System.arraycopy(header, 0, datagram, 0, 10);
            System.arraycopy(payload, 0, datagram, 10, payload.length);
            client.send(new DatagramPacket(datagram, datagram.length, InetAddress.getByName("127.0.0.1"), relayPort));

            target.setSoTimeout(5000);
            DatagramPacket received = new DatagramPacket(new byte[64], 64);
            target.receive(received);
            assertEquals("ping", new String(received.getData(), 0, received.getLength(), StandardCharsets.US_ASCII));
            // Replies to the packet's source, which is the relay, not the client.
            target.send(new DatagramPacket("pong".getBytes(StandardCharsets.US_ASCII), 4, received.getSocketAddress()));

            client.setSoTimeout(5000);
            DatagramPacket back = new DatagramPacket(new byte[64], 64);
            client.receive(back);
            // The reply comes wrapped in a SOCKS5 UDP header naming the target.
            assertEquals(14, back.getLength());
            assertEquals(targetPort, ((back.getData()[8] & 0xFF) << 8) | (back.getData()[9] & 0xFF));
            assertEquals("pong", new String(back.getData(), 10, 4, StandardCharsets.US_ASCII));
        }
    }

    @Test
    public void anHttpHeadArrivingInTwoReadsIsStillSeenAsHttp() throws IOException {
        byte[][] reads = {"GET /index.html HTTP/1.1\r\n".getBytes(StandardCharsets.ISO_8859_1),
                "Host: example.com\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1)};
        // Returns one line per read call, so the head arrives split; single-byte read throws, so
        // readClientData must use the array form. Each chunk is copied whole, so the caller's
        // buffer must hold at least 26 bytes.
        InputStream twoReads = new InputStream() {
            int next;
            @Override public int read() { throw new UnsupportedOperationException(); }
            @Override public int read(byte[] b, int off, int len) {
                if (next == reads.length) return -1;
                byte[] chunk = reads[next++];
                System.arraycopy(chunk, 0, b, off, chunk.length);
                return chunk.length;
            }
        };
        // Called directly on the started server, with no socket involved.
        Socks5Server.ConnectionHints hints = server.readClientData(twoReads);
        assertTrue(hints.authRequired);
        assertTrue(hints.length > 0);
    }

    /**
     * Records the host of each failed login and ignores every other event; authorize returns true,
     * so refused logins in these tests come from the server's own password check.
     */
    static final class RecordingListener implements Socks5Server.HotspotEventListener {
        private final List<String> authFailures;

        RecordingListener(List<String> authFailures) {
            this.authFailures = authFailures;
        }

        @Override public void onAuthChange(String host, String user, String reason) {}
        @Override public void onIdentityEnd(String host, String user, String reason) {}
        @Override public void onBackupEvent(String host, String user, String reason) {}
        @Override public void onTraffic(String host, String user, long readBytes, long writeBytes) {}
        @Override public void onDisconnect(String host, String user) {}
        @Override public void onClose(String host, String user) {}
        @Override public void onAuthFailed(String host, String user) { authFailures.add(host); }
        @Override public boolean authorize(String username, String password, HotspotAuthenticationStore.UserRecord record) { return true; }
        @Override public void onAuthEvent(String host, String user, String reason) {}
        @Override public void onAccountControl(String host, String user, String reason) {}
        @Override public void onBackupUnsupported(String username, String message) {}
    }
}
