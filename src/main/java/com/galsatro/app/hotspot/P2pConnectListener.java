/*
 * Handles the outcome of a Wi-Fi P2P action for a HotspotManager by posting work to the manager's
 * handler. The shared connected flag lets only the first outcome act, and results whose channels
 * no longer match the manager are dropped.
 */
package com.galsatro.app.hotspot;

import android.net.wifi.p2p.WifiP2pManager;

import java.util.concurrent.atomic.AtomicBoolean;

/** P2P 操作回调；只处理第一次到达的结果。 */
public class P2pConnectListener implements WifiP2pManager.ActionListener {
    public final HotspotManager manager;
    public final AtomicBoolean connected;
    public final int channel;
    public final int otherChannel;
    public final int extraSocksPort;
    public final HotspotManager.HotspotConfig config;
    public final int startToken;

    public P2pConnectListener(HotspotManager manager, AtomicBoolean connected,
                       int channel, int otherChannel, int extraSocksPort,
                       HotspotManager.HotspotConfig config, int startToken) {
        this.manager = manager;
        this.connected = connected;
        this.channel = channel;
        this.otherChannel = otherChannel;
        this.extraSocksPort = extraSocksPort;
        this.config = config;
        this.startToken = startToken;
    }

    @Override public void onSuccess() {
        HotspotManager.getHandler(manager).post(() -> {
            // The flag is claimed before the channel check, so even a stale first result blocks
            // later ones. On success the client count and last client IP are reset under the state
            // lock before the follow-up calls.
            if (!connected.compareAndSet(false, true) || !HotspotManager.isSameChannel(manager, channel, otherChannel)) {
                return;
            }
            synchronized (HotspotManager.getStateLock(manager)) {
                HotspotManager.setClientCount(manager, 0);
                HotspotManager.setLastClientIp(manager, null);
            }
            HotspotManager.onRetryTimeout(manager);
            HotspotManager.onShutdownRequested(manager);
            HotspotManager.onRefreshRequested(manager);
        });
    }

    @Override public void onFailure(int reason) {
        HotspotManager.getHandler(manager).post(() -> {
            if (!connected.compareAndSet(false, true) || !HotspotManager.isSameChannel(manager, channel, otherChannel)) {
                return;
            }
            // On failure, the reason and the saved config, start token, channels and SOCKS port
            // are handed to applyHotspotConfig.
            HotspotManager.applyHotspotConfig(manager, reason, config, startToken, channel, otherChannel, extraSocksPort);
        });
    }
}
