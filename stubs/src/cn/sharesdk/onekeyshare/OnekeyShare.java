// Stand-in for ShareSDK's OnekeyShare: there are no share targets here, so show() returns at once.
package cn.sharesdk.onekeyshare;

import android.content.Context;

public class OnekeyShare {

    public void disableSSOWhenAuthorize() {
    }

    public void setDialogMode() {
    }

    public void setTitle(String title) {
    }

    public void setTitleUrl(String url) {
    }

    public void setText(String text) {
    }

    public void setImageUrl(String url) {
    }

    public void setUrl(String url) {
    }

    public void setComment(String comment) {
    }

    public void setSite(String site) {
    }

    public void setSiteUrl(String url) {
    }

    public void show(Context context) {
    }
}
