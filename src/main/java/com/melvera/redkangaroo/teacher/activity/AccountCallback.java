/*
 * Reacts to user info from the login flow by having the activity fetch that info again and then
 * redraw its bind button.
 */
package com.melvera.redkangaroo.teacher.activity;

import org.json.JSONObject;

class AccountCallback extends AccountActivity.QqLoginListener {

    final AccountActivity activity;

    AccountCallback(final AccountActivity activity) {
        // The qualified super call binds the inner superclass QqLoginListener to this enclosing
        // activity instance.
        activity.super();
        this.activity = activity;
    }

    @Override
    protected void onUserInfo(final JSONObject jsonObject) {
        activity.fetchQqUserInfo();
        activity.updateQqBindButton();
    }
}
