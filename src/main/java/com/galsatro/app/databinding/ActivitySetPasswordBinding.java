/*
 * Binding with a public NestedScrollView root field; getRoot returns that same field, null until
 * assigned.
 */
package com.galsatro.app.databinding;

import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;

public final class ActivitySetPasswordBinding implements ViewBinding {
    public NestedScrollView root;

    @Override
    public NestedScrollView getRoot() { return root; }
}
