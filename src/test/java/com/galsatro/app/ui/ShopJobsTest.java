/*
 * Drives the shop against a BackendServer started for each test, through MainActivity's Shop tab,
 * OrderConfirmActivity and OrderListActivity. Each test signs a user in and then works only
 * through views, dialogs and toasts. It waits on backend results with JobTestSupport.waitUntil and
 * uses settle, which lets the main looper run 100 ms so lists and dialogs bind. payWithWechat
 * registers a WeChat package and taps pay until an unpaid order is handed to WeChat. buyPlan and
 * refundAndCancel both use it, then have the backend mark the newest trade paid. buyPlan follows
 * with a WeChat success reply; refundAndCancel applies for a refund and cancels it from the order
 * list.
 */
package com.galsatro.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galsatro.app.APPV1Client;
import com.galsatro.app.JobTestSupport;
import com.galsatro.app.R;
import com.galsatro.app.ui.fragment.ShopFragment;
import com.galsatro.app.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/** Plans on both Shop tabs, buying a plan, orders with refund and cancel. */
@RunWith(RobolectricTestRunner.class)
public class ShopJobsTest {
    private BackendServer backend;
    private android.app.Application app;

    @Before
    public void setUp() {
        backend = JobTestSupport.startBackend();
        app = RuntimeEnvironment.getApplication();
        APPV1Client.token = "";
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static void settle() {
        // Runs what is due in the next 100 ms of main-looper time; it does not wait on background
        // threads, which is what waitUntil is for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String text(Dialog dialog) {
        TextView title = dialog.findViewById(R.id.title), message = dialog.findViewById(R.id.message);
        // Returns title and message joined by a space, or "" for a dialog with no title view, so
        // waitDialog can match text in either part.
        return title == null ? "" : title.getText() + " " + message.getText();
    }

    private static void waitDialog(String text) {
        // Only the latest dialog is checked, and only while it shows; a match hidden under a newer
        // dialog is not found.
        JobTestSupport.waitUntil(text, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && text(ShadowDialog.getLatestDialog()).contains(text));
    }

    private static void clickDialog(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        // Settles after the click so the button's handler and any dialog it opens run before the
        // next check.
        settle();
    }

    private MainActivity openShop(String user) {
        JobTestSupport.signIn(app, backend, user, "secret123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("selected_tab", 1)).setup().get();
        JobTestSupport.waitUntil("goods and user", () -> shop(main).goodsLoaded && shop(main).user != null);
        settle();
        return main;
    }

    private static ShopFragment shop(MainActivity main) {
        return (ShopFragment) main.tabNavigator.getFragment(1);
    }

    private static RecyclerView plans(MainActivity main) {
        // Settles first so the adapter's rows are laid out before they are read.
        settle();
        return shop(main).requireView().findViewById(R.id.goodList);
    }

    private static List<String> planNames(MainActivity main) {
        List<String> names = new ArrayList<>();
        RecyclerView list = plans(main);
        // Only attached children are read, so the names are those of the rows laid out, in
        // on-screen order.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.package_name)).getText().toString());
        }
        return names;
    }

    /** On a phone with WeChat, taps pay on OrderConfirmActivity (WeChat, the default) until the order is handed to WeChat. */
    private ActivityController<OrderConfirmActivity> payWithWechat(Intent fromShop) {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = wechat.packageName;
        wechat.applicationInfo.metaData = new Bundle();
        // The package carries the pay-entry meta-data key of the WeChat SDK, so the pay path finds
        // an installed WeChat to hand the order to.
        wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.wallet_index.ui.OrderHandlerUI");
        shadowOf(app.getPackageManager()).installPackage(wechat);
        ActivityController<OrderConfirmActivity> confirm = Robolectric.buildActivity(OrderConfirmActivity.class, fromShop).setup();
        // Pops every activity started during setup so the next one seen is the pay request.
        while (shadowOf(app).getNextStartedActivity() != null) { } // only the pay request is looked at
        confirm.get().findViewById(R.id.btnGoPay).performClick();
        ShadowActivity shadow = shadowOf(confirm.get());
        // peek leaves the intent queued for the assertion that pops it next.
        JobTestSupport.waitUntil("WeChat pay request", () -> shadow.peekNextStartedActivity() != null);
        assertEquals("com.tencent.mm", shadow.getNextStartedActivity().getComponent().getPackageName());
        return confirm;
    }

    /** The VIP tab and the 普通套餐 tab each list their plans; choosing one arms the pay button. */
    @Test
    public void plansOnBothTabs() {
        MainActivity main = openShop("plans32");
        assertEquals(List.of("VIP 月卡", "VIP 季卡", "VIP 年卡"), planNames(main));
        main.findViewById(R.id.freeRlyt).performClick();
        assertEquals(List.of("普通月卡"), planNames(main));
        // Choosing the tab's only plan enables pay, with its ¥15.00 price on the button.
        plans(main).getChildAt(0).findViewById(R.id.package_item).performClick();
        TextView pay = main.findViewById(R.id.btnShopPay);
        assertTrue(pay.isEnabled());
        assertEquals("立即支付 ¥15.00", pay.getText().toString());
    }

    /**
     * Shop pay opens OrderConfirmActivity with the plan; the order is created unpaid and
     * handed to WeChat; once paid (the stand-in's test call) WeChat's reply through
     * WXPayEntryActivity makes order/query confirm it, and the Shop shows the VIP account.
     */
    @Test
    public void buyPlan() {
        MainActivity main = openShop("buyer33");
        plans(main).getChildAt(0).findViewById(R.id.package_item).performClick();
        main.findViewById(R.id.btnShopPay).performClick();
        // Shop pay uses startActivityForResult; its intent carries plan id 1 and the plan's name.
        Intent fromShop = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(1, fromShop.getIntExtra("goodId", 0));
        assertEquals("VIP 月卡", fromShop.getStringExtra("goodName"));

        ActivityController<OrderConfirmActivity> confirm = payWithWechat(fromShop);
        // The backend marks this user's newest trade paid before any reply reaches the app.
        backend.markPaid(backend.latestTradeNo("buyer33"));

        Bundle reply = new Bundle();
        PayResp resp = new PayResp();
        resp.errCode = 0;
        // The reply is a PayResp with errCode 0, success, written into a bundle with the SDK's
        // token key.
        resp.toBundle(reply);
        reply.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.content = "weixin://sendresp";
        args.bundle = reply;
        // send only starts an activity; WXPayEntryActivity is then built from that started intent
        // and only created.
        assertTrue(MMessageActV2.send(app, args));
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class,
                shadowOf(app).getNextStartedActivity()).create().get();
        // The entry activity forwards to the confirm screen, which is already running, so the
        // intent is delivered with newIntent.
        confirm.newIntent(shadowOf(entry).getNextStartedActivity());

        waitDialog("支付成功，套餐已生效");
        assertEquals(Activity.RESULT_OK, shadowOf(confirm.get()).getResultCode());
        // Confirm finishes with RESULT_OK, and the result is handed to MainActivity by hand, since
        // the two controllers are not linked.
        shadowOf(main).receiveResult(fromShop, Activity.RESULT_OK, null);
        JobTestSupport.waitUntil("VIP shown in the Shop", () -> "VIP".contentEquals(shop(main).vipDescText.getText()));
    }

