package com.melvera.redkangaroo.teacher;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.melvera.redkangaroo.teacher.crash.CrashHandler;
import com.melvera.redkangaroo.teacher.db.TeacherDbContract;
import com.melvera.redkangaroo.teacher.model.UserAccount;
import com.melvera.redkangaroo.teacher.util.DeviceInfo;
import com.melvera.redkangaroo.teacher.util.JsonUtils;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

/**
 * The application: holds the current user and the version, device and channel values every
 * request carries.
 */
public class RedKangaroo extends Application {
	private static RedKangaroo instance;
	private UserAccount currentUser;
	private boolean testMode;
	private String versionName;
	private int versionCode;

	public static RedKangaroo getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		CrashHandler.getInstance().init(this);
		// SplashActivity looks up its cached splash image in this directory by the MD5 name.
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.diskCache(new UnlimitedDiskCache(StorageUtils.getOwnCacheDirectory(this, ".redkangaroo/cache"),
						null, new Md5FileNameGenerator())).build());
		PackageInfo info = JsonUtils.getPackageInfo(this, getPackageName());
		versionName = info.versionName;
		versionCode = info.versionCode;
	}

	public String getDeviceImei() {
		return DeviceInfo.getInstance(this).getDeviceId(this);
	}

	public String getAppVersion() {
		return versionName;
	}

	public String getChannel() {
		return getString(R.string.channel);
	}

	public String getVersionName() {
		return versionName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	/**
	 * IntroduceActivity stores this under key_introduce and SplashActivity compares that with
	 * getVersionCode, so both give the same number.
	 */
	public int getIntroduceVersion() {
		return versionCode;
	}

	public void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}

	/**
	 * Run after AppInitTask has stored u_token_valid: the default user becomes the current user when
	 * the server accepted its token (read into accountType).
	 */
	public void checkDefaultUser() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String userId = prefs.getString("key_default_user_id", null);
		if (userId != null) {
			Cursor cursor = getContentResolver().query(TeacherDbContract.User.CONTENT_URI,
					TeacherDbContract.User.DEFAULT_PROJECTION, "u_user_id =?", new String[] {userId}, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					UserAccount account = UserAccount.fromCursor(cursor);
					if (account.accountType == 1) {
						currentUser = account;
					}
				}
				cursor.close();
			}
		}
	}

	public void setCurrentUser(UserAccount user) {
		currentUser = user;
	}

	public UserAccount getCurrentUser() {
		return currentUser;
	}
}
