/*
 * Retry button of the fetch-failed dialog; it posts message 100 to the dialog's retryHandler so
 * the owner of that handler can run the retry.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.DialogInterface;

class SplashRetryListener implements DialogInterface.OnClickListener {

    final SplashActivity.FetchFailedDialogFragment holder;

    SplashRetryListener(final SplashActivity.FetchFailedDialogFragment holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(DialogInterface form, int which) {
        // When no handler has been set, the click does nothing.
        if (holder.retryHandler != null) {
            holder.retryHandler.sendEmptyMessage(100);
        }
    }
}
