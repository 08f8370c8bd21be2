/*
 * Runs a dialog where a logged-in user enters a share code and redeems it through HotspotShareApi,
 * then shows the outcome in the dialog and as a toast. The constructor wires the activity's redeem
 * button to show(), which builds the dialog; the dialog's redeem button calls submit(), which
 * checks the code, marks the panel busy and enqueues the request. The fields hold shared state
 * that render() copies into the dialog, and each callback acts only while its request is still the
 * newest for the same session. save() writes this state to a Bundle, and the constructor reads it
 * back only when the stored session key still matches.
 */
package com.galsatro.app.components;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galsatro.app.R;
import com.galsatro.app.api.HotspotShareApi;
import com.galsatro.app.data.HotspotShareRewardData;
import com.galsatro.app.util.HotspotShareRecordsState;

import java.math.BigInteger;
import java.util.Locale;

import unnamed.DeviceIdentity;
import unnamed.ByteFormatter;
import unnamed.SessionKeys;
import unnamed.ApiCallback;

public final class HotspotShareRedeemPanel {
  private final AppCompatActivity activity;
  private final Runnable completed;
  private final SharedPreferences identity;
  private final SharedPreferences.OnSharedPreferenceChangeListener listener;
  /**
   * Incremented by each submit, each session change and destroy(); a callback compares its
   * captured copy so that only the newest request's response is applied.
   */
  private long generation;
  private boolean destroyed;
  private boolean sending;
  /**
   * Derived from the stored username and token, so any login or account change produces a
   * different key.
   */
  private String sessionKey;
  private String draft = "";
  /**
   * Code already sent whose outcome is unknown; while non-empty, the input is locked and a retry
   * resends this exact code, even after the state is restored.
   */
  private String pendingCode = "";
  private String feedback = "";
  private CustomDialog dialog;

  public HotspotShareRedeemPanel(
      AppCompatActivity activity, Bundle saved, Runnable completed) {
    // Reacts to login changes so that the panel drops dialog and state belonging to the previous
    // account.
    this.listener =
        (preferences, key) -> {
          if ("username".equals(key) || "token".equals(key)) {
            syncSession();
          }
        };
    this.activity = activity;
    this.completed = completed;
    this.identity = PreferenceManager.getDefaultSharedPreferences(activity);
    this.sessionKey = key();
    identity.registerOnSharedPreferenceChangeListener(listener);
    activity
        .findViewById(R.id.button_hotspot_share_redeem)
        .setOnClickListener(
            view -> show());
    // A mismatched key means another account is now signed in, so its draft and pending code are
    // ignored; a restored pending code means a sent request's result was never seen.
    if (saved != null && sessionKey.equals(saved.getString("share_redeem_session"))) {
      draft = saved.getString("share_redeem_draft", "");
      pendingCode = saved.getString("share_redeem_pending", "");
      if (!pendingCode.isEmpty()) {
        feedback = "兑换结果待确认，请重试原分享码。";
      }
      if (saved.getBoolean("share_redeem_open")) {
        show();
      }
    }
  }

  private String key() {
    return SessionKeys.derive(
        identity.getString("username", "") + ":" + identity.getString("token", ""));
  }

  private void render() {
    if (dialog == null) {
      return;
    }
    Button button = dialog.findViewById(R.id.negative_button);
    button.setEnabled(!sending);
    // Label chosen by state: busy while sending, retry when a code is pending, plain redeem
    // otherwise.
    button.setText(sending ? "正在兑换…" : pendingCode.isEmpty() ? "兑换" : "重试兑换");
    // Editable only when idle with nothing pending, so a retry can never send a different code
    // than the unconfirmed one.
    dialog.findViewById(R.id.hotspot_share_redeem_code).setEnabled(!sending && pendingCode.isEmpty());
    ((TextView) dialog.findViewById(R.id.hotspot_share_redeem_notice))
        .setText(
            feedback.isEmpty()
                ? "兑换后成功开启热点，经核验后，你和邀请者各自同时获得共享流量与共享时间，无需选择奖励方式。每个账号仅能兑换一次。"
                : feedback);
  }

