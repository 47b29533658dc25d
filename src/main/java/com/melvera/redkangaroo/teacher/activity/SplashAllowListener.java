/*
 * Allow button of the init-failed dialog: it makes the host SplashActivity launch the next screen
 * and then finishes it; any other host type fails the cast.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

class SplashAllowListener implements DialogInterface.OnClickListener {

    final SplashActivity.InitFailedDialogFragment holder;
    final FragmentActivity activity;

    SplashAllowListener(final SplashActivity.InitFailedDialogFragment holder, final FragmentActivity activity) {
        this.holder = holder;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface form, int which) {
        ((SplashActivity) activity).launchNextScreen();
        // Called after launchNextScreen, so the user cannot return to the splash with the back
        // button.
        activity.finish();
    }
}
