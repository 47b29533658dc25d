package com.melvera.redkangaroo.teacher.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.melvera.redkangaroo.teacher.util.NetworkUtil;

/**
 * Sends message 124 to the handler when a connectivity change leaves no network.
 */
public class NetworkMonitor extends BroadcastReceiver {
	private Handler handler;

	public NetworkMonitor(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!NetworkUtil.isNetworkAvailable(context)) {
			handler.sendEmptyMessage(124);
		}
	}
}
