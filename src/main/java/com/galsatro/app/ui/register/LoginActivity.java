/*
 * Runs the login screen: it collects a username and password, checks them with the agreement
 * checkbox through InputValidator, and sends them with UserApi.authenticate. The loggingIn flag is
 * set in startLogin and reset in LoginCallback; it stops a second request from starting and sets
 * whether the login button is enabled. Another screen can hand over credentials through the
 * autoLogin, username and password extras, in onCreate or onNewIntent, to fill the fields and log
 * in at once. On success the session is saved and the main screens are started. Failures become
 * dialogs, with IOException cases handled apart from server replies.
 */
package com.galsatro.app.ui.register;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.galsatro.app.Application;
import com.galsatro.app.R;
import com.galsatro.app.api.UserApi;
import com.galsatro.app.components.CustomDialog;
import com.galsatro.app.data.AuthData;
import com.galsatro.app.ui.WebActivity;
import com.galsatro.app.ui.forgetpwd.ForgetActivity;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import unnamed.ApiCallback;
import unnamed.MainIntents;
import unnamed.InputValidator;
import unnamed.LoginTracker;
import unnamed.MaintenanceUtils;
import unnamed.MessageTranslator;
import unnamed.SessionPrefs;
import unnamed.WindowEdgeToEdge;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener, TextWatcher, Handler.Callback {

    private Button loginBtn;
    private EditText loginTVUsername;
    private EditText loginTVPassword;
    private TextView loginTVRegister;
    private TextView loginCBAgreement;
    private TextView loginTVForgetPwd;
    private CheckBox loginCB;
    private ToggleButton tgPwd;
    private ImageView etEditClear;

    /**
     * Handler bound to this activity as its Callback; onDestroy clears its queue.
     */
    private Handler handler = new Handler(this);
    /**
     * Last submitted credentials, read from the fields on a click or from the auto-login extras;
     * the callback later saves both, and requestUserInfo uses the username.
     */
    String username;
    String password;
    /**
     * True while a login request is pending; startLogin returns early when it is already set, and
     * updateLoginButtonState disables the button from it.
     */
    private boolean loggingIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the readiness check below, so back presses are handled even when the
        // activity then finishes at once.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                new CustomDialog.Builder(LoginActivity.this)
                        .setTitle(getString(R.string.auth_copy_exit_title))
                        .setMessage(getString(R.string.exit_login_content))
                        .setPositiveButton("取消", (dialog, which) -> dialog.dismiss())
                        .setNegativeButton("退出", (dialog, which) -> {
                            LoginActivity.this.finish();
                            System.exit(0);
                        })
                        .create()
                        .show();
            }
        });
        // When Application reports it is not ready, the activity closes before any view is
        // inflated, so no view field is set and nothing below runs.
        if (!Application.isReady()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_login);
        WindowEdgeToEdge.applyEdgeToEdge(this);

        loginBtn = findViewById(R.id.btnLogin);
        loginTVUsername = findViewById(R.id.etUsername);
        loginTVPassword = findViewById(R.id.etPassword);
        loginTVRegister = findViewById(R.id.tvUserRegister);
        loginCBAgreement = findViewById(R.id.tvLoginAgree);
        loginTVForgetPwd = findViewById(R.id.tvForgetPassword);
        loginCB = findViewById(R.id.cbLoginAgree);
        etEditClear = findViewById(R.id.iv_edit_clear);
        tgPwd = findViewById(R.id.tgPwd);
        etEditClear.setOnClickListener(this);
        loginTVUsername.addTextChangedListener(this);
        loginTVPassword.addTextChangedListener(this);
        loginTVRegister.setOnClickListener(this);
        loginTVForgetPwd.setOnClickListener(this);
        loginBtn.setOnClickListener(this);
        // Auto-login must come after the views are found and the watchers attached, because it
        // writes to the fields and starts the request.
        handleAutoLoginIntent(getIntent());
        // Initial sync of the clear icon and the button, since the text watchers only fire on
        // later edits.
        updateClearButton();
        updateLoginButtonState();

        // The agreement line is a prefix plus two linked labels joined by a connector string; each
        // span covers its whole label, so a tap anywhere on it opens that page.
        loginCBAgreement.setText(R.string.login_tips_prefix);

        SpannableString spanString = new SpannableString(getString(R.string.TOU));
        spanString.setSpan(new AgreementSpan(unnamed.ApiUrls.h5Url("page/tou1")),
                0, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        loginCBAgreement.append(spanString);

        loginCBAgreement.append(getString(R.string.login_tips_and));

        spanString = new SpannableString(getString(R.string.privacy_policy));
        spanString.setSpan(new AgreementSpan(unnamed.ApiUrls.h5Url("page/privacy_policy3")),
                0, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        loginCBAgreement.append(spanString);
        // LinkMovementMethod makes the ClickableSpans respond to taps; the long-click listener
        // consumes long presses on this text.
        loginCBAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        loginCBAgreement.setOnLongClickListener(v -> true);

        tgPwd.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                //选中状态   显示明文--设置为可见的密码
                loginTVPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                //非选中状态  显示密文--设置隐藏的密码
                loginTVPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending messages and posts for this handler so none run after the activity is
        // gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleAutoLoginIntent(intent);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * The username and password fields share this watcher, so an edit in either one refreshes the
     * button and the clear icon.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateLoginButtonState();
        updateClearButton();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onClick(View v) {
        // Clicks from all four registered views arrive here and are told apart by view id.
        if (v.getId() == R.id.btnLogin) {
            if (!loggingIn) {
                username = loginTVUsername.getText().toString();
                password = loginTVPassword.getText().toString();
                // InputValidator.hasError gets the field values and the checkbox state; when it
                // returns true, no request is sent.
                if (InputValidator.hasError(this, InputValidator.loginRules(
                        username, password, loginCB.isChecked()))) {
                    return;
                }
                startLogin();
            }
        } else if (v.getId() == R.id.tvForgetPassword) {
            Intent intent = new Intent(LoginActivity.this, ForgetActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.tvUserRegister) {
            Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.iv_edit_clear) {
            // Clearing the username also fires onTextChanged, which hides the clear icon again.
            loginTVUsername.setText("");
            loginTVUsername.requestFocus();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        return true;
    }

    /**
     * Span that opens its URL in WebActivity through the url extra, drawn with link styling but
     * without an underline.
     */
    private class AgreementSpan extends ClickableSpan {

        String url;

        AgreementSpan(String url) {
            this.url = url;
        }

        @Override
        public void onClick(@NonNull View widget) {
            Intent intent = new Intent(LoginActivity.this, WebActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    /**
     * Response handling for authenticate; it relies on the username and password fields still
     * holding the submitted values.
     */
    private class LoginCallback extends ApiCallback {

        @Override
        public void onStart() {
            super.onStart();
            loggingIn = false;
            updateLoginButtonState();
            loginBtn.setText(R.string.user_login);
        }

        @Override
        public void onResult(Object result) {
            onAuthSuccess((AuthData) result);
        }

        /**
         * Order on success: track the login, store the credentials and auth data, request a
         * channel refresh, refresh maintenance state with the application context, send the login
         * record, then start the main screens and finish this one.
         */
        public void onAuthSuccess(AuthData data) {
            super.onResult(data);
            LoginTracker.trackLogin(LoginActivity.this);
            SessionPrefs.saveLogin(LoginActivity.this, username, password, data);
            SessionPrefs.requestChannelRefresh(LoginActivity.this);
            MaintenanceUtils.refreshMaintenance(getApplicationContext());
            requestUserInfo();
            startActivities(MainIntents.build(LoginActivity.this));
            finish();
        }

        @Override
        public void onError(Exception error) {
            super.onError(error);
            // IOException and its subclasses go to handleRequestException for network-specific
            // texts; any other exception shows its own message.
            if (error instanceof IOException) {
                handleRequestException(error);
            } else {
                showLoginFailedDialog(error.getMessage());
            }
        }

        @Override
        public void onFailure(int errorCode, String errorMessage) {
            super.onFailure(errorCode, errorMessage);
            showLoginFailedDialog(errorMessage);
        }

    }

    /**
     * Acts only when the autoLogin extra is true and no login is pending; it fills both fields,
     * ticks the agreement box and calls startLogin directly, without the InputValidator check that
     * a button click runs.
     */
    void handleAutoLoginIntent(Intent intent) {
        if (!loggingIn && intent.getBooleanExtra("autoLogin", false)) {
            username = intent.getStringExtra("username");
            password = intent.getStringExtra("password");
            loginTVUsername.setText(username);
            loginTVPassword.setText(password);
            loginCB.setChecked(true);
            startLogin();
        }
    }

    /**
     * Sends a login record for the current username and ignores the response; with a null or empty
     * username nothing is sent.
     */
    private void requestUserInfo() {
        if (TextUtils.isEmpty(username)) {
            return;
        }

        new UserApi().recordLogin(username)
                .enqueue(new ApiCallback() {
                    // keep empty
                });
    }

    /**
     * Maps an exception to a dialog text: fixed texts for timeout, unknown host and SSL failures,
     * otherwise the exception's own message, and a generic text when that is null or empty. For
     * example, a SocketTimeoutException yields the timeout text even if it carries a message.
     */
    private String getErrorMessage(Exception error) {
        if (error instanceof SocketTimeoutException) {
            return "登录请求超时，请稍后重试";
        }
        if (error instanceof UnknownHostException) {
            return getString(R.string.selected_copy_network_message);
        }
        if (error instanceof SSLException) {
            return "登录服务连接失败，请稍后重试";
        }
        String message = error.getMessage();
        if (!TextUtils.isEmpty(message)) {
            return message;
        }
        return "登录请求失败，请稍后重试";
    }

    private void showLoginFailedDialog(String message) {
        // Non-empty messages go through MessageTranslator.translateLoginMessage; null or empty
        // ones get a fixed failure text.
        String showMessage = TextUtils.isEmpty(message)
                ? "登录失败，请稍后重试" : MessageTranslator.translateLoginMessage(message);
        new CustomDialog.Builder(this)
                .setMessage(showMessage)
                .setTitle(getString(R.string.auth_failed_title))
                .setNegativeButton(R.string.btn_i_know, (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    private void showNetworkErrorDialog() {
        new CustomDialog.Builder(this)
                .setMessage(R.string.selected_copy_network_message)
                .setTitle(R.string.network_not_ready_title)
                .setNegativeButton(R.string.btn_i_know, (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    private void handleRequestException(Exception error) {
        // With no active network, or when the host could not be resolved, the network dialog is
        // shown instead; otherwise getErrorMessage picks the text. For example, a timeout while
        // online shows the timeout text in the login-failed dialog.
        if (!Application.hasActiveNetwork(this) || error instanceof UnknownHostException) {
            showNetworkErrorDialog();
            return;
        }
        showLoginFailedDialog(getErrorMessage(error));
    }

    private void startLogin() {
        if (loggingIn) {
            return;
        }
        // The flag is set and the button disabled before the request is enqueued, so a second tap
        // is ignored.
        loggingIn = true;
        updateLoginButtonState();
        loginBtn.setText(R.string.btn_logining);

        new UserApi().authenticate(username, password)
                .lifecycle(this)
                .enqueue(new LoginCallback());
    }

    private void updateClearButton() {
        if (etEditClear == null) {
            return;
        }
        // INVISIBLE rather than GONE keeps the icon's space in the layout while the username is
        // empty.
        etEditClear.setVisibility(loginTVUsername.getText().length() > 0
                ? View.VISIBLE : View.INVISIBLE);
    }

    private void updateLoginButtonState() {
        // The enabled state depends only on loggingIn, not on whether the fields are filled; empty
        // input is rejected by InputValidator on click instead.
        loginBtn.setEnabled(!loggingIn);
    }

}
