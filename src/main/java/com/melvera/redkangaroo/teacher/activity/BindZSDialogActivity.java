/*
 * Starts with a cancelled result, so leaving through cancel or the back key reports
 * RESULT_CANCELED. Only the OK button replaces that result with RESULT_OK and the trimmed texts of
 * the three fields. Both buttons share one click handler, and every click finishes the activity.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.melvera.redkangaroo.teacher.R;

/**
 * Asks for the member account to bind after a third-party login and returns it as "mail",
 * "username" and "password".
 */
public class BindZSDialogActivity extends BaseActivity implements View.OnClickListener {

    private EditText mailInput;
    private EditText usernameInput;
    private EditText passwordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bind_zs);
        setResult(RESULT_CANCELED);

        mailInput = (EditText) findViewById(R.id.email);
        usernameInput = (EditText) findViewById(R.id.user_name);
        passwordInput = (EditText) findViewById(R.id.password);
        findViewById(R.id.action_cancel).setOnClickListener(this);
        findViewById(R.id.action_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any other click, which here can only be cancel, finishes with the result set in
        // onCreate.
        if (v.getId() == R.id.action_ok) {
            Intent data = new Intent();
            // Fields are trimmed but not checked, so empty strings are returned as they are.
            data.putExtra("mail", mailInput.getText().toString().trim());
            data.putExtra("username", usernameInput.getText().toString().trim());
            data.putExtra("password", passwordInput.getText().toString().trim());
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
