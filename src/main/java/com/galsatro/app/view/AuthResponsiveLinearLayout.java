/*
 * Limits the measured width of a LinearLayout to a dimension resource whenever the parent offers
 * more room, and otherwise measures it normally.
 */
package com.galsatro.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.galsatro.app.R;

/**
 * 将认证页面的内容宽度限制在 auth_content_max_width 以内。
 */
public class AuthResponsiveLinearLayout extends LinearLayout {

    public AuthResponsiveLinearLayout(Context context) {
        super(context);
    }

    public AuthResponsiveLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AuthResponsiveLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Read on every measure pass, so the resource value for the current configuration is used.
        int maxWidth = getResources().getDimensionPixelSize(R.dimen.auth_content_max_width);
        int specMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int availableWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        // UNSPECIFIED specs and a non-positive maximum pass through unchanged. For example,
        // AT_MOST 1200 px with a 600 px maximum becomes EXACTLY 600, while AT_MOST 500 is left
        // alone.
        if (maxWidth > 0 && (specMode == View.MeasureSpec.EXACTLY || specMode == View.MeasureSpec.AT_MOST)
                && availableWidth > maxWidth) {
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