  private void submit() {
    syncSession();
    if (sending || dialog == null) {
      return;
    }
    EditText field = dialog.findViewById(R.id.hotspot_share_redeem_code);
    // Typed text such as " ab12cd34 " becomes "AB12CD34", which passes the 8 to 64 uppercase
    // letter or digit check.
    String code = pendingCode.isEmpty() ? field.getText().toString().trim().toUpperCase(Locale.ROOT) : pendingCode;
    if (!code.matches("[A-Z0-9]{8,64}")) {
      field.setError("请输入有效的分享码");
      return;
    }
    String androidId = DeviceIdentity.getAndroidId();
    if (androidId == null || androidId.isEmpty()) {
      feedback = "设备验证未通过，请重新打开页面后重试";
      render();
      return;
    }
    String username = identity.getString("username", "");
    // The key and generation captured here let active() reject responses once the account changes
    // or a newer request starts.
    String key = sessionKey;
    long request = ++generation;
    // Recorded before sending so that a lost response or a recreated activity leads to resending
    // the same code.
    pendingCode = code;
    draft = code;
    sending = true;
    feedback = "正在兑换，请稍候…";
    render();
    new HotspotShareApi().redeemShareCode(username, code, androidId).bindLifecycle(activity).enqueue(
        new ApiCallback<HotspotShareRewardData>() {

          // Responses for an outdated request or a changed session are ignored.
          public final boolean active() {
            return !destroyed
                && !activity.isFinishing()
                && request == generation
                && key.equals(key());
          }

          @Override
          public void onSuccess(HotspotShareRewardData result) {
            handleSuccess(result);
          }

          @Override
          public void onFailure(int errorCode, String message, HotspotShareRewardData extraParams) {
            handleFailure(errorCode, message, extraParams);
          }

          @Override
          public void onError(Exception exception) {
            if (active()) {
              markUnconfirmed();
            }
          }

          public void handleFailure(int errorCode, String message, HotspotShareRewardData result) {
            if (!active()) {
              return;
            }
            // A failure carrying a non-empty reason, or an auth error, is final: the pending code
            // is cleared so a new code can be entered. When authError is true the message is
            // chosen first, so describeFailure is not reached with a null result.
            boolean authError = HotspotShareRecordsState.isAuthErrorCode(errorCode);
            if (result != null && result.getReason() != null && !result.getReason().isEmpty()
                || authError) {
              sending = false;
              pendingCode = "";
              feedback = authError ? "请重新登录后兑换" : describeFailure(result.getReason());
              render();
            } else {
              markUnconfirmed();
            }
          }

          public void handleSuccess(HotspotShareRewardData result) {
            if (!active()) {
              return;
            }
            // A success needs a reward id of 1 to 20 digits without a leading zero and a known
            // mode; anything else counts as unconfirmed, so the user retries the same code instead
            // of trusting an incomplete reply.
            if (result == null
                || result.getReward_id() == null
                || !result.getReward_id().matches("[1-9][0-9]{0,19}")
                || !(
                    "NODE_BYTES".equals(result.getMode())
                        || "DIRECT_TIME".equals(result.getMode()))) {
              markUnconfirmed();
              return;
            }
            String status = result.getStatus();
            if (!"PENDING".equals(status)
                && !"GRANTED".equals(status)
                && !"REVOKED".equals(status)) {
              markUnconfirmed();
              return;
            }
            // Rule version 2 reports rewards for both users; other versions only describe the
            // sharer's reward according to mode.
            if (result.getReward_rule_version() == 2) {
              // The digit-only patterns ensure the BigInteger constructors below receive parseable
              // input.
              if (result.getReward_bytes() == null
                  || !result.getReward_bytes().matches("[0-9]{1,20}")
                  || result.getReward_seconds() == null
                  || !result.getReward_seconds().matches("[0-9]{1,19}")) {
                markUnconfirmed();
                return;
              }
              // Seconds are shown as whole minutes with truncation: 5400 becomes 90, and 119
              // becomes 1.
              String reward =
                  "连接线路共享流量 "
                      + ByteFormatter.format(new BigInteger(result.getReward_bytes()))
                      + "，不连接线路共享时间 "
                      + new BigInteger(result.getReward_seconds()).divide(BigInteger.valueOf(60))
                      + " 分钟";
              sending = false;
              pendingCode = "";
              feedback =
                  "REVOKED".equals(status)
                      ? "已兑换，此次分享奖励未发放，请查看分享记录。"
                      : "GRANTED".equals(status)
                          ? "奖励已到账，你和邀请者各得：" + reward
                          : "兑换成功，成功开启热点后，你和邀请者各得：" + reward;
              Toast.makeText(activity, feedback, Toast.LENGTH_LONG).show();
              render();
              // The completion callback runs only after a validated success, never on failure or
              // an unconfirmed result.
              completed.run();
              return;
            }
            sending = false;
            pendingCode = "";
            feedback =
                "GRANTED".equals(status)
                    ? "已兑换，分享者的奖励已到账。"
                    : "REVOKED".equals(status)
                        ? "已兑换，此次分享奖励未发放。"
                        : "NODE_BYTES".equals(result.getMode())
                            ? "兑换成功，首次以线路模式开启热点后，将为分享者发放奖励。"
                            : "兑换成功，首次以直连模式开启热点后，将为分享者发放奖励。";
            Toast.makeText(activity, feedback, Toast.LENGTH_LONG).show();
            render();
            completed.run();
          }

          // Keeps pendingCode, so the input stays locked and the next submit resends that code.
          public final void markUnconfirmed() {
            sending = false;
            feedback = "兑换结果待确认，请重试原分享码。";
            render();
          }
        });
  }

