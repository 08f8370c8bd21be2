/*
 * Drives the app's request layer against a JDK HttpServer on a loopback port that the OS picks,
 * reached through the galsatro.base_url system property. Each test sets reply, which maps the
 * parsed request body to the response text, and the handler keeps the path, headers and body of
 * the latest request for assertions. The tests cover the HMAC-SHA256 sign over sorted parameters,
 * how envelope codes map to ApiCallback methods, cancellation tied to a LifecycleOwner, and
 * decryption of a channel list that sealChannelList encrypts with ECDH, HKDF and AES-GCM.
 * Asynchronous calls are awaited through run, which pumps the Robolectric main looper.
 */
package com.galsatro.app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galsatro.app.APPV1Client;
import com.galsatro.app.data.ChannelList;
import com.galsatro.app.data.Notice;
import com.galsatro.app.data.UserData;
import com.galsatro.app.util.HotspotShareRecordsState;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import unnamed.ApiCallback;
import unnamed.SignedParamsBuilder;

/** The request layer against a loopback server: signing, the envelope's codes and the secure channel list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ApiTransportTest {
    private HttpServer server;
    /**
     * The handler runs on the server's own thread while the test thread writes reply and reads the
     * last* fields, so these fields are volatile to make each side see the other's writes.
     */
    private volatile Function<JSONObject, String> reply;
    private volatile String lastPath;
    private volatile Headers lastHeaders;
    private volatile JSONObject lastBody;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS choose a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            lastPath = exchange.getRequestURI().getPath();
            lastHeaders = exchange.getRequestHeaders();
            // Every request body is parsed as JSON before reply sees it, so these tests expect the
            // client to post a JSON body.
            lastBody = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] out = reply.apply(lastBody).getBytes(StandardCharsets.UTF_8);
            // Passing the exact byte count sends a fixed Content-Length rather than a chunked
            // body.
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        // The actual port is only known after binding, so the base URL is built here and every
        // request in the test goes to this server.
        System.setProperty("galsatro.base_url", "http://127.0.0.1:" + server.getAddress().getPort());
        // A known token lets the signing test check the Access-Token header the client sends.
        APPV1Client.token = "tok-1";
    }

    @After
    public void stopServer() {
        // Clearing the property and the static token keeps them from leaking into other tests
        // running in the same JVM.
        server.stop(0);
        System.clearProperty("galsatro.base_url");
        APPV1Client.token = "";
    }

    /**
     * Recomputes the sign as the server would, HMAC-SHA256 under the test key. BigInteger with
     * signum 1 reads the MAC as unsigned, and %064x pads it back to 64 hex digits, so a MAC that
     * starts with a 0x00 byte still gives 64 characters.
     */
    private static String hmacHex(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("galsatro-dev-sign-key".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return String.format("%064x", new BigInteger(1, mac.doFinal(text.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void signedRequestCarriesTokenNonceTimestampAndSign() throws Exception {
        reply = body -> "{\"code\":200,\"msg\":\"ok\",\"data\":{\"username\":\"u1\",\"expire_time\":5},\"time\":1}";
        // Timestamps are in whole seconds; this lower bound plus the 5-second window below allows
        // for a slow call.
        long before = System.currentTimeMillis() / 1000L;
        // The builder adds b before a on purpose, so the sign check shows that parameters are
        // sorted by name.
        ApiResponse<UserData> response = new APPV1Client.RequestBuilder().setUrl("user/info")
                .post(new SignedParamsBuilder().addParam("b", "x").addParam("a", 1), UserData.class);

        // The relative url user/info is posted under the /api/v1/ prefix.
        assertEquals("/api/v1/user/info", lastPath);
        assertEquals("tok-1", lastHeaders.getFirst("Access-Token"));
        String nonce = lastBody.getString("nonce");
        long timestamp = lastBody.getLongValue("timestamp");
        assertEquals(16, nonce.length());
        assertTrue(timestamp >= before && timestamp <= before + 5);
        // The signed text is the parameters sorted by name, then nonce and timestamp, joined as
        // key=value with &, for example a=1&b=x&nonce=...&timestamp=....
        assertEquals(hmacHex("a=1&b=x&nonce=" + nonce + "&timestamp=" + timestamp), lastBody.getString("sign"));
        assertTrue(response.isSuccess());
        assertEquals("u1", response.getData().getUsername());
        assertEquals(5, response.getData().getExpireTime());
    }

    private List<String> run(ApiServer.ApiHandler handler) throws Exception {
        return run(handler, () -> { });
    }

    /** Starts the call, runs afterStart, then lets the main looper run until the call completes. */
    private List<String> run(ApiServer.ApiHandler handler, Runnable afterStart) throws Exception {
        // Callbacks append to events in the order they fire. onFinish adds "complete", which ends
        // the wait loop below.
        List<String> events = new ArrayList<>();
        handler.start(new ApiCallback<Notice>() {
            @Override
            public void onSuccess(Notice data) {
                events.add("success:" + data.getTitle());
            }

            @Override
            public void onFailure(int code, String msg) {
                // Records the code and whether isAuthErrorCode counts it as a login failure.
                events.add("failure:" + code + ":" + HotspotShareRecordsState.isAuthErrorCode(code));
            }

            @Override
            public void onException(Exception e) {
                events.add("error");
            }

            @Override
            public void onFinish() {
                events.add("complete");
            }
        });
        // afterStart runs while the call is in flight, which lets a test change state between the
        // start of a request and its completion.
        afterStart.run();
        // Polls for at most 10 seconds. Each round advances the main looper by 50 ms so that
        // posted callbacks run, then sleeps 10 ms so the network thread can progress. On timeout,
        // events comes back without "complete" and the caller's assertion fails.
        long deadline = System.currentTimeMillis() + 10000;
        while (!events.contains("complete") && System.currentTimeMillis() < deadline) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(10);
        }
        return events;
    }

    @Test
    public void envelopeCodeDecidesSuccessOrFailureAndAFailedCallIsAnError() throws Exception {
        reply = body -> "{\"code\":200,\"msg\":\"ok\",\"data\":{\"id\":3,\"title\":\"T\"},\"time\":1}";
        // Code 200 calls onSuccess with the decoded data, then onFinish.
        assertEquals(Arrays.asList("success:T", "complete"), run(new NoticeApi().getNotice(0)));
        // Each of these three codes reaches onFailure and counts as an auth error.
        for (int code : new int[]{20003, 20004, 20006}) {
            reply = body -> "{\"code\":" + code + ",\"msg\":\"relogin\",\"data\":null,\"time\":1}";
            assertEquals(Arrays.asList("failure:" + code + ":true", "complete"), run(new NoticeApi().getNotice(0)));
        }
        // Any other non-200 code also fails, but not as an auth error: 10001 gives
        // "failure:10001:false".
        reply = body -> "{\"code\":10001,\"msg\":\"used\"}";
        assertEquals(Arrays.asList("failure:10001:false", "complete"), run(new NoticeApi().getNotice(0)));
        reply = body -> "{}";
        // An empty object carries no code, which arrives as 0 and goes to onFailure rather than
        // onSuccess.
        assertEquals("a reply without a code is no success", "failure:0:false", run(new NoticeApi().getNotice(0)).get(0));

        int closedPort;
        // Binding and closing at once yields a port where nothing listens. The refused connection
        // goes to onException, so events read "error" then "complete".
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("galsatro.base_url", "http://127.0.0.1:" + closedPort);
        assertEquals(Arrays.asList("error", "complete"), run(new NoticeApi().getNotice(0)));
    }

    /** A screen's lifecycle: resumed until destroyed. */
    private static final class Screen implements LifecycleOwner {
        /**
         * The registry starts in RESUMED so that a bound request is allowed to run. Moving it to
         * DESTROYED is how the test closes the screen.
         */
        private final LifecycleRegistry registry = new LifecycleRegistry(this);

        Screen() {
            registry.setCurrentState(Lifecycle.State.RESUMED);
        }

        @Override
        public Lifecycle getLifecycle() {
            return registry;
        }
    }

    @Test
    public void closingOneScreenKeepsTheOtherScreensRequestOfTheSameServer() throws Exception {
        reply = body -> "{\"code\":200,\"msg\":\"ok\",\"data\":{\"id\":3,\"title\":\"T\"},\"time\":1}";
        NoticeApi api = new NoticeApi();
        Screen closed = new Screen();
        List<String> cancelled = new ArrayList<>();
        // The first request is bound to the screen that gets closed. Its 100 ms delay keeps it
        // waiting long enough for that screen to be destroyed first, and its callback records only
        // onCancelled.
        api.getNotice(0).withDelay(100).bindLifecycle(closed).start(new ApiCallback<Notice>() {
            @Override
            public void onCancelled() {
                cancelled.add("cancelled");
            }
        });
        // The second request from the same NoticeApi is bound to a different screen. Right after
        // it starts, the first screen is destroyed while both requests are still in their delay.
        List<String> events = run(api.getNotice(0).withDelay(100).bindLifecycle(new Screen()),
                () -> closed.registry.setCurrentState(Lifecycle.State.DESTROYED));
        // Exactly one cancellation reaches the first callback, and the second request still
        // completes with success.
        assertEquals(Arrays.asList("cancelled"), cancelled);
        assertEquals(Arrays.asList("success:T", "complete"), events);
    }

    /** The server side of the exchange, with the JDK's own ECDH, HKDF-SHA256 and AES-GCM. */
    private static String sealChannelList(JSONObject body, String plainEnvelope) {
        try {
            Base64.Decoder dec = Base64.getUrlDecoder();
            Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
            String nonce = body.getString("nonce");
            // The client key is an uncompressed P-256 point, 65 bytes: 0x04, then 32 bytes of X
            // and 32 of Y.
            byte[] clientPoint = dec.decode(body.getString("client_ephemeral_pubkey"));
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair serverKeys = generator.generateKeyPair();
            ECPublicKey serverPublic = (ECPublicKey) serverKeys.getPublic();
            // Drops the 0x04 prefix and reads X from bytes 1 to 32 and Y from bytes 33 to 64 as
            // unsigned integers.
            ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOfRange(clientPoint, 1, 33)),
                    new BigInteger(1, Arrays.copyOfRange(clientPoint, 33, 65)));
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(serverKeys.getPrivate());
            // The client point is rebuilt with the server key's own curve parameters, so both keys
            // lie on secp256r1.
            agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, serverPublic.getParams())), true);
            Mac mac = Mac.getInstance("HmacSHA256");
            // HKDF extract step: the salt is the request nonce, base64url-decoded, and the input
            // key material is the ECDH shared secret.
            mac.init(new SecretKeySpec(dec.decode(nonce), "HmacSHA256"));
            byte[] prk = mac.doFinal(agreement.generateSecret());
            // HKDF expand for a single block: HMAC(PRK, info || 0x01) yields 32 bytes, which
            // become the AES-256 key.
            mac.init(new SecretKeySpec(prk, "HmacSHA256"));
            mac.update("PXWiFi.ChannelSecure.v1".getBytes(StandardCharsets.UTF_8));
            byte[] key = mac.doFinal(new byte[]{1});
            // A fresh random 12-byte IV for each reply, the standard GCM nonce size.
            byte[] iv = new byte[12];
            new java.security.SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            // The additional authenticated data is the nonce string's UTF-8 text, not its decoded
            // bytes, which binds the ciphertext to this request.
            cipher.updateAAD(nonce.getBytes(StandardCharsets.UTF_8));
            // The JDK's GCM appends the 128-bit tag to the ciphertext; the ciphertext and tag
            // fields below split off its last 16 bytes.
            byte[] sealed = cipher.doFinal(plainEnvelope.getBytes(StandardCharsets.UTF_8));
            // X and Y are each padded to 64 hex digits so that short coordinates keep their
            // leading zero bytes.
            String x = String.format("%064x", serverPublic.getW().getAffineX());
            String y = String.format("%064x", serverPublic.getW().getAffineY());
            byte[] serverPoint = new BigInteger("104" + x + y, 16).toByteArray(); // 0x01 guard byte, then 04||X||Y
            // Because of the guard byte, toByteArray always gives 66 bytes with no sign byte added
            // or lost, so dropping the first leaves exactly 65: 0x04, X, Y.
            serverPoint = Arrays.copyOfRange(serverPoint, 1, 66);
            JSONObject data = new JSONObject();
            data.put("alg", "ECDH-ES+A256GCM");
            data.put("nonce", nonce);
            data.put("server_pubkey", enc.encodeToString(serverPoint));
            data.put("iv", enc.encodeToString(iv));
            data.put("ciphertext", enc.encodeToString(Arrays.copyOf(sealed, sealed.length - 16)));
            data.put("tag", enc.encodeToString(Arrays.copyOfRange(sealed, sealed.length - 16, sealed.length)));
            return "{\"code\":200,\"msg\":\"ok\",\"data\":" + data.toJSONString() + ",\"time\":1}";
        } catch (Exception e) {
            // The reply Function cannot throw checked exceptions, so crypto failures are rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void secureChannelListIsDecryptedThroughTheEcdhEngine() throws Exception {
        String plain = "{\"code\":200,\"msg\":\"ok\",\"time\":1,\"data\":{\"version\":\"7\",\"list\":[{\"uid\":11,\"name\":\"HK\","
                + "\"is_test\":0,\"profiles\":[{\"uid\":2,\"name\":\"p\",\"content\":\"remote 127.0.0.1 1194\",\"enabled\":1}]}]}}";
        reply = body -> sealChannelList(body, plain);

        ApiResponse<ChannelList> response = new ChannelApi().requestSecureChannel("channel/get2_secure/general4", null);

        assertEquals("/api/v1/channel/get2_secure/general4", lastPath);
        // A 65-byte key shows the client sent an uncompressed P-256 point.
        assertEquals(65, Base64.getUrlDecoder().decode(lastBody.getString("client_ephemeral_pubkey")).length);
        assertTrue(response.isSuccess());
        assertEquals("7", response.getData().getVersion());
        assertEquals(11, response.getData().getList().get(0).getUid());
        assertEquals("remote 127.0.0.1 1194", response.getData().getList().get(0).getProfiles().get(0).getContent());

        // Only the iv changes, so the key and ciphertext still match but GCM's tag check fails.
        reply = body -> sealChannelList(body, plain).replaceFirst("\"iv\":\"[^\"]*\"", "\"iv\":\"AAAAAAAAAAAAAAAA\"");
        try {
            // requestSecureChannel lets AEADBadTagException escape rather than return a failed
            // response; reaching the AssertionError would mean the wrong iv decrypted.
            new ChannelApi().requestSecureChannel("channel/get2_secure/general4", null);
            throw new AssertionError("a wrong iv must not decrypt");
        } catch (javax.crypto.AEADBadTagException expected) {
            // the tag no longer matches
        }
    }
}
