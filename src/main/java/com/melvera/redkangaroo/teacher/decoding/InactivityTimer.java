/*
 * Keeps at most one pending finish() task on a single-thread scheduler; onActivity cancels it and
 * schedules a new one 300 seconds out, and shutdown stops the scheduler.
 */
package com.melvera.redkangaroo.teacher.decoding;

import android.app.Activity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Closes the scan screen after five minutes without a scan.
 */
public final class InactivityTimer {
	private static final int INACTIVITY_DELAY_SECONDS = 5 * 60;

	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
	private final Activity activity;
	private ScheduledFuture<?> finish;

	public InactivityTimer(Activity activity) {
		this.activity = activity;
		onActivity();
	}

	public void onActivity() {
		if (finish != null) {
			// cancel(true) also interrupts the task if it is already running.
			finish.cancel(true);
		}
		finish = timer.schedule(new Runnable() {
			@Override
			public void run() {
				// Runs on the scheduler's thread, not the activity's main thread.
				activity.finish();
			}
		}, INACTIVITY_DELAY_SECONDS, TimeUnit.SECONDS);
	}

	public void shutdown() {
		timer.shutdownNow();
	}
}
