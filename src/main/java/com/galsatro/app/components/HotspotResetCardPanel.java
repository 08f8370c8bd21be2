/*
 * Runs a card panel inside an activity that lists the signed-in account's hotspot reset cards, and
 * lets the user use one card or redeem a code. load fetches and filters the cards, and confirm
 * opens a dialog that leads to send. Both load and send bump a generation counter, and their
 * callbacks pass through current(), so responses that arrive after a newer request, an account or
 * token change, or destroy are dropped. Before an operation is sent, it is written to a
 * per-account preferences entry. That entry is only removed on a confirmed result or a definitive
 * error, so an unknown outcome is retried as the same request. render rebuilds every view from the
 * fields, so each state change ends with a render call.
 */
package com.galsatro.app.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galsatro.app.R;
import com.galsatro.app.api.HotspotResetApi;
import com.galsatro.app.data.HotspotResetData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import unnamed.ApiCallback;
import unnamed.ResetOperation;
import unnamed.StorageKeys;

public final class HotspotResetCardPanel {
    private final AppCompatActivity activity;
    private final Runnable refreshBalance;
    private final SharedPreferences identity;
    private final SharedPreferences pendingStore;
    private final TextView status;
    private final Spinner spinner;
    private final TextView cardDetails;
    private final EditText code;
    private final Button use;
    private final Button redeem;
    private final Button refresh;
    /**
     * Holds only the cards that passed the filter in handleData; spinner positions index straight
     * into this list.
     */
    private final List<HotspotResetData.Card> cards = new ArrayList<>();
    /**
     * Kept in a field so destroy can unregister the same instance, and because SharedPreferences
     * does not hold a strong reference to its listeners.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener listener;
    /**
     * Incremented by load, send, sessionChanged and destroy; a callback captures the value it
     * started with and is ignored once the two differ.
     */
    private int generation;
    private boolean loading;
    private boolean sending;
    private boolean destroyed;
    /**
     * An extra message shown on a second line under the status text; the empty string means there
     * is none.
     */
    private String notice = "";
    /**
     * The open dialog, or null; the dismiss listener resets it, and confirmUse and redeem refuse
     * to open a second dialog while it is set.
     */
    private CustomDialog confirmation;

