/*
 * Stand-in for ShareSDK's per-platform account store: the signed-in user, kept in the app's preferences.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

public class PlatformDb {

	private final SharedPreferences mPrefs;

	PlatformDb(Context context, String platformName) {
		mPrefs = context.getSharedPreferences("sharesdk_" + platformName, Context.MODE_PRIVATE);
	}

	public String getUserId() {
		return mPrefs.getString("userId", null);
	}

	public String getUserName() {
		return mPrefs.getString("userName", null);
	}

	/**
	 * Nothing here stores an icon, so this gives null, unlike ShareSDK, which fills it after
	 * sign-in.
	 */
	public String getUserIcon() {
		return mPrefs.getString("userIcon", null);
	}

	String getToken() {
		return mPrefs.getString("token", null);
	}

	void putUserId(String userId) {
		mPrefs.edit().putString("userId", userId).commit();
	}

	void putUserName(String userName) {
		mPrefs.edit().putString("userName", userName).commit();
	}

	void putToken(String token) {
		mPrefs.edit().putString("token", token).commit();
	}
}