    /** When Alipay's payment can't be made for the new order, the spinner closes and says so. */
    @Test
    public void alipayPaymentRefusedClosesTheSpinner() throws Exception {
        JobTestSupport.signIn(app, backend, "alipay33", "secret123");
        // Opened directly with the extras the Shop would send.
        OrderConfirmActivity confirm = Robolectric.buildActivity(OrderConfirmActivity.class, new Intent(app, OrderConfirmActivity.class)
                .putExtra("goodId", 1).putExtra("goodName", "VIP 月卡").putExtra("goodPrice", 30f).putExtra("goodVip", true)).setup().get();
        confirm.findViewById(R.id.alipayPaymentBar).performClick();
        confirm.findViewById(R.id.btnGoPay).performClick();
        // the order is made, then paid elsewhere before the app asks for its Alipay payment
        long deadline = System.currentTimeMillis() + 10_000;
        while (backend.latestTradeNo("alipay33") == null && System.currentTimeMillis() < deadline) Thread.sleep(10);
        backend.markPaid(backend.latestTradeNo("alipay33"));
        waitDialog(app.getString(R.string.shop_payment_unavailable));
        // By the time the unavailable dialog shows, the progress dialog must already be closed.
        assertFalse(confirm.progressDialog.isShowing());
    }

    /** A paid order's refund is quoted, applied for and cancelled from OrderListActivity. */
    @Test
    public void refundAndCancel() {
        JobTestSupport.signIn(app, backend, "refund34", "secret123");
        // A paid order is made by handing it to WeChat and marking it paid directly, with no
        // WeChat reply.
        payWithWechat(new Intent(app, OrderConfirmActivity.class).putExtra("goodId", 1)
                .putExtra("goodName", "VIP 月卡").putExtra("goodPrice", 30f).putExtra("goodVip", true));
        backend.markPaid(backend.latestTradeNo("refund34"));

        OrderListActivity orders = Robolectric.buildActivity(OrderListActivity.class,
                new Intent(app, OrderListActivity.class)).setup().get();
        JobTestSupport.waitUntil("refund button", () -> "申请退款".equals(refundText(orders)));
        refundButton(orders).performClick();
        // The quote dialog shows refundable days; its negative button leads on to the
        // refund-progress dialog.
        waitDialog("可退款天数");
        clickDialog(R.id.negative_button);
        waitDialog("退款进度");
        // Once the refund is applied for, the row's button switches to the cancel label.
        JobTestSupport.waitUntil("cancel button", () -> "撤销申请".equals(refundText(orders)));

        refundButton(orders).performClick();
        waitDialog("确认撤销这笔退款申请吗？");
        clickDialog(R.id.negative_button);
        // The cancel ends with its toast and the row's button back at the refund label.
        JobTestSupport.waitUntil("cancelled", () -> "已撤销退款申请".equals(ShadowToast.getTextOfLatestToast())
                && "申请退款".equals(refundText(orders)));
    }

    /** The first row's refund button text, or "" while the list is (re)binding. */
    private static String refundText(OrderListActivity orders) {
        TextView button = refundButton(orders);
        return button == null ? "" : button.getText().toString();
    }

    private static TextView refundButton(OrderListActivity orders) {
        // Reads the first row after settling; null when the list has no rows yet or the row has no
        // refund button.
        settle();
        RecyclerView list = orders.findViewById(R.id.recyclerView);
        View row = list.getChildCount() == 0 ? null : list.getChildAt(0);
        return row == null ? null : row.findViewById(R.id.btn_refund);
    }
}
