/*
 * Extends RecyclerView with the three standard view constructors, each passing its arguments
 * straight to the superclass. This lets the view be created in code or inflated from XML, with or
 * without a default style attribute.
 */
package com.galsatro.app.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class CustomRecyclerView extends RecyclerView {
    private float startX;
    private float startY;
    private boolean isClickEvent = false;
    private static final int TOUCH_SLOP = 5; // 可以根据需要调整

    public CustomRecyclerView(Context context) {
        super(context);
    }

    public CustomRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
