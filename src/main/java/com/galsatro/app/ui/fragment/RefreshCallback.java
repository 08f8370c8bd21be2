/*
 * Stops the owning UserFragment's pull-to-refresh spinner when a user-info request finishes, and
 * shows a short toast when the request fails.
 */
package com.galsatro.app.ui.fragment;

import android.widget.Toast;

import unnamed.ApiCallback;

public class RefreshCallback extends ApiCallback {
    public final UserFragment fragment;

    public RefreshCallback(UserFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onComplete() {
        super.onComplete();
        // Checks first, so a request that finishes while no spinner is active changes nothing.
        if (fragment.refreshView.isRefreshing()) {
            fragment.refreshView.setRefreshing(false);
        }
    }

    @Override
    public void onError(Exception e) {
        super.onError(e);
        Toast.makeText(fragment.requireActivity(), "刷新失败，可能是当前没有网络", Toast.LENGTH_SHORT).show();
    }
}
