package com.melvera.redkangaroo.teacher.messaging;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

class MessageServiceConnection implements ServiceConnection {
	final MessageServiceClient client;

	MessageServiceConnection(MessageServiceClient client) {
		this.client = client;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The messenger must be set before registering; every client send goes through it.
		client.serviceMessenger = new Messenger(service);
		// Register this client with the service
		Bundle bd = new Bundle();
		bd.putString("key_class_name", MessageServiceClient.className);
		Message msg = Message.obtain(null, 140);
		msg.setData(bd);
		// replyTo lets the service answer into the client's handler. The 140 registration is keyed
		// by class name and undone by 142.
		msg.replyTo = client.replyMessenger;
		try {
			client.serviceMessenger.send(msg);
		} catch (RemoteException e) {
			// In this case the service has crashed before we could even do
			// anything with it
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Sends are dropped after a disconnect, but client.bound stays true.
		client.serviceMessenger = null;
	}
}