  /**
   * On a key change, bumping generation invalidates in-flight callbacks. The dismiss listener is
   * cleared first so dismissing does not copy the old account's text into draft. Then all
   * per-account state is reset.
   */
  private void syncSession() {
    if (sessionKey.equals(key())) {
      return;
    }
    generation++;
    sending = false;
    if (dialog != null) {
      dialog.setOnDismissListener(null);
      dialog.dismiss();
      dialog = null;
    }
    sessionKey = key();
    feedback = "";
    pendingCode = "";
    draft = "";
  }

  /**
   * Setting destroyed and bumping generation make every later callback inactive.
   */
  public void destroy() {
    destroyed = true;
    generation++;
    identity.unregisterOnSharedPreferenceChangeListener(listener);
    if (dialog != null) {
      dialog.dismiss();
    }
  }

  /**
   * Syncing first ensures the bundle never pairs the new session key with the previous account's
   * draft or pending code; the live field text replaces draft.
   */
  public void save(Bundle outState) {
    syncSession();
    if (dialog != null) {
      draft = ((EditText) dialog.findViewById(R.id.hotspot_share_redeem_code)).getText().toString();
    }
    outState.putString("share_redeem_session", sessionKey);
    outState.putString("share_redeem_draft", draft);
    outState.putString("share_redeem_pending", pendingCode);
    outState.putBoolean("share_redeem_open", dialog != null);
  }

  /**
   * Refuses to open while a dialog already exists, after destroy(), or when either the username or
   * the token is empty.
   */
  public void show() {
    syncSession();
    if (dialog != null || destroyed) {
      return;
    }
    if (identity.getString("username", "").isEmpty()
        || identity.getString("token", "").isEmpty()) {
      Toast.makeText(activity, "请先登录后兑换分享码", Toast.LENGTH_SHORT).show();
      return;
    }
    dialog =
        new CustomDialog.Builder(activity)
            .setTitle("兑换分享码")
            .setContentView(R.layout.dialog_hotspot_share_redeem)
            .setPositiveButton("取消", (sheet, which) -> sheet.dismiss())
            .setNegativeButton("兑换", (sheet, which) -> submit())
            .create();
    ((EditText) dialog.findViewById(R.id.hotspot_share_redeem_code))
        .setText(pendingCode.isEmpty() ? draft : pendingCode);
    // Saves the typed text as draft and clears the reference, so render() becomes a no-op and a
    // later show() can build a new dialog.
    dialog.setOnDismissListener(
        ignored -> {
          if (dialog != null) {
            draft = ((EditText) dialog.findViewById(R.id.hotspot_share_redeem_code)).getText().toString();
          }
          dialog = null;
        });
    render();
    dialog.show();
  }

  /**
   * Maps known reason codes to user messages; a null or unknown reason falls through to a generic
   * retry message.
   */
  private static String describeFailure(String reason) {
    if ("SELF_INVITE".equals(reason)) {
      return "不能使用自己的分享码";
    }
    if ("DEVICE_REUSED".equals(reason)) {
      return "该设备不能重复参与此分享";
    }
    if ("CAMPAIGN_INVALID".equals(reason)) {
      return "分享码已失效，请重新获取";
    }
    if ("INVITEE_ALREADY_USED".equals(reason)) {
      return "每个账号只能兑换一次分享码";
    }
    if ("PHONE_REGISTRATION_REQUIRED".equals(reason)) {
      return "仅短信注册的新用户可兑换分享码";
    }
    if ("REGISTRATION_DEVICE_REQUIRED".equals(reason)) {
      return "注册设备信息验证未通过，暂不能兑换分享码";
    }
    if ("REGISTRATION_EXPIRED".equals(reason)) {
      return "仅注册后15天内可兑换分享码";
    }
    if ("ACCOUNT_REUSED".equals(reason)) {
      return "已注销重建的账号不能兑换分享码";
    }
    if ("REGISTRATION_DEVICE_LIMIT".equals(reason)) {
      return "该设备注册次数已超过新用户限制";
    }
    if ("DEVICE_EXCHANGE_LIMIT".equals(reason)) {
      return "该设备兑换分享码次数已达上限";
    }
    if ("DISABLED".equals(reason)) {
      return "分享暂未开放，请稍后再试";
    }
    if ("SESSION_CHANGED".equals(reason)) {
      return "账号已变化，请重新打开页面";
    }
    return "兑换未完成，请检查分享码后重试";
  }
}
