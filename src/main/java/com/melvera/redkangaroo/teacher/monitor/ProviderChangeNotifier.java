package com.melvera.redkangaroo.teacher.monitor;

import android.annotation.SuppressLint;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

public class ProviderChangeNotifier extends ContentObserver {
	private Handler handler;

	public ProviderChangeNotifier(Handler handler) {
		super(handler);
		this.handler = handler;
	}

	@SuppressLint("NewApi")
	@Override
	public void onChange(boolean selfChange, Uri uri) {
		// Does not call super, which would forward to onChange(boolean) and post a second message.
		handler.sendEmptyMessage(112);
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		handler.sendEmptyMessage(112);
	}

}
