/*
 * Static helpers for a game-hall Android app: network and storage checks, APK install and package
 * lookups, a local-game content provider kept in step with install and uninstall broadcasts,
 * screen-resolution matching, price and name lookups in SharedPreferences, cache cleanup and
 * string formatting. The methods hold no state of their own beyond the two arrays. Download paths
 * come from GNReadPropertyFile, and installed games are written to the localgame provider.
 * addInstallGame and deleteInstallGame expect an Intent whose data string starts with an
 * eight-character prefix before the package name.
 */
package com.obtatec.gamehall.common.utils;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.obtatec.gamehall.R;
import com.obtatec.gamehall.activities.MainActivity;
import com.obtatec.gamehall.logic.AllGameInfoManager;
import com.obtatec.gamehall.logic.LocalGameInfoManager;
import com.obtatec.gamehall.logic.download.FileService;
import com.obtatec.gamehall.logic.download.PackageInstallService;
import com.obtatec.gamehall.logic.statistic.StatisticUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Utils {
	public static int[] sVersionArray = { 4, 5, 7, 8, 9, 15 };
	/**
	 * Screen sizes as "width,height", smallest first; resolution() takes 1-based indices into this
	 * array.
	 */
	public static String[] sResolutionArray = new String[] {
			"240,320", "320,480", "480,800", "540,960", "720,1280" };

	/**
	 * True only when there is an active network and airplane mode is not on.
	 */
	public static boolean checkNetworkState(Context context) {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mActiveNetwork = mConnectivityManager.getActiveNetworkInfo();
		if (mActiveNetwork == null) {
			return false;
		} else {
			return Utils.isAirplaneModeOff(context);
		}
	}

	/**
	 * A missing setting reads as 0, so the check reports airplane mode off.
	 */
	public static boolean isAirplaneModeOff(Context context) {
		return Settings.System.getInt(context.getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0) != 1;
	}

	/**
	 * Returns false when external storage isn't mounted; otherwise compares whole free megabytes,
	 * strictly greater than sizeMb.
	 */
	public static boolean isAvaiableSpace(int sizeMb) {
		boolean ishasSpace = false;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			String sdcard = Environment.getExternalStorageDirectory().getPath();
			StatFs statFs = new StatFs(sdcard);
			long blockSize = statFs.getBlockSize();
			long blocks = statFs.getAvailableBlocks();
			// Example: 2,000,000 free blocks of 4096 bytes is 8,192,000,000 bytes, which gives
			// 7812 MB after integer division.
			long availableSpare = (blocks * blockSize) / (1024 * 1024);
			if (availableSpare > sizeMb) {
				ishasSpace = true;
			}
		}
		return ishasSpace;
	}

	public static void installGame(String fileName, String id, Context mContext) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String rootpath = Environment.getExternalStorageDirectory().getPath()
				+ "/" + GNReadPropertyFile.getPropertyDecodeValue("download.game.folder") + "/.games/";
		File file = new File(rootpath + fileName);
		// If the downloaded APK is gone, shows a toast instead of starting the installer.
		if (file.exists()) {
			intent.setDataAndType(
					Uri.fromFile(new File(rootpath + fileName)),
					"application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		} else {
			Toast.makeText(mContext, R.string.filelost, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reads the package name from a downloaded APK that is not yet installed; returns "" when the
	 * archive can't be parsed.
	 */
	public static String getUninstallApkPackage(String fileName, Context mcontext) {
		String packageStr = "";
		String rootpath = Environment.getExternalStorageDirectory().getPath()
				+ "/" + GNReadPropertyFile.getPropertyDecodeValue("download.game.folder") + "/.games/";
		PackageManager pm = mcontext.getPackageManager(); // 获得PackageManager对象
		if (pm == null) {
			return packageStr;
		}
		PackageInfo info = pm.getPackageArchiveInfo(rootpath + fileName,
				PackageManager.GET_META_DATA);
		if (info != null) {
			packageStr = info.packageName;
		}
		return packageStr;
	}

	/**
	 * Takes the text after the first occurrence of key, skipping one separator character, up to
	 * the next '&'. Example: "a?gn_id=12&x=1" with key "gn_id" gives "12". Returns null for null
	 * input, input shorter than 5 characters, or input without the key.
	 */
	public static String getValue(String url, String key) {
		String newStr = null;
		if ((url == null || url.length() < 5) || !(url.contains(key))) {
			return null;
		}
		newStr = url.substring(url.indexOf(key) + key.length() + 1);
		if (newStr.contains("&")) {
			String endStr = "&";
			newStr = newStr.substring(0, newStr.indexOf(endStr));
		}
		return newStr;

	}

	/**
	 * Accepts only strings that start with "http" and contain "gn_id", "/" and ".apk".
	 */
	public static boolean checkUrl(String url) {
		if (url == null || url.length() < 5 || !(url.startsWith("http")) || !(url.contains("gn_id"))
				|| !(url.contains("/")) || !(url.contains(".apk"))) {
			return false;
		}
		return true;
	}

	/**
	 * Turns "480,800" into {480, 800}; null or "" gives null.
	 */
	public static int[] getArray(String min) {
		int[] is = null;
		if (min != null && !("".equals(min))) {
			is = new int[2];
			String[] temp = min.split(",");
			is[0] = Integer.parseInt(temp[0]);
			is[1] = Integer.parseInt(temp[1]);
		}
		return is;
	}

	public static int getAndroidSDKVersion() {
		// 10 is the fallback used when the SDK string isn't a number.
		int version = 10;
		try {
			version = Integer.valueOf(android.os.Build.VERSION.SDK);
		} catch (NumberFormatException e) {
			Log.i("utils", "get sdk version exception :" + e);
		}
		return version;
	}

	/**
	 * start and end are 1-based positions in sResolutionArray and are clamped to it. The current
	 * size comes from MainActivity.sShowSize, which must hold "width,height". Example: start 2,
	 * end 4 and a current size of 480x800 fall between 320x480 and 540x960, giving true.
	 */
	public static boolean resolution(int start, int end, Context mContext) {
		boolean flag = false;
		String current = MainActivity.sShowSize;
		int[] currentArr = Utils.getArray(current);
		if (start < 1) {
			start = 1;
		}
		if (end > sResolutionArray.length) {
			end = sResolutionArray.length;
		}
		if (end > start) {
			String min = sResolutionArray[start - 1];
			String max = sResolutionArray[end - 1];
			int[] minArr = Utils.getArray(min);
			int[] maxArr = Utils.getArray(max);
			boolean width = minArr[0] <= currentArr[0] && currentArr[0] <= maxArr[0];
			boolean height = minArr[1] <= currentArr[1] && currentArr[1] <= maxArr[1];
			flag = width && height;
		} else if (end == start) {
			String min = sResolutionArray[start - 1];
			int[] minArr = Utils.getArray(min);
			boolean width = minArr[0] <= currentArr[0];
			boolean height = minArr[1] <= currentArr[1];
			flag = width && height;
		}
		// Widths above 720 always match, even when end is before start.
		if (currentArr[0] > 720) {
			flag = true;
		}
		return flag;
	}

	public static boolean isWiFiActive(Context mContext) {
		ConnectivityManager connectivity = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					// Scans every network, not just the active one, for a connected WIFI entry.
					if (info[i].getTypeName().equalsIgnoreCase("WIFI")
							&& info[i].isConnected()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns init when the app's own package info can't be found.
	 */
	public static String getVersion(Context context, String init) {
		String versionname = init;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionname = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		return versionname;
	}

	public static boolean isNumeric(String str) {
		// The pattern allows zero digits, so "" counts as numeric; null does not.
		return str != null && str.matches("\\d*");
	}

	public static void deleteInstallGame(Context context, Intent intent) {
		FileService.getInstance(context);
		Uri uri = Uri.parse("content://com.obtatec.gamehall.provider.localgame/localgame");
		ContentResolver resoler = context.getContentResolver();
		// Dropping eight characters removes the "package:" prefix of a package broadcast's data
		// string.
		String subPackage = intent.getDataString().substring(8);
		resoler.delete(uri,
				"package_name = ?",
				new String[] { subPackage });
		Log.i("uninstall", "packageName:" + subPackage);
	}

	public static boolean isServiceRunning(Context mContext, String className) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(30);
		if (serviceList.size() <= 0) {
			return false;
		}
		for (int i = 0; i < serviceList.size(); i++) {
			if (serviceList.get(i).service.getClassName().equals(className)) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

	public static void addInstallGame(Context context, Intent intent) {
		String icon;
		String game_name;
		String version;
		Uri uri = Uri.parse("content://com.obtatec.gamehall.provider.localgame/localgame");
		ContentResolver resoler = context.getContentResolver();
		String packageName = intent.getDataString();
		String realPackageName = packageName.substring(8);
		// Any running install service is stopped once a package has been added.
		if (isServiceRunning(context,
				"com.obtatec.gamehall.logic.download.PackageInstallService")) {
			Intent intent1 = new Intent(context, PackageInstallService.class);
			context.stopService(intent1);
			Log.d("guoxiaotian", "stop install service");
		}
		// Inserts a row only for packages not yet stored locally and known to the full game list.
		if (!LocalGameInfoManager.getInstance(context).hasPackage(
				realPackageName)) {
			PackageManager pm = context.getPackageManager();
			List<PackageInfo> packs = pm.getInstalledPackages(0);
			ContentValues values = new ContentValues();
			ContentValues installValues = new ContentValues();
			AllGameInfoManager manager = AllGameInfoManager.getInstance(context);
			boolean isGame = manager.query(realPackageName);
			if (isGame) {
				installValues.put("package_name",
						realPackageName);
				for (PackageInfo pi : packs) {
					// Copies the installed app's label, icon (via BitMapUtils) and version name
					// into the provider row.
					if (realPackageName.equalsIgnoreCase(pi.applicationInfo.packageName)) {
						icon = BitMapUtils.changeDrawableToByte(pi.applicationInfo.loadIcon(pm));
						game_name = (String) pi.applicationInfo.loadLabel(pm);
						version = pi.versionName;
						values.put("name", game_name);
						values.put(
								"package_name",
								realPackageName);
						values.put("icon", icon);
						values.put("version", version);
						resoler.insert(uri, values);
					}
				}
			}
		}
	}

	/**
	 * Mobile networks with a known subtype map to "2G", "3G", "4G" or "UNKNOWN". Other networks,
	 * including mobile with an unlisted subtype, return the type name, such as "WIFI". Returns ""
	 * when the context is null or no network is available.
	 */
	public static String getConnectedType(Context context) {
		String netstyle = "";

		NetworkInfo mNetworkInfo;
		StatisticUtils.getAppChannel();
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
				netstyle = mNetworkInfo.getTypeName();
				if (mNetworkInfo != null) {
					if (mNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
						switch (mNetworkInfo.getSubtype()) {
						case TelephonyManager.NETWORK_TYPE_UNKNOWN:
							return "UNKNOWN";
						case TelephonyManager.NETWORK_TYPE_GPRS:
						case TelephonyManager.NETWORK_TYPE_EDGE:
						case TelephonyManager.NETWORK_TYPE_CDMA:
						case TelephonyManager.NETWORK_TYPE_1xRTT:
							return "2G";
						case TelephonyManager.NETWORK_TYPE_HSDPA:
						case TelephonyManager.NETWORK_TYPE_HSPA:
						case TelephonyManager.NETWORK_TYPE_HSUPA:
						case TelephonyManager.NETWORK_TYPE_EVDO_A:
						case TelephonyManager.NETWORK_TYPE_EVDO_0:
						case TelephonyManager.NETWORK_TYPE_EVDO_B:
						case TelephonyManager.NETWORK_TYPE_UMTS:
						case TelephonyManager.NETWORK_TYPE_HSPAP:
							return "3G";
						case TelephonyManager.NETWORK_TYPE_LTE:
							return "4G";
						default:
							break;
						}
					}
					Log.i("mawei",
							mNetworkInfo.getSubtypeName()
									+ "_"
									+ mNetworkInfo.getSubtype()
									+ "_"
									+ mNetworkInfo.getTypeName()
									+ "_"
									+ netstyle
									+ "_"
									+ mNetworkInfo.getExtraInfo());
				}
			}
		}
		return netstyle;
	}

	/**
	 * Fetches the game record for id from the download URL and reads data.name. Returns null when
	 * the helper reports "ERROR_EXCEPTION", and "none" when the JSON can't be parsed.
	 */
	public static String getNameByGnid(String id) {
		String json;
		GNNetDataHelper mGNNetDataHelper;
		String name = "none";
		mGNNetDataHelper = new GNNetDataHelper();
		String url = GNReadPropertyFile
				.getPropertyUrl("URL_DOWNLOAD_ADDR")
				+ "?id=" + id;
		json = mGNNetDataHelper.getDownLoadGameInfo(url);
		if ("ERROR_EXCEPTION".equals(json)) {
			return null;
		}
		try {
			JSONTokener jsonParser = new JSONTokener(json);
			JSONObject ob = (JSONObject) jsonParser.nextValue();
			JSONObject gameob = ob.getJSONObject("data");
			name = gameob.getString("name");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return name;
	}

	public static void setGameName(SharedPreferences sp, String id, String name) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(id, name);
		editor.commit();
	}

	public static String getGameName(SharedPreferences sp, String id) {
		// "none" matches the default used by getNameByGnid.
		String name = sp.getString(id, "none");
		return name;

	}

	/**
	 * Includes packages that are uninstalled but still known to the package manager; a null or
	 * empty name gives false.
	 */
	public static boolean checkApkExist(Context context, String packageName) {
		if (packageName == null || "".equals(packageName))
			return false;
		try {
			context.getPackageManager()
					.getApplicationInfo(packageName,
							PackageManager.GET_UNINSTALLED_PACKAGES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * "free" and any price key missing from the GamePrice preferences both give "Free".
	 */
	public static String getGamePrice(Context mContext, String price) {
		String gamePrice;
		if ("free".equals(price)) {
			gamePrice = "Free";
		} else {
			SharedPreferences sp = mContext.getSharedPreferences("GamePrice",
					Context.MODE_PRIVATE);
			gamePrice = sp.getString(price, "Free");
		}
		return gamePrice;
	}

	public static String getAppId(Context mContext, String serviceId) {
		SharedPreferences sp = mContext.getSharedPreferences("PriceId",
				Context.MODE_PRIVATE);
		String appId = sp.getString(serviceId, "");
		return appId;
	}

	/**
	 * Returns whole megabytes, truncated. Each subfolder's size is turned back into bytes before
	 * it is added, so its rounding is lost. A file that isn't a readable directory gives a null
	 * list and throws.
	 */
	public static long getFolderSize(File file) throws Exception {
		long size = 0;
		File[] fileList = file.listFiles();
		for (int i = 0; i < fileList.length; i++) {
			if (fileList[i].isDirectory()) {
				size = size + getFolderSize(fileList[i]) * 1024 * 1024;
			} else {
				size = size + fileList[i].length();
			}
		}
		return size / (1024 * 1024);
	}

	/**
	 * Removes contents depth-first. A folder is deleted only once it is empty, and only if
	 * deleteThisPath is set, so passing false keeps the top folder but empties it.
	 */
	public static void deleteFolderFile(String filePath, boolean deleteThisPath)
			throws IOException {
		if (!TextUtils.isEmpty(filePath)) {
			File file = new File(filePath);
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					deleteFolderFile(files[i].getAbsolutePath(), true);
				}
			}
			if (deleteThisPath) {
				if (!file.isDirectory()) {
					file.delete();
				} else {
					if (file.listFiles().length == 0) {
						file.delete();
					}
				}
			}
		}
	}

	/**
	 * Creates the image cache folder if it is missing. Once the folder passes 100 MB, it is
	 * deleted along with all its contents.
	 */
	public static void clearPicFile() {
		String imageCachePath = Environment.getExternalStorageDirectory().getPath()
				+ "/GameZone/.imageCache/";
		File imageCacheDir = new File(imageCachePath);
		if (!imageCacheDir.exists()) {
			imageCacheDir.mkdirs();
		}
		try {
			if (getFolderSize(imageCacheDir) > 100) {
				deleteFolderFile(imageCachePath, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * sDate is seconds since the epoch and is multiplied by 1000 for Date; null or "" uses the
	 * current time. The output is in the device's default time zone, and the pattern leaves a
	 * trailing space.
	 */
	public static String converTime(String sDate) throws ParseException {
		String upDateTime = null;
		long longDate;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ");
		if (sDate == null || sDate.equals("")) {
			longDate = System.currentTimeMillis();
		} else {
			longDate = Long.parseLong(sDate) * 1000;
		}

		Date dat = new Date(longDate);
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(dat);
		TimeZone timezone = TimeZone.getDefault();
		dateFormat.setTimeZone(timezone);
		upDateTime = dateFormat.format(gc.getTime());
		return upDateTime;
	}
	/**
	 * 隐藏用户名，避免出现个人信息
	 */
	public static String replaceUserName(String email) {
		// Example: "abc@host" becomes "a***@host". Input without '@', or starting with '@', is
		// returned unchanged.
		if(email.indexOf("@")>0){
			String userName = email.substring(0, 1);
			String userName1 = email.substring(email.indexOf("@"), email.length());
			String hideName = userName + "***" +userName1;
			email = hideName;
		}
		return email;
	}
	/**
	 * 获取搜索编码后的url
	 */
	public static String getUTFUrlLink(String keyWord){
		try {
			// Form-encodes the keyword, so "a b" becomes "a+b".
			String key=java.net.URLEncoder.encode(keyWord,"UTF-8");
			return key;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return keyWord;
	}
	

}
