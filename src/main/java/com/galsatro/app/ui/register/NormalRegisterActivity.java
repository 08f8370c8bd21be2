/*
 * Runs the sign-up screen: a username, a password typed twice and the agreement checkbox are
 * checked by InputValidator, then sent through UserApi.registerWithType with the type "fast". The
 * registering flag and the disabled button stop a second request from being sent while one is
 * pending. After a successful sign-up it opens LoginActivity with the username, password and
 * autoLogin extras, so that screen logs in at once, and then closes itself. Server failures and
 * exceptions each get their own dialog.
 */
package com.galsatro.app.ui.register;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.galsatro.app.R;
import com.galsatro.app.api.UserApi;
import com.galsatro.app.components.CustomDialog;
import com.galsatro.app.data.UserRegistered;
import com.galsatro.app.ui.WebActivity;

import unnamed.ApiCallback;
import unnamed.InputValidator;
import unnamed.WindowEdgeToEdge;

public class NormalRegisterActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText loginTVUser;
    private EditText loginTVPwd;
    private EditText loginTVPwd2;

    private Button signUp;

    /**
     * Values read at submit time; the callback forwards username and password to the login screen.
     */
    String username;
    String password;
    String passwordAgain;
    private CheckBox loginCB;
    private TextView loginCBAgreement;
    /**
     * True while a registration request is pending; onClick returns early when it is set.
     */
    private boolean registering;

    /**
     * Must run after setContentView, because it looks up views in the inflated layout.
     */
    protected void initViews() {

        loginTVUser = findViewById(R.id.etUsername);
        loginTVPwd = findViewById(R.id.etPassword);
        loginTVPwd2 = findViewById(R.id.etRePassword);

        signUp = findViewById(R.id.btnRegister);
        signUp.setOnClickListener(this);
        LinearLayout ll_back = findViewById(R.id.ll_title_bar);
        // A tap anywhere in the title bar closes this screen.
        ll_back.setOnClickListener(v -> finish());

        loginCBAgreement = findViewById(R.id.tvLoginAgree);
        loginCB = findViewById(R.id.cbLoginAgree);

        // Same agreement text as the login screen apart from its register prefix;
        // LinkMovementMethod makes the span taps work, and long presses on the text are consumed.
        loginCBAgreement.setText(R.string.register_tips_prefix);

        SpannableString spanString = new SpannableString(getString(R.string.TOU));
        spanString.setSpan(new AgreementSpan(unnamed.ApiUrls.h5Url("page/tou1")),
                0, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        loginCBAgreement.append(spanString);

        loginCBAgreement.append(getString(R.string.login_tips_and));

        spanString = new SpannableString(getString(R.string.privacy_policy));
        spanString.setSpan(new AgreementSpan(unnamed.ApiUrls.h5Url("page/privacy_policy3")),
                0, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        loginCBAgreement.append(spanString);
        loginCBAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        loginCBAgreement.setOnLongClickListener(v -> true);

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnRegister) {
            if (registering) {
                return;
            }
            // Only the username is trimmed, so leading or trailing spaces in either password reach
            // the validator and the server unchanged.
            username = loginTVUser.getText().toString().trim();
            password = loginTVPwd.getText().toString();
            passwordAgain = loginTVPwd2.getText().toString();
            // InputValidator receives both passwords and the checkbox state; a true result leaves
            // the request unsent.
            if (InputValidator.hasError(this, InputValidator.registerRules(
                    username, password, passwordAgain, loginCB.isChecked()))) {
                return;
            }
            registering = true;
            signUp.setEnabled(false);
            new UserApi().registerWithType(username, password, "fast")
                    .lifecycle(this)
                    .enqueue(new ApiCallback() {
                        @Override
                        public void onStart() {
                            super.onStart();
                            registering = false;
                            signUp.setEnabled(true);
                        }

                        @Override
                        public void onResult(Object result) {
                            // Cast to UserRegistered; the credentials forwarded afterwards are the
                            // ones typed here, not values from the result.
                            navigateToLogin((UserRegistered) result);
                        }

                        private void navigateToLogin(UserRegistered data) {
                            super.onResult(data);
                            // These extras match what LoginActivity.handleAutoLoginIntent reads,
                            // so the login screen fills its fields and logs in without a tap.
                            Intent intent = new Intent(NormalRegisterActivity.this, LoginActivity.class);
                            intent.putExtra("username", username);
                            intent.putExtra("password", password);
                            intent.putExtra("autoLogin", true);
                            startActivity(intent);
                            finish();
                        }

                        @Override
                        public void onFailure(int errorCode, String errorMessage) {
                            super.onFailure(errorCode, errorMessage);
                            // A server failure shows the returned message in a plain alert titled
                            // with a fixed failure text.
                            CustomDialog.alert(NormalRegisterActivity.this, "注册失败", errorMessage);
                        }

                        @Override
                        public void onError(Exception error) {
                            super.onError(error);
                            new CustomDialog.Builder(NormalRegisterActivity.this)
                                    .setMessage(R.string.selected_copy_network_message)
                                    .setTitle(R.string.selected_copy_network_title)
                                    .setNegativeButton(R.string.btn_i_know, (dialog, which) -> dialog.dismiss())
                                    .create()
                                    .show();
                        }
                    });

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_normal_register);
        WindowEdgeToEdge.applyEdgeToEdge(this);
        initViews();
    }

    /**
     * Same link behaviour as on the login screen: opens its URL in WebActivity and is drawn
     * without an underline.
     */
    private class AgreementSpan extends ClickableSpan {

        String url;

        AgreementSpan(String url) {
            this.url = url;
        }

        @Override
        public void onClick(@NonNull View widget) {
            Intent intent = new Intent(NormalRegisterActivity.this, WebActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

}
