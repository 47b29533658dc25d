/*
 * Dialog fragment base that adds one fixed string entry to the outgoing state bundle before the
 * superclass saves, so the saved bundle always holds at least that entry.
 */
package com.melvera.redkangaroo.teacher.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public abstract class BaseDialogFragment extends DialogFragment{
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
                "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }
}
