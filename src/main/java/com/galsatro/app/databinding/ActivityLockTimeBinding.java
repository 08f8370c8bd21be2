/*
 * Binding with a public LinearLayout root field; getRoot returns that field as it is.
 */
package com.galsatro.app.databinding;

import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

public final class ActivityLockTimeBinding implements ViewBinding {
    public LinearLayout root;

    @Override
    public LinearLayout getRoot() { return root; }
}
