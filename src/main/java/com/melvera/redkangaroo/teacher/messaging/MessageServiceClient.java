/*
 * Keeps one process-wide client that binds to MessageService, sends it Messages through a
 * Messenger and tracks network request tasks by URL. The first getInstance call creates the client
 * and binds. MessageServiceConnection sets serviceMessenger when the bind completes and clears it
 * on disconnect, and until it is set sendMessage and sendBundleMessage drop their messages.
 * startRequest either reports an offline failure to the service or starts a NetworkTaskMonitor.
 * release cancels every task, unbinds and clears the singleton, so the next getInstance builds a
 * fresh client.
 */
package com.melvera.redkangaroo.teacher.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.melvera.redkangaroo.teacher.R;
import com.melvera.redkangaroo.teacher.model.UploadFile;
import com.melvera.redkangaroo.teacher.service.MessageService;
import com.melvera.redkangaroo.teacher.util.NetworkUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessageServiceClient {
	/**
	 * Sent as key_class_name on registration and unregistration to identify this client to the
	 * service.
	 */
	public static final String className = MessageServiceClient.class.getCanonicalName();
	private static volatile MessageServiceClient instance = null;
	private final Context context;
	private IncomingHandler incomingHandler;
	/**
	 * Given to the service as replyTo on registration, so the service's replies reach
	 * IncomingHandler.
	 */
	final Messenger replyMessenger;
	private ServiceConnection serviceConnection = new MessageServiceConnection(this);
	Messenger serviceMessenger = null;
	private boolean bound;
	/**
	 * Running tasks keyed by request URL, with at most one task per URL.
	 */
	private final ConcurrentHashMap<String, NetworkTaskMonitor> requestTasks;

	private MessageServiceClient(Context context) {
		this.context = context;
		// Handler() attaches to the calling thread's Looper, so the first getInstance call must
		// come from a thread that has one, such as the main thread.
		this.incomingHandler = new IncomingHandler();
		this.replyMessenger = new Messenger(incomingHandler);
		this.requestTasks = new ConcurrentHashMap<String, NetworkTaskMonitor>();
		bindToService();
	}

	void bindToService() {
		Intent serIntent = new Intent(context, MessageService.class);
		context.bindService(serIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		// bound only records that bindService was called; serviceMessenger stays null until
		// onServiceConnected runs.
		bound = true;
	}

	void unbindFromService() {
		if (bound) {
			if (serviceMessenger != null) {
				try {
					// Tell the service to unregister this client
					Bundle bd = new Bundle();
					bd.putString("key_class_name", className);
					Message msg = Message.obtain(null, 142);
					msg.setData(bd);
					serviceMessenger.send(msg);
				} catch (RemoteException e) {
					// There is nothing special we need to do if the service has
					// crashed.
				}
			}
			// Unbinding happens whether or not the unregister message could be sent.
			context.unbindService(serviceConnection);
			bound = false;
		}
	}

	private static final class IncomingHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			int messageWhat = msg.what;
			switch (messageWhat) {
				default:
					break;
			}

			super.handleMessage(msg);
		}
	};

	public static final MessageServiceClient getInstance(Context context) {
		// Double-checked locking on the volatile field; once an instance exists, the context
		// passed to later calls is ignored.
		if (instance == null) {
			synchronized (MessageServiceClient.class) {
				if (instance == null) {
					instance = new MessageServiceClient(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Returns true only when a new task is started; null data, no network or a URL already in
	 * requestTasks all give false.
	 */
	public boolean startRequest(Bundle data) {
		boolean request = false;
		if (data == null) {
			Toast.makeText(context, R.string.illegal_data, Toast.LENGTH_SHORT).show();
		} else {
			if (!NetworkUtil.isNetworkAvailable(context)) {
				Toast.makeText(context, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
				Bundle bd = new Bundle();
				// The offline reply copies key_request_code, and key_auto_load and key_flag only
				// when the request has them, so the failure carries the same identifying keys as
				// the request.
				int request_code = data.getInt("key_request_code");
				boolean isContainAutoLoad = data.containsKey("key_auto_load");
				boolean isContainFlag = data.containsKey("key_flag");
				bd.putInt("key_request_code", request_code);
				if (isContainAutoLoad) {
					boolean auto_load = data.getBoolean("key_auto_load");
					bd.putBoolean("key_auto_load", auto_load);
				}
				if (isContainFlag) {
					boolean share = data.getBoolean("key_flag");
					bd.putBoolean("key_flag", share);
				}
				String[] receivedData = new String[2];
				// 放一个错误码表示网络不可用
				receivedData[0] = "100";
				bd.putStringArray("key_received_data", receivedData);
				Message msg = Message.obtain(null, 118);
				msg.setData(bd);
				sendMessage(msg);
			} else {
				// Without this class loader, Parcelable UploadFile values in the bundle could not
				// be unmarshalled when read.
				data.setClassLoader((UploadFile.class.getClassLoader()));
				String url = data.getString("key_url");
				if (requestTasks.containsKey(url)) {
					Log.e("rk", "Network Tasks containsKey: " + url);
				} else {
					new NetworkTaskMonitor(this, data).start();
					request = true;
				}
			}
		}
		return request;
	}

	/**
	 * Cancels and forgets the task for the given key, which is the request URL; returns true even
	 * when nothing was pending.
	 */
	public boolean cancelRequest(String fileName) {
		String url = fileName;
		if (requestTasks.containsKey(url)) {
			NetworkTaskMonitor curTask = requestTasks.remove(url);
			curTask.cancel();
		}
		return true;
	}

	/**
	 * Once the instance is cleared, the next getInstance call constructs a new client and binds
	 * again.
	 */
	public final boolean release() {
		if (requestTasks != null) {
			for (Map.Entry<String, NetworkTaskMonitor> item : requestTasks.entrySet()) {
				item.getValue().cancel();
			}
			requestTasks.clear();
		}

		unbindFromService();

		instance = null;
		return true;
	}

	public final boolean hasPendingRequests() {
		return requestTasks.size() > 0;
	}

	/**
	 * The first task for a URL is kept and a later one for the same URL is ignored.
	 */
	public final void addRequestTask(String url, NetworkTaskMonitor task) {
		if (!requestTasks.containsKey(url)) {
			requestTasks.put(url, task);
		}
	}

	public final void removeRequestTask(String url) {
		if (requestTasks.containsKey(url)) {
			requestTasks.remove(url);
		}
	}

	public final void sendBundleMessage(Bundle bd) {
		if (bound) {
			if (serviceMessenger != null) {
				try {
					// The message code comes from key_message_type, or is -1 when the bundle lacks
					// that key.
					Message msg = Message.obtain(null, bd.getInt("key_message_type", -1));
					msg.setData(bd);
					serviceMessenger.send(msg);
				} catch (RemoteException e) {
					// There is nothing special we need to do if the service has
					// crashed.
				}
			}
		}
	}

	/**
	 * The message is silently dropped while unbound, before the service connection completes, or
	 * when the send throws RemoteException.
	 */
	public final void sendMessage(Message msg) {
		if (bound) {
			if (serviceMessenger != null) {
				try {
					serviceMessenger.send(msg);
				} catch (RemoteException e) {
					// There is nothing special we need to do if the service has
					// crashed.
				}
			}
		}
	}
}
