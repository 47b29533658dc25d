/*
 * Negative-button listener for the exit dialog. It does nothing itself, because an AlertDialog
 * button dismisses the dialog after its click.
 */
package com.melvera.redkangaroo.teacher.fragment;

import android.content.DialogInterface;

class ExitCancelListener implements DialogInterface.OnClickListener {           //退出取消按钮

    final ExitDialogFragment fragment;

    ExitCancelListener(ExitDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
