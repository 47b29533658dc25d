/*
 * Runs a repository search when the keyboard's search action fires on the repository keyword
 * field; other editor actions pass through unhandled.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.melvera.redkangaroo.teacher.R;

class ChooseImageNameSearchListener implements TextView.OnEditorActionListener {

    final ChooseImageActivity activity;

    ChooseImageNameSearchListener(final ChooseImageActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean consumed = false;
        // Only IME_ACTION_SEARCH is consumed; returning false for any other action lets the
        // default editor handling run.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String keyword = activity.repositoryKeywordEditor.getText()
                    .toString().trim();
            // The text is trimmed first, so input of only spaces counts as empty and shows the
            // search hint instead of starting a search.
            if (keyword == null || keyword.length() == 0) {
                Toast.makeText(activity, R.string.search_hint,
                        Toast.LENGTH_SHORT).show();
            } else {
                activity.searchRepository(keyword);
            }
            consumed = true;
        }
        return consumed;
    }
}
