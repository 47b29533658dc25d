// Stand-in for Tencent QQ Connect's UserInfo: the signed-in QQ user's nickname, gender and figure.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class UserInfo {

    public UserInfo(Context context, QQToken token) {
    }

    /** Hands {nickname, gender, figureurl, figureurl_qq_2} to listener.onComplete on the main thread. */
    public void getUserInfo(final IUiListener listener) {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("nickname", "QQ user");
        info.put("gender", "男");
        // an image that the stand-in server's file host serves
        info.put("figureurl", "http://files.example/img/purple.png");
        info.put("figureurl_qq_2", "http://files.example/img/purple.png");
        final JSONObject response = new JSONObject(info);
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(response));
    }
}
