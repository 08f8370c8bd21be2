/*
 * Drawing a filled rounded rectangle under each visible child with a shadow-layer Paint produces
 * the shadow. ShadowConfig stages offset, radius and colour; only commit() copies them into the
 * layout's fields and the Paint and then invalidates, so dispatchDraw picks them up on the next
 * frame.
 */
package com.galsatro.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

/**
 * A FrameLayout that draws a soft shadow behind its children. The shadow is changed through
 * getShadowConfig(): setOffsetAndRadius(offsetY, radius) sets the offset and blur radius (a
 * radius of 0 removes it), setColor(color) and setColorRes(colorRes) set its colour, and commit()
 * applies the values.
 */
public class ShadowLayout extends FrameLayout {
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF shadowRect = new RectF();
    private final ShadowConfig config = new ShadowConfig();
    private float shadowRadius;
    private int shadowOffsetY;
    private int shadowColor = Color.TRANSPARENT;

    public ShadowLayout(Context context) {
        this(context, null);
    }

    public ShadowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShadowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Ensures the view itself takes part in drawing.
        setWillNotDraw(false);
        // Paint shadow layers need a software layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        shadowPaint.setStyle(Paint.Style.FILL);
    }

    public ShadowConfig getShadowConfig() {
        return config;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // A committed radius of 0 skips the shadow pass entirely.
        if (shadowRadius > 0f) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // Invisible and gone children cast no shadow.
                if (child.getVisibility() != VISIBLE) continue;
                shadowRect.set(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
                // The blur radius doubles as the corner radius, e.g. radius 8 draws 8 px corners
                // blurred by 8 px.
                canvas.drawRoundRect(shadowRect, shadowRadius, shadowRadius, shadowPaint);
            }
        }
        // Children are drawn after the shadows, so they sit on top of them.
        super.dispatchDraw(canvas);
    }

    /**
     * Changes made through these setters have no effect until commit().
     */
    public final class ShadowConfig {
        private float radius;
        private int offsetY;
        private int color = Color.TRANSPARENT;

        public ShadowConfig setOffsetAndRadius(int offsetY, float radius) {
            this.offsetY = offsetY;
            // Negative radii clamp to 0, e.g. -4 becomes 0 and commit then clears the shadow
            // layer.
            this.radius = Math.max(0f, radius);
            return this;
        }

        public ShadowConfig setColor(int color) {
            this.color = color;
            return this;
        }

        public ShadowConfig setColorRes(int colorRes) {
            // The colour is resolved through the layout's context when this is called, not at
            // commit.
            this.color = ContextCompat.getColor(getContext(), colorRes);
            return this;
        }

        public void commit() {
            shadowRadius = radius;
            shadowOffsetY = offsetY;
            shadowColor = color;
            shadowPaint.setColor(shadowColor);
            if (shadowRadius > 0f) {
                // The shadow is shifted only vertically, by offsetY pixels.
                shadowPaint.setShadowLayer(shadowRadius, 0f, shadowOffsetY, shadowColor);
            } else {
                shadowPaint.clearShadowLayer();
            }
            invalidate();
        }
    }
}
