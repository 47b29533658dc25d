/*
 * Abstract base for editable courseware page views that also exchange messages with
 * MessageService. A subclass binds through doBindService with a BindServiceConnection. On connect,
 * that connection wraps the binder in mService and sends message 140 carrying its class name and
 * message ids, with mMessenger as the reply address. While connected, getData forwards request
 * bundles as message 117, and doUnbindService sends 142 with the same fields before unbinding.
 * Every send is dropped while mService is null.
 */
package com.melvera.redkangaroo.teacher.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.teacher.model.Courseware;
import com.melvera.redkangaroo.teacher.service.MessageService;

import java.util.ArrayList;

/**
 * One editable courseware page. Talks to MessageService the way BaseActivity does.
 */
public abstract class PageLayout extends LinearLayout implements View.OnClickListener {

	public int mTemplate;
	public final Courseware.Page mPage = new Courseware.Page();
	public boolean mChanged = false;
	protected Messenger mMessenger;
	protected final ImageLoader mImageLoader = ImageLoader.getInstance();
	/**
	 * Written only by the connection callbacks and doUnbindService; every send checks it for null
	 * first.
	 */
	private Messenger mService;

	public PageLayout(Context context) {
		super(context);
	}

	public PageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PageLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public abstract void initPage(Courseware.Page page);

	public abstract Courseware.Page getPage();

	public abstract void displayImage(String filePath, String url);

	public abstract void refreshImages(ArrayList<String> images);

	public abstract void addAudio(String name, String path);

	public abstract void addVideo(String name, String path);

	protected final void doBindService(Context context, ServiceConnection connection) {
		context.bindService(new Intent(context, MessageService.class), connection,
				Context.BIND_AUTO_CREATE);
	}

	protected final void doUnbindService(Context context, ServiceConnection connection,
			String className, int[] messages) {
		// Sent before unbinding because the lines below null mService, after which send would drop
		// the message.
		send(142, className, messages);
		context.unbindService(connection);
		mService = null;
	}

	/**
	 * Sends a request bundle to the service as message 117; dropped while not connected.
	 */
	protected final void getData(Bundle data) {
		if (mService != null) {
			Message msg = Message.obtain(null, 117);
			msg.setData(data);
			try {
				mService.send(msg);
			} catch (RemoteException e) {
			}
		}
	}

	private void send(int what, String className, int[] messages) {
		if (mService != null) {
			Bundle data = new Bundle();
			data.putString("key_class_name", className);
			data.putIntArray("key_interested_message", messages);
			Message msg = Message.obtain(null, what);
			msg.setData(data);
			// The reply address is whatever mMessenger holds at send time; if a subclass has not
			// set it, the message goes out with no reply address.
			msg.replyTo = mMessenger;
			try {
				mService.send(msg);
			} catch (RemoteException e) {
			}
		}
	}

	/**
	 * Non-static, so its callbacks update the enclosing view's mService; the instance given to
	 * doBindService must also be given to doUnbindService, since unbindService matches the
	 * connection object.
	 */
	protected final class BindServiceConnection implements ServiceConnection {
		private final String className;
		private final int[] messages;

		public BindServiceConnection(String className, int[] messages) {
			this.className = className;
			this.messages = messages;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = new Messenger(service);
			send(140, className, messages);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	}
}
