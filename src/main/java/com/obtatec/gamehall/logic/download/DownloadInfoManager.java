/*
 * Coordinates game downloads for the hall. It fetches a game's download record from the server and
 * turns it into a url carrying gn_id and device-fit parameters. It then installs an existing apk,
 * starts a transfer, queues it, or routes a non-WiFi start through the handler, and reports every
 * change as a broadcast intent. State is shared through a process-wide singleton: the static
 * context, the current ids (mGnId, mWGnId, mReadyId), the current loader and task, and the
 * FileService records. Transfers run on background threads in DownloadTask, which on completion
 * marks the game complete, records statistics, starts the next queued entry and hands the apk to
 * installation.
 */
package com.obtatec.gamehall.logic.download;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.obtatec.gamehall.R;
import com.obtatec.gamehall.common.inter.PageInterface;
import com.obtatec.gamehall.common.inter.PageInterfaceImpl;
import com.obtatec.gamehall.common.utils.GNNetDataHelper;
import com.obtatec.gamehall.common.utils.GNReadPropertyFile;
import com.obtatec.gamehall.common.utils.Utils;
import com.obtatec.gamehall.logic.statistic.DownloadStatistic;
import com.obtatec.gamehall.logic.statistic.DownloadTimeStatistic;
import com.obtatec.gamehall.logic.statistic.KeyBehaviorsStatistic;
import com.obtatec.gamehall.logic.statistic.StatisticUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Download manager of the game hall download module.
 */

public class DownloadInfoManager {

	/**
	 * Static so the nested task and getInstance share it; getInstance swaps in whatever different
	 * context the latest caller passes, so dialogs, toasts and broadcasts always use the most
	 * recent one.
	 */
	public static Context mContext;
	/**
	 * Game id taken by startLoad from the last url it parsed: the text after "gn_id=" up to the
	 * end. It keeps its previous value when a url has no gn_id.
	 */
	public String mGnId = "";
	/**
	 * Id of the game most recently started or resumed. startLoad saves the current time under this
	 * id on every call, and "0" means nothing has been started yet.
	 */
	public String mWGnId = "0";
	/**
	 * Set by downloading and startDownLoadGame before their threads start; those threads read this
	 * field when they run, so they see whichever id was set last.
	 */
	public String mReadyId = "";
	/**
	 * Loader of the running transfer, published by DownloadTask.run and cleared by pauseLoading;
	 * non-null is what lets pauseLoading report that something was stopped.
	 */
	private FileDownloader mLoader = null;
	/**
	 * Set by the selection dialog; on WiFi, afterOperation starts the stored url only while this
	 * is true.
	 */
	public boolean mWantLoading = true;

	/**
	 * The first non-queued startLoad flips this to false without waiting; every later non-queued
	 * call sleeps one second before asking FileService for a free slot.
	 */
	public boolean mIsThreadCanStart = true;
	/**
	 * "gameName" preferences that map game ids to display names, used for analytics events and
	 * passed to the loader.
	 */
	private SharedPreferences nameShare;
	/**
	 * Time of the last accepted pause click; 0 means no pause has been accepted yet, so the first
	 * click is never throttled.
	 */
	private long mLastPauseTime = 0;
	/**
	 * Minimum gap in milliseconds between two accepted pause clicks in pauseLoading(String).
	 */
	private final long mOverTime = 5000; 
	/**
	 * Set false when startNext or goLoading starts a queued or resumed download, and true when
	 * readyDownload handles a fresh request.
	 */
	public boolean mIsShowToast = true;
	/**
	 * Url stored by readyDownload, with its query cut at the first '&', so the selection dialog
	 * and afterOperation can start it later.
	 */
	public String mDialogOperationUrl = "";
	/**
	 * "install" preferences written on completion, mapping package name to apk path.
	 */
	private SharedPreferences mSharePreference; 
	public FileService mFileService;
	/**
	 * Package name to full apk path for completed downloads, mirrored in the "install"
	 * preferences.
	 */
	public Map<String, String> mInstallMap = new HashMap<String, String>(); 
	/**
	 * Task of the latest download call; pauseLoading drops it together with the loader.
	 */
	private DownloadTask mTask; 
	private GNNetDataHelper mGNNetDataHelper;
	/**
	 * Created by the first getInstance call and kept for the life of the process.
	 */
	private static DownloadInfoManager sInstance = null;
	private PageInterface mPageInterface;
	/**
	 * Handler code that starts a download from the url, flag and gnid in the message bundle.
	 */
	private static final int MESSAGE_SHOWWIFI_DIALOG = 1;
	/**
	 * Handler code that only shows the canntdownload toast.
	 */
	private static final int MESSAGE_SHOWSELECT_DIALOG = 2;
	KeyBehaviorsStatistic mKeyBehaviorsStatistic;
	DownloadTimeStatistic mDownloadTimeStatistic;

	/**
	 * The helpers built here keep the context of the first getInstance call, even after mContext
	 * is later replaced.
	 */
	private DownloadInfoManager(Context content) {
		mContext = content;
		mPageInterface = new PageInterfaceImpl(content);
		mFileService = FileService.getInstance(mContext);
		mGNNetDataHelper = new GNNetDataHelper();
		mKeyBehaviorsStatistic = new KeyBehaviorsStatistic(mContext);
		mDownloadTimeStatistic = new DownloadTimeStatistic(mContext);
		nameShare = content.getSharedPreferences("gameName", Context.MODE_PRIVATE);

	}

