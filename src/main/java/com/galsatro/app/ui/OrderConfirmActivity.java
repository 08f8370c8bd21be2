/*
 * Runs checkout for a single good whose id, name, price and VIP flag arrive in the launching
 * intent. The user may enter a six-digit coupon, which is checked with the server 400 ms after
 * typing stops, and picks WeChat Pay or Alipay. Tapping pay creates an order, fetches payment
 * parameters for the chosen channel and hands them to that SDK. The WeChat result comes back
 * through onNewIntent and the Alipay result through a handler message; both lead to
 * queryPaymentStatus, which polls the order until it is paid, then refreshes user info and shows a
 * result dialog. The flags paymentQuerying, paymentConfirmed and userInfoUpdating block re-entry,
 * and tradeNo, paymentType and paymentConfirmed survive recreation through the saved state.
 */
package com.galsatro.app.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.alipay.sdk.app.PayTask;
import com.galsatro.app.EventBus;
import com.galsatro.app.R;
import com.galsatro.app.api.GoodApi;
import com.galsatro.app.api.OrderApi;
import com.galsatro.app.api.PaymentApi;
import com.galsatro.app.api.UserApi;
import com.galsatro.app.components.CustomDialog;
import com.galsatro.app.data.AliPaymentCreated;
import com.galsatro.app.data.Good;
import com.galsatro.app.data.OrderCreated;
import com.galsatro.app.data.OrderData;
import com.galsatro.app.data.PaymentCreated;
import com.galsatro.app.data.UserData;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.ApiCallback;
import unnamed.LoadingDialogFactory;
import unnamed.MessageTranslator;
import unnamed.StatusBarUtils;

/**
 * Handler.Callback receives the Alipay result posted from its worker thread, and OnClickListener
 * serves the two payment-method bars.
 */
public class OrderConfirmActivity extends AppCompatActivity implements Handler.Callback, View.OnClickListener {
    public Dialog progressDialog;
    public TextView tvPaymentTips;
    public ImageView backIcon;
    public TextView goodNameText;
    public TextView goodPriceText;
    public ImageView vipIconView;
    public EditText codeInput;
    public TextView tvCodeTips;
    public RelativeLayout alipayPaymentBar;
    public RelativeLayout wechatPaymentBar;
    public ImageView alipayCheckIcon;
    public ImageView wechatCheckIcon;


    /**
     * Debounce timer for the coupon check; each edit cancels it and may replace it, so only the
     * last edit's check runs.
     */
    public Timer timer;
    /**
     * Holds "wechat" or "alipay"; order creation treats every value other than "wechat" as Alipay.
     */
    public String paymentType = "wechat";

    public int goodId;
    public String goodName;
    public float goodPrice;
    public boolean goodVip;
    public String tradeNo;
    /**
     * True only after the server accepted the current coupon; every edit resets it to false.
     */
    public boolean codeVerified = false;
    /**
     * True while a poll sequence runs; it blocks the pay button and starting a second poll loop.
     */
    public boolean paymentQuerying = false;
    /**
     * Set once the polled order is paid and matches tradeNo; afterwards paying and polling are
     * ignored, and the flag is saved across recreation.
     */
    public boolean paymentConfirmed = false;
    /**
     * Guards updateUserInfo so only one refresh runs, and keeps onResume from closing its spinner.
     */
    public boolean userInfoUpdating = false;
    public Dialog resultDialog;
    /**
     * Created with the activity as its callback, so Alipay messages reach handleMessage; it also
     * moves the coupon check off the Timer thread.
     */
    public final Handler handler = new Handler(this);
    public IWXAPI wxApi;
    public boolean wxPayReturned = false;

