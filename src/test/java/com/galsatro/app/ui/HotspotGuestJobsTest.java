/*
 * Exercises the hotspot host's guest-account and redemption-code screens under Robolectric. One
 * test stores a guest with authentication on, starts the shared HotspotManager's SOCKS5 proxy on a
 * free loopback port, adds a second guest through the settings dialog, then completes a raw SOCKS5
 * username/password handshake with the new guest's credentials. The other generates codes from a
 * dialog, exports them and reads the file back through the FileProvider. tearDown stops the proxy,
 * clears the manager singleton and forgets FileProvider roots, so no test sees another's state.
 */
package com.galsatro.app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galsatro.app.R;
import com.galsatro.app.hotspot.HotspotAuthenticationStore;
import com.galsatro.app.hotspot.HotspotManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/** The host's guest accounts and redemption codes, from their screens. */
@RunWith(RobolectricTestRunner.class)
public class HotspotGuestJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        ExtrasJobsTest.forgetFileProviderRoots();
        // Only the guest test creates the manager, so the code test leaves it null.
        if (HotspotManager.instance != null) {
            HotspotManager.instance.socksProxy.stop();
            HotspotManager.instance = null;
        }
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /** A guest added in the screen's dialog signs in at the running share's SOCKS5 server. */
    @Test
    public void guestAddedInTheDialogSignsInAtTheShareSocksServer() throws Exception {
        // A host already sharing with authentication on and one guest.
        HotspotAuthenticationStore.saveUsersWithEnabled(context, Collections.singletonList(
                new HotspotAuthenticationStore.UserRecord("old", "old", "oldpass", 0L, 0L, 0L, true, false, 0, 0L)), true);
        // Cleared first so that getInstance does not return a manager left over from another test.
        HotspotManager.instance = null;
        HotspotManager manager = HotspotManager.getInstance(context);
        manager.socksProxy.setBindAddress("127.0.0.1");
        // Port 0 lets the system choose a free port, and getPort2 reads the one actually bound.
        manager.socksProxy.setPort(0);
        manager.socksProxy.start();

        HotspotAuthenticationSettingsActivity activity = Robolectric.buildActivity(HotspotAuthenticationSettingsActivity.class,
                new Intent(context, HotspotAuthenticationSettingsActivity.class)).setup().get();
        activity.findViewById(R.id.button_hotspot_auth_add_user).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.edit_hotspot_auth_user_nickname, "Friend");
        type(dialog, R.id.edit_hotspot_auth_user_username, "guest");
        // A password containing a space is refused with a toast, and the user is not saved until
        // it is retyped.
        type(dialog, R.id.edit_hotspot_auth_user_password, "se cret");
        dialog.findViewById(R.id.button_hotspot_auth_user_save).performClick();
        assertEquals("请输入有效的用户名和密码", ShadowToast.getTextOfLatestToast());
        type(dialog, R.id.edit_hotspot_auth_user_password, "secret");
        dialog.findViewById(R.id.button_hotspot_auth_user_save).performClick();
        assertEquals("用户已添加", ShadowToast.getTextOfLatestToast());
        // The total counts both the stored guest and the new one.
        assertEquals("2", ((TextView) activity.findViewById(R.id.text_hotspot_auth_statistics_total)).getText().toString());
        assertEquals("secret", HotspotAuthenticationStore.findUser(context, "guest").password);

        try (Socket socket = new Socket("127.0.0.1", manager.socksProxy.getPort2())) {
            // A five-second read timeout makes a stalled handshake fail the test instead of
            // hanging it.
            socket.setSoTimeout(5000);
            OutputStream out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // SOCKS5 greeting (RFC 1928): version 5, one method offered, method 2,
            // username/password.
            out.write(new byte[]{5, 1, 2});
            byte[] method = new byte[2];
            in.readFully(method);
            assertArrayEquals(new byte[]{5, 2}, method);
            // RFC 1929 sub-negotiation: version 1, a length byte of 5 followed by "guest", then a
            // length byte of 6 followed by "secret".
            out.write(new byte[]{1, 5, 'g', 'u', 'e', 's', 't', 6, 's', 'e', 'c', 'r', 'e', 't'});
            byte[] status = new byte[2];
            in.readFully(status);
            // A status byte of 0 means the credentials were accepted.
            assertArrayEquals(new byte[]{1, 0}, status);
        }
    }

    /** Codes generated in the dialog are listed and exported as a .txt through the FileProvider. */
    @Test
    public void generatedCodesAreListedAndExportedAsText() throws Exception {
        HotspotRedemptionCodeActivity activity = Robolectric.buildActivity(HotspotRedemptionCodeActivity.class,
                new Intent(context, HotspotRedemptionCodeActivity.class)).setup().get();
        activity.findViewById(R.id.button_hotspot_redeem_generate).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button_hotspot_redeem_dialog_generate).performClick();
        // Generating with neither days nor traffic filled in is refused with a toast.
        assertEquals("天数和流量至少填写一项", ShadowToast.getTextOfLatestToast());
        // A count of 3 with 7 days added.
        type(dialog, R.id.edit_hotspot_redeem_generate_count, "3");
        type(dialog, R.id.edit_hotspot_redeem_added_days, "7");
        dialog.findViewById(R.id.button_hotspot_redeem_dialog_generate).performClick();
        assertEquals("已生成 3 个兑换码", ShadowToast.getTextOfLatestToast());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler_hotspot_redeem_codes)).getAdapter().getItemCount());

        activity.findViewById(R.id.btn_hotspot_redeem_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.item_hotspot_redeem_action_export).performClick();
        // The export goes through a chooser that wraps an ACTION_SEND carrying the file's content
        // URI.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.galsatro.app.fileProvider", uri.getAuthority());
        // The file sits under the provider's updates root, and its name ends in an eight-digit
        // group and a six-digit group.
        assertTrue(uri.getPath(), uri.getPath().matches("/updates/redemption_codes_\\d{8}_\\d{6}\\.txt"));
        String text;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String[] lines = text.split("\n");
        assertEquals(3, lines.length);
        for (int i = 0; i < 3; i++) {
            // The file has one line per code, in the order of allCodes, and each line starts with
            // the code followed by its 7 days and the traffic label.
            assertTrue(lines[i], lines[i].startsWith(activity.allCodes.get(i).code + "，天数：7，流量："));
        }
    }
}
