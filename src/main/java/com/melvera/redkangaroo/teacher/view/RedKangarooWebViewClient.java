/*
 * Turns WebView load callbacks into empty messages on the given handler, so the handler's thread
 * learns only which event happened, never the URL or error details.
 */
package com.melvera.redkangaroo.teacher.view;

import android.graphics.Bitmap;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Reports page loading to its handler: 119 started, 120 finished, 121 failed.
 */
public class RedKangarooWebViewClient extends WebViewClient {
	/**
	 * Must not be null; each callback posts to it without a check.
	 */
	private final Handler handler;

	public RedKangarooWebViewClient(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		handler.sendEmptyMessage(119);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		handler.sendEmptyMessage(120);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		handler.sendEmptyMessage(121);
	}
}
