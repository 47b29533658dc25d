/*
 * Deny button of the init-failed dialog; it finishes the splash activity, so no next screen is
 * launched and this flow ends there.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

class SplashDenyListener implements DialogInterface.OnClickListener {

    final SplashActivity.InitFailedDialogFragment holder;
    final FragmentActivity activity;

    SplashDenyListener(final SplashActivity.InitFailedDialogFragment holder, final FragmentActivity activity) {
        this.holder = holder;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface form, int which) {
        // Unlike the allow button, nothing is launched before finishing.
        activity.finish();
    }
}
