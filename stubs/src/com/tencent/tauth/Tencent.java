// Stand-in for Tencent QQ Connect's Tencent: QQ sign-in always succeeds with an open id derived from the app's package.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Tencent {

    private final String openId;

    private Tencent(Context context) {
        openId = UUID.nameUUIDFromBytes(context.getPackageName().getBytes()).toString().replace("-", "").toUpperCase();
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(context);
    }

    /** Hands {access_token, expires_in, openid} to listener.onComplete on the main thread. */
    public int loginWithOEM(Activity activity, String scope, final IUiListener listener,
            String registerChannel, String installChannel, String businessId) {
        Map<String, Object> token = new HashMap<String, Object>();
        token.put("access_token", "token" + openId);
        token.put("expires_in", "7776000");
        token.put("openid", openId);
        final JSONObject response = new JSONObject(token);
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(response));
        return 0;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
    }

    public void setOpenId(String openId) {
    }

    public QQToken getQQToken() {
        return new QQToken();
    }
}
