/*
 * Handles two broadcasts using the upgrade_preferences store. A finished DownloadManager download
 * starts an Upgrade only for the saved download id while upgrade_browserIsActive is false. A
 * package-replaced broadcast sets upgrade_state to 11 and returns upgrade_needInstall to true.
 */
package com.obtatec.gamehall.logic.appupdate;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class UpgradeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d("BrowserUpgrade", "GnUpgradeReceiver action is " + action);
		SharedPreferences prefs = context.getSharedPreferences(
				"upgrade_preferences", Context.MODE_PRIVATE);
		Log.d("BrowserUpgrade", "SharedPreferences prefs =  " + prefs);
		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
			// Both ids default to -1, so a broadcast without an id matches when no id has been
			// stored.
			long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			long mdownloadId = prefs.getLong(
					"upgrade_downloadId", -1);
			Boolean isBrowser = prefs.getBoolean(
					"upgrade_browserIsActive", false);
			if (id == mdownloadId && !isBrowser) {
				new Upgrade(context);
			}
		} else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
			Boolean mNeedInstall = prefs.getBoolean("upgrade_needInstall", true);
			// State 11 is written on every package replace, whatever the flag. A false
			// upgrade_needInstall is only reset to true; nothing else happens.
			prefs.edit().putInt("upgrade_state", 11).commit();
			Log.d("BrowserUpgrade", "GnUpgradeReceiver UPGRADE_NEED_INSTALL_BACKGROUND is " + mNeedInstall);
			if (mNeedInstall == false) {
				prefs.edit().putBoolean("upgrade_needInstall", true).commit();
			}
		}
	}
}
