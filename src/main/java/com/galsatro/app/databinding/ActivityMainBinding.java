/*
 * Binding with a public FrameLayout root field; getRoot returns that field as it is.
 */
package com.galsatro.app.databinding;

import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;

public final class ActivityMainBinding implements ViewBinding {
    public FrameLayout root;

    @Override
    public FrameLayout getRoot() { return root; }
}
