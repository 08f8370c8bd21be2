/*
 * Runs the first step of phone registration: the user enters a phone number, requests an SMS code,
 * then submits number and code for verification. A successful send stores the server's SmsSent
 * reply and starts a one-second Timer whose ticks reach handleMessage through the Handler, which
 * counts down on the send button and re-enables it at zero. A successful verification opens
 * SetPasswordActivity with the phone, the code and any non-empty e and l values from the stored
 * reply. Two flags, smsAvailable and submitting, block repeat requests while one is in flight. On
 * creation the screen also builds clickable agreement links and asks the server whether to show
 * the username-and-password registration entry.
 */
package com.galsatro.app.ui.register;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.galsatro.app.R;
import com.galsatro.app.api.SettingApi;
import com.galsatro.app.api.SmsApi;
import com.galsatro.app.components.CustomDialog;
import com.galsatro.app.data.NormalRegisterValue;
import com.galsatro.app.data.SmsSent;
import com.galsatro.app.data.SmsVerified;
import com.galsatro.app.ui.WebActivity;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.InputValidator;
import unnamed.MessageTranslator;
import unnamed.WindowEdgeToEdge;
import unnamed.ApiCallback;

public class RegisterActivity extends AppCompatActivity implements View.OnClickListener, Handler.Callback {

