// Stand-in for ShareSDK's ShareSDK: nothing to start or stop here.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    public static void initSDK(Context context) {
    }

    public static void setConnTimeout(int timeout) {
    }

    public static void setReadTimeout(int timeout) {
    }

    public static void stopSDK(Context context) {
    }
}
