/*
 * A vertical pull-to-refresh container that inflates a header at child index 0, treats the first
 * XML child as the content and an optional second XML child as the bottom view, and acts as a
 * nested-scrolling parent for them. The resting scroll position is mTopViewHeight, which hides the
 * header, and dragging down lowers scrollY to reveal it. Nested pre-scroll moves the layout by
 * half the drag, scrollTo clamps the offset and updates the tip text, and releasing a touch either
 * snaps back or starts a refresh. setRefreshing drives ValueAnimators that slide the header in or
 * out, and inAnimate blocks scroll input while they run.
 */
package com.galsatro.app.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.core.view.NestedScrollingParent2;
import androidx.core.view.NestedScrollingParentHelper;
import androidx.core.view.ViewCompat;
import androidx.dynamicanimation.animation.FlingAnimation;
import androidx.recyclerview.widget.RecyclerView;

import com.galsatro.app.R;
import com.tencent.mm.opensdk.utils.Log;

import unnamed.DisplayUtils;

public class RefreshableView extends LinearLayout implements NestedScrollingParent2 {

  private final NestedScrollingParentHelper mNestedScrollingParentHelper =
      new NestedScrollingParentHelper(this);
  /**
   * Inflated pull header; it is always child 0, so XML children start at index 1.
   */
  private final View mTopView;
  private View mBottomView;
  private View mContentView;
  private static final String TAG = RefreshableView.class.getSimpleName();
  /**
   * Set when the show animation is scheduled and cleared only in the end callback of the hide
   * animation.
   */
  boolean isRefreshing = false;
  int style = 0;
  boolean onPull = false;

  private ImageView ivTriangle;

  private TextView tvRefreshingTips;

  @StringRes private int releaseToRefreshText = R.string.release_to_refresh;
  private OnRefreshingListener mListener;
  /**
   * Starts at 260dp and is replaced by the measured header height in onSizeChanged; it is also the
   * scrollY at which the header is fully hidden.
   */
  private int mTopViewHeight;
  private int mBottomViewHeight;
  private FlingAnimation flingAnimation;
  private OverScroller mScroller;
  /**
   * Stays true from the start of showRefreshingHeader until the hide animation ends, so scroll
   * input is swallowed during a whole refresh.
   */
  private boolean inAnimate = false;
  /**
   * Pull threshold and visible header height while refreshing: at density 3 it is 180px, so with a
   * 780px header a release at scrollY 600 or less triggers a refresh.
   */
  int pullLength;
  private int mGap;
  int startFlingScrollY = 0;

  public RefreshableView(Context context) {
    this(context, null);
  }

  public RefreshableView(Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public RefreshableView(
      Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // Inflated with this as parent but not attached, so it gets LinearLayout params that can be
    // cast to MarginLayoutParams below.
    mTopView = LayoutInflater.from(context).inflate(R.layout.layout_pull_refresh, this, false);
    mTopViewHeight = DisplayUtils.dp2px(context, 260.0F);
    pullLength = DisplayUtils.dp2px(context, 60.0F);
    ViewGroup.MarginLayoutParams topLp = (MarginLayoutParams) mTopView.getLayoutParams();
    topLp.height = mTopViewHeight;
    // Kept hidden until onFinishInflate has scrolled it out of view.
    mTopView.setVisibility(View.GONE);
    setOrientation(VERTICAL);
    addView(mTopView, 0);
    mScroller = new OverScroller(context);
  }


  @Override
  public void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    if (mTopView != null) {
      mTopViewHeight = mTopView.getMeasuredHeight();
    }
    if (mBottomView != null) {
      mBottomViewHeight = mBottomView.getMeasuredHeight();
    }
  }

  /**
   * Marks the view as animating as a side effect; callers add their own update and end listeners.
   */
  private ValueAnimator getRefreshingAnimate(int start, int to) {
    setInAnimate(true);
    ValueAnimator va = new ValueAnimator();
    va.setRepeatCount(0);
    va.setRepeatMode(ValueAnimator.RESTART);
    va.setIntValues(start, to);
    va.setStartDelay(0);
    va.removeAllUpdateListeners();
    return va;
  }

