/*
 * Shows one trace file, named by the key_file_name extra, in a WebView through its file URI. If
 * the name is missing or empty, or no regular file of that name exists in the trace directory, it
 * shows a toast and finishes. The back button closes it.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.util.JsonUtils;

import java.io.File;

public class TraceFileDetailActivity extends BaseFragmentActivity implements
		android.view.View.OnClickListener, View.OnLongClickListener {
	private ImageButton backButton;
	private WebView webView;

	private String fileName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.trace_file_detail);

		backButton = (ImageButton) this.findViewById(R.id.action_back);
		backButton.setOnClickListener(this);

		webView = (WebView) this.findViewById(R.id.web_reader);

		Intent intent = this.getIntent();
		boolean valid = false;
		if (intent != null) {
			fileName = intent.getStringExtra("key_file_name");
			// An empty name would resolve to the directory itself, and the isFile check would
			// reject it as well.
			if (fileName != null && fileName.length() > 0) {
				File file = new File(JsonUtils.getTraceDirectory(this),
						fileName);
				if (file.exists() && file.isFile()) {
					valid = true;
					// Uri.fromFile gives a file-scheme URI for the WebView to load.
					webView.loadUrl(Uri.fromFile(file).toString());
				}
			}
		}

		if (!valid) {
			Toast.makeText(this, R.string.need_trace_file, Toast.LENGTH_SHORT)
					.show();
			this.finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.action_back:
			this.finish();
			break;
		}
	}

	@Override
	public boolean onLongClick(View view) {
		JsonUtils.showTooltip(this, view);
		// Returning false leaves the long press unconsumed, so lifting the finger can still run
		// onClick.
		return false;
	}
}
