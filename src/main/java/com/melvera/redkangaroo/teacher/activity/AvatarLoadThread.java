/*
 * Worker thread that loads the avatar bitmap named in a login response and hands it to the
 * activity's handler as a what 1 message, keeping the load off the thread that called start.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.graphics.Bitmap;
import android.os.Message;

import com.melvera.redkangaroo.teacher.util.BitmapUtils;

import org.json.JSONException;
import org.json.JSONObject;

class AvatarLoadThread extends Thread {

    final AccountLoginListener listener;
    final Object response;

    AvatarLoadThread(final AccountLoginListener listener, final Object response) {
        this.listener = listener;
        this.response = response;
    }

    @Override
    public void run() {
        // The cast is unchecked, so a response that is not a JSONObject makes run throw
        // ClassCastException.
        final JSONObject jo = (JSONObject) response;
        if (jo.has("figureurl")) {
            Bitmap bitmap = null;
            try {
                bitmap = BitmapUtils.loadBitmap(jo
                        .getString("figureurl_qq_2"));
            } catch (JSONException e) {
            }
            // A message is still sent when the key lookup fails, carrying a null bitmap, so the
            // handler must accept null.
            Message msg = new Message();
            msg.obj = bitmap;
            msg.what = 1;
            listener.activity.messageHandler.sendMessage(msg);
        }
    }
}
