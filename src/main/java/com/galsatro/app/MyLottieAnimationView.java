/*
 * Custom view that loads the "connecting.json" Lottie composition from assets asynchronously, then
 * plays it and redraws on each animation frame, filling the whole view. Nothing is drawn until
 * loading finishes. Without an exact size it measures itself at 300 px per side.
 */
package com.galsatro.app;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;

public class MyLottieAnimationView extends View {

    /**
     * Stays null until the listener given to addListener(...) runs; onDraw draws nothing while it is null.
     */
    public LottieDrawable animation;

    public MyLottieAnimationView(Context context) {
        super(context);
        loadAnimation(context, null);
    }

    public MyLottieAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAnimation(context, attrs);
    }

    public MyLottieAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAnimation(context, attrs);
    }

    /**
     * Every constructor starts its own load. The listener builds the drawable, starts it and calls
     * invalidate, so the first frame appears even before an update arrives.
     */
    public final void loadAnimation(Context context, AttributeSet attrs) {
        LottieCompositionFactory.fromAsset(context, "connecting.json").addListener(composition -> {
            animation = new LottieDrawable();
            animation.setComposition(composition);
            // Each frame redraws the view, from the first one on.
            animation.addAnimatorUpdateListener(frame -> invalidate());
            animation.playAnimation();
            invalidate();
        });

    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animation != null) {
            // Bounds are reset on each draw, so the animation follows the view's current width and
            // height.
            animation.setBounds(0, 0, getWidth(), getHeight());
            animation.draw(canvas);
        }
    }

    /**
     * EXACTLY keeps the given size, AT_MOST caps 300 at the limit, and UNSPECIFIED uses 300. These
     * are raw pixels, not dp. Example: AT_MOST 200 gives 200, while AT_MOST 500 gives 300.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final float d = 300;
        int measureWidth = widthSize;
        int measureHeight = heightSize;
        if (widthMode != MeasureSpec.EXACTLY) {
            if (widthMode == MeasureSpec.AT_MOST)
                measureWidth = Math.min((int) d, widthSize);
            else
                measureWidth = (int) d;
        }

        if (heightMode != MeasureSpec.EXACTLY) {
            if (heightMode == MeasureSpec.AT_MOST)
                measureHeight = Math.min((int) d, heightSize);
            else
                measureHeight = (int) d;
        }
        setMeasuredDimension(measureWidth, measureHeight);
    }
}
