/*
 * Receives the outcome of a ShareSDK third-party login for EntryActivity: a finished user-info
 * request hands the platform's stored user id and the reply map to handleThirdPartyUser, an error
 * sends message 1 to the activity's handler or is logged, and a cancel does nothing.
 */
package com.melvera.redkangaroo.teacher.activity;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

class PlatformLoginListener implements PlatformActionListener {

    final EntryActivity activity;

    PlatformLoginListener(final EntryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
        // Only the user-info action carries the profile, so other completed actions are ignored.
        if (action == Platform.ACTION_USER_INFOR) {
            activity.handleThirdPartyUser(platform, platform.getDb().getUserId(), res);
        }
    }

    @Override
    public void onError(Platform platform, int action, Throwable error) {
        // Message 1 tells that the WeChat client is not installed.
        if (error != null && "WechatClientNotExistException".equals(error.getClass().getSimpleName())) {
            activity.messageHandler.sendEmptyMessage(1);
        } else {
            android.util.Log.e("PlatformLoginListener", "Third-party login failed", error);
        }
    }

    @Override
    public void onCancel(Platform platform, int action) {
    }
}
