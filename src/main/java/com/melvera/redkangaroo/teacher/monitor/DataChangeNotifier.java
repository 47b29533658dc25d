/*
 * Posts an empty message with code 112 to its handler whenever an observed content change is
 * reported.
 */
package com.melvera.redkangaroo.teacher.monitor;

import android.annotation.SuppressLint;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

public class DataChangeNotifier extends ContentObserver {
	private Handler handler;

	public DataChangeNotifier(Handler handler) {
		super(handler);
		this.handler = handler;
	}

	@SuppressLint("NewApi")
	@Override
	public void onChange(boolean selfChange, Uri uri) {
		// The default ContentObserver implementation forwards to onChange(boolean), which sends
		// the message, so each change posts once.
		super.onChange(selfChange, uri);
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		handler.sendEmptyMessage(112);
	}

}
