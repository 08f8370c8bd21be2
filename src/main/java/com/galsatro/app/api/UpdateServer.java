/*
 * Builds the ApiHandler that sends the app's version name and code to the update endpoint, and
 * offers a static helper that subscribes to it directly.
 */
package com.galsatro.app.api;

import com.galsatro.app.api.request.JsonRequest;
import com.galsatro.app.data.UpdateInfo;

/**
 * 检查APP更新
 */
public class UpdateServer extends ApiServer {

    /**
     * Subscribes with no lifecycle observer and overrides only onSuccess, so failures and
     * exceptions reach the no-op base hooks.
     */
    public static void checkNewVersion(String versionName, int versionCode) {
        new UpdateServer().getNewVersion(versionName, versionCode).subscribe(new ApiCallback<UpdateInfo>() {
            @Override
            public void onSuccess(UpdateInfo updateInfo) {
                super.onSuccess(updateInfo);
                updateInfo.getNewVersionCode();
            }
        });
    }

    public ApiHandler<UpdateInfo> getNewVersion(String versionName, int versionCode) {
        JsonRequest payload = new JsonRequest();
        payload.add("version_name", versionName);
        payload.add("version_code", versionCode);
        return new ApiHandler<>("update/version", payload, UpdateInfo.class);
    }

    /**
     * The callback shape for reporting whether a newer version exists, together with the returned
     * UpdateInfo.
     */
    public interface OnNewVersionListener {
        void onNewVersion(boolean hasNewVersion, UpdateInfo updateInfo);
    }
}
