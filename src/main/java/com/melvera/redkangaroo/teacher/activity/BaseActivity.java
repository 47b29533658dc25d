package com.melvera.redkangaroo.teacher.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.melvera.redkangaroo.teacher.service.MessageService;
import com.umeng.analytics.MobclickAgent;

/**
 * Base for activities that talk to MessageService through Messengers, and it reports resume and
 * pause to the Umeng analytics agent. Subclasses must set clientMessenger before calling
 * bindMessageService.
 */
public class BaseActivity extends Activity {

	protected boolean bound;
	protected Messenger serviceMessenger = null;
	protected Messenger clientMessenger;
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	protected final void bindMessageService(final ServiceConnection connection) {
		this.bindService(new Intent(this, MessageService.class), connection,
				Context.BIND_AUTO_CREATE);
		// bound is set when binding is requested, before the connection arrives. Until
		// onServiceConnected runs, serviceMessenger is null and sends return false.
		this.bound = true;
	}

	protected final void unbindMessageService(final ServiceConnection connection,
			final String className, final int[] interestedMessages) {
		if (this.bound) {
			// Message 142 carries the same class name and code list as the 140 sent on connect. It
			// is skipped when the service never connected.
			if (this.serviceMessenger != null) {
				final Bundle data = new Bundle();
				data.putString("key_class_name", className);
				data.putIntArray("key_interested_message",
						interestedMessages);
				final Message msg = Message.obtain(null,
						142);
				msg.setData(data);
				msg.replyTo = this.clientMessenger;
				try {
					this.serviceMessenger.send(msg);
				} catch (final RemoteException e) {
					// There is nothing special we need to do if the service has
					// crashed.
				}
			}
			// Detach our existing connection.
			this.unbindService(connection);
			this.bound = false;
		}
	}

	/**
	 * Sends data as message 117 with no replyTo. Returns false when not bound, not yet connected
	 * or when send throws. The caller decides whether to retry.
	 */
	protected final boolean sendBundle(final Bundle data) {
		boolean success = false;
		if (this.bound && this.serviceMessenger != null) {
			try {
				final Message msg = Message.obtain(null,
						117);
				msg.setData(data);
				this.serviceMessenger.send(msg);
				success = true;
			} catch (final RemoteException e) {
				// There is nothing special we need to do if the service has
				// crashed.
			}
		}
		return success;
	}

	protected final boolean sendMessage(final int what, final Bundle data) {
		boolean success = false;
		if (this.bound && this.serviceMessenger != null) {
			try {
				final Message msg = Message.obtain(null, what);
				// With null data the message is sent with an empty bundle.
				if (data != null) {
					msg.setData(data);
				}
				this.serviceMessenger.send(msg);
				success = true;
			} catch (final RemoteException e) {
				// There is nothing special we need to do if the service has
				// crashed.
			}
		}
		return success;
	}

	protected final class MessengerConnection implements ServiceConnection {

		private final String className;
		private final int[] interestedMessages;

		public MessengerConnection(final String className,
				final int[] interestedMessages) {
			this.className = className;
			this.interestedMessages = interestedMessages;
		}

		@Override
		public void onServiceConnected(final ComponentName name,
				final IBinder service) {
			BaseActivity.this.serviceMessenger = new Messenger(service);

			final Bundle data = new Bundle();
			data.putString("key_class_name", this.className);
			data.putIntArray("key_interested_message",
					this.interestedMessages);
			// Registers with the service by sending the class name, the message codes and replyTo
			// set to clientMessenger, so replies reach this activity.
			final Message msg = Message.obtain(null,
					140);
			msg.setData(data);
			msg.replyTo = BaseActivity.this.clientMessenger;
			try {
				BaseActivity.this.serviceMessenger.send(msg);
			} catch (final RemoteException e) {
				// There is nothing special we need to do if the service has
				// crashed.
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			BaseActivity.this.serviceMessenger = null;
		}
	}
}
