/*
 * Runs a real ProxyServer on a system-chosen loopback port next to a loopback origin, then speaks
 * raw HTTP to the proxy over sockets. setUp must start the proxy before client() reads
 * getLocalPort. Each test checks two sides: the bytes the client gets back, and what the origin
 * recorded in originRequest or what the callback counted on the latch. The callback grants every
 * isAuthorized call, so the refusals asserted below do not come from it.
 */
package com.galsatro.app.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** The guest HTTP proxy over loopback: CONNECT tunnels, forwarded requests and proxy authentication. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProxyServerTest {
    /**
     * Holds the first chunk of the last GET the origin received, so a test can inspect the request
     * as the proxy forwarded it.
     */
    private final AtomicReference<String> originRequest = new AtomicReference<>();
    /**
     * Returned by lookupFingerprint for every client IP; it stays null until a test sets it to an
     * account name.
     */
    private final AtomicReference<String> boundUser = new AtomicReference<>();
    /**
     * Counted down by onSessionEnd; JUnit builds a fresh instance for each test, so one end event
     * is enough.
     */
    private final CountDownLatch sessionEnded = new CountDownLatch(1);
    private ProxyServer proxy;
    private ServerSocket origin;

    @Before
    public void setUp() throws IOException {
        proxy = new ProxyServer(RuntimeEnvironment.getApplication(), new ProxyServer.ProxyCallback() {
            @Override public boolean isAuthorized(String clientIp, String username, HotspotAuthenticationStore.UserRecord user) { return true; }
            @Override public void onSessionStart(String sessionKey, String clientIp, String username) {}
            @Override public void onSessionEnd(String sessionKey, String clientIp, String username) { sessionEnded.countDown(); }
            @Override public void onRequest(String clientIp, String host, String userAgent) {}
            @Override public void onBytes(String clientIp, String username, long uploadBytes, long downloadBytes) {}
            @Override public String lookupFingerprint(String clientIp) { return boundUser.get(); }
        });
        proxy.setBindAddress("127.0.0.1");
        // Port 0 lets the system pick a free port, which client() reads back through getLocalPort
        // after start.
        proxy.setPort(0);
        proxy.start();
        // The origin answers a request head with a fixed body, and echoes anything else.
        origin = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            try {
                // Accepts until tearDown closes the socket, which makes accept throw and ends this
                // daemon thread; each peer gets its own thread, so an open tunnel does not block
                // later connections.
                while (true) {
                    Socket peer = origin.accept();
                    new Thread(() -> serve(peer)).start();
                }
            } catch (IOException ignored) {
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket peer) {
        try (Socket s = peer) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] buffer = new byte[1024];
            // A single read of up to 1024 bytes decides the mode; Math.max guards against the -1
            // returned when the stream ends at once.
            int read = in.read(buffer);
            String text = new String(buffer, 0, Math.max(read, 0), StandardCharsets.ISO_8859_1);
            if (text.startsWith("GET ")) {
                originRequest.set(text);
                // Connection: close, plus the socket closing when the try block exits, lets
                // readAll on the client side reach end of stream.
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            while (read > 0) {
                out.write(buffer, 0, read);
                out.flush();
                read = in.read(buffer);
            }
        } catch (IOException ignored) {
        }
    }

    @After
    public void tearDown() throws IOException {
        proxy.stop();
        origin.close();
    }

    private Socket client() throws IOException {
        Socket socket = new Socket("127.0.0.1", proxy.getLocalPort());
        socket.setSoTimeout(5000);
        return socket;
    }

    /**
     * Reads one byte at a time and stops right after the blank line, so tunnel data that follows
     * the head stays unread in the stream; it returns what it has if the stream ends first.
     */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b == -1) {
                break;
            }
            head.write(b);
        }
        return head.toString("ISO-8859-1");
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        int read;
        // Relies on the proxy closing the connection after the origin's response; otherwise the 5
        // s timeout set in client() ends the read with an exception.
        while ((read = in.read(buffer)) != -1) {
            all.write(buffer, 0, read);
        }
        return all.toString("ISO-8859-1");
    }

    @Test
    public void connectOpensATunnel() throws IOException {
        try (Socket socket = client()) {
            OutputStream out = socket.getOutputStream();
            out.write(("CONNECT 127.0.0.1:" + origin.getLocalPort() + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            assertTrue(readHead(socket.getInputStream()).startsWith("HTTP/1.1 200"));
            out.write("tunnel bytes".getBytes(StandardCharsets.ISO_8859_1));
            byte[] echoed = new byte[12];
            // readFully waits for all 12 bytes because the echo may come back over several reads;
            // the origin echoes them because they do not start with "GET ".
            new java.io.DataInputStream(socket.getInputStream()).readFully(echoed);
            assertEquals("tunnel bytes", new String(echoed, StandardCharsets.ISO_8859_1));
        }
    }

    @Test
    public void plainRequestIsForwardedInOriginForm() throws IOException {
        try (Socket socket = client()) {
            socket.getOutputStream().write(("GET http://127.0.0.1:" + origin.getLocalPort() + "/page?q=1 HTTP/1.1\r\n"
                    + "Host: 127.0.0.1\r\nProxy-Connection: keep-alive\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            String response = readAll(socket.getInputStream());
            assertTrue(response, response.startsWith("HTTP/1.1 200 OK") && response.endsWith("ok"));
        }
        // Read after the client socket has closed; the origin sets it before writing its response,
        // so it is already in place once the response has been read.
        String forwarded = originRequest.get();
        assertTrue(forwarded, forwarded.startsWith("GET /page?q=1 HTTP/1.1\r\n"));
        assertFalse(forwarded, forwarded.contains("Proxy-Connection"));
        assertTrue(forwarded, forwarded.contains("Connection: close\r\n"));
    }

    @Test
    public void accountsRequireCredentialsOrABoundDevice() throws IOException {
        HotspotAuthenticationStore.UserRecord user = new HotspotAuthenticationStore.UserRecord(
                "guest", "guest", "secret", 0L, 0L, 0L, true, false, 0, 0L);
        // From here on the proxy holds one enabled account, so the four connections below cover no
        // credentials, a wrong password, the right password, and no credentials from a client that
        // lookupFingerprint maps to "guest".
        proxy.setAuthConfig(new HotspotAuthenticationStore.StoreSnapshot(true, Collections.singletonList(user)));
        String connect = "CONNECT 127.0.0.1:" + origin.getLocalPort() + " HTTP/1.1\r\n";
        try (Socket socket = client()) {
            socket.getOutputStream().write((connect + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            assertTrue(readHead(socket.getInputStream()).startsWith("HTTP/1.1 407"));
        }
        try (Socket socket = client()) {
            String wrong = Base64.encodeToString("guest:nope".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            socket.getOutputStream().write((connect + "Proxy-Authorization: Basic " + wrong + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            assertTrue(readHead(socket.getInputStream()).startsWith("HTTP/1.1 407"));
        }
        try (Socket socket = client()) {
            String right = Base64.encodeToString("guest:secret".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            socket.getOutputStream().write((connect + "Proxy-Authorization: Basic " + right + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            assertTrue(readHead(socket.getInputStream()).startsWith("HTTP/1.1 200"));
        }
        // lookupFingerprint now returns "guest" for the client, and the proxy accepts the CONNECT
        // with no Proxy-Authorization header.
        boundUser.set("guest");
        try (Socket socket = client()) {
            socket.getOutputStream().write((connect + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            assertTrue(readHead(socket.getInputStream()).startsWith("HTTP/1.1 200"));
        }
    }

    @Test
    public void aForcedDisconnectEndsTheSession() throws Exception {
        HotspotAuthenticationStore.UserRecord user = new HotspotAuthenticationStore.UserRecord(
                "guest", "guest", "secret", 0L, 0L, 0L, true, false, 0, 0L);
        proxy.setAuthConfig(new HotspotAuthenticationStore.StoreSnapshot(true, Collections.singletonList(user)));
        boundUser.set("guest");
        try (Socket socket = client()) {
            socket.getOutputStream().write(("CONNECT 127.0.0.1:" + origin.getLocalPort() + " HTTP/1.1\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            assertTrue(readHead(socket.getInputStream()).startsWith("HTTP/1.1 200"));
            // disconnectUser reports one session closed, the tunnel just opened; the latch then
            // confirms that onSessionEnd ran within 5 s.
            assertEquals(1, proxy.disconnectUser("guest"));
            assertTrue(sessionEnded.await(5, TimeUnit.SECONDS));
        }
    }
}
