package com.galsatro.app.ui.fragment;

import android.view.View;

import androidx.core.content.ContextCompat;

import com.galsatro.app.R;

import unnamed.PingUtils;

/**
 * Shows the result of one ping to the fixed IP in HomeFragment's delay text. Every attempt shares
 * one single-element succeeded array, so a success in any attempt is remembered. After attempt 5,
 * if any attempt succeeded, the text is hidden after five seconds.
 */
class PingCallback implements PingUtils.PingCallback {
    private final HomeFragment fragment;
    private final boolean[] succeeded;
    private final int attempt;
    private final Runnable hideRunnable;

    PingCallback(HomeFragment fragment, boolean[] succeeded, int attempt, Runnable hideRunnable) {
        this.fragment = fragment;
        this.succeeded = succeeded;
        this.attempt = attempt;
        this.hideRunnable = hideRunnable;
    }

    @Override
    public void onResult(final int ms, final int mdev) {
        // The result is applied on the UI thread; ms of -1 is shown as a timeout in red, and any
        // other value is shown in milliseconds with a colour from delayColorRes.
        fragment.requireActivity().runOnUiThread(() -> {
            if (ms != -1) {
                succeeded[0] = true;
                fragment.fixedIpDelayText.setText(ms + "ms");
                fragment.fixedIpDelayText.setTextColor(ContextCompat.getColor(fragment.requireContext(), fragment.delayColorRes(ms)));
            } else {
                fragment.fixedIpDelayText.setText(fragment.getString(R.string.home_fixed_ip_ping_timeout));
                fragment.fixedIpDelayText.setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.color_delay_red));
            }
        });
        if (attempt == 5) {
            // Posted after the result update, so the check also sees this attempt's success; the
            // pending hideRunnable is removed and replaced by a 5000 ms hide.
            fragment.requireActivity().runOnUiThread(() -> {
                if (succeeded[0]) {
                    fragment.uiHandler.removeCallbacks(hideRunnable);
                    fragment.uiHandler.postDelayed(() -> fragment.fixedIpDelayText.setVisibility(View.GONE), 5000);
                }
            });
        }
    }
}
