/*
 * Reports a stored failure reason back to a HotspotManager, posted to its handler, once a Wi-Fi
 * P2P action finishes, whatever its outcome; the reason passed to onFailure is ignored.
 */
package com.galsatro.app.hotspot;

import android.net.wifi.p2p.WifiP2pManager;

/** P2P 动作回调；成功与失败都执行同一后续步骤。 */
public class P2pRetryListener implements WifiP2pManager.ActionListener {
    public final HotspotManager manager;
    public final int failureReason;

    public P2pRetryListener(HotspotManager manager, int failureReason) {
        this.manager = manager;
        this.failureReason = failureReason;
    }

    @Override public void onFailure(int reason) {
        HotspotManager.getHandler(manager).post(() -> HotspotManager.setFailureReason(manager, failureReason));
    }

    @Override public void onSuccess() {
        HotspotManager.getHandler(manager).post(() -> HotspotManager.setFailureReason(manager, failureReason));
    }
}
