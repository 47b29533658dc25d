/*
 * Builds the exit confirmation dialog. onCreateDialog creates an AlertDialog with the app icon and
 * the exit title and message. Its Exit button finishes the host activity through
 * ExitConfirmListener, while Cancel only closes the dialog through ExitCancelListener.
 */
package com.melvera.redkangaroo.teacher.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.melvera.redkangaroo.teacher.R;

public class ExitDialogFragment extends BaseDialogFragment{


    public static ExitDialogFragment newInstance(){
        return new ExitDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The host activity is captured once, when the dialog is built, and handed to the confirm
        // listener, which later finishes that same instance.
        final FragmentActivity activity = getActivity();
        return new AlertDialog.Builder(activity)
                        .setIcon(R.drawable.ic_app)
                        .setTitle(R.string.exit)
                        .setMessage(R.string.exit_message)
                        .setPositiveButton(R.string.exit, new ExitConfirmListener(this, activity))
                        .setNegativeButton(R.string.cancel, new ExitCancelListener(this))
                        .create();
    }


}
