/*
 * Shows a web page whose address comes from the launching intent's url extra, in a WebView set up
 * for scripts, zoom and no caching. A web client built with this activity's handler drives a
 * loading indicator: message 119 shows it and 120 hides it. The handler holds the activity weakly,
 * so messages that arrive after the activity is gone are dropped. The WebView is paused, resumed
 * and destroyed along with the activity.
 */
package com.melvera.redkangaroo.teacher.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.view.RedKangarooWebViewClient;

import java.lang.ref.WeakReference;

/**
 * @ClassName: WebViewActivity
 * @Description: 封装WebView
 */
public class WebViewActivity extends BaseActivity {

	private String title;
	private String url;

	private ViewStub loadingStub;
	private LinearLayout loadingView;
	private WebView webView;
	private WebViewActivity.WebViewHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_layout);
		// Created before initWebView, which hands it to the web client.
		handler = new WebViewHandler(this);
		// getExtras returns null when the intent has no extras, so callers must always supply url.
		url = getIntent().getExtras().getString("url");
		initWebView();
	}

	public void initWebView() {
		loadingStub = (ViewStub) findViewById(R.id.loading_view_stub);
		webView = (WebView) findViewById(R.id.webview);

		WebSettings webSettings = webView.getSettings();
		webSettings
				.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		// 是否允许访问文件
		webSettings.setAllowFileAccess(true);
		// 是否允许执行脚本
		webSettings.setJavaScriptEnabled(true);
		// 是否允许弹出窗口
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		// 支持缩放
		webSettings.setSupportZoom(true);
		// 不显示webview缩放按钮
		webSettings.setBuiltInZoomControls(false);
		// 不使用缓存
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// 缩放加载
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		// Lets pages load content URLs from content providers.
		webSettings.setAllowContentAccess(true);

		// 加载html
		webView.setWebViewClient(new RedKangarooWebViewClient(handler));
		Log.d("rk", "murl=" + url);
		webView.loadUrl(url);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing the WebView together with the activity stops its page work while the screen is
		// hidden.
		webView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		webView.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After this the WebView must not be used again.
		webView.destroy();
	}

	// 显示正在加载提示
	private final void showLoading() {
		// The first call inflates the stub into loadingView; later calls only make it visible
		// again.
		if (loadingView != null) {
			if (loadingView.getVisibility() != View.VISIBLE) {
				loadingView.setVisibility(View.VISIBLE);
			}
		} else {
			// A ViewStub can be inflated only once, which is why the inflated view is cached in
			// loadingView.
			if (loadingStub != null) {
				loadingView = (LinearLayout) loadingStub.inflate();
			}
		}
	}

	// 隐藏正在加载提示
	private final void hideLoading() {
		// Before the first show loadingView is null, so hiding early does nothing.
		if (loadingView != null && loadingView.getVisibility() != View.GONE) {
			loadingView.setVisibility(View.GONE);
		}
	}

	/**
	 * Static, so it keeps no implicit reference to the activity.
	 */
	private static final class WebViewHandler extends Handler {

		/**
		 * The weak reference lets the activity be collected while messages are still queued.
		 */
		private final WeakReference<WebViewActivity> activityRef;

		public WebViewHandler(WebViewActivity activity) {
			super();
			activityRef = new WeakReference<WebViewActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			WebViewActivity act = activityRef.get();
			// Messages that arrive after the activity is collected are dropped without handling.
			if (act != null) {
				switch (msg.what) {

				case 119:
					act.showLoading();
					break;

				case 120:
					act.hideLoading();
					break;

				// Other codes go to the base Handler, whose handleMessage does nothing.
				default:
					super.handleMessage(msg);
					break;
				}
			}
		}
	}
}
