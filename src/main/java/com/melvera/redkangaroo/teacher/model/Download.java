/*
 * Download record model; the full constructor and fromCursor fill the same thirteen fields in the
 * same order, so cursor column n corresponds to constructor parameter n+1.
 */
package com.melvera.redkangaroo.teacher.model;

import android.database.Cursor;

public class Download {
	
	public int id = 0;
	
	public String uuid;
	
	public int type;
	
	public String path;
	
	public String url;
	
	public int state;
	
	public long bytesDone;
	
	public String title;
	
	public String subtitle;
	
	/**
	 * Courseware.getDetailCount reports this value when the download is a courseware's loaded
	 * detail.
	 */
	public int retryCount;
	
	public long startTime;
	
	public int priority;
	
	public long endTime;
	
	public Download() {
	}
	
	public Download(int id, String uuid, int type, String path, String url, int state, long bytesDone, String title, String subtitle, int retryCount, long startTime, int priority, long endTime) {
		this.id = id;
		this.uuid = uuid;
		this.type = type;
		this.path = path;
		this.url = url;
		this.state = state;
		this.bytesDone = bytesDone;
		this.title = title;
		this.subtitle = subtitle;
		this.retryCount = retryCount;
		this.startTime = startTime;
		this.priority = priority;
		this.endTime = endTime;
	}
	
	/**
	 * Reads columns 0 to 12 by position: id, uuid, type, path, url, state, bytes done, title,
	 * subtitle, retry count, start time, priority, end time. The query must select them in that
	 * order.
	 */
	public static Download fromCursor(Cursor cursor) {
		final Download download = new Download();
		download.id = cursor.getInt(0);
		download.uuid = cursor.getString(1);
		download.type = cursor.getInt(2);
		download.path = cursor.getString(3);
		download.url = cursor.getString(4);
		download.state = cursor.getInt(5);
		download.bytesDone = cursor.getLong(6);
		download.title = cursor.getString(7);
		download.subtitle = cursor.getString(8);
		download.retryCount = cursor.getInt(9);
		download.startTime = cursor.getLong(10);
		download.priority = cursor.getInt(11);
		download.endTime = cursor.getLong(12);
		return download;
	}

}
