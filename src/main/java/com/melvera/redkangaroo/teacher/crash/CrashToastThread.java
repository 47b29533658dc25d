/*
 * Shows the crash message toast from a new thread that prepares its own Looper, since a Toast
 * needs one; loop() then keeps the thread alive.
 */
package com.melvera.redkangaroo.teacher.crash;

import android.os.Looper;
import android.widget.Toast;

import com.melvera.redkangaroo.teacher.R;

class CrashToastThread extends Thread {
	final CrashHandler owner;

	CrashToastThread(CrashHandler handler) {
		owner = handler;
	}

	@Override
	public void run() {
		Looper.prepare();
		Toast.makeText(owner.context, R.string.exception_message,
				Toast.LENGTH_LONG).show();
		Looper.loop();
	}

}
