/*
 * Builds the dialog wholly in code, with no layout resource. A vertical panel with a rounded,
 * translucent black background holds the default ProgressBar over a centred white 14 sp message.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small modal loading dialog: a spinner above the message. Back and outside taps do not close
 * it; the caller dismisses it when its work ends.
 */
public abstract class LoadingDialogFactory {

    public static Dialog create(Context context, CharSequence message) {
        // Every size is given in dp and converted to pixels, so the dialog looks the same across
        // screen densities.
        int padding = DisplayUtils.dp2px(context, 20);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(padding, padding, padding, padding);
        content.setMinimumWidth(DisplayUtils.dp2px(context, 120));
        GradientDrawable background = new GradientDrawable();
        // ARGB 0xCC000000 is black at alpha 204 of 255, about 80% opaque.
        background.setColor(0xCC000000);
        background.setCornerRadius(DisplayUtils.dp2px(context, 10));
        content.setBackground(background);

        content.addView(new ProgressBar(context));

        TextView messageView = new TextView(context);
        messageView.setText(message);
        messageView.setTextColor(Color.WHITE);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(0, DisplayUtils.dp2px(context, 12), 0, 0);
        content.addView(messageView);

        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        // With both set to false, only a dismiss call from the caller closes the dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window != null) {
            // The default window background would show as a box around the rounded panel. A
            // transparent one leaves only the panel and its corners visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }
}
