/*
 * An account-deletion screen that loads the user's deletion state from the server, lets the user
 * submit a deletion request once the agreement box is ticked, and lets them revoke a pending
 * request. deleteStatus and disableConnect come from the user-info response. Together with the
 * checkbox they decide whether the delete button is enabled and whether the pending-request card
 * and revoke button show. Each server call opens a loading dialog, hides it in every callback, and
 * reports through a CustomDialog. A successful submit or revoke calls loadStatus again once the
 * success dialog is closed. A type 0 submission may come back asking for a type 1 confirmation.
 */
package com.galsatro.app.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.galsatro.app.R;
import com.galsatro.app.api.UserApi;
import com.galsatro.app.components.CustomDialog;
import com.galsatro.app.data.DeleteAccountData;
import com.galsatro.app.data.UserData;

import unnamed.StatusBarUtils;
import unnamed.LoadingDialogFactory;
import unnamed.ApiCallback;

/**
 * 账号注销页
 */
public class DeleteAccountActivity extends AppCompatActivity {

    public CardView statusCard;
    public TextView deleteStatusText;
    public TextView userStatusText;
    public TextView agreementText;
    public CheckBox agreementCheck;
    public Button deleteButton;
    public Button cancelButton;

    /**
     * At most one loading dialog is referenced at a time; showLoading replaces it and hideLoading
     * dismisses it.
     */
    public Dialog loadingDialog;

