/*
 * Wraps a page's content in a vertical container with an error overlay and a loading overlay. Each
 * overlay is inflated from a layout that XML attributes can replace, and both are added as the
 * first children. setPageState switches which overlay is visible; NORMAL hides both, and the
 * content views are never hidden by this class. Entering LOADING starts an endless rotation of one
 * loading image once layout is done. Leaving LOADING stops it. The error page's retry button
 * forwards taps to OnTrgAgainListener.
 */
package com.galsatro.app.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.galsatro.app.R;

public class StatePage extends LinearLayout {
    /**
     * Maps to NORMAL in the constructor's switch below.
     */
    private static final int DEFAULT_STATE = 3;
    private final View loadingPage;
    private final View errPage;
    private final Context context;
    /**
     * Starts as NORMAL, so the default setPageState(NORMAL) call in the constructor returns at
     * once; the overlays are already GONE.
     */
    private PageState pageState = PageState.NORMAL;
    private OnTrgAgainListener onTrgAgainListener;
    private final ImageView ivLoadingAnimate1;
    private final ImageView ivLoadingAnimate2;
    private final TextView tvErrorTitle;
    private final TextView tvErrorTips;
    private final ImageView ivErrorIcon;

    public StatePage(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StatePage(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // Obtained even when attrs is null and recycled at the end of the constructor.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.StatePage);
        int errLayoutId = R.layout.layout_state_error_page;
        int loadingLayoutId = R.layout.layout_state_loading_page;
        int defaultStatePage = DEFAULT_STATE; // 默认显示普通页面
        if (attrs != null) {
            errLayoutId = array.getResourceId(R.styleable.StatePage_stateErrorLayout, errLayoutId);
            loadingLayoutId = array.getResourceId(R.styleable.StatePage_stateLoadingLayout, loadingLayoutId);
            defaultStatePage = array.getInteger(R.styleable.StatePage_defaultStatePage, defaultStatePage);
        }

        // Inflated without attaching so each page can be hidden first and then inserted at a
        // chosen index.
        errPage = LayoutInflater.from(context).inflate(errLayoutId, this, false);
        loadingPage = LayoutInflater.from(context).inflate(loadingLayoutId, this, false);
        Button btnTryAgain = errPage.findViewById(R.id.btnTryAgain);
        btnTryAgain.setOnClickListener(v -> {
            if (onTrgAgainListener != null) {
                onTrgAgainListener.onTryAgain();
            }
        });
        ivErrorIcon = errPage.findViewById(R.id.ivErrorIcon);
        tvErrorTitle = errPage.findViewById(R.id.tvErrorTitle);
        tvErrorTips = errPage.findViewById(R.id.tvErrorTips);

        ivLoadingAnimate1 = loadingPage.findViewById(R.id.ivLoadingAnimate1);
        ivLoadingAnimate2 = loadingPage.findViewById(R.id.ivLoadingAnimate2);
        errPage.setVisibility(GONE);
        loadingPage.setVisibility(GONE);
        addView(errPage, 0);
        // Added at index 0 after errPage, so the order becomes loading page, error page, then any
        // XML children.
        addView(loadingPage, 0);
        // 按属性设置初始页面状态
        switch (defaultStatePage) {
            // Values other than 1, 2 and 3 match no case and leave the page NORMAL with both
            // overlays hidden.
            case 1: {
                setPageState(PageState.ERROR);
                break;
            }
            case 2: {
                setPageState(PageState.LOADING);
                break;
            }
            case 3: {
                setPageState(PageState.NORMAL);
            }
        }
        array.recycle();
    }

    public void setDefaultTips() {
        ivErrorIcon.setImageResource(R.drawable.no_network);
        tvErrorTitle.setText(R.string.tv_error_title);
        tvErrorTips.setText(R.string.tv_error_tips);
    }

    public void setErrorTips(String errTips) {
        // Keeps the default title and no-network icon and replaces only the tip text.
        setErrorTips(context.getString(R.string.tv_error_title), errTips, R.drawable.no_network);
    }

    public void setErrorTips(String title, String errTips, int iconResId) {
        tvErrorTips.setText(errTips);
        tvErrorTitle.setText(title);
        ivErrorIcon.setImageResource(iconResId);
    }

    public void setOnTrgAgainListener(OnTrgAgainListener onTrgAgainListener) {
        this.onTrgAgainListener = onTrgAgainListener;
    }

    public void setPageState(PageState pageState) {
        // A repeat call with the current state does nothing, so a second LOADING does not restart
        // the rotation.
        if (this.pageState != pageState) {
            if (this.pageState == PageState.LOADING) {
                // Leaving LOADING stops the rotation before the new overlay is shown.
                ivLoadingAnimate2.clearAnimation();
            }
            switch (pageState) {
                case LOADING:
                    errPage.setVisibility(GONE);
                    loadingPage.setVisibility(VISIBLE);
                    // Posted so the child positions and sizes used below are read after layout.
                    // The guard skips the work if the state changed before the runnable ran.
                    post(() -> {
                        if (this.pageState != PageState.LOADING) {
                            return;
                        }
                        //child1从左边框向右偏移的距离，加上child1宽度的一半
                        float childOneDrift = (float) ivLoadingAnimate1.getLeft() + ((float) ivLoadingAnimate1.getWidth() / 2);
                        float childTwoDrift = (float) ivLoadingAnimate2.getLeft();
                        //所以旋转的中心x坐标就是它们相差的值
                        float centerX = -(childTwoDrift - childOneDrift);
                        //y坐标取child2视图高度的一半
                        float centerY = (float) ivLoadingAnimate2.getHeight() / 2;
                        Animation animation = new RotateAnimation(0f, 360f, centerX, centerY);
                        // One full turn per second, repeated forever, easing in and out on each
                        // turn.
                        animation.setDuration(1000);
                        animation.setRepeatMode(Animation.RESTART);
                        animation.setRepeatCount(Animation.INFINITE);
                        animation.setInterpolator(new AccelerateDecelerateInterpolator());
                        ivLoadingAnimate2.startAnimation(animation);
                    });
                    break;
                case ERROR:
                    errPage.setVisibility(VISIBLE);
                    loadingPage.setVisibility(GONE);
                    break;
                case NORMAL:
                    errPage.setVisibility(GONE);
                    loadingPage.setVisibility(GONE);
                    break;
            }
            // Stored after the switch but before the posted runnable runs, so its guard sees
            // LOADING.
            this.pageState = pageState;
        }

    }

    public enum PageState {
        LOADING, //加载中页面
        ERROR,  //错误页面
        NORMAL  // 普通页面

    }

    public interface OnTrgAgainListener {
        /**
         * 重试
         */
        void onTryAgain();
    }

    public void setRetryButtonText(CharSequence string) {
        // The button is looked up again on each call instead of being cached; as a Button it is
        // also a TextView.
        TextView retry = errPage.findViewById(R.id.btnTryAgain);
        retry.setText(string);
    }
}
