package com.melvera.redkangaroo.teacher.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;

import com.melvera.redkangaroo.teacher.service.MessageService;
import com.umeng.analytics.MobclickAgent;

/**
 * Same Messenger plumbing as BaseActivity, for FragmentActivity subclasses. Both copies must keep
 * the same codes (140, 142, 117) and bundle keys, because they talk to the same MessageService.
 * Subclasses must set clientMessenger before binding.
 */
public class BaseFragmentActivity extends FragmentActivity {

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

	protected final void unbindMessageService(
			final ServiceConnection connection, final String className,
			final int[] interestedMessages) {
		if (this.bound) {
			// If we have received the service, and hence registered with it,
			// then now is the time to unregister.
			if (this.serviceMessenger != null) {
				final Bundle data = new Bundle();
				data.putString("key_class_name", className);
				data.putIntArray("key_interested_message",
						interestedMessages);
				// Uses the same class name and code list as the 140 registration on connect.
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
	 * or when send throws.
	 */
	protected final boolean sendBundle(final Bundle data) {
		boolean success = false;
		// try to send bundle to service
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
		// try to send bundle to service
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

	protected final class FragmentMessengerConnection implements
			ServiceConnection {

		private final String className;
		private final int[] interestedMessages;

		public FragmentMessengerConnection(final String className,
				final int[] interestedMessages) {
			this.className = className;
			this.interestedMessages = interestedMessages;
		}

		@Override
		public void onServiceConnected(final ComponentName name,
				final IBinder service) {
			BaseFragmentActivity.this.serviceMessenger = new Messenger(service);

			final Bundle data = new Bundle();
			data.putString("key_class_name", this.className);
			data.putIntArray("key_interested_message",
					this.interestedMessages);
			// Registration carries the class name, the message codes and replyTo set to
			// clientMessenger, so service replies reach this activity's handler.
			final Message msg = Message.obtain(null,
					140);
			msg.setData(data);
			msg.replyTo = BaseFragmentActivity.this.clientMessenger;
			try {
				BaseFragmentActivity.this.serviceMessenger.send(msg);
			} catch (final RemoteException e) {
				// There is nothing special we need to do if the service has
				// crashed.
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			BaseFragmentActivity.this.serviceMessenger = null;
		}
	}
}