    public HotspotResetCardPanel(AppCompatActivity activity, Runnable refreshBalance) {
        // Only the username and token keys reset the panel; changes to any other default
        // preference are ignored.
        listener = (sharedPreferences, key) -> {
            if ("username".equals(key) || "token".equals(key)) sessionChanged();
        };
        this.activity = activity;
        this.refreshBalance = refreshBalance;
        identity = PreferenceManager.getDefaultSharedPreferences(activity);
        pendingStore = activity.getSharedPreferences("hotspot_reset_pending", Context.MODE_PRIVATE);
        status = activity.findViewById(R.id.hotspot_reset_status);
        spinner = activity.findViewById(R.id.hotspot_reset_cards);
        cardDetails = activity.findViewById(R.id.hotspot_reset_card_details);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showCardDetails(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                cardDetails.setText("");
            }
        });
        code = activity.findViewById(R.id.hotspot_reset_code);
        use = activity.findViewById(R.id.hotspot_reset_use);
        redeem = activity.findViewById(R.id.hotspot_reset_redeem);
        refresh = activity.findViewById(R.id.hotspot_reset_refresh);
        use.setOnClickListener(view -> confirmUse());
        redeem.setOnClickListener(view -> redeem());
        refresh.setOnClickListener(view -> {
            load();
            refreshBalance.run();
        });
        identity.registerOnSharedPreferenceChangeListener(listener);
        // Shows the initial empty state only; no request is made until load is called.
        render();
    }

    public void load() {
        load(false);
    }

    /**
     * keepNotice lets finish keep its result message on screen through the reload that follows.
     */
    private void load(boolean keepNotice) {
        // While a submit is in flight, reloading is refused, so the cards and flags stay as they
        // are until finish runs.
        if (destroyed || sending) return;
        String owner = owner();
        String expected = token();
        // The new generation makes any earlier load callback stale before this request starts.
        int requestGeneration = ++generation;
        cards.clear();
        loading = true;
        if (!keepNotice) notice = "";
        render();
        // Without both a username and a token, no request is made and a login prompt is shown.
        if (owner.isEmpty() || expected.isEmpty()) {
            loading = false;
            notice = "请先登录后查看重置卡";
            render();
            return;
        }
        new HotspotResetApi().getResetCards(owner)
                .with(activity)
                .enqueue(new ApiCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        handleData((HotspotResetData) data);
                    }

                    @Override
                    public void onNetworkError(Exception e) {
                        fail("网络连接失败，请刷新重置卡");
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        fail(errorMessage != null ? errorMessage : "重置卡读取失败，请刷新");
                    }

                    private void fail(String message) {
                        if (!current(owner, expected, requestGeneration)) return;
                        loading = false;
                        notice = message;
                        render();
                    }

                    void handleData(HotspotResetData data) {
                        if (!current(owner, expected, requestGeneration)) return;
                        loading = false;
                        // The response is rejected if it is missing, unavailable, has no card
                        // list, or belongs to an account other than the one that was requested.
                        if (data == null || !data.available || !owner.equals(data.account) || data.cards == null) {
                            notice = "重置卡数据暂不可用，请刷新";
                            render();
                            return;
                        }
                        for (HotspotResetData.Card card : data.cards) {
                            // Keeps ids of 1 to 20 decimal digits with no leading zero; for
                            // example "42" passes while "0" and "042" are dropped. Cards with no
                            // remaining uses or a non-positive direct duration are also skipped.
                            if (card == null || card.id == null || !card.id.matches("[1-9][0-9]{0,19}")
                                    || card.remaining <= 0 || card.direct_seconds <= 0L) continue;
                            cards.add(card);
                        }
                        render();
                    }
                });
    }

    private void confirmUse() {
        if (sending || confirmation != null) return;
        ResetOperation operation = pending();
        String detail;
        // A stored pending operation takes priority: it is retried unchanged, and the current
        // selection and mode are ignored.
        if (operation != null) {
            detail = "将核实上次操作，重复请求不会重复扣卡或增加时间。";
        } else {
            int selected = spinner.getSelectedItemPosition();
            // Returns silently while loading, or when the selection is not a valid index into
            // cards.
            if (loading || selected < 0 || selected >= cards.size()) return;
            HotspotResetData.Card card = cards.get(selected);
            boolean direct = ((RadioButton) activity.findViewById(R.id.hotspot_reset_direct)).isChecked();
            operation = ResetOperation.forCard(card.id, direct);
            // expires_at is in epoch seconds; zero or below is shown as no expiry.
            detail = (direct
                    ? "使用1张，增加 " + duration(card.direct_seconds) + "直连时间。有剩余则叠加，已到期从零开始。"
                    : "使用1张，清除今日和本月全部已用热点流量。")
                    + (card.expires_at > 0L ? "\n卡片到期：" + expiry(card.expires_at) + "（北京时间）" : "\n卡片长期有效。")
                    + "\n正在使用的对应热点会话将结束，请重新开启热点。";
        }
        confirm(operation, detail);
    }

    private void redeem() {
        // Redeeming is blocked while a pending record exists, so the earlier operation must be
        // resolved first.
        if (sending || pending() != null || confirmation != null) return;
        // An IllegalArgumentException from building the operation is shown as the notice, and no
        // dialog is opened.
        try {
            confirm(ResetOperation.forRedeemCode(code.getText().toString()),
                    "将把兑换码中的重置卡领取到当前账号。兑换后可自行选择使用方式。");
        } catch (IllegalArgumentException e) {
            notice = e.getMessage();
            render();
        }
    }

    private void confirm(ResetOperation operation, String message) {
        // The account and token are captured when the dialog opens; the confirm handler sends only
        // if both are still the same when it is pressed.
        String owner = owner();
        String expected = token();
        // The positive button carries the cancel label and the negative button carries the confirm
        // label; only the negative handler sends anything.
        confirmation = new CustomDialog.Builder(activity)
                .setTitle(operation.isRedeem() ? "兑换重置卡" : "使用热点重置卡")
                .setMessage("账号：" + owner + "\n" + message)
                .setPositiveButton("取消", (dialog, which) -> dialog.dismiss())
                .setNegativeButton("确认", (dialog, which) -> {
                    try {
                        if (owner.equals(owner()) && expected.equals(token())) send(operation, owner, expected);
                    } finally {
                        // The finally block makes sure the dialog closes even if send throws.
                        dialog.dismiss();
                    }
                })
                .create();
        confirmation.setOnDismissListener(dialog -> confirmation = null);
        confirmation.show();
    }

    private void send(ResetOperation operation, String owner, String expected) {
        if (sending) return;
        // The operation is stored before sending so an unconfirmed result can be retried as the same request.
        String existing = pendingStore.getString(key(owner), "");
        // A stored record for a different operation blocks this one; an identical record passes,
        // which is how a retry goes through.
        if (!existing.isEmpty() && !existing.equals(operation.toStorage())) {
            notice = "请先核实上次操作";
            render();
            return;
        }
        // commit is synchronous and returns whether the write succeeded, so a failed save stops
        // the request before it is sent.
        if (!pendingStore.edit().putString(key(owner), operation.toStorage()).commit()) {
            notice = "无法保存操作，请稍后重试";
            render();
            return;
        }
        sending = true;
        loading = false;
        notice = "";
        // The new generation also invalidates any load still in flight, so its cards cannot
        // overwrite the submit state.
        int requestGeneration = ++generation;
        render();
        new HotspotResetApi().redeemOrUseResetCard(owner, operation)
                .with(activity)
                .enqueue(new ApiCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        handleResult((HotspotResetData) data);
                    }

                    @Override
                    public void onErrorWithData(int errorCode, String errorMessage, Object data) {
                        handleError(errorCode, errorMessage, (HotspotResetData) data);
                    }

                    @Override
                    public void onNetworkError(Exception e) {
                        finish("结果待确认，请重试原操作", false, false);
                    }

                    void handleResult(HotspotResetData data) {
                        // The result counts as confirmed only when the operation matches the
                        // account, request id, consumed and redeemed fields of the response;
                        // otherwise the pending record and the entered code are kept for a retry.
                        boolean confirmed = data != null && operation.matches(owner, data.account,
                                data.request_id, data.consumed, data.redeemed);
                        finish(confirmed ? operation.isRedeem()
                                ? data.already_redeemed
                                ? "此兑换码已领取，不会重复发卡"
                                : data.replayed
                                ? "上次兑换已确认，请查看重置卡"
                                : "重置卡已到账"
                                : data.replayed
                                ? "上次操作已确认，请查看最新额度"
                                : "操作成功，请查看最新额度" : "结果待确认，请重试原操作",
                                confirmed, confirmed);
                    }

                    void handleError(int errorCode, String errorMessage, HotspotResetData data) {
                        // Only error code 10001 with a definitive flag clears the pending record;
                        // every other error keeps it, so the same request can be retried.
                        boolean consumed = errorCode == 10001 && data != null
                                && data.definitive;
                        finish(errorMessage != null ? errorMessage : "结果待确认，请重试原操作",
                                consumed, false);
                    }

                    private void finish(String message, boolean clearPending, boolean clearCode) {
                        if (!current(owner, expected, requestGeneration)) return;
                        // The record is removed before sending is cleared, so render never shows a
                        // stale retry state.
                        if (clearPending) pendingStore.edit().remove(key(owner)).commit();
                        sending = false;
                        notice = message;
                        render();
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                        if (clearPending) {
                            if (clearCode) code.setText("");
                            // Reloads with keepNotice set, so the result message stays under the
                            // refreshed card count.
                            load(true);
                            refreshBalance.run();
                        }
                    }
                });
    }

    private void render() {
        ResetOperation pending = pending();
        // A record that is stored but cannot be parsed disables use, redeem and the code field
        // until it is resolved.
        boolean unreadablePending = pending == null && !pendingStore.getString(key(owner()), "").isEmpty();
        List<String> labels = new ArrayList<>();
        int total = 0;
        for (HotspotResetData.Card card : cards) {
            total += card.remaining;
            labels.add(card.remaining + "张 · 每张直连 " + duration(card.direct_seconds));
        }
        // The selection is read before the adapter is replaced, and restored only if it is still
        // in range, because a new adapter resets the spinner.
        int selected = spinner.getSelectedItemPosition();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        if (selected >= 0 && selected < labels.size()) spinner.setSelection(selected);
        // The status line is chosen in priority order: sending, then pending, then an unreadable
        // record, then loading, then no cards, then the total count.
        status.setText((sending ? "正在提交，请稍候…" :
                pending != null ? "上次操作结果待确认，请重试原操作。" :
                        unreadablePending ? "待确认记录无法读取，请联系客服核实。" : loading ? "正在读取重置卡…" :
                                cards.isEmpty() ? "暂无重置卡，可输入兑换码领取。" : "可用重置卡：" + total + "张") + (!notice.isEmpty() ? "\n" + notice : ""));
        use.setText(pending != null ? "重试上次操作" : "使用1张重置卡");
        // The use button is enabled either to retry a pending operation or to use a card once
        // cards have loaded.
        use.setEnabled(!sending && !unreadablePending && (pending != null || (!loading && !cards.isEmpty())));
        redeem.setEnabled(!sending && pending == null && !unreadablePending && !owner().isEmpty());
        refresh.setEnabled(!sending && !loading);
        code.setEnabled(!sending && pending == null && !unreadablePending);
        spinner.setEnabled(!sending && pending == null);
        boolean hasCards = !cards.isEmpty();
        spinner.setVisibility(hasCards ? View.VISIBLE : View.GONE);
        cardDetails.setVisibility(hasCards ? View.VISIBLE : View.GONE);
        activity.findViewById(R.id.hotspot_reset_mode).setVisibility(hasCards ? View.VISIBLE : View.GONE);
        use.setVisibility(hasCards || pending != null || unreadablePending ? View.VISIBLE : View.GONE);
        // Runs after the selection is restored, so the details match the card that is now
        // selected.
        showCardDetails(spinner.getSelectedItemPosition());
    }

    private void showCardDetails(int selected) {
        if (selected < 0 || selected >= cards.size()) {
            cardDetails.setText("");
            return;
        }
        HotspotResetData.Card card = cards.get(selected);
        cardDetails.setText(card.expires_at > 0L
                ? "到期时间：" + expiry(card.expires_at) + "（北京时间）"
                : "有效期：长期有效");
    }

    private void sessionChanged() {
        // Drops in-flight callbacks for the old session; any pending record stays under the old
        // account's key and reappears if that account signs in again.
        ++generation;
        sending = false;
        loading = false;
        notice = "";
        cards.clear();
        code.setText("");
        if (confirmation != null) confirmation.dismiss();
        load();
    }

    /**
     * After destroy, load returns immediately and current() rejects every callback.
     */
    public void destroy() {
        destroyed = true;
        ++generation;
        identity.unregisterOnSharedPreferenceChangeListener(listener);
        if (confirmation != null) confirmation.dismiss();
    }

    private ResetOperation pending() {
        // The lookup is keyed by the current username, so each account has its own pending record.
        return ResetOperation.fromStored(pendingStore.getString(key(owner()), ""));
    }

    // A response is only applied while the panel is alive and the account, token and request generation are unchanged.
    private boolean current(String owner, String token, int requestGeneration) {
        return !destroyed && !activity.isFinishing() && !activity.isDestroyed()
                && generation == requestGeneration && owner.equals(owner()) && token.equals(token());
    }

    private String key(String owner) {
        return StorageKeys.forAccount(owner);
    }

    private String owner() {
        return identity.getString("username", "");
    }

    private String token() {
        return identity.getString("token", "");
    }

    /**
     * The input is epoch seconds, and the output is always formatted in the Asia/Shanghai zone,
     * whatever the device time zone is.
     */
    private String expiry(long seconds) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return format.format(new Date(seconds * 1000L));
    }

    /**
     * Uses the largest unit that divides evenly: 7200 gives "2小时", 5400 gives "90分钟", and 90 gives
     * "90秒".
     */
    private String duration(long seconds) {
        if (seconds % 3600L == 0L) return (seconds / 3600L) + "小时";
        if (seconds % 60L == 0L) return (seconds / 60L) + "分钟";
        return seconds + "秒";
    }
}
