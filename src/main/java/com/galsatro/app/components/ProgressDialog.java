/*
 * Wraps a non-cancelable CustomDialog built from a progress layout and keeps references to its bar
 * and two tip text views so callers can update them while it shows. The constructor creates the
 * dialog once; show, hide and dismiss forward to it.
 */
package com.galsatro.app.components;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galsatro.app.R;

public class ProgressDialog {

    private TextView tvTipsLeft;
    private TextView tvTipsRight;
    private ProgressBar progressBar;
    private CustomDialog customDialog;


    /**
     * Views are looked up right after create, so the layout must contain pbProgress and both tip
     * ids, or the setters below fail.
     */
    public ProgressDialog(Context context) {
        CustomDialog.Builder builder = new CustomDialog.Builder(context);
        builder.setTitle("正在更新")
                .setContentView(R.layout.layout_progress_dialog)
                .setCancelable(false)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        customDialog = builder.create();
        progressBar = customDialog.findViewById(R.id.pbProgress);
        tvTipsLeft = customDialog.findViewById(R.id.progress_tips_left);
        tvTipsRight = customDialog.findViewById(R.id.progress_tips_right);
    }


    public void dismiss(){
        customDialog.dismiss();
    }
    /**
     * Unlike dismiss, hide keeps the dialog for a later show.
     */
    public void hide(){
        customDialog.hide();
    }

    public void setLeftText(String leftText) {
        this.tvTipsLeft.setText(leftText);
    }

    public void setMax(int max){
        this.progressBar.setMax(max);
    }

    /**
     * From API 24 the bar animates to the new value; older versions only set it directly. Progress
     * is relative to setMax: after setMax(200), setProgress(50) fills a quarter.
     */
    public void setProgress(int progress){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.progressBar.setProgress(progress, true);
        } else {
            this.progressBar.setProgress(progress);
        }
    }

    public void setRightText(String rightText) {
        this.tvTipsRight.setText(rightText);
    }

    public void show(){
        customDialog.show();
    }
}
