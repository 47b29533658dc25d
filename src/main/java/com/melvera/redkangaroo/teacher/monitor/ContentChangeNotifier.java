/*
 * Posts an empty message with code 112 to its handler for each observed content change; passing
 * the handler to ContentObserver also runs the callbacks on that handler's thread.
 */
package com.melvera.redkangaroo.teacher.monitor;

import android.annotation.SuppressLint;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

public class ContentChangeNotifier extends ContentObserver {
	private Handler handler;

	public ContentChangeNotifier(Handler handler) {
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
