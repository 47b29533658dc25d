/*
 * Builds the GET bundle with request code 1006 for resource statistics, passing params to
 * Requests.get.
 */
package com.melvera.redkangaroo.teacher.api;

import android.os.Bundle;

import java.util.Map;

public class MaterialRequests {

	public static class StatisticRequest {
		public static Bundle build(Map<String, ?> params) {
			return Requests.get(1006, "/redroo/resource/statistic.json", params);
		}
	}
}
