/*
 * Base fragment that talks to MessageService through Messenger objects and keeps its content view
 * across view re-creation. A subclass sets replyMessenger and binds with a ServiceBinder; on
 * connection the binder sends a 140 message carrying the subclass's class name, the message codes
 * it wants and replyMessenger as the reply address. Requests then go out through sendBundle or
 * sendMessage, and unbinding first sends a 142 message with the same name and codes. bound and
 * serviceMessenger are shared state, and sendBundle and sendMessage send only when both show a
 * connection.
 */
package com.melvera.redkangaroo.teacher.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvera.redkangaroo.teacher.service.MessageService;

public abstract class MessageFragment extends Fragment {
    /**
     * Set true as soon as bindService is called, before any connection arrives; serviceMessenger
     * stays null until onServiceConnected runs.
     */
    protected boolean bound;
    protected View contentView;

    /**
     * Must be assigned before binding, because onServiceConnected puts it in the registration
     * message as replyTo.
     */
    protected Messenger replyMessenger;
    protected Messenger serviceMessenger = null;

    protected final void bindMessageService(final Context context, final ServiceConnection conn) {
        context.bindService(new Intent(context, MessageService.class), conn, Context.BIND_AUTO_CREATE);
        bound = true;
    }

    protected final void unbindMessageService(final Context context, final ServiceConnection conn,
            final String className, final int[] interestedMessages) {
        // When not bound, nothing is sent or unbound; the 142 message goes out only while a
        // connected messenger exists.
        if(bound) {
            if(serviceMessenger != null) {
                final Bundle data = new Bundle();
                data.putString("key_class_name", className);
                data.putIntArray("key_interested_message", interestedMessages);
                final Message msg = Message.obtain(null, 142);
                msg.setData(data);
                msg.replyTo = replyMessenger;
                try {
                    serviceMessenger.send(msg);
                } catch (final RemoteException e) {
                }
            }
            context.unbindService(conn);
            bound = false;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // The first call builds the view through createView; later calls reuse it, detaching it
        // from its old parent first, since a view can have only one parent.
        if(this.contentView == null) {
            this.contentView = createView(inflater, container, savedInstanceState);
            return this.contentView;
        }
        final ViewGroup parent = (ViewGroup)this.contentView.getParent();
        if(parent != null) {
            parent.removeView(this.contentView);
        }
        return this.contentView;
    }

    public abstract View createView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState);

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Always sends code 117; returns false when not bound, not yet connected, or when the send
     * throws RemoteException.
     */
    protected final boolean sendBundle(final Bundle data) {
        if(bound && serviceMessenger != null) {
            try {
                final Message msg = Message.obtain(null, 117);
                msg.setData(data);
                serviceMessenger.send(msg);
                return true;
            } catch (final RemoteException e) {
            }
            return false;
        }
        return false;
    }

    /**
     * Same checks as sendBundle, but with a code chosen by the caller and an optional bundle.
     */
    protected final boolean sendMessage(final int what, final Bundle data) {
        if(bound && serviceMessenger != null) {
            try {
                final Message msg = Message.obtain(null, what);
                if(data != null) {
                    msg.setData(data);
                }
                serviceMessenger.send(msg);
                return true;
            } catch (final RemoteException e) {
            }
            return false;
        }
        return false;
    }

    protected final class ServiceBinder implements ServiceConnection {
        private final String className;
        private final int[] interestedMessages;

        public ServiceBinder(final String className, final int[] interestedMessages) {
            this.className = className;
            this.interestedMessages = interestedMessages;
        }

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            // Registration is sent on every connection, including a reconnection after
            // onServiceDisconnected has cleared the messenger.
            serviceMessenger = new Messenger(service);

            final Bundle data = new Bundle();
            data.putString("key_class_name", this.className);
            data.putIntArray("key_interested_message", this.interestedMessages);
            final Message msg = Message.obtain(null, 140);
            msg.setData(data);
            msg.replyTo = replyMessenger;
            try {
                serviceMessenger.send(msg);
            } catch (final RemoteException e) {
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            serviceMessenger = null;
        }
    }
}
