/*
 * Handles the result of an account refresh started by HomeFragment: when it finishes it clears the
 * fragment's manual-refresh flag and hides the spinner, and on a network error it shows a failure
 * toast.
 */
package com.galsatro.app.ui.fragment;

import android.widget.Toast;

import com.galsatro.app.R;

import unnamed.ApiCallback;

class AccountRefreshCallback extends ApiCallback {
    private final HomeFragment fragment;

    AccountRefreshCallback(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFinish() {
        fragment.manualRefresh = false;
        fragment.hideRefreshSpinner();
    }

    @Override
    public void onError(Exception e) {
        Toast.makeText(fragment.requireContext(), R.string.home_account_refresh_failed, Toast.LENGTH_SHORT).show();
    }
}
