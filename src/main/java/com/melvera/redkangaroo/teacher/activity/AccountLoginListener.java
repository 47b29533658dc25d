/*
 * Login callback that forwards a completed response to the activity's handler and then starts a
 * thread to fetch the avatar; cancel and error are ignored.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.os.Message;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

class AccountLoginListener implements IUiListener {

    final AccountActivity activity;

    AccountLoginListener(final AccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onComplete(final Object jsonObject) {

        // Sent before the thread starts, so the what 0 message is always queued ahead of the
        // thread's what 1 message.
        Message msg = new Message();
        msg.obj = jsonObject;
        msg.what = 0;
        activity.messageHandler.sendMessage(msg);

        new AvatarLoadThread(this, jsonObject).start();
    }

    @Override
    public void onError(final UiError arg0) {

    }
}