  /**
   * Slides scrollY back to mTopViewHeight in 200ms; at the end it stops the spinner, runs the
   * callback, then clears inAnimate.
   */
  private void hideRefreshingHeader(Runnable endRunnable) {
    tvRefreshingTips.setText(R.string.refreshing_done);
    ValueAnimator refreshingAnimate = getRefreshingAnimate(getScrollY(), mTopViewHeight);
    refreshingAnimate.setDuration(200);
    refreshingAnimate.addUpdateListener(
        animation -> scrollTo(0, (Integer) animation.getAnimatedValue()));
    refreshingAnimate.addListener(
        new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            getIvTriangle(RefreshableView.this).clearAnimation();
            if (endRunnable != null) {
              endRunnable.run();
            }
            setInAnimate(false);
          }
        });
    refreshingAnimate.start();
  }

  /**
   * Slides the header to show exactly pullLength pixels; inAnimate is left true here, so scrolling
   * stays blocked until the header is hidden again.
   */
  private void showRefreshingHeader(Runnable endRunnable) {
    ValueAnimator refreshingAnimate = getRefreshingAnimate(getScrollY(), mTopViewHeight - pullLength);
    refreshingAnimate.setDuration(200);
    refreshingAnimate.addUpdateListener(animation -> {
      scrollTo(0, (int) animation.getAnimatedValue());
    });
    refreshingAnimate.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        getTvRefreshingTips(RefreshableView.this).setText(R.string.refreshing);
        invokeStartRefreshingAnimate(RefreshableView.this);
        if (endRunnable != null) {
          endRunnable.run();
        }
      }
    });
    refreshingAnimate.start();
    tvRefreshingTips.setText(R.string.refreshing);
  }

  public static ImageView getIvTriangle(RefreshableView instance) {
    return instance.ivTriangle;
  }

  public static TextView getTvRefreshingTips(RefreshableView instance) {
    return instance.tvRefreshingTips;
  }

  public static void invokeStartRefreshingAnimate(RefreshableView instance) {
    instance.startRefreshingAnimate();
  }

  /**
   * Spins the arrow about its centre, one turn every 450ms, repeating until hideRefreshingHeader
   * clears it.
   */
  private void startRefreshingAnimate() {
    float pivotX = ivTriangle.getWidth() / 2f;
    float pivotY = ivTriangle.getHeight() / 2f;
    RotateAnimation mRotateAnimation = new RotateAnimation(0f, 360f, pivotX, pivotY);
    mRotateAnimation.setDuration(450);
    mRotateAnimation.setRepeatMode(ValueAnimator.RESTART);
    mRotateAnimation.setRepeatCount(ValueAnimator.INFINITE);
    mRotateAnimation.setInterpolator(new LinearInterpolator());
    ivTriangle.startAnimation(mRotateAnimation);
  }

  public synchronized boolean isInAnimate() {
    return inAnimate;
  }

  public synchronized void setInAnimate(boolean inAnimate) {
    this.inAnimate = inAnimate;
  }

  @Override
  public void computeScroll() {
    super.computeScroll();
  }

  @Override
  public void onFinishInflate() {
    super.onFinishInflate();
    if (getChildCount() > 1) {
      mContentView = getChildAt(1);
    }
    if (getChildCount() > 2) {
      mBottomView = getChildAt(2);
    }
    ivTriangle = mTopView.findViewById(R.id.iv_triangle);
    tvRefreshingTips = mTopView.findViewById(R.id.tv_refreshing_tips);
    mTopView.setVisibility(View.VISIBLE);
    scrollTo(0, mTopViewHeight);
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The first pass gives this view's height; the content is then forced to that full height and
    // everything is measured again, so the content fills the viewport and the header and bottom
    // view lie outside it.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    ViewGroup.LayoutParams layoutParams = mContentView.getLayoutParams();

    layoutParams.height = getMeasuredHeight();
    mContentView.setLayoutParams(layoutParams);
    // 重新测量RecyclerView
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  public int getNestedScrollAxes() {
    Log.e(TAG, "getNestedScrollAxes");
    return mNestedScrollingParentHelper.getNestedScrollAxes();
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent e) {
    // An IllegalArgumentException from the parent class is printed and treated as not
    // intercepting.
    try {
      return super.onInterceptTouchEvent(e);
    } catch (IllegalArgumentException exception) {
      exception.printStackTrace();
    }
    return false;
  }

  @Override
  @SuppressLint("ClickableViewAccessibility")
  public boolean onTouchEvent(MotionEvent e) {
    try {
      return super.onTouchEvent(e);
    } catch (IllegalArgumentException exception) {
      exception.printStackTrace();
    }
    return false;
  }

  @Override
  public boolean onNestedFling(
      @NonNull View target, float velocityX, float velocityY, boolean consumed) {

    Log.d(TAG, "onNestedFling" + velocityY);
    return false;
  }

  @Override
  public boolean onNestedPreFling(@NonNull View target, float velocityX, float velocityY) {
    Log.d(TAG, "onNestedPreFling" + velocityY);
    // Consumes the fling while the header is partly visible, so the content does not fling under
    // it.
    return getScrollY() < mTopViewHeight;
  }

  @Override
  public void onNestedPreScroll(
      @NonNull View target, int dx, int dy, @NonNull int[] consumed, int type) {
    Log.d(TAG, "dx:" + dx + " dy:" + dy);
    // While animating, all vertical movement is eaten so neither this view nor the content moves.
    if (isInAnimate()){
      consumed[0] = 0;
      consumed[1] = dy;
      return;
    }
    // Downward movement from a fling (non-touch) is ignored, so only a finger can pull the header
    // out.
    if (dy < 0 && type == ViewCompat.TYPE_NON_TOUCH) {
      consumed[0] = 0;
      consumed[1] = 0;
      return;
    }

    // Dragging up while the header is showing scrolls it away first; dragging down when both
    // target and content are at their top pulls the header in.
    boolean hiddenTopWhenDown = dy > 0 && getScrollY() < mTopViewHeight;
    boolean shownBottomWhenUp =
        dy < 0 && getScrollY() >= 0 && !target.canScrollVertically(-1)
        &&  !mContentView.canScrollVertically(-1) && target != mBottomView;
    boolean condition = hiddenTopWhenDown || shownBottomWhenUp;
    final int divider = 2;
    if (condition) {
      // Half the delta moves the layout while the full delta is consumed, giving resistance: a
      // 40px drag moves 20px, and a 1px drag moves 0 because of integer division.
      scrollBy(0, dy / divider);
      consumed[1] = dy;
    } else if (dy > 0 && !mContentView.canScrollVertically(1)) {
      consumed[1] = dy;
      stopScroll(mContentView);
    } else if (dy < 0 && !mContentView.canScrollVertically(-1)) {
      consumed[1] = dy;
      stopScroll(mContentView);
    }
  }

  private void stopScroll(View target) {
    if (target instanceof RecyclerView) {
      // A synthetic ACTION_CANCEL is the only way used here to stop a RecyclerView mid-drag.
      mContentView.dispatchTouchEvent(
          MotionEvent.obtain(
              SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0));
    }

  }

  @Override
  public void onNestedScroll(
      @NonNull View target,
      int dxConsumed,
      int dyConsumed,
      int dxUnconsumed,
      int dyUnconsumed,
      int type) {
    Log.e(TAG, "onNestedScroll dyUnconsumed:" + dyUnconsumed);
    // Unconsumed scroll is passed to the content only when it comes from the bottom view (upward)
    // or the header (downward).
    if (dyUnconsumed < 0) {
      if (target == mBottomView) {
        mContentView.scrollBy(0, dyUnconsumed);
      }
    } else {
      if (target == mTopView) {
        mContentView.scrollBy(0, dyUnconsumed);
      }
    }
  }

  @Override
  public void onNestedScrollAccepted(
      @NonNull View child, @NonNull View target, int axes, int type) {
    mNestedScrollingParentHelper.onNestedScrollAccepted(child, target, axes, type);
  }

  @Override
  public boolean onStartNestedScroll(
      @NonNull View child, @NonNull View target, int axes, int type) {
    // A running content fling is stopped before a new gesture starts; only vertical nested scrolls
    // are accepted.
    if (mContentView != null && mContentView instanceof RecyclerView) {
      ((RecyclerView) mContentView).stopScroll();
    }
    mTopView.stopNestedScroll();
    return (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
  }

  @Override
  public void onStopNestedScroll(@NonNull View target, int type) {
    Log.e(TAG, target.toString() + " " + type + " " + getScrollY());
    mNestedScrollingParentHelper.onStopNestedScroll(target, type);
    // Release handling applies only to touch gestures that end with the header partly shown.
    if (isInAnimate()){
      return;
    }
    if (getScrollY() < mTopViewHeight) {
      if (type == ViewCompat.TYPE_TOUCH) {
        // Above the threshold the header snaps back; at or past it a refresh starts and, because
        // the third argument is true, the listener is called.
        if (getScrollY() > mTopViewHeight - pullLength) {
          // 没有触发下拉刷新
          hideRefreshingHeader(null);
        } else {
          Log.e(TAG, "onStopNestedScroll");
          setRefreshing(true, 0, true);
        }
      }
    }
  }

  /**
   * Scales by 0.7 and truncates, e.g. 100 becomes 70 and 3 becomes 2.
   */
  public int calc(int x) {
    return (int) ((float) x * 0.7);
  }

  @Override
  public void scrollTo(int x, int y) {
    if (mContentView == null) {
      return;
    }
    // Clamps y: never negative, capped at mTopViewHeight while the content can still scroll down,
    // floored at mTopViewHeight once the content can only scroll up, and never past header plus
    // bottom view.
    if (y < 0) {
      y = 0;
    }
    if (mContentView.canScrollVertically(1)) {
      if (y > mTopViewHeight) {
        y = mTopViewHeight;
      }
    } else if (mContentView.canScrollVertically(-1)) {
      if (y < mTopViewHeight) {
        y = mTopViewHeight;
      }
    }
    if (y > (mTopViewHeight + mBottomViewHeight)) {
      y = mTopViewHeight + mBottomViewHeight;
    }
    // Tip text follows the drag only outside animations; with a 780px header and 180px pull, y 650
    // shows the pull text and y 600 the release text.
    if (!isInAnimate()){
      if (y > mTopViewHeight - pullLength) {
        if (tvRefreshingTips != null) {
          tvRefreshingTips.setText(R.string.pull_to_refresh);
        }
      } else {
        if (tvRefreshingTips != null) {
          tvRefreshingTips.setText(releaseToRefreshText);
        }
      }
    }
    super.scrollTo(x, y);
  }

  public interface OnRefreshingListener {
    void onRefresh();
  }

  public void setOnRefreshListener(OnRefreshingListener listener) {
    mListener = listener;
  }

  public void setRefreshing(boolean refreshing) {
    setRefreshing(refreshing, 0);
  }

  public void setRefreshing(boolean refreshing, int style) {

    setRefreshing(refreshing, style, false);
  }

  /**
   * State guards make repeated calls with the same value do nothing; the work is posted so it runs
   * after pending layout, and the one- and two-argument overloads never call the listener.
   */
  public void setRefreshing(boolean refreshing, int style, boolean callListener) {
    Log.e(TAG, "setRefreshing:isRefreshing:" + isRefreshing + " refreshing:" + refreshing);
    if (refreshing && !isRefreshing) {
      isRefreshing = true;
      this.style = style;
      post(
          () ->
              showRefreshingHeader(
                  () -> {
                    Log.e(TAG, "showRefreshingHeader");
                    if (callListener && mListener != null) {
                      mListener.onRefresh();
                    }
                  }));

    } else if (!refreshing && isRefreshing) {
      post(
          () ->
              hideRefreshingHeader(
                  () -> {
                    Log.e(TAG, "hideRefreshingHeader");
                    // Refresh state is reset only once the header is fully hidden, so a new
                    // refresh cannot start during the hide animation.
                    isRefreshing = false;
                    onPull = false;
                    this.style = 0;
                  }));
    }
  }

  @Override
  public void setTranslationY(float translationY) {
    Log.d(TAG, "translationY:" + translationY);
    super.setTranslationY(translationY);
  }

  public void setRefreshHeaderStyle(@DrawableRes int bgRes, @ColorInt int fontColor) {
    // The drawable must be a BitmapDrawable for this cast; only its top one-pixel row is kept and
    // stretched over the whole header.
    BitmapDrawable drawable = (BitmapDrawable) ContextCompat.getDrawable(getContext(), bgRes);
    Bitmap bitmap = drawable.getBitmap();
    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), 1);
    BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
    bitmapDrawable.setGravity(Gravity.FILL);
    bitmapDrawable.setFilterBitmap(true);
    mTopView.setBackground(bitmapDrawable);
    // Needs onFinishInflate to have run, since the tip and arrow views are looked up there.
    tvRefreshingTips.setTextColor(fontColor);
    ivTriangle.setColorFilter(fontColor);
  }

  public void setReleaseToRefreshText(@StringRes int text) {
    // Takes effect the next time scrollTo passes the threshold.
    this.releaseToRefreshText = text;
  }

  public boolean isRefreshing() {
    return isRefreshing;
  }
}
