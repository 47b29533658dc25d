/*
 * Watches a path with FileObserver and posts an empty message with code 112 to its handler when a
 * file is created or deleted there.
 */
package com.melvera.redkangaroo.teacher.monitor;

import android.os.FileObserver;
import android.os.Handler;

public class FileEventNotifier extends FileObserver {
	private final Handler handler;
	public FileEventNotifier(String path, Handler handler) {
		super(path);
		this.handler = handler;
	}
	public FileEventNotifier(String path, int mask, Handler handler) {
		super(path, mask);
		this.handler = handler;
	}
	@Override
	public void onEvent(int event, String path) {
		// The switch matches the event value exactly, so any other event is ignored.
		switch(event) {
		case CREATE:
			handler.sendEmptyMessage(112);
			break;
		case DELETE:
			handler.sendEmptyMessage(112);
			break;
		}
	}

}
