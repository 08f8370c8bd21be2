/*
 * Binding with a public FrameLayout root field; getRoot returns that same field, null until
 * assigned.
 */
package com.galsatro.app.databinding;

import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;

public final class DialogConnectHotspotAccountChangePasswordBinding implements ViewBinding {
    public FrameLayout root;

    @Override
    public FrameLayout getRoot() { return root; }
}
