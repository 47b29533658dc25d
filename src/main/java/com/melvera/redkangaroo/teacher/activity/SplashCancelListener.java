/*
 * Cancel button of the fetch-failed dialog; it finishes the splash activity without starting any
 * next screen, so the app leaves this flow.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

class SplashCancelListener implements DialogInterface.OnClickListener {

    final SplashActivity.FetchFailedDialogFragment holder;
    final FragmentActivity activity;

    SplashCancelListener(final SplashActivity.FetchFailedDialogFragment holder, final FragmentActivity activity) {
        this.holder = holder;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface form, int which) {
        // Only the activity is finished here; the held dialog fragment is not used.
        activity.finish();
    }
}
