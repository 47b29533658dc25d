// Stand-in for Umeng's UmengUpdateAgent: every check reports that the app is the latest version.
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {

    private static UmengUpdateListener listener;

    /** The silent check at start: no update, so nothing to show. */
    public static void update(Context context) {
    }

    public static void setDefault() {
        listener = null;
    }

    /** Only an update found would pop up; there is none. */
    public static void setUpdateAutoPopup(boolean autoPopup) {
    }

    public static void setUpdateListener(UmengUpdateListener updateListener) {
        listener = updateListener;
    }

    /** Tells the listener, on the main thread, status 1: already the latest version. */
    public static void forceUpdate(Context context) {
        final UmengUpdateListener l = listener;
        new Handler(Looper.getMainLooper()).post(() -> l.onUpdateReturned(1, null));
    }

    public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
    }
}
