/*
 * Runs the forgot-password screen: it checks the phone number, requests a reset SMS, counts down
 * before another send is allowed, and then submits phone, code and new password to reset the
 * account. The SMS request and the countdown share the canSendSms, countdown and countdownTimer
 * fields. A Timer thread posts one message per second to handler, so the button text changes on
 * the main thread. The reset request reuses the values from the last successful SMS response, and
 * the screen closes once the reset succeeds.
 */
package com.galsatro.app.ui.forgetpwd;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.galsatro.app.R;
import com.galsatro.app.api.SmsApi;
import com.galsatro.app.api.UserApi;
import com.galsatro.app.components.CustomDialog;
import com.galsatro.app.data.AuthData;
import com.galsatro.app.data.SmsSent;
import com.galsatro.app.ui.WebActivity;

import java.util.Timer;
import java.util.TimerTask;

import unnamed.ApiCallback;
import unnamed.InputValidator;
import unnamed.MessageTranslator;
import unnamed.WindowEdgeToEdge;

public class ForgetActivity extends AppCompatActivity implements View.OnClickListener, Handler.Callback {

    private EditText phoneInput;
    private ToggleButton passwordToggle;
    /**
     * Built in a field initializer, so it uses the looper of the thread that creates the activity,
     * which is the main thread. Timer ticks posted from the Timer thread are therefore handled in
     * handleMessage, where views can be changed.
     */
    private Handler handler = new Handler(this);

    private Button sendSmsButton;
    private EditText captchaInput;
    private Button nextButton;
    private EditText passwordInput;

    private String phone;
    private String captcha;
    private String password;

