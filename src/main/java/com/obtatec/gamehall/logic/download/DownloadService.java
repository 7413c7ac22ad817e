/*
 * Runs as a started, unbound service that turns download broadcasts into one status-bar
 * notification and into queue actions. onStartCommand builds all helpers and registers mReceiver
 * for numeric action strings and mInstallReceiver for package added and removed. onDestroy
 * unregisters both and clears notifications, so it depends on onStartCommand having run. Progress
 * updates notification id 0. Pause, no-space, error and cancel actions mark the active gn_id in
 * FileService, advance DownloadInfoManager, or stop the service.
 */
package com.obtatec.gamehall.logic.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.obtatec.gamehall.Manifest;
import com.obtatec.gamehall.R;
import com.obtatec.gamehall.activities.ManagerViewPagerActivity;
import com.obtatec.gamehall.common.inter.PageInterface;
import com.obtatec.gamehall.common.inter.PageInterfaceImpl;

public class DownloadService extends Service {

	private FileService mFileService;
	private DownloadInfoManager mDownloadMgr;
	public Context mContext;
	/**
	 * Static, so other classes can read the gn_id from the latest progress broadcast. It is never
	 * cleared here.
	 */
	public static String mIsDownloadingId = "";
	private NotificationManager updateNotificationManager = null;
	private Notification updateNotification = null;
	private Intent updateIntent = null;
	private PendingIntent updatePendingIntent = null;
	private PageInterface mPageInterface;
	private String mDownloadPercent = "0%";
	/**
	 * Set at the first notified step of a download and cleared on completion, so the start icon
	 * and ticker are applied once per download.
	 */
	Boolean mIsStarted = false;

	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);
		updateNotificationManager.cancelAll();
		unregisterReceiver(mInstallReceiver);
		Log.d("cuijiuyu", "onDestroy service");
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start command rebuilds the helpers, the notification and the pending intent, and
		// registers the receivers again.
		mContext = this;
		mFileService = FileService.getInstance(this);
		mDownloadMgr = DownloadInfoManager.getInstance(this);
		mPageInterface = new PageInterfaceImpl(this);
		updateNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		updateNotification = new Notification();
		updateIntent = new Intent(this, ManagerViewPagerActivity.class);
		updatePendingIntent = PendingIntent.getActivity(this, 0, updateIntent, 0);
		IntentFilter filter = new IntentFilter();
		filter.addAction("1");
		filter.addAction("-1");
		filter.addAction("9");
		filter.addAction("4");
		filter.addAction("3");
		filter.addAction("10");
		filter.addAction("2");
		filter.addAction("12");
		filter.addAction("14");
		filter.addAction("15");
		// The permission argument accepts broadcasts only from senders holding
		// PAYMENT_BROADCAST_PERMISSION.
		registerReceiver(mReceiver, filter, Manifest.permission.PAYMENT_BROADCAST_PERMISSION, null);
		IntentFilter addFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		addFilter.addDataScheme("package");
		IntentFilter removeFilter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
		removeFilter.addDataScheme("package");
		registerReceiver(mInstallReceiver, addFilter);
		registerReceiver(mInstallReceiver, removeFilter);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	public class InstallBroadcaseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {

				// getDataString has the form "package:com.example.game". Dropping the first 8
				// characters ("package:") leaves the package name. That name is mapped to its
				// gn_id so the downloaded APK can be deleted after install.
				String packageName = intent.getDataString().substring(8);
				String gn_id = mFileService.getIdByPackageName(packageName);
				mDownloadMgr.deleteApk(gn_id);
			} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
			}
		}
	}

	BroadcastReceiver mInstallReceiver = new InstallBroadcaseReceiver();

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			/* 更新通知栏下载进度 */
			if (action.equals("1")) {

				int completeSize = intent.getExtras().getInt("size");
				String gn_id = intent.getExtras().getString("gnid");
				mIsDownloadingId = gn_id;
				String path = intent.getExtras().getString("path");
				String loadName = null;
				if (path != null && path.length() > 0) {
					int start = path.lastIndexOf("/") + 1;
					int end = path.indexOf(".apk");
					path.substring(start, end);
				}
				loadName = mPageInterface.getNameByGnid(gn_id);
				// The total comes from FileService. A total of 0 leaves the ratio at 0, which
				// shows 0%.
				int totalSize = mFileService.getTotalSizeByGameId(gn_id);
				float i = 0;
				if (totalSize > 0) {
					i = (float) completeSize / totalSize;
				}
				// The shown value doubles below 45, is held at 90 from 45 to 90, and is raw above
				// that. For example, 300 of 1000 gives 30, shown as 60%; 50 shows 90%; 95 stays
				// 95%.
				int j = (int) (i * 100);
				if (j < 45) {
					j = j * 2;
				} else if (j >= 45 && j <= 90) {
					j = 90;
				}

				mDownloadPercent = j + "%";
				if (j > 100) {
					mDownloadPercent = "100%";
				}

				// Only even values from 0 to 100 refresh the notification, so a raw 95 updates the
				// text without notifying. The first refresh sets the downloading icon and clears
				// auto-cancel.
				if (!(j < 0 || j > 100) && j % 2 == 0) {
					if (!mIsStarted) {
						updateNotification.icon = R.drawable.downloading;
						updateNotification.tickerText = "Start Download";
						updateNotification.flags &= ~Notification.FLAG_AUTO_CANCEL;
						mIsStarted = true;
					}
					updateNotification.setLatestEventInfo(mContext, loadName, mDownloadPercent, updatePendingIntent);
					updateNotificationManager.notify(0, updateNotification);
				}
				Log.i("load", mDownloadPercent + " : mGn_id = "+ mDownloadMgr.mWGnId);
				// Completion requires an exact size match. The notification then switches to the
				// done icon and becomes auto-cancelling.
				if (completeSize == totalSize) {
					updateNotification.icon = R.drawable.downloaddone;
					updateNotification.tickerText = "done";
					mIsStarted = false;
					updateNotification.setLatestEventInfo(mContext, loadName, "Completed", updatePendingIntent);
					updateNotification.flags |= Notification.FLAG_AUTO_CANCEL;
					updateNotificationManager.notify(0, updateNotification);
				}
			} else if (action.equals("-1")) {
				// On "-1", the download DownloadInfoManager is working on is marked paused and the
				// next queued one starts.
				mFileService.changeStatusByGnid(mDownloadMgr.mWGnId, Status.PAUSE);
				mDownloadMgr.startNext();
			} else if (action.equals("2")) {
				if (mDownloadMgr.mIsShowToast) {
					Toast.makeText(getApplicationContext(), R.string.aleradySave, Toast.LENGTH_LONG).show();
				}
			} else if (action.equals("3")) {

				// On "3", the current download is paused and the next one starts, then the service
				// stops and shows the no-space toast.
				mFileService.changeStatusByGnid(mDownloadMgr.mWGnId, Status.PAUSE);
				mDownloadMgr.startNext();
				stopSelf();
				Toast.makeText(getApplicationContext(), R.string.no_enough_space, Toast.LENGTH_LONG).show();
 			} else if (action.equals("4")) {
				Toast.makeText(getApplicationContext(), R.string.loadtip, Toast.LENGTH_LONG).show();
			} else if (action.equals("9")) {
				// On "9", DownloadInfoManager may start its next thread.
				mDownloadMgr.mIsThreadCanStart = true;
			} else if (action.equals("12") || action.equals("14")) {
				// 这两个动作无需处理
			} else if (action.equals("10")) {
				// On "10", the service stops when the stored status for that gn_id is PAUSE or
				// ERROR.
				String gn_id = intent.getExtras().getString("gnid");
				int status = mFileService.getStatusFromGnid(gn_id);
				if (status == Status.PAUSE || status == Status.ERROR) {
					stopSelf();
				}
			} else if (action.equals("15")) {
				intent.getExtras().getString("gnid");
				// On "15", only a CANCEL status stops the service.
				int status = intent.getExtras().getInt("status");
				if (status == Status.CANCEL) {
					stopSelf();
				}
			}
		}
	};
}
