/*
 * Listens to the network search keyword field and, after each finished edit, asks
 * ChooseImageActivity to update its network clear button. The two earlier callbacks do nothing, so
 * only the final text state matters.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.text.Editable;
import android.text.TextWatcher;

class NetworkKeywordWatcher implements TextWatcher {

    final ChooseImageActivity activity;

    NetworkKeywordWatcher(final ChooseImageActivity activity) {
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
        activity.updateNetworkClearButton();
    }
}
