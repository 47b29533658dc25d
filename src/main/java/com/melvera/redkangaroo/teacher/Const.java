package com.melvera.redkangaroo.teacher;

public final class Const {
	/**
	 * DownloadMonitor sleeps this many milliseconds between progress reports.
	 */
	public static final int IMAGE_WIDTH = 480;
}
