/*
 * Shows a full-screen guide that dims everything except a rounded cutout around the anchor view,
 * with a message bubble above or below it and an arrow pointing at the anchor. GuideBubbleLayout
 * does the work in three passes. onMeasure sizes it to the window, decides the bubble's side and
 * caps the bubble height; onLayout positions the bubble; onDraw paints the overlay, outline and
 * arrow. Each pass first recomputes the cutout from live screen positions. The dialog cannot be
 * cancelled, so the button is the only exit: it runs the acknowledge callback and then dismisses.
 */
package com.galsatro.app.components;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.galsatro.app.R;

public final class ChannelGuideDialog extends Dialog {

    /**
     * View whose bounds are highlighted. Its position is read on every measure, layout and draw,
     * so it must stay laid out while the guide is visible.
     */
    private final View anchor;
    /**
     * Run from the bubble's button just before the dialog dismisses itself.
     */
    private final Runnable acknowledge;

    public ChannelGuideDialog(Activity activity, View anchor, Runnable acknowledge) {
        super(activity);
        this.anchor = anchor;
        this.acknowledge = acknowledge;

        // Window features must be requested before content is set, so this is done here rather
        // than in onCreate after setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With both cancel paths off, neither back nor a tap on the overlay closes the guide.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Converts dp to whole pixels with the display density, rounding to nearest; at density 2.75,
     * dp(6) is 16.5, which rounds to 17.
     */
    private int dp(float value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new GuideBubbleLayout());

        Window window = getWindow();
        if (window != null) {
            // The transparent background and removed system dim leave the custom overlay as the
            // only darkening. The full-screen size lets the layout's coordinates line up with the
            // anchor's screen position.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT
            );
            // Animations are off so the overlay never shows while misaligned with the anchor.
            window.setWindowAnimations(0);
        }
    }

    /**
     * Full-window view that hosts the scrolling bubble and paints the overlay and arrow around it.
     */
    public final class GuideBubbleLayout extends FrameLayout {
        /**
         * Written in onMeasure and read in onLayout and onDraw, so the bubble position and arrow
         * direction always agree.
         */
        public boolean above;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final RectF highlightRect = new RectF();
        public final Path clipPath = new Path();
        public final ScrollView scrollView;

        public GuideBubbleLayout() {
            super(ChannelGuideDialog.this.getContext());
            // FrameLayout skips onDraw by default; without this the overlay, outline and arrow
            // would not appear.
            setWillNotDraw(false);
            // Taps anywhere on the overlay are consumed here instead of reaching anything else.
            setClickable(true);

            // Night mode picks a dark bubble with light text; otherwise a white bubble with dark
            // text.
            boolean dark = (getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

            LinearLayout content = new LinearLayout(getContext());
            content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(dp(24), dp(22), dp(24), dp(18));

            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(dark ? Color.rgb(31, 41, 55) : Color.WHITE);
            drawable.setCornerRadius(dp(20));
            content.setBackground(drawable);

            TextView title = new TextView(getContext());
            title.setText(R.string.home_channel_guide_title);
            title.setTextSize(20);
            title.setTypeface(null, android.graphics.Typeface.BOLD);
            title.setTextColor(dark ? Color.WHITE : Color.rgb(29, 39, 55));
            content.addView(title);

            TextView message = new TextView(getContext());
            message.setText(R.string.home_channel_guide_message);
            message.setTextSize(16);
            message.setTextColor(dark ? Color.rgb(215, 221, 231) : Color.rgb(90, 100, 117));
            message.setLineSpacing(dp(4), 1f);
            LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            messageParams.topMargin = dp(12);
            content.addView(message, messageParams);

            AppCompatButton acknowledgeButton = new AppCompatButton(getContext());
            acknowledgeButton.setText(R.string.home_channel_guide_acknowledge);
            acknowledgeButton.setTextSize(16);
            acknowledgeButton.setTextColor(Color.WHITE);
            acknowledgeButton.setAllCaps(false);
            GradientDrawable buttonBackground = new GradientDrawable();
            buttonBackground.setColor(Color.rgb(45, 116, 245));
            buttonBackground.setCornerRadius(dp(14));
            acknowledgeButton.setBackground(buttonBackground);
            acknowledgeButton.setMinHeight(dp(48));
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            buttonParams.topMargin = dp(20);
            content.addView(acknowledgeButton, buttonParams);
            // The callback runs before dismiss, so it still runs while the dialog is showing.
            acknowledgeButton.setOnClickListener(v -> {
                acknowledge.run();
                dismiss();
            });

            scrollView = new ScrollView(getContext());
            // Content keeps its natural height; scrolling only starts when the height cap from
            // onMeasure is smaller than the content.
            scrollView.setFillViewport(false);
            scrollView.addView(content);
            addView(scrollView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.LEFT
            ));
        }

        public final void updateHighlightRect() {
            int[] anchorLocation = new int[2];
            int[] bubbleLocation = new int[2];
            anchor.getLocationOnScreen(anchorLocation);
            getLocationOnScreen(bubbleLocation);
            // Subtracting this view's screen origin turns the anchor's screen position into local
            // coordinates, then the rectangle is padded by 6dp on every side.
            highlightRect.set(
                    anchorLocation[0] - bubbleLocation[0] - dp(6),
                    anchorLocation[1] - bubbleLocation[1] - dp(6),
                    anchorLocation[0] - bubbleLocation[0] + anchor.getWidth() + dp(6),
                    anchorLocation[1] - bubbleLocation[1] + anchor.getHeight() + dp(6)
            );
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            updateHighlightRect();
            clipPath.reset();
            // With even-odd filling, the area inside both the full rectangle and the rounded
            // cutout is covered twice and left empty, which opens the hole over the anchor.
            clipPath.setFillType(Path.FillType.EVEN_ODD);
            clipPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            clipPath.addRoundRect(highlightRect, dp(18), dp(18), Path.Direction.CW);

            paint.setStyle(Paint.Style.FILL);
            // The high byte B3 is the alpha, so the overlay is only partly opaque and the screen
            // shows through.
            paint.setColor(0xB35B6370);
            canvas.drawPath(clipPath, paint);

            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2));
            canvas.drawRoundRect(highlightRect, dp(18), dp(18), paint);

            float x = highlightRect.centerX();
            // The arrow runs from 6dp outside the bubble's near edge to 8dp outside the cutout.
            // When above is true it goes down from the bubble's bottom to just over the cutout's
            // top, and vice versa.
            float tipY = above ? highlightRect.top - dp(8) : highlightRect.bottom + dp(8);
            float baseY = above ? scrollView.getBottom() + dp(6) : scrollView.getTop() - dp(6);
            float direction = above ? -1f : 1f;
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(dp(3));
            canvas.drawLine(x, baseY, x, tipY, paint);
            // The two head strokes go back toward the bubble (upward when above, downward
            // otherwise), forming a V whose point touches the tip.
            canvas.drawLine(x, tipY, x - dp(7), tipY + dp(8) * direction, paint);
            canvas.drawLine(x, tipY, x + dp(7), tipY + dp(8) * direction, paint);
        }

        @Override
        public void onLayout(boolean changed, int left, int top, int right, int bottom) {
            updateHighlightRect();
            // The bubble is centred horizontally and placed 38dp beyond the cutout edge on the
            // side chosen in onMeasure.
            int scrollLeft = (getWidth() - scrollView.getMeasuredWidth()) / 2;
            int scrollTop = above
                    ? (int) highlightRect.top - dp(38) - scrollView.getMeasuredHeight()
                    : (int) highlightRect.bottom + dp(38);
            // Clamped to keep a 16dp margin at the top and bottom; if the bubble is too tall for
            // both, the top margin wins.
            scrollTop = Math.max(
                    dp(16),
                    Math.min(scrollTop, getHeight() - scrollView.getMeasuredHeight() - dp(16))
            );
            scrollView.layout(
                    scrollLeft,
                    scrollTop,
                    scrollLeft + scrollView.getMeasuredWidth(),
                    scrollTop + scrollView.getMeasuredHeight()
            );
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);
            updateHighlightRect();
            // The bubble goes above when the anchor's centre is in the lower half. For example,
            // with a height of 2000 and a centreY of 1500, above is true.
            above = highlightRect.centerY() > height / 2f;
            // Space left on the chosen side minus 52dp for the gap and arrow. At density 2 with
            // the cutout top at 1400, that is 1400 - 104 = 1296.
            int maxScrollHeight = (above ? (int) highlightRect.top : height - (int) highlightRect.bottom) - dp(52);
            // Width is at most 360dp and leaves 20dp per side: for 1080px at density 2, min(720,
            // 1000) = 720. The height cap never goes below 80dp, even if the free space is
            // smaller.
            scrollView.measure(
                    MeasureSpec.makeMeasureSpec(Math.min(dp(360), Math.max(1, width - dp(40))), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(dp(80), maxScrollHeight), MeasureSpec.AT_MOST)
            );
        }
    }
}
