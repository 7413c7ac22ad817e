/*
 * Runs the same pause sequence as the connectivity receiver, but only when storage media is
 * ejected. Waiting downloads are set to PAUSE and the active one is paused, with a fallback to
 * FileService.changeStatus on the trimmed URL. It then broadcasts action "14".
 */
package com.obtatec.gamehall.logic.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obtatec.gamehall.logic.download.DownloadInfoManager;
import com.obtatec.gamehall.logic.download.FileService;
import com.obtatec.gamehall.logic.download.Status;

import java.util.List;

// 存储卡变动广播
public class UsbStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action received here leaves the downloads unchanged.
		if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) {
			FileService mFileService = FileService.getInstance(context);
			List<String> list = mFileService.isWaittingId();
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					mFileService.changeStatusByGnid(list.get(i), Status.PAUSE);
				}
			}

			int pauseId = mFileService.getNowLoading();
			String sloadurl = mFileService.getUrlByGnId(pauseId);
			if (!DownloadInfoManager.getInstance(context).pauseLoading(true,
					false)) {
				// Trimmed as in the connectivity receiver, so "x.apk?gn_id=5" becomes "x.apk".
				if (sloadurl.contains("gn_id")) {
					sloadurl = sloadurl.substring(0,
							sloadurl.indexOf("gn_id") - 1);
				}
				mFileService.changeStatus(sloadurl);
			}
			Intent intentNet = new Intent();
			// Sent only on the eject path.
			intentNet.setAction("14");
			context.sendBroadcast(intentNet);
		}
	}
}
