// Stand-in for Umeng's UmengUpdateListener: told the result of an update check (0 update, 1 latest, 2 no Wi-Fi, 3 timeout).
package com.umeng.update;

public interface UmengUpdateListener {
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
