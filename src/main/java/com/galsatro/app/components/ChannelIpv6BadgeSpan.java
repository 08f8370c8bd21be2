/*
 * Draws a range of text as a small rounded badge with a fixed label at 11sp, padded and centred on
 * the surrounding line. getSize copies the host paint into badgePaint, enlarges the line's font
 * metrics when the badge is taller, and returns the badge width. draw calls getSize first, so
 * badgePaint is prepared before the badge height is read. The badge's outline takes the current
 * text colour.
 */
package com.galsatro.app.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.text.style.ReplacementSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.galsatro.app.R;

public final class ChannelIpv6BadgeSpan extends ReplacementSpan {

    private final String label;
    private final float textSize;
    private final float horizontalPadding;
    private final float verticalPadding;
    private final int strokeWidth;
    private final GradientDrawable background;
    private final Paint badgePaint = new Paint();

    public ChannelIpv6BadgeSpan(@NonNull Context context, @NonNull String label) {
        this.label = label;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                11f,
                metrics
        );
        horizontalPadding = metrics.density * 6f;
        verticalPadding = metrics.density * 2f;
        // The stroke is at least one pixel; density 0.75 rounds to 1 and density 2.625 rounds to
        // 3.
        strokeWidth = Math.max(1, Math.round(metrics.density));
        // mutate gives this span its own drawable state, so setStroke and setBounds here do not
        // change other users of the same resource.
        background = (GradientDrawable) ContextCompat.getDrawable(
                context,
                R.drawable.bg_home_channel_ipv6
        ).mutate();
    }

    /**
     * Only valid after preparePaint, because it reads badgePaint's 11sp metrics.
     */
    private int badgeHeight() {
        Paint.FontMetrics metrics = badgePaint.getFontMetrics();
        return (int) Math.ceil(metrics.descent - metrics.ascent + verticalPadding * 2f);
    }

    private void preparePaint(Paint source) {
        // The host paint's typeface and colour are kept; only size and style are overridden.
        badgePaint.set(source);
        badgePaint.setTextSize(textSize);
        badgePaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(
            @NonNull Canvas canvas,
            CharSequence text,
            int start,
            int end,
            float x,
            int top,
            int y,
            int bottom,
            @NonNull Paint paint
    ) {
        int width = getSize(paint, text, start, end, null);
        int height = badgeHeight();
        Paint.FontMetrics textMetrics = paint.getFontMetrics();
        // Midpoint between ascent and descent around baseline y. With y=40, ascent -30 and descent
        // 8, the centre is 40 + (-22)/2 = 29.
        float textCenter = y + (textMetrics.ascent + textMetrics.descent) / 2f;

        // The outline colour follows the paint passed in, so the badge matches the text colour at
        // draw time.
        background.setStroke(strokeWidth, paint.getColor());
        background.setBounds(0, 0, width, height);
        int save = canvas.save();
        // Bounds start at 0,0, so the canvas is moved to the span's x and to the top of a badge
        // centred on textCenter.
        canvas.translate(x, textCenter - height / 2f);
        background.draw(canvas);
        canvas.restoreToCount(save);

        Paint.FontMetrics badgeMetrics = badgePaint.getFontMetrics();
        // Chooses a baseline that puts the label's own vertical centre on textCenter.
        float badgeBaseline = textCenter - (badgeMetrics.ascent + badgeMetrics.descent) / 2f;
        canvas.drawText(label, x + horizontalPadding, badgeBaseline, badgePaint);
    }

    @Override
    public int getSize(
            @NonNull Paint paint,
            CharSequence text,
            int start,
            int end,
            @Nullable Paint.FontMetricsInt fm
    ) {
        preparePaint(paint);
        if (fm != null) {
            paint.getFontMetricsInt(fm);
            // Expands ascent and descent so a badge centred on the line fits. With ascent -30,
            // descent 8 and badge height 40: centre -11, half 20, ascent min(-30, -31) = -31,
            // descent max(8, 9) = 9.
            float lineCenter = (fm.ascent + fm.descent) / 2f;
            float halfHeight = badgeHeight() / 2f;
            fm.ascent = Math.min(fm.ascent, (int) Math.floor(lineCenter - halfHeight));
            fm.descent = Math.max(fm.descent, (int) Math.ceil(lineCenter + halfHeight));
            // top and bottom must enclose the new ascent and descent.
            fm.top = Math.min(fm.top, fm.ascent);
            fm.bottom = Math.max(fm.bottom, fm.descent);
        }
        // Width is the label width plus padding on both sides, rounded up to whole pixels.
        return (int) Math.ceil(badgePaint.measureText(label) + horizontalPadding * 2f);
    }
}
