/*
 * Shows the bundled service terms page from the app assets in a WebView, with a back button that
 * closes the screen.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.melvera.redkangaroo.teacher.R;

public class ServiceTermActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton backButton;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_term);

        backButton = (ImageButton) findViewById(R.id.action_back);
        backButton.setOnClickListener(this);

        webView = (WebView) findViewById(R.id.web_view);
        webView.loadUrl("file:///android_asset/service_terms.html");
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_back:
                // Back finishes the activity directly; the WebView's own page history is not
                // consulted.
                finish();
                break;

            default:
                break;
        }
    }
}