    /**
     * False from the moment an SMS request starts until the countdown ends or the request fails,
     * so a second tap gets the "wait" toast instead of a second request.
     */
    private boolean canSendSms = true;
    private Timer countdownTimer;
    /**
     * Seconds left before a new code may be sent; it is set from the SMS response and counted down
     * by handleMessage.
     */
    private int countdown = 0;
    /**
     * The last successful SMS response, or null if none came back while this activity existed.
     */
    private SmsSent smsSent = null;
    /**
     * Set while a reset request is in flight, so extra taps on Next are ignored.
     */
    private boolean submitting = false;

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        // 倒计时，每秒一次
        if (msg.what == 820) {
            // Example with a time of 3: the ticks at 0 s, 1 s and 2 s show 2, 1 and 0, and the
            // tick at 3 s finds 0, stops the timer and re-enables the button.
            if (countdown == 0) {
                canSendSms = true;
                // Stops the Timer thread; each successful send creates a new Timer.
                countdownTimer.cancel();
                sendSmsButton.setText(R.string.send_sms_code);
                sendSmsButton.setEnabled(true);
            } else {
                countdown--;
                sendSmsButton.setText(getString(R.string.send_sms_time, countdown));
            }
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        // 发送验证码的点击事件
        if (view.getId() == R.id.btnSendSmsCode) {
            if (!canSendSms) {
                Toast.makeText(this, "请稍后再获取验证码。", Toast.LENGTH_SHORT).show();
                return;
            }

            // A local variable that hides the phone field; the field is only set when Next is
            // pressed.
            String phone = phoneInput.getText().toString().trim();
            // The request goes ahead only when hasError returns false for the result of
            // checkPhone.
            if (!InputValidator.hasError(this, InputValidator.checkPhone(phone))) {
                // 发送验证码的api调用
                canSendSms = false;
                sendSmsButton.setEnabled(false);
                sendSmsButton.setText(R.string.sms_sending);

                SmsApi smsApi = new SmsApi();
                ApiCallback callback = new ApiCallback<SmsSent>() {
                    @Override
                    public void onError(Exception e) {
                        super.onError(e);

                        // On a network error the send state is restored so the user can retry; no
                        // countdown is started.
                        canSendSms = true;
                        sendSmsButton.setEnabled(true);
                        sendSmsButton.setText(R.string.send_sms_code);
                        CustomDialog customDialog = new CustomDialog.Builder(ForgetActivity.this).setMessage(R.string.selected_copy_network_message).setTitle(R.string.selected_copy_network_title).setNegativeButton(R.string.btn_i_know, (dialog, which) -> {
                            dialog.dismiss();
                        }).create();
                        customDialog.show();
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        super.onFailure(code, message);

                        // A server-side failure also restores the button at once, and the message
                        // is passed through translateSmsMessage before it is shown.
                        canSendSms = true;
                        sendSmsButton.setEnabled(true);
                        sendSmsButton.setText(R.string.send_sms_code);
                        Toast.makeText(ForgetActivity.this, "验证码发送失败：" + MessageTranslator.translateSmsMessage(message), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(SmsSent dataModel) {
                        super.onSuccess(dataModel);

                        // Kept so that its values can go with the later resetPassword call.
                        smsSent = dataModel;
                        countdown = dataModel.getTime();
                        countdownTimer = new Timer();
                        // The button stays disabled and canSendSms stays false until handleMessage
                        // sees the countdown reach 0.
                        sendSmsButton.setEnabled(false);
                        // A delay of 0 and a period of 1000 ms: the first tick runs at once, so
                        // the remaining time appears on the button straight away.
                        countdownTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Message msg = handler.obtainMessage();
                                msg.what = 820;
                                msg.sendToTarget();
                            }
                        }, 0, 1000);
                    }
                };

                smsApi.sendResetPasswordSms(phone).bindLifecycle(this).enqueue(callback);
            }

        } else if (view.getId() == R.id.btnNext) {
            if (submitting) {
                return;
            }

            phone = phoneInput.getText().toString().trim();
            captcha = captchaInput.getText().toString().trim();
            // The password is not trimmed, unlike phone and code, so leading and trailing spaces
            // are kept.
            password = passwordInput.getText().toString();

            if (!InputValidator.hasError(this, InputValidator.checkResetForm(phone, captcha, password))) {
                // Both stay null when no SMS was sent successfully in this activity, and are
                // passed as null to resetPassword.
                String smsId = null;
                String content = null;
                if (smsSent != null) {
                    smsId = smsSent.getE();
                    content = smsSent.getL();
                }

                submitting = true;
                nextButton.setEnabled(false);

                UserApi userApi = new UserApi();

                userApi.resetPassword(phone, password, captcha, smsId, content).bindLifecycle(this).enqueue(new ApiCallback<AuthData>() {
                    @Override
                    public void onFinish() {
                        super.onFinish();

                        // Runs after the outcome callbacks and re-enables Next whatever the
                        // result.
                        submitting = false;
                        nextButton.setEnabled(true);
                    }

                    @Override
                    public void onError(Exception e) {
                        super.onError(e);

                        CustomDialog customDialog = new CustomDialog.Builder(ForgetActivity.this).setMessage(R.string.selected_copy_network_message).setTitle(R.string.selected_copy_network_title).setNegativeButton(R.string.btn_i_know, (dialog, which) -> {
                            dialog.dismiss();
                        }).create();
                        customDialog.show();
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        super.onFailure(code, message);

                        Toast.makeText(ForgetActivity.this, MessageTranslator.translatePasswordMessage(message), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(AuthData dataModel) {
                        super.onSuccess(dataModel);

                        Toast.makeText(ForgetActivity.this, "密码已重置，请使用新密码登录。", Toast.LENGTH_SHORT).show();
                        // Closes this screen and returns to the previous one, where the user can
                        // log in with the new password.
                        finish();
                    }
                });
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd);
        WindowEdgeToEdge.applyEdgeToEdge(this);

        phoneInput = findViewById(R.id.etUsername);
        sendSmsButton = findViewById(R.id.btnSendSmsCode);
        captchaInput = findViewById(R.id.etCaptcha);
        nextButton = findViewById(R.id.btnNext);
        LinearLayout backToLogin = findViewById(R.id.ll_title_bar);
        // Tapping the title bar closes the screen without resetting.
        backToLogin.setOnClickListener(v -> finish());

        // 点击发送验证码的button，需要调用api
        sendSmsButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        // 显示密码
        passwordInput = findViewById(R.id.etPassword);
        passwordToggle = findViewById(R.id.tgPwd);
        // Checked shows the password as plain text; unchecked masks it again.
        passwordToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });

        findViewById(R.id.tvResetCodeHelp).setOnClickListener(v -> {
            Intent intent = new Intent(ForgetActivity.this, WebActivity.class);
            // Opens the verification-code help page in WebActivity with its title bar shown; the
            // path is turned into a full address by ApiUrls.h5Url.
            intent.putExtra("url", unnamed.ApiUrls.h5Url("page/verification_code_pass_phone"));
            intent.putExtra("title_bar", true);
            startActivity(intent);
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued tick messages and stops the timer, so no tick reaches the views after the
        // activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }
}
