/*
 * Positive button of the uninited dialog: it asks the host, which must be a SplashActivity for the
 * cast to work, to launch the next screen and then closes the splash.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

class SplashAgreeListener implements DialogInterface.OnClickListener {

    final SplashActivity.UninitedDialogFragment holder;
    final FragmentActivity activity;

    SplashAgreeListener(final SplashActivity.UninitedDialogFragment holder, final FragmentActivity activity) {
        this.holder = holder;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface form, int which) {
        ((SplashActivity) activity).launchNextScreen();
        // Finished after launching, so the splash screen does not stay in the back stack.
        activity.finish();
    }
}
