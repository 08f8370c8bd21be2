/*
 * Runs account features through their real activities against a local BackendServer. The features
 * covered are account deletion and its revocation, locking and unlocking the remaining time and
 * the lock history, the locked-account banner's web page, the User tab header, usage records with
 * a reset card, and kicking another login. Each test signs in to a freshly started backend, which
 * signIn records so the After method can stop it. Most tests then pay for a plan so the account
 * has time left. Requests run synchronously through call, screens open through open or follow, and
 * dialogs and toasts are awaited by their text with waitUntil.
 */
package com.galsatro.app.ui;

import static com.galsatro.app.JobTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galsatro.app.APPV1Client;
import com.galsatro.app.JobTestSupport;
import com.galsatro.app.R;
import com.galsatro.app.api.ApiCallback;
import com.galsatro.app.api.ApiServer;
import com.galsatro.app.api.OrderApi;
import com.galsatro.app.api.UserApi;
import com.galsatro.app.data.UserData;
import com.galsatro.app.util.OnlineDevicesState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import backend.BackendServer;
import unnamed.ApiUrls;

/** Account jobs from their screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private static final String USER = "acct_user", PASSWORD = "secret123";
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private BackendServer backend;

    /**
     * Must come before anything that uses the backend field; recording the server lets stopBackend
     * stop it even when the test fails later.
     */
    private void signIn(BackendServer server) {
        backend = server;
        JobTestSupport.signIn(app, backend, USER, PASSWORD);
    }

    @After
    public void stopBackend() {
        if (backend != null) backend.stop();
    }

    /** A paid VIP month: the order made by the app's request, paid by the stand-in's test call. */
    private void payPlan() {
        // Creates an order with arguments 1 and an empty string through the app's own API, then
        // has the backend mark this user's latest trade number as paid.
        call(new OrderApi().createOrder(1, ""));
        backend.markPaid(backend.latestTradeNo(USER));
    }

    /**
     * Starts the request and blocks in waitUntil until any callback has stored a result. Success
     * with null data becomes "ok" so it can be told apart from no answer yet. Failures and
     * exceptions are stored as an AssertionError and rethrown here, so a failed request fails the
     * test with its code and message.
     */
    private static Object call(ApiServer.ApiHandler request) {
        AtomicReference<Object> result = new AtomicReference<>();
        request.start(new ApiCallback<Object>() {
            @Override
            public void onSuccess(Object data) {
                result.set(data == null ? "ok" : data);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                result.set(new AssertionError(errorCode + " " + errorMessage));
            }

            @Override
            public void onException(Exception e) {
                result.set(new AssertionError(e));
            }
        });
        waitUntil("request", () -> result.get() != null);
        if (result.get() instanceof AssertionError) throw (AssertionError) result.get();
        return result.get();
    }

    private static UserData account() {
        return (UserData) call(new UserApi().getUserInfo());
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its views and
        // first loads are in place.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Clicks the view and opens the activity it starts. */
    private static <T extends Activity> T follow(Activity from, View view, Class<T> type) {
        view.performClick();
        // The click only records the start intent; idling runs anything posted. The recorded
        // intent must name the expected class, and that same intent then opens the activity.
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return open(type, next);
    }

    /** Waits for the dialog showing this message and presses its button with this label. */
    private static void answer(String message, String button) {
        // Accepts the latest dialog only when it is showing and its message view holds exactly
        // this text.
        waitUntil("dialog " + message, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView m = d == null ? null : d.findViewById(R.id.message);
            return d.isShowing() && m != null && message.contentEquals(m.getText());
        });
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the positive and negative buttons are tried, and a button counts only when it is
        // visible with exactly this label; if neither matches, the test fails.
        for (int id : new int[]{R.id.positive_button, R.id.negative_button}) {
            TextView b = d.findViewById(id);
            if (b.getVisibility() == View.VISIBLE && button.contentEquals(b.getText())) {
                b.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no button " + button);
    }

    private static void waitForToast(String text) {
        waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static View row(RecyclerView list, int position) {
        // Measures and lays out the list at 1080 by 4000 pixels so the RecyclerView binds its rows
        // and the requested position has a view holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Delete with remaining time (second confirm sends force=1), then revoke. */
    @Test
    public void deleteAccountAndRevoke() {
        signIn(JobTestSupport.startBackend());
        payPlan();
        MoreSettingActivity more = open(MoreSettingActivity.class, new Intent(app, MoreSettingActivity.class));
        DeleteAccountActivity a = follow(more, more.findViewById(R.id.item_delete_account), DeleteAccountActivity.class);
        // The status text shows the loaded state, and the delete button stays disabled until the
        // agreement box is checked.
        waitUntil("status", () -> "未注销".contentEquals(a.userStatusText.getText()));
        assertFalse(a.deleteButton.isEnabled());
        a.agreementCheck.performClick();
        assertTrue(a.deleteButton.isEnabled());
        a.deleteButton.performClick();
        answer("确定要注销账号吗？", "确定");
        // This second confirmation comes up because payPlan left the account with remaining time.
        answer("账号还有剩余时间。若有可退款订单，请先退款；继续注销后，剩余时间将无法恢复。", "确定");
        answer("注销申请已提交，15天内可撤销", "确定");
        waitUntil("pending status", () -> a.statusCard.getVisibility() == View.VISIBLE);
        assertEquals("已申请注销账号", a.userStatusText.getText().toString());
        // The backend must now report isDelete as 1; revoking below returns it to 0.
        assertEquals(1, account().getIsDelete());

        a.cancelButton.performClick();
        answer("是否撤销申请，恢复账户使用", "确定");
        answer("已撤销注销申请", "确定");
        waitUntil("status restored", () -> a.statusCard.getVisibility() == View.GONE);
        assertEquals("未注销", a.userStatusText.getText().toString());
        assertEquals(0, account().getIsDelete());
    }

    /** Lock the remaining time and unlock it. */
    @Test
    public void lockAndUnlockRemainingTime() {
        signIn(JobTestSupport.startBackend());
        payPlan();
        LockTimeActivity a = open(LockTimeActivity.class, new Intent(app, LockTimeActivity.class));
        // A remaining count of 3 shows the screen has loaded; one lock must turn it into 2 and
        // raise the lock count to 1.
        waitUntil("counts", () -> "3".contentEquals(a.remainCountText.getText()));
        assertEquals("未锁定", a.statusText.getText().toString());
        a.lockButton.performClick();
        answer("确定要锁定剩余时间吗？", "确定");
        waitForToast("剩余时间已锁定");
        assertEquals("已锁定", a.statusText.getText().toString());
        assertEquals("1", a.lockCountText.getText().toString());
        assertEquals("2", a.remainCountText.getText().toString());
        // The account's lockTime is positive while locked and returns to 0 after unlocking.
        assertTrue(account().getLockTime() > 0);

        a.unlockButton.performClick();
        answer("确定要解锁并恢复剩余时间吗？", "确定");
        waitForToast("剩余时间已恢复");
        assertEquals("未锁定", a.statusText.getText().toString());
        assertEquals(0, account().getLockTime());
    }

    /** The lock history opened from the lock page lists the lock made. */
    @Test
    public void lockHistoryListsTheLock() {
        signIn(JobTestSupport.startBackend());
        payPlan();
        // The lock is made directly through the API, so the history must show it as record #1,
        // still locked, with "--" for its unlock time.
        call(new UserApi().lockUser());
        LockTimeActivity lockTime = open(LockTimeActivity.class, new Intent(app, LockTimeActivity.class));
        LockHistoryActivity a = follow(lockTime, lockTime.findViewById(R.id.btn_history), LockHistoryActivity.class);
        waitUntil("records", () -> a.adapter.getItemCount() == 1);
        View row = row(a.recyclerView, 0);
        assertEquals("#1", ((TextView) row.findViewById(R.id.tv_index)).getText().toString());
        assertEquals("锁定中", ((TextView) row.findViewById(R.id.tv_status)).getText().toString());
        assertEquals("--", ((TextView) row.findViewById(R.id.tv_unlock_time)).getText().toString());
    }

    /** The locked-account banner opens the H5 lock page with the login token. */
    @Test
    public void lockedBannerOpensTheLockPage() {
        signIn(JobTestSupport.startBackend());
        payPlan();
        call(new UserApi().lockUser());
        MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class));
        // The banner only shows once the locked status has loaded.
        waitUntil("banner", () -> main.accountStateLayout.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.home_account_lock_tips), main.accountStateTips.getText().toString());
        WebActivity web = follow(main, main.unlockButton, WebActivity.class);
        WebView view = findWebView(web.getWindow().getDecorView());
        // The WebView must load the H5 authorize URL whose redirect_url is the encoded
        // account/lock URL, and send the current token in the Access-Token header.
        assertEquals(ApiUrls.h5Url("authorize?redirect_url=") + Uri.encode(ApiUrls.h5Url("account/lock")),
                shadowOf(view).getLastLoadedUrl());
        assertEquals(APPV1Client.token, shadowOf(view).getLastAdditionalHttpHeaders().get("Access-Token"));
    }

    /**
     * Depth-first search of the view tree that returns the first WebView it meets, or null when
     * there is none.
     */
    private static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    /** The User tab's header shows the account from user/info. */
    @Test
    public void myAccountOnUserTab() {
        signIn(JobTestSupport.startBackend());
        payPlan();
        MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class).putExtra("selected_tab", 3));
        waitUntil("header", () -> USER.equals(text(main, R.id.tvUsername)));
        UserData user = account();
        // The expiry time is in seconds, so it is multiplied by 1000 and formatted with the same
        // pattern and locale the header is expected to use.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
                .format(new Date(user.getExpireTime() * 1000L)), text(main, R.id.tvExpireTime));
        // A fresh month leaves about 30 days, so depending on the seconds already elapsed the text
        // starts with either 29 days and 23 hours or 30 days and 0 hours; the failure message
        // shows the actual text.
        assertTrue(text(main, R.id.tvRemainTime), text(main, R.id.tvRemainTime).matches("(29天23|30天0)小时.*"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivVipIcon).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ivNormalIcon).getVisibility());
    }

    /** Usage records with the month's traffic, the reset card used; the page closes in maintenance. */
    @Test
    public void usageRecordsAndResetCard() {
        signIn(JobTestSupport.startBackend());
        payPlan();
        // 3L << 30 is 3 × 1,073,741,824 bytes, which the page must show as "3.00 GB".
        backend.recordTraffic(USER, 3L << 30);
        UsageRecordsActivity a = open(UsageRecordsActivity.class, new Intent(app, UsageRecordsActivity.class));
        waitUntil("records", () -> a.usageData != null);
        assertEquals("3.00 GB", text(a, R.id.usage_used));
        // The reset-card balance must read 1 before the card is used and 0 afterwards.
        assertEquals(a.getString(R.string.usage_reset_card_count, 1), text(a, R.id.usage_reset_balance));
        a.findViewById(R.id.usage_reset_use).performClick();
        ShadowLooper.idleMainLooper();
        // In this dialog the negative button is the one that confirms the reset.
        TextView confirm = a.dialog.findViewById(R.id.negative_button);
        confirm.performClick();
        waitUntil("reset", () -> a.getString(R.string.usage_reset_success).equals(text(a, R.id.usage_reset_notice)));
        waitUntil("refresh enabled", () -> a.findViewById(R.id.usage_refresh).isEnabled());
        a.findViewById(R.id.usage_refresh).performClick();
        waitUntil("reloaded", () -> !a.loadState.isLoading());
        // After the reset and a reload, the month's used traffic reads "0 B".
        assertEquals("0 B", text(a, R.id.usage_used));
        assertEquals(a.getString(R.string.usage_reset_card_count, 0), text(a, R.id.usage_reset_balance));

        // With usage_records_switch at 2, a newly opened page shows the maintenance dialog, and
        // closing that dialog finishes the activity.
        backend.setSwitch("usage_records_switch", 2);
        UsageRecordsActivity closed = open(UsageRecordsActivity.class, new Intent(app, UsageRecordsActivity.class));
        answer(app.getString(R.string.account_entry_maintenance_message), "关闭");
        assertTrue(closed.isFinishing());
    }

    /** The online devices list and a kick of the other login. */
    @Test
    public void onlineDevicesAndKick() {
        signIn(JobTestSupport.startBackend());
        // A second authenticate creates another login and replaces the client's token, so the
        // first token is saved and put back to stay on the first device.
        String mine = APPV1Client.token;
        call(new UserApi().authenticate(USER, PASSWORD));
        APPV1Client.token = mine;
        OnlineDevicesActivity a = open(OnlineDevicesActivity.class, new Intent(app, OnlineDevicesActivity.class));
        // Three items: the device rows plus one more, because row 0 holds the notice, as the
        // checks below read it.
        waitUntil("devices", () -> a.adapter.getItemCount() == 3);
        // Finds the device with id "2", the second login, and adds one to its index to skip the
        // notice row at position 0.
        int other = a.state.getSnapshot().devices.indexOf(a.state.getSnapshot().find("2")) + 1;
        row(a.recyclerView, other).findViewById(R.id.online_device_kick).performClick();
        ShadowLooper.idleMainLooper();
        ((TextView) a.dialog.findViewById(R.id.negative_button)).performClick();
        // The kick must be accepted before the notice row shows the accepted text.
        waitUntil("accepted", () -> a.state.getNotice() == OnlineDevicesState.Notice.ACCEPTED);
        assertEquals(a.getString(R.string.online_accepted), ((TextView) row(a.recyclerView, 0).findViewById(R.id.online_notice)).getText().toString());
        // Advancing seven seconds of looper time lets the recheck run; afterwards the list must
        // hold the notice row and one device.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        waitUntil("rechecked", () -> a.adapter.getItemCount() == 2 && !a.state.isRefreshing());
        assertEquals(a.getString(R.string.online_rechecked), ((TextView) row(a.recyclerView, 0).findViewById(R.id.online_notice)).getText().toString());
    }
}
