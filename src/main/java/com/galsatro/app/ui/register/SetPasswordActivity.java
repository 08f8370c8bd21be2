/*
 * Runs the second registration step: it reads the phone, SMS code and optional e and l values
 * passed by RegisterActivity, and asks the user for a password. After the password passes
 * validation, registerAccount is called with all five values; on success LoginActivity opens with
 * the phone, the password and autoLogin set, and this screen finishes. A submitting flag and a
 * disabled button block a second request until the first completes, and a toggle switches the
 * password field between masked and plain text.
 */
package com.galsatro.app.ui.register;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.galsatro.app.R;
import com.galsatro.app.api.UserApi;
import com.galsatro.app.components.CustomDialog;
import com.galsatro.app.data.UserRegistered;

import unnamed.InputValidator;
import unnamed.WindowEdgeToEdge;
import unnamed.ApiCallback;

public class SetPasswordActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText passwordInput;
    private Button registerButton;
    private ToggleButton passwordToggle;
    private String phone;
    private String captcha;
    private String password;
    private boolean submitting;

    /**
     * Null when the previous screen left them out; they are passed to registerAccount as they are.
     */
    private String extraE;
    private String extraL;

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnRegister) {
            // Cleared only in onComplete, so taps during a pending registration do nothing.
            if (!this.submitting) {
                // The trimmed value is both validated and sent, and the same value is later handed
                // to the login screen, so leading and trailing spaces never become part of the
                // password.
                this.password = this.passwordInput.getText().toString().trim();
                if (!InputValidator.hasError(this, InputValidator.validatePassword(this.password))) {
                    this.submitting = true;
                    this.registerButton.setEnabled(false);

                    UserApi httpApi = new UserApi();
                    // The phone and code come from the intent unchanged; this screen does not
                    // validate them again.
                    httpApi.registerAccount(this.phone, this.password, this.captcha, this.extraE, this.extraL)
                            .withContext(this) // this为Context
                            .execute(new ApiCallback() {
                                @Override
                                public void onSuccess(Object result) {
                                    UserRegistered data = (UserRegistered) result;
                                    super.onSuccess(data);
                                    // The login screen gets the phone as username plus the new
                                    // password and autoLogin, so the user need not type them
                                    // again.
                                    Intent intent = new Intent(SetPasswordActivity.this, LoginActivity.class);
                                    intent.putExtra("username", phone);
                                    intent.putExtra("password", password);
                                    intent.putExtra("autoLogin", true);
                                    startActivity(intent);
                                    // Finishing removes this screen, so going back from login does
                                    // not return to a completed registration form.
                                    finish();
                                }

                                @Override
                                public void onFailure(int code, String msg) {
                                    super.onFailure(code, msg);
                                    // The server's message is shown in the dialog as received,
                                    // with no translation.
                                    CustomDialog.alert(SetPasswordActivity.this, "注册失败", msg);
                                }

                                @Override
                                public void onError(Exception e) {
                                    super.onError(e);
                                    new CustomDialog.Builder(SetPasswordActivity.this)
                                            .setMessage(R.string.network_not_ready)
                                            .setTitle(R.string.network_not_ready_title)
                                            .setNegativeButton(R.string.btn_i_know, (dialog, which) -> {
                                                dialog.dismiss();
                                            }).create().show();
                                }

                                @Override
                                public void onComplete() {
                                    super.onComplete();
                                    // Also runs after a success, re-enabling the button on a
                                    // screen that is already finishing.
                                    submitting = false;
                                    registerButton.setEnabled(true);
                                }
                            });
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_set_password);
        WindowEdgeToEdge.applyEdgeToEdge(this);

        Intent intent = this.getIntent();
        // getStringExtra returns null for any key the sender did not add.
        this.phone = intent.getStringExtra("phone");
        this.captcha = intent.getStringExtra("captcha");
        this.extraE = intent.getStringExtra("e");
        this.extraL = intent.getStringExtra("l");

        this.passwordInput = this.findViewById(R.id.etPassword);
        this.registerButton = this.findViewById(R.id.btnRegister);

        final Activity activity = this;
        findViewById(R.id.ll_title_bar).setOnClickListener(v -> {
            activity.finish();
        });

        this.passwordToggle = this.findViewById(R.id.tgPwd);
        // Checked shows the characters in plain text; unchecked masks them as dots.
        this.passwordToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                this.passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                this.passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });

        this.registerButton.setOnClickListener(this);
    }
}
