/*
 * Compound view that inflates an icon and a text view into itself and fills them from the
 * CustomButton XML attributes. It falls back to help_icon when no icon is given and makes the
 * whole row clickable and focusable. setIconTint recolours the icon afterwards.
 */
package com.galsatro.app.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.galsatro.app.R;

public class CustomButton extends LinearLayout {
    private ImageView cbIcon;
    private TextView cbText;

    private Context context;

    public CustomButton(
            Context context,
            @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Attached to this layout, so the returned view is the layout itself and the children are
        // looked up through it.
        View view = LayoutInflater.from(context)
                .inflate(R.layout.layout_custom_button, this, true);

        cbIcon = view.findViewById(R.id.custom_icon);
        cbText = view.findViewById(R.id.custom_text);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CustomButton);
        if (attributes != null) {
            cbText.setText(attributes.getString(R.styleable.CustomButton_text));
            // Without the icon attribute, help_icon is used.
            cbIcon.setImageResource(attributes.getResourceId(R.styleable.CustomButton_icon, R.drawable.help_icon));
            // Recycled only after both attributes are read.
            attributes.recycle();
        }
        // 让自定义按钮也能点击
        setClickable(true);
        setFocusable(true);
    }

    public void setIconTint(int color) {
        // Applies one colour for every state and replaces any earlier tint.
        cbIcon.setImageTintList(ColorStateList.valueOf(color));
    }
}
