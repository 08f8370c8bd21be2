/*
 * Binding with a public NestedScrollView root field; getRoot returns that field as it is.
 */
package com.galsatro.app.databinding;

import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;

public final class ActivityLoginBinding implements ViewBinding {
    public NestedScrollView root;

    @Override
    public NestedScrollView getRoot() { return root; }
}
