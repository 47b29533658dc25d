/*
 * Handles the manager's service binding: on connect it stores a Messenger for the service in the
 * manager and sends code 140 with the manager's class name and client Messenger as replyTo; on
 * disconnect it clears that Messenger so the manager's sendMessage stops sending.
 */
package com.melvera.redkangaroo.teacher.download;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

class DownloadServiceConnection implements ServiceConnection {

    final DownloadManager manager;

    DownloadServiceConnection(DownloadManager manager) {
        this.manager = manager;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        manager.serviceMessenger = new Messenger(service);
        Bundle data = new Bundle();
        data.putString("key_class_name",
                DownloadManager.CLASS_NAME);
        Message msg = Message.obtain(null,
                140);
        msg.setData(data);
        msg.replyTo = manager.clientMessenger;
        try {
            manager.serviceMessenger.send(msg);
        } catch (RemoteException e) {
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        manager.serviceMessenger = null;
    }

}
