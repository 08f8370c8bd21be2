/*
 * A WebView subclass that adds no behavior of its own; each constructor passes its context,
 * attributes and style arguments straight to WebView, so the view can be created in code or
 * inflated from an XML layout.
 */
package com.galsatro.app.components;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

public class CustomWebView extends WebView {
    public CustomWebView(@NonNull Context context) {
        super(context);
    }

    public CustomWebView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomWebView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Limited to API 21 and above, because the four-argument WebView constructor it calls only
     * exists from that level.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public CustomWebView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
