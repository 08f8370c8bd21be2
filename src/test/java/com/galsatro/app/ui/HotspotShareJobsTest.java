/*
 * Drives the hotspot share screen under Robolectric against a backend that each test starts and
 * stops for itself. A signed-in sharer creates a share code, a second account redeems it, a reset
 * code issued by the backend is redeemed and spent, and the records screen lists the redemption.
 * The helpers build on each other: openShare waits until the page has loaded, createShare builds
 * on openShare, and redeemSharersCode signs the two accounts in turn into the same application
 * context, so the second account types the first one's code. Because every test gets its own
 * backend, a redemption made in one test cannot make another test's first redeem be refused.
 */
package com.galsatro.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galsatro.app.JobTestSupport;
import com.galsatro.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** The hotspot share page (campaign, a friend's code, reset cards) and its records. */
@RunWith(RobolectricTestRunner.class)
public class HotspotShareJobsTest {
    /**
     * Two accounts share one password: SHARER creates shares and FRIEND redeems them.
     */
    private static final String SHARER = "13800000001", FRIEND = "13800000002";
    /**
     * Robolectric's application context; every sign-in and settings write goes through it, so
     * activities built later see them.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer backend;

    @Before
    public void setUp() {
        // A new backend for each test, so a redemption recorded by one test never meets another
        // test's redeem.
        backend = JobTestSupport.startBackend();
        // Writes a fixed ANDROID_ID into Robolectric's secure settings, so every run presents the
        // same device identifier.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b9c0d1e3a4b6c");
    }

    @After
    public void tearDown() {
        // Stopped after every test so the next setUp can start its own backend.
        backend.stop();
    }

    /** The share page as MobileHotspotFragment's share button opens it, once its config has loaded. */
    private MobileHotspotShareActivity openShare() {
        // setup() runs create, start and resume; the config and quota requests finish later, which
        // is what the wait below covers.
        MobileHotspotShareActivity activity = Robolectric.buildActivity(MobileHotspotShareActivity.class,
                new Intent(context, MobileHotspotShareActivity.class)).setup().get();
        // The page is ready only when the create button is enabled and no load is in flight;
        // callers tap createButton right after this returns, so returning earlier would race the
        // requests.
        JobTestSupport.waitUntil("share config and quota", () -> activity.createButton.isEnabled() && !activity.loading);
        return activity;
    }

    private static String text(View view) {
        // Every view passed here must be a TextView; a ClassCastException points at a wrong view
        // id.
        return ((TextView) view).getText().toString();
    }

    private static void waitForText(String what, View view, String prefix) {
        // Polls until the text starts with prefix; a prefix match lets texts carry more after it,
        // such as the reset status with its card count on the first line and a message on the
        // second.
        JobTestSupport.waitUntil(what + " (" + prefix + ")", () -> text(view).startsWith(prefix));
    }

    private MobileHotspotShareActivity createShare() {
        MobileHotspotShareActivity activity = openShare();
        activity.createButton.performClick();
        // createdCard turns visible only after the create request has been answered, so the code
        // and share text can be read once this returns.
        JobTestSupport.waitUntil("share created", () -> activity.createdCard.getVisibility() == View.VISIBLE);
        return activity;
    }

    /** The sharer creates a share; the friend, signed in on this phone, types its code into the redeem dialog. */
    private MobileHotspotShareActivity redeemSharersCode() {
        JobTestSupport.signIn(context, backend, SHARER, "pass1234");
        // The code view shows the label 分享码： followed by the code, so cutting the label's length
        // off leaves only the code.
        String code = text(createShare().codeText).substring("分享码：".length());
        // Signing FRIEND in replaces the sharer's session in the same context, so the page opened
        // next belongs to the friend.
        JobTestSupport.signIn(context, backend, FRIEND, "pass1234");
        MobileHotspotShareActivity activity = openShare();
        activity.findViewById(R.id.button_hotspot_share_redeem).performClick();
        // The redeem button opens a dialog, which is then the latest one shown; the code is typed
        // into it in lower case, while created codes are upper case (see the [A-Z0-9]{10} check),
        // so a pass shows a lower-case code is accepted.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.hotspot_share_redeem_code)).setText(code.toLowerCase());
        // In this dialog negative_button submits the code; the answer is written into the dialog's
        // notice view.
        dialog.findViewById(R.id.negative_button).performClick();
        waitForText("redeem answer", dialog.findViewById(R.id.hotspot_share_redeem_notice), "兑换成功");
        return activity;
    }

    /** The campaign's code and text are shown and sent with ACTION_SEND. */
    @Test
    public void createdShareShowsItsCodeAndSendsItsText() {
        JobTestSupport.signIn(context, backend, SHARER, "pass1234");
        MobileHotspotShareActivity activity = createShare();
        // Both texts are the values the backend returns for this account and campaign.
        assertEquals("连接线路：1 GB 共享流量", text(activity.rewardText));
        assertEquals("20 GB", text(activity.balanceText));
        assertEquals("分享内容已生成", ShadowToast.getTextOfLatestToast());
        String code = text(activity.codeText).substring("分享码：".length());
        // A created code is exactly ten upper-case letters or digits; the code is the message, so
        // a failure prints it.
        assertTrue(code, code.matches("[A-Z0-9]{10}"));
        assertTrue(text(activity.shareTextView).contains(code));

        // The send button starts a chooser, and its EXTRA_INTENT carries the ACTION_SEND intent,
        // so the wrapped intent is the one checked.
        activity.findViewById(R.id.button_hotspot_share_send).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(text(activity.shareTextView), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A friend's code gives the reward text; the stand-in then holds the redemption. */
    @Test
    public void friendsCodeIsRedeemedOnce() {
        redeemSharersCode();
        // The redeem dialog stays open after a success, so the latest dialog is still the one
        // redeemSharersCode filled in.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView notice = dialog.findViewById(R.id.hotspot_share_redeem_notice);
        assertEquals("兑换成功，成功开启热点后，你和邀请者各得：连接线路共享流量 1.00 GB，不连接线路共享时间 60 分钟", text(notice));
        // The success text is shown both in the notice and as a toast.
        assertEquals(text(notice), ShadowToast.getTextOfLatestToast());
        // The stand-in recorded it: sending the code again is refused with its reason.
        dialog.findViewById(R.id.negative_button).performClick();
        waitForText("second redeem", notice, "每个账号只能兑换一次分享码");
    }

    /** A code typed under one account is gone when the dialog opens under the next one. */
    @Test
    public void accountChangeClearsTheTypedCode() {
        JobTestSupport.signIn(context, backend, FRIEND, "pass1234");
        MobileHotspotShareActivity activity = openShare();
        activity.findViewById(R.id.button_hotspot_share_redeem).performClick();
        Dialog first = ShadowDialog.getLatestDialog();
        ((EditText) first.findViewById(R.id.hotspot_share_redeem_code)).setText("ABCDEFGH");
        // Signing in another account while the dialog is open must close it; the wait fails if it
        // stays open.
        JobTestSupport.signIn(context, backend, SHARER, "pass1234");
        JobTestSupport.waitUntil("dialog closed", () -> !first.isShowing());
        activity.findViewById(R.id.button_hotspot_share_redeem).performClick();
        Dialog second = ShadowDialog.getLatestDialog();
        // A new dialog instance shows the old one, along with its typed code, was not reused.
        assertTrue(second != first && second.isShowing());
        assertEquals("", text(second.findViewById(R.id.hotspot_share_redeem_code)));
    }

    /** A reset code from the backend is redeemed into a listed card, and one card is used. */
    @Test
    public void redeemedResetCardIsListedAndUsed() {
        // The code is worth 2 cards of 7200 s each, which the spinner later shows as 2张 · 每张直连 2小时
        // (7200 s = 2 hours).
        String code = backend.issueHotspotResetCode(2, 7200);
        JobTestSupport.signIn(context, backend, SHARER, "pass1234");
        MobileHotspotShareActivity activity = openShare();
        View status = activity.findViewById(R.id.hotspot_reset_status);
        // Before any redeem there are no cards and the direct time is used up, so the later change
        // comes from the card.
        waitForText("cards loaded", status, "暂无重置卡");
        assertEquals("不连接线路：可用时间已用完", text(activity.directBalanceText));

        ((EditText) activity.findViewById(R.id.hotspot_reset_code)).setText(code);
        activity.findViewById(R.id.hotspot_reset_redeem).performClick();
        // The confirmation's negative button submits the redeem.
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
        // The status line gives the card count first, then the message of the last operation.
        waitForText("card redeemed", status, "可用重置卡：2张\n重置卡已到账");
        assertEquals("2张 · 每张直连 2小时", ((Spinner) activity.findViewById(R.id.hotspot_reset_cards)).getSelectedItem());

        // Chooses the direct option before a card is used.
        activity.findViewById(R.id.hotspot_reset_direct).performClick();
        activity.findViewById(R.id.hotspot_reset_use).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
        // Using one card takes the count from 2 to 1.
        waitForText("card used", status, "可用重置卡：1张\n操作成功");
        // The direct balance turns from used up to a remaining time once the card is used.
        waitForText("direct time", activity.directBalanceText, "不连接线路：流量不限，剩余 ");
    }

    /** The records page, opened from the share page, lists the redeemed share. */
    @Test
    public void recordsListTheRedeemedShare() {
        MobileHotspotShareActivity share = redeemSharersCode();
        share.findViewById(R.id.button_hotspot_share_records).performClick();
        // The records button only queues an intent under Robolectric; the activity is built from
        // that intent, so it gets the same extras.
        HotspotShareRecordsActivity records = Robolectric.buildActivity(HotspotShareRecordsActivity.class,
                shadowOf(share).getNextStartedActivity()).setup().get();
        JobTestSupport.waitUntil("records", () -> records.state.isLoaded());
        RecyclerView list = records.findViewById(R.id.share_records_list);
        // Exactly one record, from the single redemption the friend made.
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        // The title shows the sharer's number with only its first three and last four digits kept,
        // followed by the record's state.
        assertEquals("来自 138****0001 · 待完成条件", text(row.findViewById(R.id.share_record_title)));
        assertEquals("连接线路：1.00 GB\n不连接线路：60 分钟", text(row.findViewById(R.id.share_record_reward)));
        // With a record present, the notice view is hidden.
        assertEquals(View.GONE, records.findViewById(R.id.share_records_notice).getVisibility());
    }
}
