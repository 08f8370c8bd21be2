/*
 * Draws a per-day byte-usage bar chart. setDays stores the list, builds a spoken summary and
 * invalidates the view. onDraw scales each day's bar against the largest day, draws three grid
 * lines and a label per slot, and highlights the last day.
 */
package com.galsatro.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.galsatro.app.R;
import com.galsatro.app.data.UsageRecordData;

import java.math.BigInteger;
import java.util.Collections;
import java.util.List;

import unnamed.ByteFormatter;

public class UsageTrendView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public List<UsageRecordData.Day> days = Collections.emptyList();
    public UsageTrendView(Context context, AttributeSet attrs) { super(context, attrs); }
    public final int colorFor(int id) { return ContextCompat.getColor(getContext(), id); }
    @Override public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (days.isEmpty()) return;
        float d = getResources().getDisplayMetrics().density;
        // Label size is the smaller of 14 dp and 11 sp, which caps growth under large font
        // scaling.
        float textSize = Math.min(14f * d, 11f * getResources().getDisplayMetrics().scaledDensity);
        // Bars occupy the band between an 8 dp top margin and the space reserved for the labels.
        float top = 8f * d, bottom = getHeight() - textSize - 12f * d;
        float slot = (float) getWidth() / days.size(), barWidth = Math.min(22f * d, slot * 0.42f);
        BigInteger max = BigInteger.ZERO;
        // Starts at zero, so a list of all-zero days leaves max at zero.
        for (UsageRecordData.Day day : days) max = max.max(day.bytes);
        paint.setStrokeWidth(d); paint.setColor(colorFor(R.color.usage_line));
        // Horizontal lines at the top, middle and bottom of the bar band.
        for (int i = 0; i <= 2; i++) { float y = top + (bottom - top) * i / 2f; canvas.drawLine(0, y, getWidth(), y, paint); }
        paint.setTextSize(textSize); paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < days.size(); i++) {
            UsageRecordData.Day day = days.get(i); float x = slot * (i + 0.5f);
            // The ratio is requested on a 10000 scale and divided back by 10000f below; a result
            // of 5000 fills half the band height.
            int ratio = UsageRecordData.ratio(day.bytes, max, 10000);
            if (day.bytes.signum() > 0) {
                // A 2 dp minimum keeps tiny non-zero days visible; zero-byte days skip the bar but
                // still get a label.
                float height = Math.max(2f * d, (bottom - top) * ratio / 10000f);
                paint.setColor(colorFor(i == days.size() - 1 ? R.color.usage_accent : R.color.usage_bar));
                // The corner radius is capped at half the width and half the height so short bars
                // stay rounded.
                canvas.drawRoundRect(x - barWidth / 2f, bottom - height, x + barWidth / 2f, bottom, Math.min(barWidth / 2f, height / 2f), Math.min(barWidth / 2f, height / 2f), paint);
            }
            paint.setColor(colorFor(i == days.size() - 1 ? R.color.usage_accent : R.color.usage_secondary));
            // A day whose date equals the calendar date of the current time is labelled as today
            // instead of with its short date.
            String label = day.date.equals(UsageRecordData.calendarDate(System.currentTimeMillis()))
                ? getContext().getString(R.string.usage_today)
                : UsageRecordData.shortDate(day.date);
            canvas.drawText(label, x, getHeight() - 2f * d, paint);
        }
    }
    public void setDays(List<UsageRecordData.Day> value) {
        // The list reference is stored as given, without a copy.
        days = value;
        StringBuilder summary = new StringBuilder();
        for (UsageRecordData.Day day : days) {
            summary.append(getContext().getString(R.string.usage_day_accessibility, day.date, ByteFormatter.format(day.bytes)));
        }
        setContentDescription(getContext().getString(R.string.usage_chart_accessibility, summary));
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        invalidate();
    }
}
