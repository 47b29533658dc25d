package com.melvera.redkangaroo.teacher.util;

public class AppInfoUtil {
	private AppInfoUtil() {}

	/**
	 * The platform's HTTP User-Agent, e.g. "Dalvik/2.1.0 (Linux; U; Android 5.0; ...)".
	 */
	public static final String getUserAgent() {
		return System.getProperty("http.agent");
	}
}
