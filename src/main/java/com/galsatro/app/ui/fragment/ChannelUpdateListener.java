/*
 * Receives the result of saving a channel list for one ChannelCallback. If that request is still
 * current, a successful save updates the stored version and type and refreshes the fragment. The
 * load is then finished through the callback whether the save succeeded, failed or the request
 * went stale.
 */
package com.galsatro.app.ui.fragment;

import unnamed.ChannelDao;
import unnamed.PrefsStore;
import unnamed.SessionPrefs;

class ChannelUpdateListener implements ChannelDao.SaveCallback {
    private final ChannelCallback callback;
    private final String version;
    private final String type;
    private final String previousType;

    public ChannelUpdateListener(ChannelCallback callback, String version, String type, String previousType) {
        this.callback = callback;
        this.version = version;
        this.type = type;
        this.previousType = previousType;
    }

    @Override
    public void onSuccess() {
        if (!callback.fragment.isStaleRequest(callback.requestId)) {
            // The cache is cleared only when this load was forced and the fragment's flag is still
            // set; the flag is then reset so it is cleared once per forced reload.
            if (callback.forceReload && callback.fragment.forceChannelReload) {
                SessionPrefs.clearChannelCache(callback.context);
                callback.fragment.forceChannelReload = false;
            }
            if (version != null && !version.isEmpty()) {
                // When the saved list was empty, the version is stored under the previous type
                // instead.
                String cacheType = type != null && !type.isEmpty() ? type : previousType;
                callback.fragment.saveChannelListVersion(callback.context, cacheType, version);
            }
            if (type != null && type.length() > 0) {
                PrefsStore.putString(callback.context, "channel_type", type);
            }
            callback.fragment.refreshIfCurrent(callback.requestId);
        }
        // Runs even for a stale request so the refresh state is always ended.
        ChannelCallback.finishFrom(callback);
    }

    @Override
    public void onError(Exception e) {
        if (!callback.fragment.isStaleRequest(callback.requestId)) {
            callback.fragment.refreshIfCurrent(callback.requestId);
        }
        ChannelCallback.finishFrom(callback);
    }
}
