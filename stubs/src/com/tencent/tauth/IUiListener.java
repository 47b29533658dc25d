// Stand-in for Tencent QQ Connect's IUiListener: ends each QQ call in one of these.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
