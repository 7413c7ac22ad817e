/*
 * Runs on every network change, whatever the new state is. It logs whether mobile and wifi are
 * connected. It then sets each waiting download to Status.PAUSE and asks DownloadInfoManager to
 * pause the active download. If pauseLoading returns false, it updates the record by its trimmed
 * URL through FileService.changeStatus. Finally it broadcasts action "12".
 */
package com.obtatec.gamehall.logic.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.obtatec.gamehall.logic.download.DownloadInfoManager;
import com.obtatec.gamehall.logic.download.FileService;
import com.obtatec.gamehall.logic.download.Status;

import java.util.List;

// 网络状态变化时，暂停等待中和下载中的任务
public class NoNetReciver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connectMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobNetInfo = connectMgr
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiNetInfo = connectMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		FileService mFileService = FileService.getInstance(context);
		// Each network type is null-checked because getNetworkInfo returns null when the device
		// lacks that network type.
		Log.i("net changed", "mobNetInfo.isConnected():"
				+ (mobNetInfo != null && mobNetInfo.isConnected()) + "   wifiNetInfo.isConnected():"
				+ (wifiNetInfo != null && wifiNetInfo.isConnected()));

		/*
		 * 1.找出等待状态的，改为暂停； 2.找出加载状态的，停止并改为暂停；
		 */
		List<String> list = mFileService.isWaittingId();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				mFileService.changeStatusByGnid(list.get(i), Status.PAUSE);
			}
		}

		// The id of the currently loading record is used only to fetch its URL for the fallback
		// below.
		int pauseId = mFileService.getNowLoading();
		String sloadurl = mFileService.getUrlByGnId(pauseId);
		if (!DownloadInfoManager.getInstance(context).pauseLoading(true, false)) {
			if (sloadurl.contains("gn_id")) {
				sloadurl = sloadurl.substring(0,
						sloadurl.indexOf("gn_id") - 1);
			}
			mFileService.changeStatus(sloadurl);
		}
		Intent intentNet = new Intent();
		// The broadcast carries no extras, and it is sent whether or not the pause succeeded.
		intentNet.setAction("12");
		context.sendBroadcast(intentNet);
	}
}
