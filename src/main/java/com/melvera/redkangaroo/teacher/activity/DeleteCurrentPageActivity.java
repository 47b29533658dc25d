/*
 * Shows a confirmation with cancel and delete buttons and reports the choice only through the
 * activity result: RESULT_OK when delete is pressed, otherwise RESULT_CANCELED, including after a
 * back press.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.melvera.redkangaroo.teacher.R;

public class DeleteCurrentPageActivity extends BaseActivity implements View.OnClickListener {
    private Button cancelButton, deleteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delete_current_page);
        // Set first so that leaving by cancel or back returns RESULT_CANCELED; only the delete
        // button overrides it.
        setResult(Activity.RESULT_CANCELED);
        cancelButton = (Button) findViewById(R.id.action_cancel);
        cancelButton.setOnClickListener(this);
        deleteButton = (Button) findViewById(R.id.action_delete);
        deleteButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_cancel:
                finish();
                break;

            case R.id.action_delete:
                setResult(Activity.RESULT_OK);
                finish();
                break;
        }
    }
}