    /**
     * Message what-code that tags an Alipay result posted to handler.
     */
    private static final int ALIPAY_FLAG = 699;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Any saved value other than "alipay", including a missing one, falls back to
            // "wechat".
            paymentType = "alipay".equals(savedInstanceState.getString("payment_type")) ? "alipay" : "wechat";
        }
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        StatusBarUtils.setGradientBackground(this, R.color.order_confirm_bg_start, R.color.order_confirm_bg_end);
        setContentView(R.layout.activity_order_confirm);

        // wxApi is created and registered here, so the null branch in WechatPaymentCallback only
        // runs if it is cleared later.
        wxApi = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID", false);
        wxApi.registerApp("WECHAT_APP_ID");

        View toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            ViewCompat.setOnApplyWindowInsetsListener(toolbar, (view, insets) -> {
                int statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
                // Sets the top padding to the status-bar height instead of adding to it, so
                // repeated inset dispatches don't stack.
                view.setPadding(view.getPaddingLeft(), statusBarHeight, view.getPaddingRight(), view.getPaddingBottom());
                return insets;
            });
            ViewCompat.requestApplyInsets(toolbar);
        }

        View bottomPayContainer = findViewById(R.id.bottomPayContainer);
        if (bottomPayContainer != null) {
            // Captured once outside the listener so each dispatch adds the nav-bar height to the
            // original value: 16 + 48 gives 64 every time, not 112 on the second pass.
            int initialPaddingBottom = bottomPayContainer.getPaddingBottom();
            ViewCompat.setOnApplyWindowInsetsListener(bottomPayContainer, (view, insets) -> {
                int navigationBarHeight = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
                view.setPadding(
                        view.getPaddingLeft(),
                        view.getPaddingTop(),
                        view.getPaddingRight(),
                        initialPaddingBottom + navigationBarHeight
                );
                return insets;
            });
            ViewCompat.requestApplyInsets(bottomPayContainer);
        }

        Button btnGoPay = findViewById(R.id.btnGoPay);
        goodNameText = findViewById(R.id.goodName);
        goodPriceText = findViewById(R.id.good_price);
        tvPaymentTips = findViewById(R.id.tvPaymentTips);
        vipIconView = findViewById(R.id.ivGoodVipIcon);
        backIcon = findViewById(R.id.icon_back);
        codeInput = findViewById(R.id.etCode);
        tvCodeTips = findViewById(R.id.tvCodeTips);
        alipayPaymentBar = findViewById(R.id.alipayPaymentBar);
        wechatPaymentBar = findViewById(R.id.wechatPaymentBar);
        alipayCheckIcon = findViewById(R.id.ivAlipaySelected);
        wechatCheckIcon = findViewById(R.id.ivWechatSelected);
        alipayPaymentBar.setOnClickListener(this);
        wechatPaymentBar.setOnClickListener(this);
        // Draws the check marks for a restored or default type before any tap.
        updatePaymentSelection();
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                // Any edit voids a previous verification, even before the new check runs.
                codeVerified = false;
                tvCodeTips.setVisibility(View.GONE);
                // Only a six-character entry is checked. Typing "12345" then "6" schedules one
                // check 400 ms after the sixth key; any further edit cancels it.
                if (s.length() == 6) {
                    // Verify the coupon code once typing has paused
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // TimerTask runs on the timer's own thread, so the view reads and the
                            // API call are posted to handler.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    String code = codeInput.getText().toString();
                                    // The text is read again because it may have changed, and six
                                    // characters that aren't all digits are skipped without a
                                    // message.
                                    if (!code.matches("[0-9]{6}")) {
                                        return;
                                    }
                                    new GoodApi()
                                            .queryGoodByCode(goodId, code).enqueue(new ApiCallback() {
                                                @Override
                                                public void onFailure(int errorCode, String message) {
                                                    super.onFailure(errorCode, message);
                                                    codeVerified = false;
                                                    tvCodeTips.setVisibility(View.VISIBLE);
                                                    // On rejection the price reverts to the original and
                                                    // the translated server message is shown under the
                                                    // input.
                                                    goodPriceText.setText(String.valueOf(goodPrice));
                                                    tvCodeTips.setText(MessageTranslator.translateCouponMessage(message));
                                                }

                                                @Override
                                                public void onSuccess(Object data1) {
                                                    handleGood((Good) data1);
                                                }

                                                public void handleGood(Good good) {
                                                    super.onSuccess(good);
                                                    tvCodeTips.setVisibility(View.GONE);
                                                    // Shows the price the server returns for this good
                                                    // with the coupon applied.
                                                    goodPriceText.setText(String.valueOf(good.getPrice()));
                                                    codeVerified = true;
                                                }
                                            });
                                }
                            });

                        }

                    }, 400);
                } else {
                    // Any length other than six restores the original price.
                    goodPriceText.setText(String.valueOf(goodPrice));
                }
            }
        });

        Intent intent = getIntent();
        // 0 is the default when the extra is missing, and the check below treats it as invalid
        // order data.
        goodId = intent.getIntExtra("goodId", 0);
        goodName = intent.getStringExtra("goodName");
        goodPrice = intent.getFloatExtra("goodPrice", 0);
        goodVip = intent.getBooleanExtra("goodVip", false);
        goodNameText.setText(goodName);
        // Two decimals with Locale.CHINA, e.g. 9.9 shows as "9.90".
        goodPriceText.setText(String.format(Locale.CHINA, "%.2f", goodPrice));
        vipIconView.setImageResource(goodVip ? R.drawable.package_vip_icon : R.drawable.package_normal_icon);
        if (goodId == 0) {
            // The dialog's only button finishes the activity, so a bad launch can't go on to pay.
            showPaymentIncomplete(getString(R.string.shop_order_info_invalid));
        }
        backIcon.setOnClickListener(v -> finish());
        btnGoPay.setOnClickListener(v -> {
            // Ignores taps while polling or after payment is confirmed, so a second order isn't
            // created.
            if (paymentQuerying || paymentConfirmed) {
                return;
            }
            String code = codeInput.getText().toString();
            // An empty code means no coupon. A non-empty code must be exactly six digits, but it
            // is sent to createOrder whether or not the async check has passed.
            if (!code.isEmpty() && !code.matches("[0-9]{6}")) {
                tvCodeTips.setText(R.string.shop_coupon_format_invalid);
                tvCodeTips.setVisibility(View.VISIBLE);
                codeInput.requestFocus();
                return;
            }
            // Captures the channel at tap time, so switching bars while the order request is in
            // flight doesn't change which payment is requested.
            String paymentType = OrderConfirmActivity.this.paymentType;
            showProgress(getString(R.string.shop_submitting_order));
            new OrderApi()
                    .createOrder(goodId, code).bindLifecycle(this).enqueue(new CreateOrderCallback(paymentType));
        });
        tvPaymentTips.setText(R.string.shop_payment_agree_prefix);
        SpannableString span = new SpannableString(getString(R.string.userAgreement));
        // The whole agreement label becomes one link to the agreement page built from
        // ApiUrls.h5Url.
        span.setSpan(new AgreementSpan(unnamed.ApiUrls.h5Url("page/user_agreement")), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvPaymentTips.append(span);
        // Without LinkMovementMethod the ClickableSpan would receive no taps.
        tvPaymentTips.setMovementMethod(LinkMovementMethod.getInstance());
        // Consuming long clicks keeps the text from starting a selection or context action.
        tvPaymentTips.setOnLongClickListener(v -> true);
        // After recreation the flow resumes. A confirmed payment only repeats the result and the
        // user refresh. A pending tradeNo restarts polling, and this works because paymentQuerying
        // starts out false again.
        if (savedInstanceState != null) {
            tradeNo = savedInstanceState.getString("pending_trade_no");
            paymentConfirmed = savedInstanceState.getBoolean("payment_confirmed");
            if (paymentConfirmed) {
                setResult(RESULT_OK);
                updateUserInfo();
            } else if (tradeNo != null) {
                queryPaymentStatus();
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents tagged as coming from the WeChat pay entry are handled. A failed payment
        // just closes the spinner without a dialog, leaving the user free to pay again.
        if ("WXPayEntryActivity".equals(intent.getStringExtra("source"))) {
            wxPayReturned = true;
            boolean paySuccess = intent.getBooleanExtra("paySuccess", false);
            if (!paySuccess) {
                dismissProgress();
                return;
            }
            queryPaymentStatus();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // These keys are read back in onCreate.
        outState.putString("payment_type", paymentType);
        outState.putString("pending_trade_no", tradeNo);
        outState.putBoolean("payment_confirmed", paymentConfirmed);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from a payment app closes the spinner unless polling or the user refresh still
        // owns it.
        if (!paymentQuerying && !userInfoUpdating) {
            dismissProgress();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissProgress();
        // Drops queued messages and posted runnables, including a pending Alipay result or coupon
        // check, so they don't run after destroy.
        handler.removeCallbacksAndMessages(null);
        if (resultDialog != null) {
            resultDialog.dismiss();
            resultDialog = null;
        }
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        // Only ALIPAY_FLAG is acted on; every message is reported as handled.
        if  (msg.what == ALIPAY_FLAG) {
            @SuppressWarnings("unchecked")
            Map<String, String> result = (Map<String, String>) msg.obj;
            // Objects.equals copes with a missing resultStatus, so a null status takes the failure
            // branch. Only "9000" goes on to polling.
            if (Objects.equals(result.get("resultStatus"), "9000")) {
                queryPaymentStatus();
            } else {
                dismissProgress();
                showPaymentIncomplete(getString(R.string.shop_payment_unavailable));
            }
        }
        return true;
    }

    /**
     * Carries the channel chosen when pay was tapped, not the current paymentType field.
     */
    public class CreateOrderCallback extends ApiCallback {
        public final String paymentType;

        public CreateOrderCallback(String paymentType) {
            this.paymentType = paymentType;
        }

        @Override
        public void onSuccess(Object data1) {
            handleOrderCreated((OrderCreated) data1);
        }

        @Override
        public void onError(Exception e) {
            super.onError(e);
            dismissProgress();
            showPaymentIncomplete(getString(R.string.shop_submit_order_failed));
        }

        @Override
        public void onFailure(int code, String message) {
            super.onFailure(code, message);
            dismissProgress();
            showPaymentIncomplete(getString(R.string.shop_submit_order_failed));
        }

        /**
         * Storing tradeNo on the activity lets it be saved across recreation and polled later.
         */
        public void handleOrderCreated(OrderCreated data) {
            super.onSuccess(data);
            tradeNo = data.getTradeNo();
            // Anything other than "wechat" requests an Alipay payment.
            if ("wechat".equals(paymentType)) {
                new PaymentApi()
                        .createWechatPayment(tradeNo)
                        .bindLifecycle(OrderConfirmActivity.this)
                        .enqueue(new WechatPaymentCallback());
            } else {
                new PaymentApi()
                        .createAlipayPayment(tradeNo)
                        .bindLifecycle(OrderConfirmActivity.this)
                        .enqueue(new AlipayPaymentCallback());
            }
        }
    }

    /** A WeChat or Alipay payment request that fails closes the spinner and says payment is unavailable. */
    public abstract class PaymentRequestCallback extends ApiCallback {
        @Override
        public void onError(Exception e) {
            super.onError(e);
            dismissProgress();
            showPaymentIncomplete(getString(R.string.shop_payment_unavailable));
        }

        @Override
        public void onFailure(int code, String message) {
            super.onFailure(code, message);
            dismissProgress();
            showPaymentIncomplete(getString(R.string.shop_payment_unavailable));
        }
    }

    public class WechatPaymentCallback extends PaymentRequestCallback {
        @Override
        public void onSuccess(Object data1) {
            handleWechatPayment((PaymentCreated) data1);
        }

        /**
         * Builds a PayReq from server-supplied fields with a fixed packageValue of "Sign=WXPay".
         * If sendReq returns true, the spinner stays up until onNewIntent or onResume.
         */
        public void handleWechatPayment(PaymentCreated order) {
            super.onSuccess(order);
            if (wxApi == null) {
                wxApi = WXAPIFactory.createWXAPI(OrderConfirmActivity.this, order.getAppid(), false);
                wxApi.registerApp(order.getAppid());
            }
            PayReq req = new PayReq();
            req.appId = order.getAppid();
            req.partnerId = order.getPartnerId();
            req.prepayId = order.getPrepayId();
            req.packageValue = "Sign=WXPay";
            req.nonceStr = order.getNonceStr();
            req.timeStamp = order.getTimestamp();
            req.sign = order.getSign();
            // A false return means the request never reached WeChat, so the flow stops with a
            // dialog.
            if (!wxApi.sendReq(req)) {
                dismissProgress();
                showPaymentIncomplete(getString(R.string.shop_wechat_unavailable));
            }
        }
    }

    public class AlipayPaymentCallback extends PaymentRequestCallback {
        @Override
        public void onSuccess(Object data1) {
            launchAlipay((AliPaymentCreated) data1);
        }

        /**
         * payV2 is called with true and blocks until the Alipay flow ends, so it runs on a new
         * thread. Its result map comes back to the main flow as an ALIPAY_FLAG message.
         */
        public void launchAlipay(AliPaymentCreated payResp) {
            super.onSuccess(payResp);
            String orderInfo = payResp.getOrderInfo();
            Runnable payRunnable = () -> {
                PayTask alipay = new PayTask(OrderConfirmActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Message msg = handler.obtainMessage();
                msg.what = ALIPAY_FLAG;
                msg.obj = result;
                handler.sendMessage(msg);
            };

            Thread payThread = new Thread(payRunnable);
            payThread.start();
        }
    }

    /**
     * One instance per poll sequence. It re-enqueues itself, so retryCount accumulates across all
     * attempts of that sequence.
     */
    public class QueryPaymentCallback extends ApiCallback {
        public final String tradeNo;
        public int retryCount;

        public QueryPaymentCallback(String tradeNo) {
            this.tradeNo = tradeNo;
        }

        @Override
        public void onSuccess(Object data) {
            handleOrderData((OrderData) data);
        }

        @Override
        public void onError(Exception e) {
            retryQuery();
        }

        @Override
        public void onFailure(int code, String message) {
            retryQuery();
        }

        public void handleOrderData(OrderData data) {
            // A late response after confirmation is ignored, so updateUserInfo runs only once.
            if (paymentConfirmed) {
                return;
            }
            // Paid status counts only when the returned trade number matches this sequence's
            // tradeNo, so a stale or mismatched response keeps polling.
            if (data != null && data.isPaid() && tradeNo.equals(data.getTradeNo())) {
                paymentQuerying = false;
                paymentConfirmed = true;
                setResult(RESULT_OK);
                updateUserInfo();
                return;
            }
            retryQuery();
        }

        public final void retryQuery() {
            // Polling stops silently once the activity is going away or payment is confirmed.
            if (isFinishing() || isDestroyed() || paymentConfirmed) {
                return;
            }
            // The first query comes from queryPaymentStatus, then up to five retries follow, so
            // the sixth unpaid or failed response shows the pending dialog.
            if (retryCount >= 5) {
                paymentQuerying = false;
                dismissProgress();
                showDialog("支付结果待确认", getString(R.string.shop_payment_pending));
                return;
            }
            retryCount++;
            // Each retry is enqueued with delay(1000L) and reuses this callback instance.
            new OrderApi()
                    .queryOrder(tradeNo)
                    .delay(1000L)
                    .bindLifecycle(OrderConfirmActivity.this)
                    .enqueue(QueryPaymentCallback.this);
        }
    }

    /**
     * Entered from the Alipay result, the WeChat return and restored state. The guard keeps these
     * from starting parallel poll loops.
     */
    public final void queryPaymentStatus() {
        if (paymentQuerying || paymentConfirmed || isFinishing() || isDestroyed()) {
            return;
        }
        // With no trade number there is nothing to poll, so the user is told the result couldn't
        // be queried.
        if (tradeNo == null || tradeNo.isEmpty()) {
            dismissProgress();
            showDialog("支付结果待确认", getString(R.string.shop_query_payment_failed));
            return;
        }
        // Set before the request so a second trigger during the call is rejected.
        paymentQuerying = true;
        showProgress(getString(R.string.shop_querying_payment));
        new OrderApi()
                .queryOrder(tradeNo)
                .bindLifecycle(OrderConfirmActivity.this)
                .enqueue(new QueryPaymentCallback(tradeNo));
    }

    /**
     * Opens WebActivity with the agreement URL and draws the link in the like_link color.
     */
    public class AgreementSpan extends ClickableSpan {
        public final String url;

        public AgreementSpan(String url) {
            this.url = url;
        }

        @Override
        public void onClick(@NonNull View widget) {
            Intent intent = new Intent(OrderConfirmActivity.this, WebActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(getResources().getColor(R.color.like_link));
        }
    }

    /**
     * Exactly one icon is checked, and the bars' selected state follows it. The null checks let it
     * run even if a bar is missing from the layout.
     */
    public final void updatePaymentSelection() {
        boolean wechatSelected = "wechat".equals(paymentType);
        wechatCheckIcon.setImageResource(wechatSelected ? R.drawable.ic_order_confirm_checked : R.drawable.ic_order_confirm_unchecked);
        alipayCheckIcon.setImageResource(wechatSelected ? R.drawable.ic_order_confirm_unchecked : R.drawable.ic_order_confirm_checked);
        if (wechatPaymentBar != null) {
            wechatPaymentBar.setSelected(wechatSelected);
        }
        if (alipayPaymentBar != null) {
            alipayPaymentBar.setSelected(!wechatSelected);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.wechatPaymentBar) {
            paymentType = "wechat";
            updatePaymentSelection();
        } else if (id == R.id.alipayPaymentBar) {
            paymentType = "alipay";
            updatePaymentSelection();
        }
    }

    /**
     * Refreshes the logged-in user after payment. showPaymentResult receives updateSuccess, which
     * only handleUserData sets to true.
     */
    public final void updateUserInfo() {
        if (userInfoUpdating) {
            return;
        }
        userInfoUpdating = true;
        showProgress("正在更新套餐信息，请稍候…");
        UserApi.requireLoginActivity(OrderConfirmActivity.this, new ApiCallback() {
            public boolean updateSuccess;

            @Override
            public void onFinish() {
                userInfoUpdating = false;
                dismissProgress();
                showPaymentResult(updateSuccess);
            }

            @Override
            public void onSuccess(Object data) {
                handleUserData((UserData) data);
            }

            public void handleUserData(UserData userData) {
                updateSuccess = true;

                // Switch the channel by VIP state unless channel 3 is selected
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(OrderConfirmActivity.this);
                // Defaults to 1 when no channel has been stored. Any value other than 3 posts the
                // VIP state (vip == 1) as a boolean with the channel-change event.
                int selectedChannelId = sp.getInt("selected_channel_uid", 1);
                if (selectedChannelId != 3) {
                    EventBus.postNow("EVENT_CHANGE_CHANNEL", userData.getVip() == 1);
                }
            }
        });
    }

    public final void showPaymentResult(boolean success) {
        // resultDialog != null allows only one result dialog per activity.
        if (isFinishing() || isDestroyed() || resultDialog != null) {
            return;
        }
        // Both messages share the payment-success title; the second one reports that payment
        // succeeded but the user-info sync failed.
        String message = success
                ? getString(R.string.shop_payment_success_message)
                : getString(R.string.shop_payment_sync_failed);
        resultDialog = new CustomDialog.Builder(this)
                .setCanceledOnTouchOutside(false)
                .setCancelable(false)
                .setTitle(R.string.shop_payment_success_title)
                .setMessage(message)
                .setNegativeButton(R.string.shop_return_to_shop, (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                })
                .create();
        resultDialog.show();
    }

    /**
     * Dialogs from here aren't kept in a field; they can't be cancelled, and their only button
     * closes the activity.
     */
    public final void showDialog(String title, String message) {
        new CustomDialog.Builder(this)
                .setCanceledOnTouchOutside(false)
                .setCancelable(false)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.shop_return_to_shop, (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                })
                .create()
                .show();
    }

    public final void showPaymentIncomplete(String message) {
        showDialog("支付未完成", message);
    }

    /**
     * Dismisses any open spinner first, so only one is on screen and the field always points to
     * it.
     */
    public void showProgress(String label) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = LoadingDialogFactory.create(this, label);
        progressDialog.show();
    }

    /**
     * Keeps the reference after dismissing, so later calls dismiss the same dialog again.
     */
    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

}
