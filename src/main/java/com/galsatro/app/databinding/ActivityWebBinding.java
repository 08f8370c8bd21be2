/*
 * Binding with a public ConstraintLayout root field; getRoot returns that same field, null until
 * assigned.
 */
package com.galsatro.app.databinding;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

public final class ActivityWebBinding implements ViewBinding {
    public ConstraintLayout root;

    @Override
    public ConstraintLayout getRoot() { return root; }
}
