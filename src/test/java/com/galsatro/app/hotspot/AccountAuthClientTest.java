/*
 * Runs a real Socks5Server with authentication on, bound to a loopback port the OS picks, and
 * calls AccountAuthClient's query and redeem against it. setUp writes one user and enables
 * authentication before passing the server its snapshot of the store and starting it, so the
 * server knows the user from the first request. The tests check the returned account fields, that
 * one redemption code raises the traffic limit only once, and that a wrong password returns no
 * account.
 */
package com.galsatro.app.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** A guest's account query and code redemption through AccountAuthClient against the host's Socks5Server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AccountAuthClientTest {
    private Context context;
    private Socks5Server server;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // No hotspot share runs here: redeeming must not reach a manager another test left behind.
        HotspotManager.instance = null;
        // The user and the enabled flag must be stored before loadSnapshot reads the store below;
        // swapping the order would start the server without this user.
        HotspotAuthenticationStore.upsertUser(context, "Guest", "guest", "secret", 0L);
        HotspotAuthenticationStore.setAuthenticationEnabled(context, true);
        server = new Socks5Server(context, new Socks5ServerTest.RecordingListener(new java.util.ArrayList<>()));
        server.setAuthConfig(HotspotAuthenticationStore.loadSnapshot(context));
        server.setBindAddress("127.0.0.1");
        // Port 0 lets the OS pick; getPort2 then gives the bound port that the client calls.
        server.setPort(0);
        server.start();
    }

    @After
    public void tearDown() {
        // Stopping releases the port and the server's threads before the next test starts its own
        // server.
        server.stop();
    }

    @Test
    public void queryReturnsTheAccount() {
        AccountAuthClient.AccountQueryResult result = AccountAuthClient.queryAccount(context, "127.0.0.1",
                server.getPort2(), new HotspotPreferences.AuthCredentials(true, "guest", "secret"));
        // The result's message becomes the assertion message, so a refused query shows the
        // server's reason.
        assertTrue(result.message, result.success);
        assertNotNull(result.account);
        assertEquals("guest", result.account.username);
        assertEquals("Guest", result.account.nickname);
        assertTrue(result.account.enabled);
        assertFalse(result.account.limited);
    }

    @Test
    public void redeemAddsTheCodesTrafficOnce() {
        // Generates one code whose value shows up below as 5000 bytes of traffic. The list is raw,
        // so its element is cast to RedemptionCode.
        List codes = HotspotRedemptionCodeStore.generateCodes(context, 0, 5000L, 0L, 1);
        String code = ((HotspotRedemptionCodeStore.RedemptionCode) codes.get(0)).code;
        HotspotPreferences.AuthCredentials auth = new HotspotPreferences.AuthCredentials(true, "guest", "secret");

        AccountAuthClient.AccountQueryResult result = AccountAuthClient.redeemCode(context, "127.0.0.1", server.getPort2(), auth, code);
        assertTrue(result.message, result.success);
        // Redeeming turns the account into a limited one, with the code's 5000 bytes as both
        // remaining traffic and stored limit.
        assertTrue(result.account.limited);
        assertEquals(5000L, result.account.remainingBytes);
        assertEquals(5000L, HotspotAuthenticationStore.findUser(context, "guest").getTrafficLimit());

        // Redeeming the same code again fails, and the stored limit stays 5000 rather than rising
        // to 10000.
        AccountAuthClient.AccountQueryResult again = AccountAuthClient.redeemCode(context, "127.0.0.1", server.getPort2(), auth, code);
        assertFalse(again.success);
        assertEquals(5000L, HotspotAuthenticationStore.findUser(context, "guest").getTrafficLimit());
    }

    @Test
    public void wrongPasswordGetsNoAccount() {
        AccountAuthClient.AccountQueryResult result = AccountAuthClient.queryAccount(context, "127.0.0.1",
                server.getPort2(), new HotspotPreferences.AuthCredentials(true, "guest", "nope"));
        // A wrong password fails the query and leaves account null.
        assertFalse(result.success);
        assertEquals(null, result.account);
    }
}
