/*
 * Handles the channel-list response for one HomeFragment load identified by requestId. A response
 * for an older request is ignored. If the list needs saving, it is handed to
 * ChannelDao.saveChannelList with a ChannelUpdateListener. Otherwise the fragment is just
 * refreshed. finish() lets finishRefresh run at most once per callback, and while a save runs, the
 * listener ends the load through finishFrom instead of onFinish.
 */
package com.galsatro.app.ui.fragment;

import android.content.Context;

import com.galsatro.app.data.Channel;
import com.galsatro.app.data.ChannelList;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.ApiCallback;
import unnamed.ChannelDao;

class ChannelCallback extends ApiCallback<ChannelList> {
    final HomeFragment fragment;
    final int requestId;
    final Context context;
    final boolean forceReload;
    /**
     * compareAndSet on this flag makes finishRefresh run once even when onFinish, the outcome
     * callbacks and the save listener all reach finish.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);
    /**
     * Set before the save starts; onFinish then leaves finishing to ChannelUpdateListener.
     */
    private final AtomicBoolean updating = new AtomicBoolean(false);

    ChannelCallback(HomeFragment fragment, int requestId, Context context, boolean forceReload) {
        this.fragment = fragment;
        this.requestId = requestId;
        this.context = context;
        this.forceReload = forceReload;
    }

    @Override
    public void onFinish() {
        if (!updating.get()) {
            finish();
        }
    }

    @Override
    public void onError(Exception e) {
        // On an error or failure the current request still refreshes the fragment from what is
        // stored locally; the load always finishes.
        if (!fragment.isStaleRequest(requestId)) {
            fragment.refreshIfCurrent(requestId);
        }
        finish();
    }

    @Override
    public void onFailure(int code, String data) {
        if (!fragment.isStaleRequest(requestId)) {
            fragment.refreshIfCurrent(requestId);
        }
        finish();
    }

    @Override
    public void onSuccess(ChannelList data) {
        onChannelList(data);
    }

    void onChannelList(ChannelList dataModel) {
        super.onSuccess(dataModel);

        if (fragment.isStaleRequest(requestId)) {
            finish();
            return;
        }
        if (dataModel == null) {
            fragment.refreshIfCurrent(requestId);
            finish();
            return;
        }

        String version = dataModel.getVersion();
        String previousType = fragment.getChannelType(context);
        String cachedVersion = fragment.getChannelListVersion(context, previousType);
        ArrayList<Channel> list = dataModel.getList();
        // The list's type is taken from its first channel; an empty or null list gives null, which
        // turns off typeChanged and typeEmpty.
        String currentType = list != null && !dataModel.getList().isEmpty() ? dataModel.getList().get(0).getType() : null;
        // Only counts when the response has a non-empty version and isNewerVersion(cachedVersion,
        // version) is true.
        boolean versionChanged = version != null && !version.isEmpty() && fragment.isNewerVersion(cachedVersion, version);
        boolean typeChanged = currentType != null && !currentType.equals(previousType);
        boolean typeEmpty = currentType != null && !ChannelDao.hasChannelsOfType(context, currentType);
        // 仅在强制刷新、版本更新、类型变化或本地无该类型数据时保存频道列表
        if (forceReload || versionChanged || typeChanged || typeEmpty) {
            updating.set(true);
            ChannelDao.saveChannelList(dataModel, new ChannelUpdateListener(this, version, currentType, previousType));
            return;
        }

        // Nothing to save, so the fragment is refreshed from the data already stored and the load
        // finishes here.
        fragment.refreshIfCurrent(requestId);
        finish();
    }

    private void finish() {
        if (finished.compareAndSet(false, true)) {
            fragment.finishRefresh();
        }
    }

    /**
     * Lets ChannelUpdateListener end the load through the private finish() once the save is done.
     */
    static void finishFrom(ChannelCallback callback) {
        callback.finish();
    }
}