    /**
     * Built with this activity as its callback on the thread that creates the activity, so Timer
     * ticks from a background thread are handled on that thread, where the views may be changed.
     */
    private final Handler handler = new Handler(this);
    private Button nextButton;
    private Button sendSmsButton;
    private EditText usernameInput;
    private EditText captchaInput;
    private CheckBox agreeCheckBox;

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        // 820 is the tag the countdown TimerTask puts on its messages; any other message is
        // ignored but still reported as handled.
        if (msg.what == 820) {
            // With a reply time of 60, the first tick (sent at once) shows 59, and the tick one
            // second after the label reads 0 lands here, so the button comes back about 60 seconds
            // after the send succeeded.
            if (this.countdown == 0) {
                this.smsAvailable = true;
                this.countdownTimer.cancel();
                this.sendSmsButton.setText(R.string.send_sms_code);
                this.sendSmsButton.setEnabled(true);
            } else {
                this.countdown -= 1;
                this.sendSmsButton.setText(this.getString(R.string.send_sms_time, this.countdown));
            }
        }
        return true;
    }

    /**
     * False from the moment a send starts until it fails or its countdown ends, so a second tap
     * during that time only shows a toast.
     */
    private boolean smsAvailable = true;
    private String phone;
    private String captcha;
    private boolean submitting;
    /**
     * Seconds left before another code may be sent; set from the send reply and lowered once per
     * tick.
     */
    private int countdown = 0;
    private Timer countdownTimer;
    private TextView agreeText;

    private LinearLayout normalRegisterLayout;
    private TextView normalRegisterButton;

    /**
     * Link span for the agreement text; each instance opens its own URL in WebActivity.
     */
    private class UrlSpan extends ClickableSpan {
        private final String url;

        public UrlSpan(String url) {
            this.url = url;
        }

        @Override
        public void onClick(@NonNull View widget) {
            // Open the URL in WebActivity
            Intent intent = new Intent(RegisterActivity.this, WebActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            // The superclass sets the link colour; only the underline is then removed.
            super.updateDrawState(ds);
            ds.setUnderlineText(false); // Disable underline
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSendSmsCode) {
            if (!this.smsAvailable) {
                Toast.makeText(this, "请稍后再获取验证码。", Toast.LENGTH_SHORT).show();
                return;
            }
            String username = this.usernameInput.getText().toString().trim();
            // Sending continues only when hasError returns false for the phone check.
            if (!InputValidator.hasError(this, InputValidator.checkPhone(username))) {
                // The button is locked before the request goes out, so a fast double tap cannot
                // send two requests.
                this.smsAvailable = false;
                this.sendSmsButton.setEnabled(false);
                this.sendSmsButton.setText(R.string.sms_sending);

                SmsApi smsApi = new SmsApi();
                smsApi.sendRegisterSms(username)
                        .withContext(this) // this为Context
                        .execute(new ApiCallback() {
                            @Override
                            public void onSuccess(Object result) {
                                SmsSent data = (SmsSent) result;
                                super.onSuccess(data);
                                // Kept for the verify step, which reads its e and l values when
                                // building the next screen's intent.
                                smsSent = data;
                                countdown = smsSent.getTime();
                                // 开始倒计时
                                countdownTimer = new Timer();
                                sendSmsButton.setEnabled(false);
                                TimerTask timerTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        // 每秒通知 handler 更新倒计时
                                        Message msg = handler.obtainMessage();
                                        msg.what = 820;
                                        msg.sendToTarget();
                                    }
                                };
                                // A delay of 0 makes the first tick run at once, so the label
                                // switches from the sending text to the countdown without a
                                // one-second gap.
                                countdownTimer.schedule(timerTask, 0, 1000);
                            }

                            @Override
                            public void onFailure(int code, String msg) {
                                super.onFailure(code, msg);
                                // Failure and error both undo the lock set before sending, so the
                                // user can ask for a new code straight away.
                                smsAvailable = true;
                                sendSmsButton.setEnabled(true);
                                sendSmsButton.setText(R.string.send_sms_code);
                                Toast.makeText(RegisterActivity.this, "验证码发送失败：" + MessageTranslator.translatePhoneMessage(msg), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onError(Exception e) {
                                super.onError(e);
                                smsAvailable = true;
                                sendSmsButton.setEnabled(true);
                                sendSmsButton.setText(R.string.send_sms_code);
                                new CustomDialog.Builder(RegisterActivity.this)
                                        .setMessage(R.string.selected_copy_network_message)
                                        .setTitle(R.string.selected_copy_network_title)
                                        .setNegativeButton(R.string.btn_i_know, (dialog, which) -> {
                                            dialog.dismiss();
                                        }).create().show();

                            }
                        });
                return;
            }
        } else if (v.getId() == R.id.btnNext) {
            // Set before the verify request and cleared only in onComplete, so taps made while a
            // verification is pending are ignored.
            if (!this.submitting) {
                // Phone and code are copied into fields at tap time, so the next screen gets the
                // values that passed validation even if the inputs change during the request.
                this.phone = this.usernameInput.getText().toString().trim();
                this.captcha = this.captchaInput.getText().toString().trim();
                if (!InputValidator.hasError(this, InputValidator.validatePhoneAndCaptcha(this.phone, this.captcha, this.agreeCheckBox.isChecked()))) {
                    this.submitting = true;
                    nextButton.setEnabled(false);

                    SmsApi smsApi = new SmsApi();
                    // "user_register" is passed as the third argument of the verify call,
                    // alongside the phone and the code.
                    smsApi.verifySms(this.phone, this.captcha, "user_register")
                            .withContext(this)
                            .execute(new ApiCallback() {
                                @Override
                                public void onSuccess(Object result) {
                                    SmsVerified data = (SmsVerified) result;
                                    super.onSuccess(data);
                                    Intent intent = new Intent(RegisterActivity.this, SetPasswordActivity.class);
                                    intent.putExtra("phone", phone);
                                    intent.putExtra("captcha", captcha);

                                    // Without a successful send in this activity instance the
                                    // extras are left out; empty strings are also skipped, so the
                                    // next screen reads null for them.
                                    if (getSmsSent() != null) {  // 确保 SMS sent 存在
                                        if (getSmsSent().getE() != null && !getSmsSent().getE().isEmpty()) {
                                            intent.putExtra("e", getSmsSent().getE());
                                        }
                                        if (getSmsSent().getL() != null && !getSmsSent().getL().isEmpty()) {
                                            intent.putExtra("l", getSmsSent().getL());
                                        }
                                    }
                                    // This activity is not finished, so going back from the
                                    // password screen returns here with the inputs kept.
                                    startActivity(intent);
                                }

                                @Override
                                public void onFailure(int code, String msg) {
                                    super.onFailure(code, msg);
                                    Toast.makeText(RegisterActivity.this, MessageTranslator.translateCodeMessage(msg), Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onError(Exception e) {
                                    super.onError(e);
                                    new CustomDialog.Builder(RegisterActivity.this)
                                            .setMessage(R.string.selected_copy_network_message)
                                            .setTitle(R.string.selected_copy_network_title)
                                            .setNegativeButton(R.string.btn_i_know, (dialog, which) -> {
                                                dialog.dismiss();
                                            }).create().show();

                                }

                                @Override
                                public void onComplete() {
                                    super.onComplete();
                                    // Runs after the success, failure or error branch, re-enabling
                                    // the button whichever way the request ended.
                                    submitting = false;
                                    nextButton.setEnabled(true);
                                }
                            });
                }
            }
        }
    }


    /**
     * Null until a send succeeds; a later successful send replaces it.
     */
    private SmsSent smsSent = null;

    private SmsSent getSmsSent() {
        return smsSent;
    }


    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_register);
        WindowEdgeToEdge.applyEdgeToEdge(this);

        // 在 onCreate 中初始化
        this.agreeText = this.findViewById(R.id.tvLoginAgree);
        this.agreeCheckBox = this.findViewById(R.id.cbLoginAgree);
        this.usernameInput = this.findViewById(R.id.etUsername);
        this.sendSmsButton = this.findViewById(R.id.btnSendSmsCode);
        this.captchaInput = this.findViewById(R.id.etCaptcha);
        this.nextButton = this.findViewById(R.id.btnNext);

        // 添加点击事件处理程序
        final Activity activity = this;
        // Tapping anywhere on the title bar closes the screen.
        findViewById(R.id.ll_title_bar).setOnClickListener(v -> {
            activity.finish();
        });

        // 添加点击事件处理程序
        this.sendSmsButton.setOnClickListener(this);
        this.nextButton.setOnClickListener(this);

        // 账号密码注册
        this.normalRegisterButton = this.findViewById(R.id.btnNormalRegister);
        this.normalRegisterLayout = this.findViewById(R.id.normalRegisterBtnll);

        // 设置隐私协议和用户协议
        this.agreeText.setText(R.string.register_tips_prefix);
        // Each agreement label is wrapped in a span covering its whole text, then appended between
        // the plain prefix and "and" strings, so only those two parts respond to taps.
        SpannableString tos = new SpannableString(this.getString(R.string.TOU));
        tos.setSpan(new UrlSpan(unnamed.ApiUrls.h5Url("page/tou1")), 0, tos.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        this.agreeText.append(tos);
        this.agreeText.append(this.getString(R.string.login_tips_and));
        SpannableString privacy = new SpannableString(this.getString(R.string.privacy_policy));
        privacy.setSpan(new UrlSpan(unnamed.ApiUrls.h5Url("page/privacy_policy3")), 0,
                privacy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        this.agreeText.append(privacy);
        // ClickableSpan receives taps only when the TextView uses a link movement method.
        this.agreeText.setMovementMethod(LinkMovementMethod.getInstance());
        // Returning true consumes long presses, so nothing else happens on them.
        this.agreeText.setOnLongClickListener(v -> true);


        // 用户名密码注册
        this.normalRegisterButton.setOnClickListener(v -> {
            Intent intent = new Intent(this, NormalRegisterActivity.class);
            this.startActivity(intent);
        });

        // The normal registration entry keeps its layout-defined visibility until this request
        // succeeds.
        this.fetchRegisterConfig();

        findViewById(R.id.tvRegisterCodeHelp).setOnClickListener(v -> {
            Intent intent = new Intent(this, WebActivity.class);
            intent.putExtra("url", unnamed.ApiUrls.h5Url("page/verification_code_reg_phone"));
            // Unlike the agreement links, the help page is opened with a title_bar flag set to
            // true.
            intent.putExtra("title_bar", true);
            this.startActivity(intent);
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 当Activity销毁时，移除所有未处理的消息和回调，防止内存泄漏
        handler.removeCallbacksAndMessages(null);

        // Cancelling the Timer stops further ticks; the handler cleanup above drops any tick
        // already queued, so neither touches this activity after it is destroyed.
        if (this.countdownTimer != null) {
            this.countdownTimer.cancel();
            countdownTimer = null;
        }
    }


    // 根据接口的value值来确定是否显示按钮。
    private void fetchRegisterConfig() {
        SettingApi httpApi = new SettingApi();
        httpApi.getNormalRegisterSwitch()
                .withContext(this)
                .execute(new ApiCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        NormalRegisterValue data = (NormalRegisterValue) result;
                        super.onSuccess(data);

                        Objects.toString(data);
                        // 在这里处理API调用返回的注册数据
                        data.getValue();

                        // value 为 1 时显示账号密码注册入口
                        int dataValue = data.getValue();

                        // Only a value of exactly 1 shows the entry; 0 or any other number hides
                        // it and frees its space.
                        if (dataValue == 1) {
                            normalRegisterLayout.setVisibility(View.VISIBLE);
                        } else {
                            normalRegisterLayout.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        // Failure and error change nothing on screen, leaving the entry at its
                        // layout default.
                        super.onFailure(code, msg);
                    }

                    @Override
                    public void onError(Exception e) {
                        String errorMessage = e.getMessage();
                        super.onError(e);
                    }
                });
    }
}
