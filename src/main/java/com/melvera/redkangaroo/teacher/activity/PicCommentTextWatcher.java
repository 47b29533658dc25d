/*
 * Enables the comment activity's post button only while the comment field holds something other
 * than whitespace. The before and during callbacks are left empty.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.text.Editable;
import android.text.TextWatcher;

class PicCommentTextWatcher implements TextWatcher {

    final PicCommentSendActivity activity;

    PicCommentTextWatcher(final PicCommentSendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Trimming first means "   " gives length 0 and disables the button, while " a " gives 1
        // and enables it.
        activity.postButton.setEnabled(s.toString().trim().length() > 0);
    }
}
