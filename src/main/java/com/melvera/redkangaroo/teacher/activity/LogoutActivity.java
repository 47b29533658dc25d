/*
 * Asks the user to confirm signing out and reports the choice to the caller as the activity
 * result. Logging out removes key_default_user_id from the default shared preferences and returns
 * RESULT_OK. Cancelling or leaving any other way returns RESULT_CANCELED.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.melvera.redkangaroo.teacher.R;

public class LogoutActivity extends BaseActivity implements View.OnClickListener {

    private SharedPreferences preferences;

    private Button cancelButton;

    private Button logoutButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logout);
        // Set first, so that closing by back or by the cancel button reports RESULT_CANCELED; only
        // the logout button replaces it.
        setResult(Activity.RESULT_CANCELED);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        cancelButton = (Button) findViewById(R.id.action_cancel);
        cancelButton.setOnClickListener(this);
        logoutButton = (Button) findViewById(R.id.action_logout);
        logoutButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_cancel:
                finish();
                break;

            case R.id.action_logout:
                // The remove is skipped when the key is absent, and RESULT_OK is returned either
                // way.
                if (preferences.contains("key_default_user_id")) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.remove("key_default_user_id");
                    editor.commit();
                }
                setResult(Activity.RESULT_OK);
                finish();
                break;

            default:
                break;
        }
    }
}
