/*
 * Dialog themed by R.style.Dialog and assembled by a Builder. The Builder picks one of three
 * layouts by style number, fills in title and either a message or an inflated content view, wires
 * up to two buttons and an optional close button, and rounds the border view's corners. Setters
 * only store values; each create call builds a new dialog from them. The alert helpers show a
 * notice with a single dismissing button.
 */
package com.galsatro.app.components;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Outline;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.galsatro.app.R;

public class CustomDialog extends Dialog {
    /**
     * Kept so create can read the dialog's night-mode setting.
     */
    private Context context;
    private int style;

    public CustomDialog(Context context) {
        super(context, R.style.Dialog);
        this.context = context;
    }

    public void setCannotBackPress() {
        // Only the back release is consumed, which is where Dialog acts on back. The press still
        // returns false. This replaces any key listener set earlier.
        setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                return true;// 拦截
            }
            return false;
        });
    }

    public static void alert(Context c, int title, int message) {
        // Resolves both string resources, then uses the String overload.
        alert(c, c.getString(title), c.getString(message));
    }

    public static void alert(Context c, String title, String message) {
        // Only the negative button is set, so create hides the positive one; its label is the
        // fixed literal shown, not a resource.
        new CustomDialog.Builder(c)
                .setMessage(message)
                .setTitle(title)
                .setNegativeButton("确定", (dialog, which) -> dialog.dismiss())
                .create().show();


    }

    /**
     * Collects settings with chainable setters; nothing reaches a dialog until create.
     */
    public static class Builder {
        private final Context context;
        private SpannableString message;
        private String title;
        /**
         * Despite its name, this is applied to the positive button's visibility.
         */
        private int cancelVisibility;
        /**
         * A value of -1 means no custom layout.
         */
        private int contentView;
        private DialogInterface.OnClickListener positiveButtonClickListener, negativeButtonClickListener;
        private String positiveButtonText, negativeButtonText;
        /**
         * By default the dialog closes on an outside tap or back, and the close button is shown.
         */
        private boolean canceledOnTouchOutside = Boolean.TRUE, cancelable = Boolean.TRUE, showCloseButton = true;
        private int style = 0;

        public Builder showCloseButton(boolean value) {
            this.showCloseButton = value;
            return this;
        }


        public Builder(Context context) {
            cancelVisibility = View.VISIBLE;
            contentView = -1;
            this.context = context;
        }

        public Builder setCancelVisibility(int visibility) {
            this.cancelVisibility = visibility;
            return this;
        }

        public Builder setContentView(@LayoutRes int contentView) {
            this.contentView = contentView;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(int idRes) {
            // getText returns a CharSequence, so the resource must be a plain unstyled string for
            // this String cast to succeed. The same holds for the other resource-id setters.
            this.title = (String) this.context.getText(idRes);
            return this;
        }

        public Builder setMessage(String message) {
            this.message = new SpannableString(message);
            return this;
        }

        public Builder setMessage(int idRes) {
            this.message = new SpannableString((String) this.context.getText(idRes));
            return this;
        }

        public Builder setMessage(SpannableString message) {
            this.message = message;
            return this;
        }


        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = text;
            this.negativeButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(int idRes, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = (String) this.context.getText(idRes);
            this.negativeButtonClickListener = listener;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = text;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setPositiveButton(int idRes, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = (String) this.context.getText(idRes);
            this.positiveButtonClickListener = listener;
            return this;
        }
        /**
         * 设置 layout style
         * 0: layout_custom_dialog
         * 1: Policy 政策
         * 3: Statement 温馨提示陈述
         *
         * **/

        public Builder setStyle(int style) {
            // Only 1 and 3 have their own layouts; 0, 2 and any other value use the default
            // layout.
            this.style = style;
            return this;
        }

        private int getStyledContentRes() {
            if (this.style == 1) {
                return R.layout.layout_custom_dialog_policy;
            } else if (style == 3) {
                return R.layout.dialog_statement;
            } else {
                return R.layout.layout_custom_dialog;
            }
        }

        /**
         * Builds a new dialog and applies every stored setting to it. Callers still call show.
         */
        public CustomDialog create() {
            final CustomDialog dialog = new CustomDialog(this.context);

            // Set const layout

            dialog.getWindow().setWindowAnimations(R.style.dialog_animation);
            // The chosen layout must provide title, message, both buttons and the border id, since
            // only the close button is null-checked.
            int contentViewIdRes = getStyledContentRes();
            dialog.setContentView(contentViewIdRes);

            // Initialize
            TextView titleTextView = (TextView) dialog.findViewById(R.id.title),
                    messageTextView = (TextView) dialog.findViewById(R.id.message);
            Button positiveButton = (Button) dialog.findViewById(R.id.positive_button);
            // Set first, but overridden to GONE below when no positive text was given.
            positiveButton.setVisibility(this.cancelVisibility);
            Button negativeButton = (Button) dialog.findViewById(R.id.negative_button);
            View dialogBorderView = (View) dialog.findViewById(R.id.custom_dialog_border);

            ImageButton closeButton = (ImageButton) dialog.findViewById(R.id.btnClose);
            // The close button is optional; layouts without it skip this block.
            if (closeButton != null) {
                if (!showCloseButton) {
                    closeButton.setVisibility(View.GONE);
                }
                // In night mode the close icon is tinted white.
                int nightModeFlags = dialog.context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
                    closeButton.setColorFilter(Color.WHITE);
                }
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }

            // Apply data to dialog components

            titleTextView.setText(this.title);

            // A button with text but no listener is shown and does nothing on click. Listeners do
            // not dismiss the dialog themselves, so callers must.
            if (positiveButtonText != null) {
                positiveButton.setText(positiveButtonText);
                if (positiveButtonClickListener != null) {
                    positiveButton.setOnClickListener(
                            v -> positiveButtonClickListener.onClick(
                                    dialog,
                                    DialogInterface.BUTTON_POSITIVE
                            )
                    );
                }
            } else {
                positiveButton.setVisibility(View.GONE);
            }

            if (negativeButtonText != null) {
                negativeButton.setText(negativeButtonText);
                if (negativeButtonClickListener != null) {
                    negativeButton.setOnClickListener(
                            v -> negativeButtonClickListener.onClick(
                                    dialog,
                                    DialogInterface.BUTTON_NEGATIVE
                            )
                    );
                }
            } else {
                negativeButton.setVisibility(View.GONE);
            }


            // Custom content goes into the content container, or into message_scroll when the
            // layout has no content id. Either must be a FrameLayout.
            FrameLayout content = (FrameLayout) dialog.findViewById(R.id.content);
            if (content == null) {
                content = (FrameLayout) dialog.findViewById(R.id.message_scroll);
            }

            // A message wins over a custom content view; when both are set, the content view is
            // ignored.
            if (this.message != null) {
                // If the message is while in the contentView
                messageTextView.setText(this.message);
                // Lets clickable spans in the SpannableString respond to taps.
                messageTextView.setMovementMethod(LinkMovementMethod.getInstance());

                // A long press is consumed and does nothing.
                messageTextView.setOnLongClickListener(v -> {
                    return true;
                });

            } else if (this.contentView != -1) {
                // Else if put a customize contnet into the contentView
                content.removeAllViews();
                // Inflated with the container as parent for layout parameters but not attached,
                // then added with width MATCH_PARENT (-1) and height WRAP_CONTENT (-2).
                content.addView(
                        LayoutInflater.from(this.context).inflate(this.contentView, content, false),
                        new FrameLayout.LayoutParams(-1, -2)
                );
            }

            dialog.setCanceledOnTouchOutside(this.canceledOnTouchOutside);
            dialog.setCancelable(this.cancelable);

            // Clipping is switched on inside getOutline, so it takes effect the first time the
            // outline is computed. The corner radius is the dialog_radius dimension in pixels.
            dialogBorderView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    view.setClipToOutline(true); // 开启裁剪
                    outline.setRoundRect(
                            0,
                            0,
                            view.getWidth(),
                            view.getHeight(),
                            Builder.this.context.getResources().getDimensionPixelSize(R.dimen.dialog_radius) // 圆角半径 px
                    );
                }
            });
            return dialog;
        }
    }
}
