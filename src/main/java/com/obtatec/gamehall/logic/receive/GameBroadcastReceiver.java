package com.obtatec.gamehall.logic.receive;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.obtatec.gamehall.logic.download.DownloadInfoManager;
import com.obtatec.gamehall.logic.download.FileService;

// 广播接收器，监听手机程序变动
public class GameBroadcastReceiver extends BroadcastReceiver {

	private FileService mFileService;
	private DownloadInfoManager mDownloadMgr;

	/**
	 * Removes a package's data when it is uninstalled. The package name is taken from the intent's
	 * data string, deleted through FileService.deleteByPackageName, and then deleted from the
	 * local-game content provider by its package_name column.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Uri uri = Uri.parse("content://com.obtatec.gamehall.provider.localgame/localgame");
		ContentResolver resoler = context.getContentResolver();
		String packageName = intent.getDataString();
		packageName.substring(8);
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
			// The data string has the form "package:<name>", and "package:" is 8 characters long.
			// So "package:com.example.game" becomes "com.example.game".
			packageName = packageName.substring(8);
			// 删除游戏卸载下面的详细信息
			mFileService = FileService.getInstance(context);
			mFileService.deleteByPackageName(packageName);
			// The name is bound as a selection argument rather than joined into the where clause.
			resoler.delete(uri, "package_name = ?",
					new String[] { packageName });
			Log.i("uninstall", "packageName:" + packageName);
		}
	}
}
