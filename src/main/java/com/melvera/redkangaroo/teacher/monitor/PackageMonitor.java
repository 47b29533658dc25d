/*
 * Forwards package broadcasts to a handler as messages with code 165 whose data bundle holds a
 * package name under key_package_name. Removal, installation and external storage availability
 * changes all produce the same message, so the handler cannot tell them apart from the message
 * alone.
 */
package com.melvera.redkangaroo.teacher.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class PackageMonitor extends BroadcastReceiver{
	private Handler handler;
	public PackageMonitor(Handler handler) {
		this.handler = handler;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(action.equals(Intent.ACTION_PACKAGE_REMOVED)) {// remove
			// The package name is the scheme-specific part of the intent data URI, e.g. "x.y" from
			// "package:x.y".
			String packageName = intent.getData().getSchemeSpecificPart();
			Bundle bundle = new Bundle();
			bundle.putString("key_package_name", packageName);
			Message message = Message.obtain(null, 165);
			message.setData(bundle);
			handler.sendMessage(message);
		} else if(action.equals(Intent.ACTION_PACKAGE_ADDED)) {// add
			String packageName = intent.getData().getSchemeSpecificPart();
			Bundle bundle = new Bundle();
			bundle.putString("key_package_name", packageName);
			Message message = Message.obtain(null, 165);
			message.setData(bundle);
			handler.sendMessage(message);
		} else if(action.equals(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE) || action.equals(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE)) {// sdcard un/mount
			// Storage broadcasts carry a list instead; one message is sent per name, and a missing
			// list sends nothing.
			String[] packageNames = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
			if(packageNames != null) {
				for(String packageName : packageNames) {
					Bundle bundle = new Bundle();
					bundle.putString("key_package_name", packageName);
					Message message = Message.obtain(null, 165);
					message.setData(bundle);
					handler.sendMessage(message);
				}
			}
		}
	}

}
