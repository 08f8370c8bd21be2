/*
 * View that draws ringCount concentric stroked circles at its centre, each painted through a
 * radial gradient shader. Ring radii come from setArrRadius, which init calls, or from
 * setMaxRadius. Without an exact size it measures itself at 300 px per side.
 */
package com.galsatro.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class RadarView extends View {

    public Paint paint;
    public int radius;
    public int[] radii;
    /**
     * init sizes radii from this value, so both radius setters index only within that length.
     */
    public int ringCount = 3; // 雷达的环数

    public RadarView(Context context) {
        super(context);
        init();
    }

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RadarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public final void init() {
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE); // 设置绘制样式为描边
        paint.setColor(Color.RED); // 设置颜色
        // setArrRadius(1000) gives radii 1000, 1050 and 1100; in a 300-px view these lie outside
        // the visible area until setMaxRadius is called.
        radius = 1000; // 设置最大半径

        radii = new int[ringCount];
        setArrRadius(radius);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;

        // 创建起始颜色和结束颜色
        int startColor = Color.BLUE; // 起始颜色为蓝色
        int endColor = Color.parseColor("#0000FF"); // 结束颜色为蓝色

        // 创建渐变
        for (int i = 0; i < ringCount; i++) {
            RadialGradient gradient = new RadialGradient(centerX, centerY, radii[i], startColor, endColor, Shader.TileMode.CLAMP);
            paint.setShader(gradient);
            canvas.drawCircle(centerX, centerY, radii[i], paint);
        }
    }

    /**
     * Sizing follows the same rules as MyLottieAnimationView: exact sizes are kept, AT_MOST is
     * capped at 300, and UNSPECIFIED uses 300.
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

    /**
     * Spaces the rings 50 px apart outward from maxRadius. It does not call invalidate, so the
     * change appears on the next draw.
     */
    public void setArrRadius(int maxRadius) {
        radius = maxRadius;
        for (int i = 0; i < ringCount; i++) {
            radii[i] = maxRadius + i * 50;
        }
    }

    // 设置雷达的最大半径
    public void setMaxRadius(int maxRadius) {
        radius = maxRadius;
        for (int i = 0; i < ringCount; i++) {
            radii[i] = (i + 1) * maxRadius / ringCount;
        }
        invalidate(); // 刷新视图
    }
}
