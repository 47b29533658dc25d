package com.melvera.redkangaroo.teacher;

public final class AppState {
	/**
	 * How long cached server data (home page, book, courseware) counts as fresh: one hour.
	 */
	public static final long CHECK_INTERVAL_MS = 60 * 60 * 1000L;
}