    /**
     * Any value above 0 means a deletion request is pending; it stays 0 until loadStatus succeeds.
     */
    public int deleteStatus = 0;
    /**
     * A value of 1 blocks deletion, both in the button state and in confirmDelete.
     */
    public int disableConnect = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBarColor(this, R.color.setting_background);
        setContentView(R.layout.activity_delete_account);
        initViews();
        loadStatus();
    }

    private void initViews() {
        ImageView back = findViewById(R.id.btn_back);
        back.setOnClickListener(v -> finish());

        statusCard = findViewById(R.id.card_delete_status);
        deleteStatusText = findViewById(R.id.tv_delete_status);
        userStatusText = findViewById(R.id.tv_user_status);

        agreementCheck = findViewById(R.id.cb_delete_agreement);
        agreementText = findViewById(R.id.tv_delete_agreement);
        deleteButton = findViewById(R.id.btn_delete_account);
        cancelButton = findViewById(R.id.btn_cancel_delete);

        // Stays disabled until updateDeleteButton runs after the checkbox changes or the status
        // loads.
        deleteButton.setEnabled(false);
        deleteButton.setOnClickListener(v -> confirmDelete());
        cancelButton.setOnClickListener(v -> showRevokeDialog());

        agreementCheck.setOnCheckedChangeListener((buttonView, isChecked) -> updateDeleteButton());
        agreementText.setOnClickListener(v -> openAgreement());
    }

    public final void loadStatus() {
        showLoading("正在加载…");
        new UserApi().getUserInfo()
                .bind(this)
                .enqueue(new ApiCallback<UserData>() {
                    @Override
                    public void onError(Exception e) {
                        hideLoading();
                        showAlert("网络异常，请稍后重试");
                    }

                    @Override
                    public void onFailure(int i, String message) {
                        hideLoading();
                        showAlert(valueOrDefault(message, "加载失败，请稍后重试"));
                    }

                    @Override
                    public void onSuccess(UserData data, String message) {
                        hideLoading();
                        // A null body is treated as an ordinary account with no pending request
                        // and no block.
                        if (data != null) {
                            deleteStatus = data.getIsDelete();
                            disableConnect = data.getDisableConnect();
                        } else {
                            deleteStatus = 0;
                            disableConnect = 0;
                        }
                        updateStatusViews();
                    }
                });
    }

    /**
     * Re-checks the agreement and the block before showing the first confirmation, which always
     * uses type 0.
     */
    public final void confirmDelete() {
        if (!agreementCheck.isChecked()) {
            showAlert("请勾选协议");
            return;
        }
        if (disableConnect == 1) {
            showCannotDelete();
            return;
        }
        showDeleteConfirm(0);
    }

    public final void submitDeletion(int type) {
        showLoading("正在提交…");
        new UserApi().deleteAccount(type)
                .bind(this)
                .enqueue(new ApiCallback<DeleteAccountData>() {
                    @Override
                    public void onError(Exception e) {
                        hideLoading();
                        showAlert("网络异常，请稍后重试");
                    }

                    @Override
                    public void onFailure(int i, String message) {
                        hideLoading();
                        String msg = valueOrDefault(message, "操作失败，请稍后重试");
                        // The trimmed server message is compared with the exact text
                        // showCannotDelete displays, so that one refusal gets the dedicated dialog
                        // instead of a generic alert.
                        if ("当前无法注销，请联系客服。".equals(msg)) {
                            showCannotDelete();
                        } else {
                            showAlert(msg);
                        }
                    }

                    @Override
                    public void onSuccess(DeleteAccountData data, String message) {
                        hideLoading();
                        // The server asks for a second confirmation when the account still has time left
                        if (type == 0 && data != null && data.getTips() != null && data.getTips() == 1) {
                            // The confirmation resubmits with type 1. Because the check above
                            // needs type 0, a type 1 reply always falls through to the success
                            // dialog and cannot loop.
                            showDeleteConfirm(1);
                            return;
                        }
                        // Reloading runs only when the success dialog's button is pressed, so the
                        // status views refresh after the user acknowledges.
                        showSuccess(normalizeMessage(message), DeleteAccountActivity.this::loadStatus);
                    }
                });
    }

    public final void revokeDeletion() {
        showLoading("正在处理…");
        new UserApi().undeleteAccount()
                .bind(this)
                .enqueue(new ApiCallback<Object>() {
                    @Override
                    public void onError(Exception e) {
                        hideLoading();
                        showAlert("网络异常，请稍后重试");
                    }

                    @Override
                    public void onFailure(int i, String message) {
                        hideLoading();
                        showAlert(valueOrDefault(message, "操作失败，请稍后重试"));
                    }

                    @Override
                    public void onSuccess(Object data, String message) {
                        hideLoading();
                        showSuccess(normalizeMessage(message), DeleteAccountActivity.this::loadStatus);
                    }
                });
    }

    public final void openAgreement() {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("url", unnamed.ApiUrls.h5Url("page/delete_agreement"));
        startActivity(intent);
    }

    /**
     * The dismiss-only button is passed as the positive one and the confirming button as the
     * negative one; only the negative button calls revokeDeletion.
     */
    public final void showRevokeDialog() {
        new CustomDialog.Builder(this)
                .setTitle("撤销注销")
                .setMessage("是否撤销申请，恢复账户使用")
                .setPositiveButton("取消", (dialog, which) -> dialog.dismiss())
                .setNegativeButton("确定", (dialog, which) -> {
                    dialog.dismiss();
                    revokeDeletion();
                })
                .create()
                .show();
    }

    /**
     * Shows a single close button with the cancel button hidden.
     */
    public final void showCannotDelete() {
        new CustomDialog.Builder(this)
                .setTitle("无法注销")
                .setMessage("当前无法注销，请联系客服。")
                .setNegativeButton("关闭", (dialog, which) -> dialog.dismiss())
                .setCancelVisibility(View.GONE)
                .create()
                .show();
    }

    /**
     * Type 0 asks a plain question, and type 1 warns that the remaining time will be lost.
     * Confirming submits with the same type that was passed in.
     */
    public final void showDeleteConfirm(int type) {
        String message = type == 0
                ? "确定要注销账号吗？"
                : "账号还有剩余时间。若有可退款订单，请先退款；继续注销后，剩余时间将无法恢复。";
        new CustomDialog.Builder(this)
                .setTitle("账号注销")
                .setMessage(message)
                .setPositiveButton("取消", (dialog, which) -> dialog.dismiss())
                .setNegativeButton("确定", (dialog, which) -> {
                    dialog.dismiss();
                    submitDeletion(type);
                })
                .create()
                .show();
    }

    /**
     * The runnable is optional and runs only after the dialog is dismissed by its button.
     */
    public final void showSuccess(String message, Runnable runnable) {
        new CustomDialog.Builder(this)
                .setTitle("操作成功")
                .setMessage(message)
                .setNegativeButton("确定", (dialog, which) -> {
                    dialog.dismiss();
                    if (runnable != null) {
                        runnable.run();
                    }
                })
                .setCancelVisibility(View.GONE)
                .create()
                .show();
    }

    private void showAlert(String message) {
        new CustomDialog.Builder(this)
                .setTitle("提示")
                .setMessage(message)
                .setNegativeButton("确定", (dialog, which) -> dialog.dismiss())
                .setCancelVisibility(View.GONE)
                .create()
                .show();
    }

    public final void updateStatusViews() {
        // Any positive status counts as pending; 0 or a negative value counts as not deleting.
        boolean isDeleting = deleteStatus > 0;
        userStatusText.setText(isDeleting ? "已申请注销账号" : "未注销");
        if (isDeleting) {
            statusCard.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            deleteStatusText.setText("你已提交注销申请，可点击下方“撤销注销申请”恢复账号。");
        } else {
            statusCard.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            deleteStatusText.setText("");
        }
        // Recomputed here because the loaded status can flip the button even when the checkbox has
        // not changed.
        updateDeleteButton();
    }

    public final void updateDeleteButton() {
        // All three must hold. For example, status 0, block 0 and a ticked box enable the button,
        // while a pending status or disableConnect 1 disables it whatever the checkbox says.
        boolean enabled = deleteStatus == 0 && disableConnect != 1 && agreementCheck.isChecked();
        deleteButton.setEnabled(enabled);
    }

    private String normalizeMessage(String message) {
        String safe = valueOrDefault(message, "操作成功");
        // A literal "success" in any letter case is replaced with the localized text; null or
        // blank messages already became that text above.
        if ("success".equalsIgnoreCase(safe)) {
            return "操作成功";
        }
        return safe;
    }

    private String valueOrDefault(String value, String defaultValue) {
        // isEmpty also catches null before trim is called. A whitespace-only value falls back to
        // the default, and " ok " comes back as "ok".
        if (!TextUtils.isEmpty(value) && !value.trim().isEmpty()) {
            return value.trim();
        }
        return defaultValue;
    }

    private void showLoading(String message) {
        // A new dialog is built on each call so it shows the given message.
        hideLoading();
        loadingDialog = LoadingDialogFactory.create(this, message);
        loadingDialog.show();
    }

    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses any open loading dialog so it is not left attached to the destroyed activity's
        // window.
        hideLoading();
    }
}
