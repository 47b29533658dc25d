package com.melvera.redkangaroo.teacher.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/**
 * Tells the handler about external storage: message 122 when it goes away (eject, unmount,
 * removal), 123 when it is mounted again.
 */
public class StorageMonitor extends BroadcastReceiver {
	private Handler handler;

	public StorageMonitor(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
			handler.sendEmptyMessage(123);
		} else if (Intent.ACTION_MEDIA_EJECT.equals(action) || Intent.ACTION_MEDIA_UNMOUNTED.equals(action)
				|| Intent.ACTION_MEDIA_REMOVED.equals(action)) {
			handler.sendEmptyMessage(122);
		}
	}
}
