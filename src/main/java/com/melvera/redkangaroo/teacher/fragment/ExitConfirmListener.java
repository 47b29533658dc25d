/*
 * Positive-button listener for the exit dialog: a click finishes the activity that was captured
 * when the dialog was built.
 */
package com.melvera.redkangaroo.teacher.fragment;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

class ExitConfirmListener implements DialogInterface.OnClickListener {          //退出应用
    final ExitDialogFragment fragment;
    final FragmentActivity activity;

    ExitConfirmListener(ExitDialogFragment fragment, FragmentActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Finishing only closes this activity; any other activities in the task are left as they
        // are.
        activity.finish();
    }
}
