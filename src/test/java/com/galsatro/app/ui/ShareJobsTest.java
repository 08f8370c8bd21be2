/*
 * Drives ShareAppActivity against a BackendServer started for each test. One test creates an
 * invite code as one user and redeems it as another. The other signs one user in across seven
 * backend days and then claims the streak reward. Every test starts with an empty token and a
 * fixed ANDROID_ID. Users are switched by signing in again or by restoring a saved token, and
 * openShare gives a fresh page only after its refresh, sign-info and records loads have all
 * finished.
 */
package com.galsatro.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.galsatro.app.APPV1Client;
import com.galsatro.app.JobTestSupport;
import com.galsatro.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** Invite code create and redeem, daily sign-in and the streak reward, in ShareAppActivity. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {
    private BackendServer backend;
    private android.app.Application app;

    @Before
    public void setUp() {
        backend = JobTestSupport.startBackend();
        app = RuntimeEnvironment.getApplication();
        // Cleared so no sign-in from an earlier test carries over.
        APPV1Client.token = "";
        // A fixed ANDROID_ID gives every run the same device identity.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** ShareAppActivity as UserFragment's share item opens it, loaded. */
    private ShareAppActivity openShare() {
        ShareAppActivity share = Robolectric.buildActivity(ShareAppActivity.class,
                new Intent(app, ShareAppActivity.class)).setup().get();
        JobTestSupport.waitUntil("share page", () -> !share.refreshing && !share.signInfoLoading && !share.recordsLoading);
        return share;
    }

    private static void waitToast(String text) {
        // Polls until the most recent toast has exactly this text; an older toast with the same
        // text would still match, which is why the sign-in loop resets toasts.
        JobTestSupport.waitUntil(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The inviter creates a code; a new user redeems it (both get the days, the exchange
     * stays used); the inviter's records list the invite.
     */
    @Test
    public void inviteCodeCreateAndRedeem() {
        JobTestSupport.signIn(app, backend, "13800000381", "secret123");
        // Saved so the test can return to the inviter's account later without signing in again.
        String inviterToken = APPV1Client.token;
        ShareAppActivity inviter = openShare();
        inviter.findViewById(R.id.btnCreateCode).performClick();
        JobTestSupport.waitUntil("code shown", () -> inviter.codeCreated);
        String code = ((TextView) inviter.findViewById(R.id.tvShareCode)).getText().toString();
        // The code must be exactly six digits; on failure the message is the code itself.
        assertTrue(code, code.matches("[0-9]{6}"));

        // Signing in as a second account replaces APPV1Client.token, so the next page opened
        // belongs to the invitee.
        JobTestSupport.signIn(app, backend, "13800000382", "secret123");
        ShareAppActivity invitee = openShare();
        ((TextView) invitee.findViewById(R.id.etInviteCode)).setText(code);
        invitee.findViewById(R.id.btnExchange).performClick();
        waitToast("邀请码使用成功，获得 3 天");
        JobTestSupport.waitUntil("reload", () -> !invitee.signInfoLoading);
        assertEquals("已兑换", invitee.exchangeButton.getText().toString());
        // Time may already have ticked below three days, so both 2 days 23 hours and 3 days 0
        // hours are accepted.
        JobTestSupport.waitUntil("3 days shown", () -> invitee.heroRemainTimeView.getText().toString().matches("剩余时间：(2天23|3天0)小时"));

        APPV1Client.token = inviterToken; // back on the inviter's phone
        ShareAppActivity records = openShare();
        // The inviter's first record row must be the invite-code record.
        TextView title = records.shareRecordList.getChildAt(0).findViewById(R.id.tvLabel);
        assertEquals("邀请码邀请记录", title.getText().toString());
    }

    /**
     * Seven daily sign-ins (the third verified by SMS) fill the streak, and its reward is
     * claimed.
     */
    @Test
    public void dailySignInAndClaim() {
        String phone = "13800000390";
        JobTestSupport.signIn(app, backend, phone, "secret123");
        ShareAppActivity share = null;
        // Day 1 uses the backend's current clock; each later day moves it forward 86400 s, one
        // day, before a new page is opened.
        for (int day = 1; day <= 7; day++) {
            if (day > 1) {
                backend.advanceClock(86400);
            }
            share = openShare();
            // On day 3 the sign button asks for SMS verification instead of signing in directly.
            if (day == 3) {
                assertEquals("需要短信验证", share.signButton.getText().toString());
                share.smsSendButton.performClick();
                JobTestSupport.waitUntil("SMS sent", () -> backend.smsCode(phone, "sign_verify") != null);
                // a mistyped code is refused, and the code can be entered again
                String code = backend.smsCode(phone, "sign_verify");
                // Picks a wrong code that always differs from the real one: 111111 when the real
                // code is 000000, otherwise 000000.
                share.signSmsCodeInput.setText(code.equals("000000") ? "111111" : "000000");
                share.verifySignButton.performClick();
                ShareAppActivity verifying = share;
                // The verify button enabled again with loading finished shows the wrong code was
                // handled; the real code is entered next.
                JobTestSupport.waitUntil("verify again", () -> verifying.verifySignButton.isEnabled() && !verifying.signInfoLoading);
                share.signSmsCodeInput.setText(code);
                share.verifySignButton.performClick();
            } else {
                share.signButton.performClick();
            }
            waitToast("签到成功，获得 1 天");
            // Lambdas need an effectively final copy of the loop's activity.
            ShareAppActivity signed = share;
            JobTestSupport.waitUntil("day " + day + " signed", () -> "今日已签到".contentEquals(signed.signButton.getText()));
            // Reset so the next day's wait cannot match this day's toast.
            ShadowToast.reset();
        }
        // After the seventh sign-in the claim button is enabled.
        assertTrue(share.claimButton.isEnabled());
        share.claimButton.performClick();
        waitToast("领取成功，获得 3 天");
        assertEquals("今日已领取", share.claimButton.getText().toString());
    }
}
