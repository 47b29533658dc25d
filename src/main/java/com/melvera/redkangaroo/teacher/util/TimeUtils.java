/*
 * Static helpers that read the current time and turn millisecond timestamps or yyyymmdd integers
 * into fixed date strings. Each formatter builds a new SimpleDateFormat per call with the default
 * locale and time zone, so the results depend on device settings.
 */
package com.melvera.redkangaroo.teacher.util;

import android.annotation.SuppressLint;
import android.text.format.Time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {
	private TimeUtils() {}

	/**
	 * 获取当前毫秒数
	 */
	public static final long currentTimeMillis() {
		Time time = new Time();
		time.setToNow();
		// toMillis(false) makes Time recompute daylight saving for the current zone rather than
		// trust its isDst flag.
		long timestamp = time.toMillis(false);
		return timestamp;
	}
	/**
	 * 格式化yyyymmdd为yyyy-mm-dd
	 * @param yyyymmdd
	 */
	public static final String formatYyyymmdd(int yyyymmdd){
		String ymd = String.valueOf(yyyymmdd);
		// The string is sliced as characters 0-4, 4-6 and the rest, so an eight-digit input gives
		// the 4-2-2 form; with fewer than six digits, substring(4,6) throws
		// StringIndexOutOfBoundsException.
		return ymd.substring(0,4)+"-"+ymd.substring(4,6)+"-"+ymd.substring(6);
	}

	/**
	 * 格式化毫秒数为“yyyy-MM-dd”
	 * 
	 * @param timestamp
	 */
	public static final String formatDay(long timestamp) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(timestamp));
	}

	/**
	 * 格式化毫秒数为“yyyy-MM”
	 * 
	 * @param timestamp
	 */
	public static final String formatMonth(long timestamp) {
		return new SimpleDateFormat("yyyy-MM").format(new Date(timestamp));
	}

	/**
	 * 格式化毫秒数为“yyyy-MM-dd HH:mm:ss”
	 * 
	 * @param timestamp
	 */
	public static final String formatDateTime(long timestamp) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(
				timestamp));
	}

	/**
	 * 格式化毫秒数为“MM.dd HH:mm”
	 * 
	 * @param timestamp
	 */
	public static final String formatShortDateTime(long timestamp) {
		return new SimpleDateFormat("MM.dd HH:mm").format(new Date(
				timestamp));
	}
	
	/**
	 * 格式化毫秒数为“yyyy-MM-dd'T'HH:mm:ss.SSSZ”
	 * 
	 * @param timestamp
	 */
	@SuppressLint("SimpleDateFormat")
	public static final String formatIso8601(long timestamp) {
		// Z writes the zone offset as +hhmm without a colon, e.g. +0800.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date(
				timestamp));
	}
	
	public static final int currentYear(){
		// The year comes from the default time zone and calendar.
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.YEAR);
	}
	
}
