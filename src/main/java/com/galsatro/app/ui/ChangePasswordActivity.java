/*
 * Lets a signed-in user change the password: two inputs with visibility toggles feed submitChange,
 * which trims and validates them, then sends the change with device info while a loading dialog
 * shows. The submitting flag and disabled button block repeat taps until the request completes.
 * Success shows a dialog that can only be left by logging out and restarting at the login screen
 * on a fresh task, while failures show a dismissible error with the server message or a fallback.
 */
package com.galsatro.app.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.galsatro.app.R;
import com.galsatro.app.api.UserApi;
import com.galsatro.app.components.CustomDialog;
import com.galsatro.app.ui.register.LoginActivity;

import unnamed.ApiCallback;
import unnamed.LoadingDialogFactory;
import unnamed.InputValidator;
import unnamed.SessionPrefs;
import unnamed.StatusBarUtils;

public class ChangePasswordActivity extends AppCompatActivity {

    public EditText oldPasswordInput;
    public EditText newPasswordInput;
    public ToggleButton oldPasswordToggle;
    public ToggleButton newPasswordToggle;
    public Button submitButton;
    /**
     * True from a passed validation until the request's onComplete, and read only by submitChange
     * as a re-entry guard.
     */
    public boolean submitting;
    /**
     * Created lazily on the first showLoading and reused for later submits.
     */
    public Dialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBarColor(this, R.color.setting_background);
        setContentView(R.layout.activity_change_password);
        bindViews();
        bindListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes a still-showing loading dialog so it does not outlive the activity window.
        dismissLoading();
    }

    private void bindViews() {
        ImageView backView = findViewById(R.id.btn_back);
        backView.setOnClickListener(v -> finish());
        oldPasswordInput = findViewById(R.id.et_old_password);
        newPasswordInput = findViewById(R.id.et_new_password);
        oldPasswordToggle = findViewById(R.id.tg_old_pwd);
        newPasswordToggle = findViewById(R.id.tg_new_pwd);
        submitButton = findViewById(R.id.btn_change_password);
    }

    public final void bindListeners() {
        oldPasswordToggle.setOnCheckedChangeListener((buttonView, isChecked) ->
                togglePasswordVisibility(oldPasswordInput, isChecked));
        newPasswordToggle.setOnCheckedChangeListener((buttonView, isChecked) ->
                togglePasswordVisibility(newPasswordInput, isChecked));
        submitButton.setOnClickListener(v -> submitChange());
    }

    /**
     * Changing the transformation method can move the cursor, so the selection end is saved and
     * restored; with the cursor after the 5th of 8 characters it stays at 5 after toggling.
     */
    public final void togglePasswordVisibility(EditText input, boolean showPlain) {
        int selectionEnd = input.getSelectionEnd();
        if (showPlain) {
            input.setTransformationMethod(android.text.method.HideReturnsTransformationMethod.getInstance());
        } else {
            input.setTransformationMethod(android.text.method.PasswordTransformationMethod.getInstance());
        }
        input.setSelection(selectionEnd);
    }

    public final void submitChange() {
        if (submitting) {
            return;
        }
        // Both values are trimmed before validation and sending, so surrounding spaces are never
        // part of either password.
        String oldPassword = oldPasswordInput.getText().toString().trim();
        String newPassword = newPasswordInput.getText().toString().trim();

        String validationError = InputValidator.validatePasswordChange(oldPassword, newPassword);
        if (InputValidator.hasError(this, validationError)) {
            return;
        }

        // Flag, button and loading dialog are set before enqueueing so a second tap during the
        // request returns at the guard.
        submitting = true;
        submitButton.setEnabled(false);
        showLoading();

        new UserApi()
                .changePassword(oldPassword, newPassword)
                .addDeviceInfo(this)
                .enqueue(new ApiCallback() {
                    @Override
                    public void onSuccessWithMessage(Object data, String msg) {
                        dismissLoading();
                        showSuccessDialog(resolveSuccessMessage(msg));
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        dismissLoading();
                        showErrorDialog(messageOrDefault(msg, "修改失败，请稍后重试"));
                    }

                    @Override
                    public void onError(Exception e) {
                        dismissLoading();
                        showErrorDialog("网络异常，请稍后重试。");
                    }

                    @Override
                    public void onComplete() {
                        // The guard and button are reset only here, not in the outcome handlers,
                        // so they stay locked until the call finishes.
                        super.onComplete();
                        submitting = false;
                        submitButton.setEnabled(true);
                    }

                });
    }

    /**
     * Falls back when the message is blank and also replaces a bare success word: " Success "
     * trims to "Success", matches ignoring case and yields the relogin prompt, while "Done" is
     * returned as is.
     */
    public final String resolveSuccessMessage(String msg) {
        String baseMessage = messageOrDefault(msg, "密码已修改，请重新登录");
        if ("success".equalsIgnoreCase(baseMessage)) {
            return "密码已修改，请重新登录";
        }
        return baseMessage;
    }

    /**
     * Null, empty and all-space messages give the fallback, while "  bad  " returns "bad".
     */
    public final String messageOrDefault(String msg, String fallback) {
        if (!TextUtils.isEmpty(msg)) {
            String trimmed = msg.trim();
            if (!trimmed.isEmpty()) {
                return trimmed;
            }
        }
        return fallback;
    }

    public final void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialogFactory.create(this, "正在修改密码…");
        }
        loadingDialog.show();
    }

    public final void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public final void showSuccessDialog(String message) {
        // The dialog cannot be cancelled by touch or back, so the relogin button is the only exit.
        new CustomDialog.Builder(this)
                .setTitle("修改成功")
                .setMessage(message)
                .setCanceledOnTouchOutside(false)
                .setCancelable(false)
                .setNegativeButton("重新登录", (dialog, which) -> {
                    dialog.dismiss();
                    // Session data is cleared before the login screen starts, and the new-task
                    // plus clear-task flags remove every existing activity so no screen from the
                    // old session can be returned to.
                    SessionPrefs.logout(this);
                    Intent intent = new Intent(this, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                })
                .setCancelVisibility(View.GONE)
                .create()
                .show();
    }

    public final void showErrorDialog(String message) {
        // Unlike the success dialog this one keeps the default cancel behaviour and leaves the
        // user on the form to retry.
        new CustomDialog.Builder(this)
                .setTitle("修改失败")
                .setMessage(message)
                .setNegativeButton("确定", (dialog, which) -> dialog.dismiss())
                .setCancelVisibility(View.GONE)
                .create()
                .show();
    }
}