	/**
	 * The context update runs before the null check, so the very first call leaves mContext null
	 * here and lets the constructor set it. Later calls only swap mContext; the instance and its
	 * helpers stay the same.
	 */
	public static DownloadInfoManager getInstance(Context content) {
		if (mContext != null) {
			if (!mContext.equals(content)) {
				mContext = content;				
			}
		}
		if (sInstance == null) {
			sInstance = new DownloadInfoManager(content);
		}

		return sInstance;
	}

	/**
	 * Send broadcast string
	 * 
	 * @param gnid
	 *            game id
	 * @param status
	 *            download state
	 * @param info
	 *            broadcast action
	 */
	public void sendBroadCast(String gnid, int status, String info) {
		// Receivers tell these overloads apart only by action and extras. Status changes in this
		// class use action "10" with the gnid and status extras.
		Intent intent = new Intent();
		intent.setAction(info);
		intent.putExtra("gnid", gnid);
		intent.putExtra("status", status);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Send broadcast string
	 * 
	 * @param info
	 *            broadcast action
	 */
	public void sendBroadCast(String info) {
		// Carries no extras. DownloadTask uses it for the bare actions "2", "3", "9" and "-1".
		Intent intent = new Intent();
		intent.setAction(info);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Send broadcast string
	 * 
	 * @param size
	 *            current download size
	 * @param gnid
	 *            game id
	 * @param info
	 *            broadcast action
	 */
	public void sendBroadCast(int size, String gnid, String info) {
		// Sends only the current size; progress reporting in DownloadTask uses the four-argument
		// overload instead.
		Intent intent = new Intent();
		intent.setAction(info);
		intent.putExtra("gnid", gnid);
		intent.putExtra("size", size);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Send broadcast string
	 * 
	 * @param size
	 *            current download size
	 * @param total
	 *            total size
	 * @param gnid
	 *            game id
	 * @param info
	 *            broadcast action
	 */
	public void sendBroadCast(int size, int total, String gnid, String info) {
		// Called from the progress callback with action "1". There, a size equal to the total is
		// also what triggers the completion steps.
		Intent intent = new Intent();
		intent.setAction(info);
		intent.putExtra("gnid", gnid);
		intent.putExtra("total", total);
		intent.putExtra("size", size);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Send broadcast string
	 * 
	 * @param tip
	 *            download prompt
	 * @param info
	 *            broadcast action
	 */
	public void sendBroadCast(int tip, String info) {
		// tip holds a string resource id such as R.string.noNet or R.string.loadcomplete; this
		// class always sends these with action "11".
		Intent intent = new Intent();
		intent.setAction(info);
		intent.putExtra("tip", tip);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * created the singleton. readyDownload, goLoading and afterOperation post to it, and it can
	 * then touch the UI and call startLoad from that thread.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {

			// Despite the code's name no dialog is shown: the game is marked downloading and
			// announced first, then startLoad runs with the bundle's flag as isNext, and
			// mWantLoading is set afterwards.
			case MESSAGE_SHOWWIFI_DIALOG: {
				String url = msg.getData().getString("url");
				boolean flag = msg.getData().getBoolean("flag");
				String gnid = msg.getData().getString("gnid");
				mFileService.changeStatusByGnid(gnid, Status.DWONLOADING);
				sendBroadCast(gnid, Status.DWONLOADING, "10");
				startLoad(url, flag);
				mWantLoading = true;
				break;
			}

			// Only shows the toast; no status is changed and no download is started.
			case MESSAGE_SHOWSELECT_DIALOG: {
				msg.getData().getString("gnid");
				Toast.makeText(mContext, R.string.canntdownload,
						Toast.LENGTH_LONG).show();
				break;
			}
			}
		}
	};

	/**
	 * Show WIFI dialog
	 * 
	 * @param defaultValue
	 *            download information
	 * @param isnext
	 *            whether this is the next queued download
	 * @param gameid
	 *            game id
	 */
	public void showWifiDialog(final String defaultValue, final boolean isnext,
			final String gameid) {
		// Confirming marks the game downloading and broadcasts that, then calls startLoad with
		// defaultValue and isnext. Cancelling changes neither the status nor mWantLoading.
		// mContext must be able to host a dialog, and whichever caller last passed it to
		// getInstance decides that.
		new AlertDialog.Builder(mContext)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.tip)
				.setMessage(R.string.netInfo)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface arg0, int arg1) {
								if (gameid != null) {
									if (!("0".equals(gameid))) {
									}
								}
								mFileService.changeStatusByGnid(gameid, Status.DWONLOADING);
								sendBroadCast(gameid, Status.DWONLOADING, "10");
								startLoad(defaultValue, isnext);
								mWantLoading = true;
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface arg0, int arg1) {

							}
						}).show();
	}

	/**
	 * Display selection dialog
	 * 
	 * @param gn_id
	 *            game id
	 */
	public void showSelectionDialog(final String gn_id) {

		// OK sets mWantLoading before afterOperation, which starts mDialogOperationUrl. Cancel
		// clears mWantLoading, so later afterOperation calls on WiFi do nothing until it is set
		// again.
		new AlertDialog.Builder(mContext)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.tip)
				.setMessage(R.string.wantload)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface arg0, int arg1) {
								mWantLoading = true;
								afterOperation(gn_id);
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface arg0, int arg1) {
								mWantLoading = false;
							}
						}).show();
	}

	/**
	 * Whether the Android system is in compliance with the installation
	 * requirements of the game or application
	 * 
	 * @param urlInfo
	 *            url
	 * @return always true
	 */
	public boolean isVerSloutFit(String urlInfo) {
		// Each value is a query parameter of urlInfo read through Utils.getValue. A non-numeric
		// sys_version makes parseInt throw NumberFormatException.
		String gversion = Utils.getValue(urlInfo, "sys_version");
		int index = 0;
		if (gversion != null && !"".equals(gversion)) {
			index = Integer.parseInt(gversion);
		}
		// Clamps the index into 1..sVersionArray.length so sVersionArray[index - 1] stays in
		// bounds. For example, a missing or "0" value gives index 1, and 99 with a five-entry
		// array gives index 5.
		if (index <= 0) {
			index = 1;
		}

		if (index > Utils.sVersionArray.length) {
			index = Utils.sVersionArray.length;
		}

		if (Utils.getAndroidSDKVersion() < Utils.sVersionArray[index - 1]) {	
		}

		String gmin = Utils.getValue(urlInfo, "min_resolution");

		String gmax = Utils.getValue(urlInfo, "max_resolution");

		// Defaults cover the full resolution range. They are replaced only when both
		// min_resolution and max_resolution are present.
		int min = 0;
		int max = Utils.sResolutionArray.length - 1;

		if (gmin != null && gmax != null) {
			min = Integer.parseInt(gmin);
			max = Integer.parseInt(gmax);
		}

		if (!Utils.resolution(min, max, mContext)) {		
		}
		return true;
	}

	/**
	 * Requests the download information of a game in the background and
	 * hands the result to the page interface
	 * 
	 * @param id
	 *            Game id
	 */
	public void getDownLoadInfo(String id) {
		// Runs the request on a new thread and returns at once. On success the json goes to the
		// page interface; the "ERROR_EXCEPTION" marker from the helper is dropped silently.
		new Thread() {
			public void run() {
				super.run();
				String url = GNReadPropertyFile
						.getPropertyUrl("URL_DOWNLOAD_ADDR") + "?id=" + id;
				// Appends the helper's static query parameters to the id query before the request
				// is sent.
				url += mGNNetDataHelper.getStaticInfo(mContext, true);
				String json = mGNNetDataHelper.getDownLoadGameInfo(url);
				if (!"ERROR_EXCEPTION".equals(json)) {
				    Log.i("tracker: json=", json); 
					mPageInterface.parseDownLoadJson(json);
				}
			}
		}.start();
	}

	/**
	 * Requests the download information of a game and builds its download url
	 * 
	 * @param gnID
	 *            Game id
	 * @return the download url, null on a request error, empty on a parse error
	 */
	public String parseDownLoadJson(String gnID) {
		// Does the network request on the calling thread, which is why downloading and
		// startDownLoadGame call it from their own threads. For id 7 and link L it returns
		// "L?gn_id=7&sys_version=3&min_resolution=0&max_resolution=2" when sys_version is 3 and
		// the resolutions are 0 and 2.
		String loadurl = "";
		String url = GNReadPropertyFile.getPropertyUrl("URL_DOWNLOAD_ADDR")
				+ "?id=" + gnID;
		url += mGNNetDataHelper.getStaticInfo(mContext, true);
		String json = mGNNetDataHelper.getDownLoadGameInfo(url);
		// The helper's error marker yields null. Any missing key or malformed json yields "",
		// because the catch leaves loadurl at its initial value.
		if ("ERROR_EXCEPTION".equals(json)) {
			loadurl = null;
		} else {
			System.currentTimeMillis();
			try {
				JSONTokener jsonParser = new JSONTokener(json);
				JSONObject loadObject = ((JSONObject) jsonParser.nextValue())
						.getJSONObject("data");
				String mGameID = loadObject.getString("id");
				String mlink = loadObject.getString("link");
				String mSysVersion = loadObject.getString("sys_version");
				String mMinResolution = loadObject.getString("min_resolution");
				String mMaxResolution = loadObject.getString("max_resolution");
				loadurl = mlink + "?gn_id=" + mGameID + "&sys_version="
						+ mSysVersion + "&min_resolution=" + mMinResolution
						+ "&max_resolution=" + mMaxResolution;
				Log.i("tracker:", " loadurl = " + loadurl);
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.i("PageInterfaceImpl", "parseDownLoadJson error:" + ex);
			}
		}
		return loadurl;
	}

	/**
	 * Whether the game can be run locally
	 * 
	 * @param gnId
	 *            game id
	 * @return
	 */
	public boolean canStartApp(String gnId) {
		// True only when FileService knows a launch package for the id and the page interface
		// reports that package as present.
		boolean b = false;
		String packageName = mFileService.getLaunchPackage(gnId);
		if (packageName != null) {
			if (mPageInterface.isExit(packageName)) {
				b = true;
			}
		}
		return b;
	}

	/**
	 * Start the game through a unique identifier game id
	 * 
	 * @param gnId
	 *            game id
	 */
	public void startApp(String gnId) {

		// Launches only an installed package; exceptions from the launch are printed and
		// swallowed, so callers get no failure signal.
		String packageName = mFileService.getLaunchPackage(gnId);
		if (packageName != null) {
			if (mPageInterface.isExit(packageName)) {
				try {
					mPageInterface.startApp(packageName);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Installation of games
	 * 
	 * @param gnId
	 *            game id
	 */

	public void installApp(String gnId) {
		// Installs only when the record is complete and the apk file exists. For a link ending in
		// "/games/abc.apk?x" the name is "abc.apk": from after the last '/' through ".apk". The
		// link must contain ".apk" after its last '/', or the substring call throws.
		boolean iscomplete = mFileService.isComplete(gnId);
		if (iscomplete) {
			String downloadpath = mFileService.getDownloadLink(gnId);
			String subName = downloadpath.substring(
					downloadpath.lastIndexOf("/") + 1,
					downloadpath.indexOf(".apk") + 4);
			boolean exitstate = mFileService.isFileExit(subName);
			if (exitstate) {
				sendBroadCast(R.string.loadcomplete, "11");
				Utils.installGame(subName, gnId, mContext);
			}
		}
	}

	/**
	 * Implement the downloading operation
	 * 
	 * @param gnid
	 *            game id
	 */
	public void downloading(String gnid) {
		// Tries three ways in order: launch the installed game, install an already complete apk,
		// or fetch a fresh download url in the background.
		String packageName = mFileService.getLaunchPackage(gnid);
		if (packageName != null && mPageInterface.isExit(packageName)) {
			try {
				mPageInterface.startApp(packageName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Set before the thread starts, since the thread reads the id from this field.
			mReadyId = gnid;
			boolean iscomplete = mFileService.isComplete(gnid);
			if (iscomplete) {
				String downloadpath = mFileService.getDownloadLink(gnid);
				String subName = downloadpath.substring(
						downloadpath.lastIndexOf("/") + 1,
						downloadpath.indexOf(".apk") + 4);
				boolean exitstate = mFileService.isFileExit(subName);
				if (exitstate) {
					sendBroadCast(R.string.loadcomplete, "11");
					Utils.installGame(subName, gnid, mContext);
					return;
				}
			}
			// Announces READYLOAD before the network request so receivers can react while the url
			// is still being fetched.
			sendBroadCast(gnid, Status.READYLOAD, "10");
			new Thread() {
				public void run() {
					// Stores the display name under the id first, so the analytics event and later
					// completion or error events can read it from nameShare.
					Log.i("dlname", "downloading---"+Utils.getNameByGnid(mReadyId));
					Utils.setGameName(nameShare, mReadyId, Utils.getNameByGnid(mReadyId));
					String gameName = Utils.getGameName(nameShare, mReadyId);
					Log.i("dlname", "run--------"+gameName);
					HashMap<String, String> clickDownload = new HashMap<String, String>();
					clickDownload.put("game_name", gameName);
					clickDownload.put("country", StatisticUtils.getCountry(mContext));
					clickDownload.put("network", Utils.getConnectedType(mContext));
					MobclickAgent.onEvent(mContext, "clickDownload", clickDownload);
					
					String strarloadurl = parseDownLoadJson(mReadyId);
					// Only an empty result is treated as an error here. A null url, returned on
					// the helper's error marker, goes on to readyDownload, which turns it into "".
					if ("".equals(strarloadurl)) {
						sendBroadCast(mReadyId, Status.ERROR, "10");
						// The tip separates an unknown game (network up) from a missing
						// connection.
						if (Utils.checkNetworkState(mContext)) {
							sendBroadCast(R.string.nogame, "11");
						} else {
							sendBroadCast(R.string.noNet, "11");
						}
					} else {
						readyDownload(strarloadurl);
						super.run();
					}

				}
			}.start();

		}
	}

	/**
	 * Start the game
	 * 
	 * @param gnid
	 *            game id
	 */
	public void launchGame(String gnid) {
		// Launches only when FileService knows the package and it is present; launch failures are
		// printed and swallowed.
		String packageName = mFileService.getLaunchPackage(gnid);
		if (packageName != null) {
			if (mPageInterface.isExit(packageName)) {
				try {
					mPageInterface.startApp(packageName);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * game installation
	 * 
	 * @param gnid
	 *            Game id
	 */
	public void installGame(String gnid) {
		// Same checks and name rule as installApp: a complete record plus an existing file named
		// from the link's last segment through ".apk".
		boolean iscomplete = mFileService.isComplete(gnid);
		if (iscomplete) {
			String downloadpath = mFileService.getDownloadLink(gnid);
			String subName = downloadpath.substring(
					downloadpath.lastIndexOf("/") + 1,
					downloadpath.indexOf(".apk") + 4);
			boolean exitstate = mFileService.isFileExit(subName);
			if (exitstate) {
				sendBroadCast(R.string.loadcomplete, "11");
				Utils.installGame(subName, gnid, mContext);
			}
		}
	}

	/**
	 * To download a download for the game
	 * 
	 * @param gnid
	 *            game id
	 */
	public void startDownLoadGame(String gnid) {
		// Same as the fetch path of downloading, but without the installed or complete checks and
		// without the click analytics event.
		mReadyId = gnid;
		sendBroadCast(gnid, Status.READYLOAD, "10");
		new Thread() {
			public void run() {
				String strarloadurl = parseDownLoadJson(mReadyId);
				if ("".equals(strarloadurl)) {
					sendBroadCast(mReadyId, Status.ERROR, "10");
					if (Utils.checkNetworkState(mContext)) {
						sendBroadCast(R.string.nogame, "11");
					} else {
						sendBroadCast(R.string.noNet, "11");
					}
				} else {
					readyDownload(strarloadurl);
					super.run();
				}

			}
		}.start();
	}

	/**
	 * Begin downloading the next list 
	 */
	public synchronized void startNext() {
		// Synchronized, so the 500 ms sleep holds the monitor and delays any other synchronized
		// call on the manager. The id is the text after "gn_id="; "L/a.apk?gn_id=42" gives "42",
		// which becomes mWGnId and is announced as downloading.
		if (Utils.checkNetworkState(mContext)) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mIsShowToast = false; 
			String url = mFileService.getNext();
			if (url != null && url.length() > 0) {
				String startid = url.substring(url.indexOf("gn_id")
						+ "gn_id".length() + 1);
				if (startid != null) {
					if (!("0".equals(startid))) {
						mWGnId = startid;
						sendBroadCast(mWGnId, Status.DWONLOADING, "10");
					}
				}
				// Both branches start the queued url with isNext true; only the non-WiFi branch
				// adds the nowifi tip.
				if (Utils.isWiFiActive(mContext)) {
					startLoad(url, true);
				} else {
					startLoad(url, true);
					sendBroadCast(R.string.nowifi, "11");
				}
			}
		} else {
			sendBroadCast(R.string.noNet, "11");
		}
	}

	/**
	 * The initial interface for download
	 * 
	 * @param downloadPath
	 *            download link address
	 */
	public synchronized void readyDownload(String downloadPath) {
		// Checks run in order: network, then mounted external storage, then whether a complete apk
		// already exists. Each failure only sends its tip.
		if (downloadPath == null) {
			downloadPath = "";
		}

		if (Utils.checkNetworkState(mContext)) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				mIsShowToast = true;
				String downurl = downloadPath;
				String gnId = Utils.getValue(downloadPath, "gn_id");
				boolean iscomplete = mFileService.isComplete(gnId);
				boolean checkurl = Utils.checkUrl(downloadPath);
				// "default.apk" is the file name checked when Utils.checkUrl rejects the url.
				String subName = "default.apk";
				if (checkurl) {
					subName = downurl.substring(downurl.lastIndexOf("/") + 1,
							downurl.indexOf(".apk") + 4);
				}
				boolean exitstate = mFileService.isFileExit(subName);
				if (iscomplete && exitstate) {
					sendBroadCast(R.string.loadcomplete, "11");
					Utils.installGame(subName, gnId, mContext);
				} else {
					// Fires a separate background request for the page interface; the download
					// below does not wait for it.
					getDownLoadInfo(gnId);
					String statuesId = Utils.getValue(downloadPath, "gn_id");
					if (statuesId == null) {
						statuesId = "";
					}

					if (Utils.checkUrl(downloadPath)) {
						// Cuts the query at the first '&' but keeps gn_id. For example,
						// "L/x.apk?gn_id=7&sys_version=3" becomes "L/x.apk?gn_id=7", which
						// startLoad still parses for the id.
						if (downurl.contains("&")) {
							int index = downurl.indexOf("&");
							downloadPath = downurl.substring(0, index);
						}
						mDialogOperationUrl = downloadPath;
						if (Utils.isWiFiActive(mContext)) {
							startLoad(downloadPath, false);
						} else {
							// Off WiFi the message goes to mHandler, which starts the download
							// with isNext false without asking the user.
							Message msg = new Message();
							msg.what = MESSAGE_SHOWWIFI_DIALOG;
							msg.getData().putString("url", downloadPath);
							msg.getData().putBoolean("flag", false);
							msg.getData().putString("gnid", statuesId);
							mHandler.sendMessage(msg);
						}
					} else {
						sendBroadCast(R.string.urlerror, "11");
					}
				}
			} else {
				sendBroadCast(R.string.sdcarderror, "11");
			}
		} else {
			sendBroadCast(R.string.noNet, "11");
		}
	}

	/**
	 * Starts downloading the given url
	 * 
	 * @param url
	 *            link address
	 * @param isNext
	 *            whether this is the next queued download
	 */
	public synchronized void startLoad(String url, boolean isNext) {

		// A null url only sends the urlerror tip. The start-time record at the end still runs,
		// keyed by the previous mWGnId.
		if (url == null) {
			sendBroadCast(R.string.urlerror, "11");
		} else {
			Log.i("url", "download url start:" + url);
			if (!isNext) {
				// Only non-queued urls are percent-decoded; queued urls are used exactly as given.
				url = URLDecoder.decode(url);
			}
			String sloadUrl = url;
			// For "L/x.apk?gn_id=7", mGnId becomes "7" and sloadUrl becomes "L/x.apk", because the
			// cut stops one character before "gn_id" and so drops the '?'.
			if (url.contains("gn_id")) {
				Log.i("url", "download url unsubstring:" + url);
				mGnId = url.substring(url.indexOf("gn_id") + "gn_id".length()
						+ 1);
				sloadUrl = url.substring(0, url.indexOf("gn_id") - 1);
			}
			if(!isNext){
			    // A fresh request for a game FileService already records is refused with the
			    // notneedload tip instead of starting a second transfer.
			    boolean isHave = mFileService.getGameByGameId(mGnId);
			    if (isHave) {
			        sendBroadCast(R.string.notneedload, "11");
			    } else {
			        Log.i("url", "download url substring:" + sloadUrl);
			        if (Environment.getExternalStorageState().equals(
			                Environment.MEDIA_MOUNTED)){
			          // The one-second wait happens while holding the manager's monitor, so
			          // concurrent synchronized calls are delayed too.
			          if (mIsThreadCanStart) { 
			              mIsThreadCanStart = false;
			          } else{
			              try { 
			                  Thread.sleep(1000);
			              } catch (InterruptedException e) {
			                  e.printStackTrace();
			              }
			          }
			          // When FileService reports no free slot, the url is saved as waiting and the
			          // game is announced as WAITTING instead of downloading.
			          boolean flag = mFileService.canStart();
			          String rootpath = "";
			          rootpath = mFileService.mRootpath;
			          if (flag) {
			              download(sloadUrl, new File(rootpath), mGnId);
			              mWGnId = mGnId;
			          } else { 
			              mFileService.saveWait(sloadUrl, mGnId);
			              sendBroadCast(mGnId, Status.WAITTING, "10");
                      }
			      } else {
			          sendBroadCast(R.string.sdcarderror, "11");
			      }
			    }
			} else {
			    // Within this branch isNext is true, so the transfer always starts directly; the
			    // canStart result is not used to queue it.
			    Log.i("url", "download url substring:" + sloadUrl);
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    boolean flag = mFileService.canStart();
                    String rootpath = "";
                    rootpath = mFileService.mRootpath;
                    if (!isNext) {
                        if (flag) {
                            download(sloadUrl, new File(rootpath), mGnId);
                            mWGnId = mGnId;
                        } else { 
                            mFileService.saveWait(sloadUrl, mGnId);
                            sendBroadCast(mGnId, Status.WAITTING, "10");
                        }
                    } else { 
                        download(sloadUrl, new File(rootpath), mGnId);
                        mWGnId = mGnId;
                    }
                } else {
                    sendBroadCast(R.string.sdcarderror, "11");
                }
			}
		}
		// Runs on every path of this method, saving the current time under mWGnId as whatever id
		// was set last.
		StatisticUtils.saveCurrentTime(mContext, mWGnId, StatisticUtils.getCurrentTime());
	}

	/**
	 *Start downloading
	 * 
	 * @param path
	 *            url
	 * @param saveDir
	 *            file path
	 * @param gnId
	 *            game id
	 */
	private synchronized void download(String path, File saveDir, String gnId) {
		// Each call replaces mTask and starts a new thread. That task's run then publishes its own
		// loader into mLoader.
		mTask = new DownloadTask(path, saveDir, gnId);
		new Thread(mTask).start();
	}

	/**
	 * Whether another download can be started
	 * 
	 * @return
	 */
	public boolean isCango() {
		boolean isCanGo = mFileService.canStart();
		return isCanGo;
	}

	/**
	 * Resumes the download of a game, or queues it when no download slot is free
	 * 
	 * @param gnid
	 *            game id
	 */
	public void goLoading(String gnid) {
		// The stored url must contain gn_id. The id is the text after "gn_id=", so
		// "L/x.apk?gn_id=5" resumes game "5".
		String url = mFileService.getGoloadingpath(gnid);
		if (Utils.checkNetworkState(mContext)) {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				if (url != null && url.contains("gn_id")) {
					mIsShowToast = false;
					int downloadCount = mFileService.getDownLoadCount();
					String gourl = url;
					String goonId = gourl.substring(gourl.indexOf("gn_id")
							+ "gn_id".length() + 1);
					// When FileService counts exactly one download, the game starts without asking
					// canStart. Off WiFi, the handler gets flag false, so startLoad decodes the
					// url.
					if (downloadCount == 1) {
						if (Utils.isWiFiActive(mContext)) {
							startLoad(url, true);
							// The numeric check runs after startLoad, so a non-numeric id still
							// starts the transfer but gets the taskrunning tip instead of a status
							// change.
							if (Utils.isNumeric(goonId)) {
								mFileService.changeStatusByGnid(goonId, Status.DWONLOADING);
								if (goonId != null) {
									if (!("0".equals(goonId)))
										;
								}
							} else {
								sendBroadCast(R.string.taskrunning, "11");
							}
						} else {
							Message msg = new Message();
							msg.what = MESSAGE_SHOWWIFI_DIALOG;
							msg.getData().putString("url", url);
							msg.getData().putBoolean("flag", false);
							msg.getData().putString("gnid", goonId);
							mHandler.sendMessage(msg);
						}
					} else {
						// With other downloads counted, a free slot is required. Off WiFi the
						// handler gets flag true, so the url goes to the queued branch of
						// startLoad.
						boolean isCanGo = isCango();
						if (isCanGo) {
							if (Utils.isWiFiActive(mContext)) {
								startLoad(url, true);
								if (Utils.isNumeric(goonId)) {
									mFileService.changeStatusByGnid(goonId, Status.DWONLOADING);
									sendBroadCast(goonId, Status.DWONLOADING, "10");
									if (goonId != null) {
										if (!("0".equals(goonId))) {
											Log.i("goLoading", "go on id :"+ goonId);
										}
									}
								} else {
									sendBroadCast(R.string.taskrunning, "11");
								}
							} else {
								Message msg = new Message();
								msg.what = MESSAGE_SHOWWIFI_DIALOG;
								msg.getData().putString("url", url);
								msg.getData().putBoolean("flag", true);
								msg.getData().putString("gnid", goonId);
								mHandler.sendMessage(msg);
							}

						} else {
							// No free slot: the game is stored and announced as WAITTING, to be
							// picked up later by startNext.
							mFileService.changeStatusByGnid(goonId, Status.WAITTING);
							sendBroadCast(goonId, Status.WAITTING, "10");
						}
					}
				} else {
					sendBroadCast(R.string.urlerror, "11");
				}
			} else {
				sendBroadCast(R.string.sdcarderror, "11");
			}
		} else {
			sendBroadCast(R.string.noNet, "11");
		}
	}

	/**
	 * Click on the download button to change the state Download (1) to pause the download status (2)
	 * 
	 * @param gnid
	 *            game id
	 */
	public void pauseLoading(String gnid) {
		// Accepts the first click, then any click more than 5000 ms after the last accepted one.
		// With one accepted at t, a click at t+3000 gets the operatfast tip and one at t+6000 is
		// accepted.
		String urlid = mFileService.getId(gnid);
		if (mLastPauseTime == 0) {
			mLastPauseTime = System.currentTimeMillis();
			String sloadurl = mFileService.getUrl(urlid);
			String pauseId = mFileService.getGnId(urlid);
			if (pauseId != null) {
				if (!("0".equals(pauseId))) {
				}
			}
			// Strips "?gn_id=..." the same way startLoad does, so changeStatus receives the plain
			// link.
			if (sloadurl.contains("gn_id")) {
				sloadurl = sloadurl.substring(0, sloadurl.indexOf("gn_id") - 1);
			}
			sendBroadCast(pauseId, Status.PAUSE, "10");
			mFileService.changeStatus(sloadurl);
			// Stops the single current loader, whichever game it belongs to, and then starts the
			// next queued entry.
			pauseLoading(true, true);
		} else if (System.currentTimeMillis() - mLastPauseTime > mOverTime) {
			mLastPauseTime = System.currentTimeMillis();
			String sloadurl = mFileService.getUrl(urlid);
			String pauseId = mFileService.getGnId(urlid);
			if (pauseId != null) {
				if (!("0".equals(pauseId))) {
				}
			}
			if (sloadurl.contains("gn_id")) {
				sloadurl = sloadurl.substring(0,
						sloadurl.indexOf("gn_id") - 1);
			}
			sendBroadCast(pauseId, Status.PAUSE, "10");

			mFileService.changeStatus(sloadurl);
			pauseLoading(true, true);
		} else {
			sendBroadCast(R.string.operatfast, "11");
		}
	}

	/**
	 * Pause download
	 * 
	 * @param canToast
	 *            Show toast
	 * @param startNext
	 *            Continue
	 * @return
	 */
	public synchronized boolean pauseLoading(boolean canToast,
			boolean startNext) {
		// Returns true when no loader was active and false after stopping one. startNext runs only
		// after an actual stop, and only when startNext is true.
		boolean mOnPause = true;
		if (mLoader != null) {
			Log.i("exception", "loader != null");
			mLoader.pause();
			mLoader = null;
			mOnPause = false;
			mTask = null;
			System.gc();
		}
		if (!mOnPause) {
			if (startNext) {
				startNext();
			}
		}
		return mOnPause;
	}

	/**
	 * Starts the download chosen in the dialog
	 * 
	 * @param statusId
	 *            State ID
	 */
	public void afterOperation(String statusId) {
		// On WiFi, the stored url starts only when mWantLoading is set and storage is mounted. Off
		// WiFi the handler message is posted regardless of mWantLoading and starts the download
		// directly.
		if (Utils.isWiFiActive(mContext)) {
			if (mWantLoading) {
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					startLoad(mDialogOperationUrl, false);
				} else {
					sendBroadCast(R.string.sdcarderror, "11");
				}
			}
		} else {
			Message msg = new Message();
			msg.what = MESSAGE_SHOWWIFI_DIALOG;
			msg.getData().putString("url", mDialogOperationUrl);
			msg.getData().putBoolean("flag", false);
			msg.getData().putString("gnid", statusId);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Cancel the download
	 * 
	 * @param gnid
	 *            game id
	 */
	public void cancelLoading(String gnid) {
		// Only a downloading game stops the active transfer, and that advances the queue. The file
		// is then deleted and the record removed whatever the status.
		int status = mFileService.getStatusFromGnid(gnid);
		if (status == Status.DWONLOADING) {
			sendBroadCast(gnid, Status.CANCEL, "15");
			pauseLoading(false, true);
		}

		String loadUrl = mFileService.getUrlbygnid(gnid);
		if (loadUrl.length() != 0) {
			// "…/x.apk" gives "/x.apk" from the last '/', and the replace removes the slash,
			// leaving "x.apk". The stored url must not be null, since its length is read.
			String filename = loadUrl.substring(loadUrl.lastIndexOf("/"));
			filename = filename.replace("/", "");
			mFileService.deleteByName(filename);
		}
		mFileService.deleteDataByGnId(gnid);
	}

	/**
	 * Remove apk files
	 * 
	 * @param gnid
	 *            game id
	 */
	public void deleteApk(String gnid) {
		// Deletes the file named after the url's last segment but keeps the FileService record,
		// unlike cancelLoading.
		String loadUrl = mFileService.getUrlbygnid(gnid);
		if (loadUrl.length() != 0) {
			String filename = loadUrl.substring(loadUrl.lastIndexOf("/"));
			filename = filename.replace("/", "");
			Log.i("apkdel", filename);
			mFileService.deleteByName(filename);
		}
	}

	/**
	 * One runnable per started download. Its synchronized run locks only the task instance, so
	 * different tasks can run at the same time.
	 */
	private final class DownloadTask implements Runnable {

		private String mPath;
		private File mSaveDir;
		private String mTaskGnId;
		private String mDownLoadUrl = "";

		/**
		 * Download task constructor
		 * 
		 * @param path
		 *            download link address
		 * @param saveDir
		 *            local file path
		 * @param gnId
		 *            game id, a unique identifier of the task
		 */
		public DownloadTask(String path, File saveDir, String gnId) {
			mPath = path;
			mSaveDir = saveDir;
			mTaskGnId = gnId;
			mDownLoadUrl = path;
		}

		public synchronized void run() {
			try {
				FileDownloader loader = new FileDownloader(mContext, mDownLoadUrl, mSaveDir, 3);
				// Published at once so pauseLoading can stop this transfer.
				mLoader = loader;
				int fileSize = loader.getFileSize();
				// required free space in MB, with a 3 MB margin
				int availSize = fileSize/(1024*1024)+3;
				boolean storage = Utils.isAvaiableSpace(availSize);
				// Without enough space no transfer starts and no status changes; only action "3"
				// and an analytics event are sent.
				if(!storage){
					sendBroadCast("3");
					String gameName = Utils.getGameName(nameShare, mTaskGnId);
					HashMap<String, String> downloadException = new HashMap<String, String>();
					downloadException.put("game_name", gameName);
					downloadException.put("country", StatisticUtils.getCountry(mContext));
					downloadException.put("network", Utils.getConnectedType(mContext));
					MobclickAgent.onEvent(mContext, "downloadException", downloadException);
				} else {
					mFileService.updataSize(mTaskGnId, fileSize);
					// An empty map means FileService holds no data for this path, so a record with
					// the file size is saved and the game is announced as downloading. Otherwise
					// no new record is saved and action "2" is sent.
					Map<Integer, Integer> map = mFileService.getData(mPath); 
					if (map.size() == 0) {
						mFileService.saveLoading(mPath, fileSize, mSaveDir,
								mTaskGnId); 
						sendBroadCast(mTaskGnId, Status.DWONLOADING, "10");
					} else {
						sendBroadCast("2");
					}
					loader.download(new DownloadProgressListener() {

						// Called with the downloaded size. The total comes from the record updated
						// above, and the DownloadService is restarted whenever it is not running.
						public void onDownloadSize(int size) {
							int sizeData = mFileService
									.getTotalSizeByGameId(mTaskGnId);
							sendBroadCast(size, sizeData, mTaskGnId, "1");
							if (!Utils.isServiceRunning(mContext,
									"com.obtatec.gamehall.logic.download.DownloadService")) {
								Intent intentservice = new Intent(mContext,
										DownloadService.class);
								mContext.startService(intentservice);
							}
							// Completion needs the size to equal the recorded total exactly; every
							// other call only reports progress.
							if (size == sizeData) {
								if (Utils
										.isServiceRunning(
												mContext,
												"com.obtatec.gamehall.logic.download.PackageInstallService")) {
									Intent intent = new Intent(mContext,
											PackageInstallService.class);
									mContext.stopService(intent);
									Log.d("tracker",
											"exit:stop install service");
								}
								mFileService.changeStatusByGnid(mTaskGnId, Status.COMPLETE);
								DownloadStatistic statistic = DownloadStatistic
										.getInstance(mContext);
								statistic.statisticIscomplete(mTaskGnId, "1");
								mKeyBehaviorsStatistic
										.statisticIscomplete(mTaskGnId);
								SharedPreferences sharePreference = mContext
										.getSharedPreferences("timespace",
												Context.MODE_PRIVATE);
								// preTime is "" when no start time was stored under this id in
								// "timespace".
								String preTime = sharePreference.getString(
										mTaskGnId, "");
								String sufTime = StatisticUtils
										.getCurrentTime();
								String dlTime = StatisticUtils.getDistanceTime(
										preTime, sufTime);
								mDownloadTimeStatistic.statistic(dlTime, mTaskGnId);
								sendBroadCast(mTaskGnId, Status.COMPLETE, "10");
								String gnId = mTaskGnId;
								// parseInt needs a numeric game id. Otherwise it throws, the outer
								// catch sends "-1", and the remaining completion steps are
								// skipped.
								String url = mFileService.getUrlByGnId(Integer
										.parseInt(gnId));
								String fileName = "";
								String id = mFileService.getIdByUrl(url);
								if (url != null) {
									if (url.contains("/")) {
										int index = url.lastIndexOf("/");
										fileName = url.substring(index + 1);
									}
								}

								String packageName = Utils.getUninstallApkPackage(fileName,
										mContext.getApplicationContext());
								// Runs before the package name is saved. startNext is
								// synchronized, sleeps 500 ms and may start the next task's thread
								// while this callback is still finishing.
								startNext();
								mFileService.savePackageName(gnId, packageName);
								// The root path and file name are joined directly, with no
								// separator added between them.
								String installFileName = FileService
										.getInstance(DownloadInfoManager.mContext).mRootpath
										+ fileName;
								mInstallMap.put(packageName, installFileName);
								mSharePreference = mContext
										.getSharedPreferences(
												"install",
												Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = mSharePreference
										.edit();
								editor.putString(packageName, installFileName);
								editor.commit();
								sendBroadCast(mTaskGnId, Status.COMPLETE, "10");
								if (packageName != null && installFileName != null) {
									Log.d("tracker",
											"start install Service!");
									// Installation is started here only when the install service
									// is not running and the package cannot already be launched.
									if (!Utils
											.isServiceRunning(
													mContext,
													"com.obtatec.gamehall.logic.download.PackageInstallService")) {
										if (!canStartApp(id)) {
											installApp(id);
											mKeyBehaviorsStatistic.statistic(
													"", id, "install", "1", "",
													"1");
										}
									}
									Log.d("tracker",
											"start install Service!");
								}
							}
						}
					}, nameShare, mTaskGnId);
				}
			} catch (Exception e) {
				// Any exception during setup, the transfer or the callback ends up here: action
				// "-1" plus a downloadException analytics event.
				Log.i("exception", ""+e);
				sendBroadCast("-1");
				String gameName = Utils.getGameName(nameShare, mTaskGnId);
				HashMap<String, String> downloadException = new HashMap<String, String>();
				downloadException.put("game_name", gameName);
				downloadException.put("country", StatisticUtils.getCountry(mContext));
				downloadException.put("network", Utils.getConnectedType(mContext));
				MobclickAgent.onEvent(mContext, "downloadException", downloadException);
				
			}
			// Action "9" is sent at the end of every run, whether it completed, lacked space or
			// failed.
			sendBroadCast("9");
		}
	}
}
