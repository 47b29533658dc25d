// Stand-in for ShareSDK's Platform: showUser always signs in, as a user whose id is derived from the app's package.
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.UUID;

public abstract class Platform {

    /** ShareSDK's action code for showUser. */
    public static final int ACTION_USER_INFOR = 8;

    private final PlatformDb db;
    private PlatformActionListener listener;

    public Platform(Context context) {
        db = new PlatformDb(UUID.nameUUIDFromBytes(context.getPackageName().getBytes()).toString().replace("-", ""));
    }

    /** Not authorized beforehand, so the app signs in through showUser. */
    public boolean isValid() {
        return false;
    }

    public PlatformDb getDb() {
        return db;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void SSOSetting(boolean disabled) {
    }

    /** Tells the listener, on the main thread, that the user was read. */
    public void showUser(String account) {
        final PlatformActionListener l = listener;
        new Handler(Looper.getMainLooper()).post(() -> l.onComplete(this, ACTION_USER_INFOR, new HashMap<String, Object>()));
    }
}
