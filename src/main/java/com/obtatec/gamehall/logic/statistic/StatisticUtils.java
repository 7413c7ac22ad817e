/*
 * Builds query-string URLs for the game hall's statistics endpoints and gathers the device and app
 * values that fill them. Each get*Link method reads a base address from GNReadPropertyFile under
 * its own key, appends the given values unencoded in a fixed parameter order, and returns the
 * string without sending it. Callers first collect version, IMEI, IMSI, area, channel and model
 * through the helpers here, then pass the URL to connectServer, which makes the request on the
 * calling thread. The mInterModel static is shared and trimmed in place by the model and area
 * helpers. getCurrentTime and getDistanceTime use the same timestamp format so their strings can
 * be compared.
 */
package com.obtatec.gamehall.logic.statistic;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obtatec.gamehall.common.utils.GNNetDataHelper;
import com.obtatec.gamehall.common.utils.GNReadPropertyFile;
import com.obtatec.gamehall.common.utils.UserInfo;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class StatisticUtils{
	public static final String TAG = "Statistic";
	
	
	/**
	 * Values for the "type" parameter of the click, load-more and similar links; they are passed
	 * through as given, so the server sees exactly these strings.
	 */
	public static final String TYPE_ICON = "icon";
	public static final String TYPE_SEARCH = "SEARCH";
	public static final String TYPE_MANAGER = "MANAGER";
	public static final String TYPE_FEATURED = "FEATURED";
	public static final String TYPE_ALL = "allgame";
	public static final String TYPE_RECOMMEND = "recommend";
	public static final String TYPE_SUBJECT = "subject";
	public static final String TYPE_GUIDE = "guide";
	public static final String TYPE_AD = "ad";
	public static final String TYPE_OPEN = "open";
	public static final String TYPE_MENU = "menu";
	public static final String TYPE_LIST = "list";
	public static final String TYPE_LOADMORE = "loadmore";
	
	/**
	 * Values for the "location" parameter of the click and download links.
	 */
	public static final String LOCATION_DETAIL = "detail";
	public static final String LOCATION_LIST = "list";
	public static final String LOCATION_DEFAULT = "default";
	
	/**
	 * Login and share event names; the C and D prefixes separate click and download events for the
	 * same service.
	 */
	public static final String LOGIN_FACEBOOK = "FACEBOOK";
	public static final String LOGIN_TWITTER = "TWITTER";
	public static final String CLICK_FACEBOOK = "CFACEBOOK";
	public static final String CLICK_TWITTERK = "CTWITTER";
	public static final String DOWNLOAD_FACEBOOK = "DFACEBOOK";
	public static final String DOWNLOAD_TWITTER = "DTWITTER";

	/**
	 * Channel identifiers for comparison with the value getAppChannel reads from the property
	 * file.
	 */
	public static final String CHANNEL_GIONEE = "gionee";
	public static final String CHANNEL_GOOGLEPLAY = "googleplay";
	public static final String CHANNEL_BROWER = "brower";
	
	/**
	 * Event names for the app-level type/isupdate parameters of the start, exit and update
	 * statistics.
	 */
	public static final String APP_EXIT = "exit";
	public static final String APP_START = "start";
	public static final String APP_UPDATE = "update";
	public static final String APP_NOUPDATE = "noupdate";
	public static final String APP_NOPROMPTED = "noprompted";
	
	/**
	 * TIME_SPACE is also the SharedPreferences file name that saveCurrentTime writes to.
	 */
	public static final String SIGNUP_START = "signupstart";
	public static final String TIME_SPACE = "timespace";
	public static final String TIME_START = "timestart";
	public static final String TIME_END = "timeend";
	
	//广告游戏
	public static final String AD_GAME = "AD_GAME";
	
	/**
	 * connectServer returns RESULT_SUCCESS on every call; RESULT_FAILED is not returned by any
	 * method here.
	 */
	public static final int RESULT_SUCCESS = 1;
	public static final int RESULT_FAILED = 0;
	
	private static final String SERVER_FLAG = "1";
	
	/**
	 * Read once when the class loads; getAreaByInterModel and getInterModel overwrite it with the
	 * part before the first "_", so later reads see the trimmed value.
	 */
	public static  String mInterModel = SystemProperties.get("ro.gn.gnvernumber");

	/**
	 * get app version
	 * 
	 * @return
	 */
	public static String getAppVersion(Context context) {
		// Returns the manifest versionName, or a fixed text on any lookup failure, so the result
		// is never an exception but may be null if versionName is unset.
		String version = "";
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packInfo;
			packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			version = packInfo.versionName;
			Log.i(TAG, "app version = " + version);
		} catch (Exception e) {
			e.printStackTrace();
			version = "can not find version name";
		}
		return version;
	}

	/**
	 * get IMEI number
	 * 
	 * @param context
	 * @return
	 */
	public static String getIMEI(Context context) {
		// TelephonyManager.getDeviceId needs the phone-state permission and may return null, which
		// is then placed into URLs as the text "null".
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String IMEIString = tm.getDeviceId();
		Log.i(TAG, "IMEI = " + IMEIString);
		return IMEIString;
	}

	/**
	 * get IMSI number
	 * 
	 * @param context
	 * @return
	 */
	public static String getIMSI(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The subscriber ID can be null with no SIM; getCountry checks for that before taking its
		// prefix.
		String IMSIString = tm.getSubscriberId();
		Log.i(TAG, "IMSI = " + IMSIString);
		return IMSIString;
	}

	/**
	 * get Channel
	 * 
	 * @param context
	 * @return
	 */
	public static String getChannelName(Context context) {
		String apkName = "";
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packInfo;
			packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			// Despite the method name this returns the app's package name; the channel sent in
			// URLs comes from getAppChannel instead.
			apkName = packInfo.packageName;
			Log.i(TAG, "channel name = " + apkName);
		} catch (Exception e) {
			e.printStackTrace();
			apkName = "can not find channel name";
		}
		return apkName;
	}
	/**
	 * get Phone Model
	 * @return
	 */
	public static String getExternalModel() {
		String deviceModel = android.os.Build.MODEL; 
		Log.i(TAG, "phone model = " + deviceModel);
		// The raw Build.MODEL is logged, but the caller gets the result of UserInfo.getURLEncoder,
		// because model names may contain spaces.
		return UserInfo.getURLEncoder(deviceModel);
	}
	
	/**
	 * 软件请求的地址
	 * @param phoneVersion
	 * @param imeiNumber
	 * @param imsiNumber
	 * @param channel
	 * @return
	 */
	public static String getAppUrlLink(String phoneVersion, String imeiNumber,
			String imsiNumber, String area, String channel, String
			externalModel, String interModel, String flag, String login) {
		// Parameters are concatenated as given with no encoding here, so callers pass values that
		// are already fit for a query string; null arguments become the literal "null".
		String url = GNReadPropertyFile.getPropertyUrl("URL_APP") + "?"
				+ "version=" + phoneVersion + "&imei=" + imeiNumber + "&imsi=" + imsiNumber + "&area=" 
				+ area + "&channel=" + channel + "&model=" + externalModel
				+ "&intermodel=" +interModel + "&type=" + flag + "&logined="
				+ login;
		Log.i(TAG, "getAppUrlLinkl = " + url);
		return url;
	}
	
	/**
	 * 统计游戏条目的点击
	 * @param phoneVersion
	 * @param imeiNumber
	 * @param imsiNumber
	 * @param channel
	 * @return
	 */
	public static String getClickLink(String phoneVersion, String gameid,
			String imeiNumber, String imsiNumber, String channel, String
			externalModel, String interModel, String area, String clickType,
			String location, String paytype, String price) {
		// The click link carries pay type and price so paid and free game clicks can be told apart
		// on the server.
		String url = GNReadPropertyFile.getPropertyUrl("URL_CLICK") + "?"
				+ "version=" + phoneVersion + "&gameid=" + gameid + "&imei=" + imeiNumber + "&channel=" + channel 
				+ "&imsi=" + imsiNumber + "&model="+ externalModel + "&intermodel=" +interModel 
				+ "&area=" + area + "&type=" + clickType + "&location=" + location
				+ "&paytype=" + paytype + "&price=" + price;
		Log.i("tester", "getClickLink = " + url);
		return url;
	}
	
	/**
	 * 下载以及安装成功的统计
	 * @param phoneVersion
	 * @param imeiNumber
	 * @param imsiNumber
	 * @param channel
	 * @return
	 */
	public static String getDownloadLink(String phoneVersion, String gameid, String imeiNumber,
			String imsiNumber, String channel,  String externalModel,
			String interModel, String area, String downLoadType, String downloadComplete,
			String network, String location,String paytype, String price, String paystatus) {
		// Same device prefix as the click link, followed by download state, network and payment
		// fields; the doubled semicolon is an empty statement.
		String url = GNReadPropertyFile.getPropertyUrl("URL_DOWNLOAD") + "?"
				+ "version=" + phoneVersion + "&gameid=" + gameid + "&imei="
				+ imeiNumber + "&imsi=" + imsiNumber + "&channel=" + channel
				+ "&model=" + externalModel + "&intermodel=" + interModel
				+ "&area=" + area
				+ "&type=" + downLoadType + "&downloaded=" + downloadComplete
				+ "&network=" + network + "&location=" + location
				+ "&paytype=" + paytype + "&price=" + price + "&paystatus=" + paystatus;;
		Log.i(TAG, "getDownloadLink = " + url);
		return url;
	}
	
	/**
	 * 在底部选项中列表的需要显示数据
	 * @param phoneVersion
	 * @param imeiNumber
	 * @param imsiNumber
	 * @param channel
	 * @param externalModel
	 * @param interModel
	 * @param area
	 * @param pkgs
	 * @return
	 */
	public static String getAPPListLink(String phoneVersion, String imeiNumber,
			String imsiNumber, String channel, String
			externalModel, String interModel, String area, String pkgs) {
		// Sends the package list in one "package" parameter; the caller decides how multiple
		// package names are joined.
		String url = GNReadPropertyFile.getPropertyUrl("URL_STATISTIC_APP_ADDR") + "?"
				+ "version=" + phoneVersion + "&imei=" + imeiNumber + "&imsi=" + imsiNumber + "&channel=" + channel 
				+ "&model=" + externalModel + "&intermodel=" +interModel 
				+ "&area=" + area + "&package=" + pkgs;
		Log.i(TAG, "getDownloadLink = " + url);
		return url;
	}

	/**
	 * 下载耗时时间的统计
	 * @param gameid
	 * @param imei
	 * @param imsi
	 * @param dltime
	 * @return
	 */
	public static String getDownloadTimeLink(String gameid, String imei, String imsi, String area,
			String dltime, String network) {
		// No "?" is inserted here: parameters are appended directly after the value configured for
		// this key, unlike most other links.
		String url = GNReadPropertyFile
				.getPropertyUrl("URL_STATISTIC_DOWNLOADTIME_ADDR") + "imei=" + imei + "&imsi=" + imsi
				+ "&area=" + area + "&gameid=" + gameid +
				"&dltime=" + dltime + "&network=" + network;
		Log.i(TAG, "getDownloadTimeLink = " + url);
		return url;
	}

	
	public static String getDownloadCompleteLink(String version, String gameid, String imei) {
		// The version argument is accepted but not placed in the URL; only gameid and imei are
		// sent.
		String url = GNReadPropertyFile
				.getPropertyUrl("URL_DOWNLOAD_COMPLETE") + "?gameid="
				+ gameid + "&imei=" + imei;
		Log.i(TAG, "getDownloadCompleteLink = " + url);
		return url;
	}
	
	/**
	 * 获取检查更新url链接
	 * 
	 * @param imei
	 * @return
	 */
	public static String getUpgradeCompleteLink(String imei) {
		// Only the IMEI is sent for this key.
		String url = GNReadPropertyFile
				.getPropertyUrl("URL_STATISTIC_UPGRADEDOWNLOAD_ADDR") + "?imei=" + imei;
		Log.i(TAG, "getUpgradeCompleteLink = " + url);
		return url;
	}

	/**
	 * 获取登陆链接
	 * 
	 * @param version
	 * @return
	 */
	public static String getLoginLink(String version, String imei,
			String imsi, String userName, String login) {
		// Includes the user name and login flag so login events can be tied to a device.
		String url = GNReadPropertyFile
				.getPropertyUrl("URL_LOGIN_STATISTIC")
				+ "?version="
				+ version
				+ "&username=" + userName + "&imei=" + imei
				+ "&imsi=" + imsi + "&logined=" + login;
		Log.i(TAG, "getLoginLink = " + url);
		return url;
	}
	
	/**
	 * 获取引导页链接
	 * 
	 * @param version
	 * @return
	 */
	public static String getSlideLink(String version, String type, String imei,
			String imsi, String channel, String area) {
		// Like the download-time link, parameters follow the configured value with no "?", and
		// slide=1 is always appended.
		final String url = GNReadPropertyFile
				.getPropertyUrl("URL_SLIDE_STATISTIC")
				+ "version=" + version + "&type=" + type + "&imei=" + imei + "&imsi=" + imsi + "&channel=" 
				+ channel + "&area=" + area
				+ "&slide=1";
		Log.i(TAG, "getSlideLink = " + url);
		return url;
	}
	/**
	 *获取在线时长链接
	 * 
	 * @return
	 */
	public static String getTimeLink(String version, 
			String imei, String imsi, String channel, String area, String time) {
		// The time argument is sent as "oltime"; TimeStatistic supplies it and then sends the
		// result through connectServer.
		String url = GNReadPropertyFile
				.getPropertyUrl("URL_TIME_STATISTIC") + "version=" + version 
				+ "&imei=" + imei + "&channel=" + channel + "&imsi=" + imsi
				+ "&area=" + area + "&oltime=" + time;
		Log.i(TAG, "getTimeLink = " + url);
		return url;
	}
	/**
	 * 获取加载连接
	 * 
	 * @param 
	 * @return
	 */
	public static String getMoreGameLink(String phoneVersion, String imeiNumber,
			String imsiNumber, String channel, String
			externalModel, String interModel, String area, String type, String count) {
		// The count argument is sent as "number", the number of items loaded.
		String url = GNReadPropertyFile.getPropertyUrl("URL_STATISTIC_LOADMORE__ADDR") + "?"
				+ "version=" + phoneVersion + "&imei=" + imeiNumber + "&imsi=" + imsiNumber +
				 "&channel=" + channel + "&model=" + externalModel + "&intermodel=" + interModel + "&area=" + area 
				+ "&type=" + type + "&number=" + count;
		Log.i("tester", "getMoreGameLink = " + url);
		return url;
	}
	
	/**
	 * 获取行为数据链接
	 * 
	 * @param 
	 * @return
	 */
	public static String getKeyBehaviorsLink(String phoneVersion, String imeiNumber,
			String imsiNumber, String channel, String
			externalModel, String interModel, String area, String type, 
			String gameId,
			String action, String time, String downloadstatus, 
			String position, String installstatus) {
		// One URL per user action on a game; action time, download, install status and position
		// are sent as given.
		String url = GNReadPropertyFile.getPropertyUrl("URL_STATISTIC_KEYBEHAVIOR__ADDR") + "?"
				+ "version=" + phoneVersion + "&imei=" + imeiNumber + "&imsi=" + imsiNumber +
				 "&channel=" + channel + "&model=" + externalModel + 
				 "&intermodel=" + interModel + "&area=" + area + "&type=" + type + "&gameid=" 
				+ gameId + "&action=" + action + "&actiontime=" + time + "&downloadstatus=" 
				+ downloadstatus + "&position=" + position + "&installstatus=" + installstatus;
		Log.i("tester", "getKeyBehaviorsLink = " + url);
		return url;
	}
	/**
	 * 获取行为数据链接
	 * 
	 * @param 
	 * @return
	 */
	public static String getKeyBehaviorsCompleteLink(String gameid, String imei) {
		// Same shape as getDownloadCompleteLink but read from the key-behaviour update key.
		String url = GNReadPropertyFile
				.getPropertyUrl("URL_STATISTIC_UPDATEKEYBEHAVIOR_ADDR") + "?gameid="
				+ gameid + "&imei=" + imei;
		Log.i("tester", "getDownloadCompleteLink = " + url);
		return url;
	}
	
	/**
	 * 获取搜索行为数据链接
	 * 
	 * @param 
	 * @return
	 */
	public static String getSearchStatisticLink(String phoneVersion, String imeiNumber,
			String imsiNumber, String channel, String
			externalModel, String interModel, String area, String searchtime, 
			String keyword,
			String number, String inputkey, 
			String  lenovo_location, String submitlocation, String searchresult, 
			String resultsource, String searchretlocation) {
		// Describes one search: the keyword, the input, where it was submitted and where the
		// results came from are each passed as separate parameters.
		String url = GNReadPropertyFile.getPropertyUrl("URL_STATISTIC_SEARCH__ADDR") + "?"
				+ "version=" + phoneVersion + "&imei=" + imeiNumber + "&imsi=" + imsiNumber +
				 "&channel=" + channel + "&model=" + externalModel + 
				 "&intermodel=" + interModel + "&area=" + area + "&searchtime=" 
				+ searchtime + "&searchkey=" + keyword + "&gamesnum=" 
				+ number + "&inputkey=" + inputkey + "&lenovolocation=" 
				+ lenovo_location + "&submitlocation=" + submitlocation + "&searchresult=" 
				+ searchresult + "&resultsource=" + resultsource + "&searchretlocation=" + searchretlocation;
		Log.i("tester", "getSerachStatisticLink = " + url);
		return url;
	}
	
	public static String getQuitStatisticLink(String phoneVersion, String imeiNumber,
			String imsiNumber, String channel, String
			externalModel, String interModel, String area, int  shounum, 
			int quitnum) {
		// The int counts are converted to decimal text by concatenation; no "?" is inserted after
		// the configured value.
		String url = GNReadPropertyFile.getPropertyUrl("URL_STATISTIC_QUIT__ADDR")
				+ "version=" + phoneVersion + "&imei=" + imeiNumber + "&imsi=" + imsiNumber +
				 "&channel=" + channel + "&model=" + externalModel + 
				 "&intermodel=" + interModel + "&area=" + area + "&popcount=" 
				+ shounum + "&quitcount=" + quitnum;
		Log.i("tester", "getQuitStatisticLink = " + url);
		return url;
	}
	/**
	 * 投放点击
	 * @param phoneVersion
	 * @param imeiNumber
	 * @param imsiNumber
	 * @param channel
	 * @param externalModel
	 * @param interModel
	 * @param area
	 * @param placementId
	 * @return
	 */
	public static String getLocationClickLink(String phoneVersion, String imeiNumber,
			String imsiNumber, String channel, String
			externalModel, String interModel, String area,  String placementId) {
		// placementId is sent under the "location" parameter name.
		String url = GNReadPropertyFile.getPropertyUrl("URL_STATISTIC_LOCATIONCLICK_ADDR") + "?"
				+ "version=" + phoneVersion + "&imei=" + imeiNumber + "&channel=" + channel + "&imsi=" + imsiNumber +
				 "&model=" + externalModel
				+ "&intermodel=" + interModel + "&area=" + area + "&location=" 
				+ placementId;
		Log.i("tester", "getClickLink = " + url);
		return url;
	}
	/**
	 * 广告点击
	 * @param phoneVersion
	 * @param imeiNumber
	 * @param imsiNumber
	 * @param channel
	 * @param externalModel
	 * @param interModel
	 * @param area
	 * @param title
	 * @return
	 */
	public static String getAdClickLink(String phoneVersion, String imeiNumber,
			String imsiNumber, String channel, String
			externalModel, String interModel, String area, String title) {
		// The ad title is sent unencoded as "name", so titles with spaces or "&" must be encoded
		// by the caller.
		String url = GNReadPropertyFile.getPropertyUrl("URL_STATISTIC_ADCLICK_ADDR") + "?"
				+ "version=" + phoneVersion + "&imei=" + imeiNumber + "&channel=" 
				+ channel + "&imsi=" + imsiNumber +
				 "&model=" + externalModel
				+ "&intermodel=" + interModel + "&area=" + area + "&name=" 
				+ title;
		Log.i("tester", "getadClickLink = " + url);
		return url;
	}
	/**
	 * 更新点击
	 * @param phoneVersion
	 * @param newVersion
	 * @param imeiNumber
	 * @param imsiNumber
	 * @param channel
	 * @param externalModel
	 * @param interModel
	 * @param area
	 * @param type
	 * @param download
	 * @param install
	 * @return
	 */
	public static String getUpGradeClickLink(String phoneVersion, 
			String newVersion, String imeiNumber,
			String imsiNumber, String channel, String
			externalModel, String interModel, String area, 
			String type, String download, String install) {
		// Records the old and new version along with the download and install flags of an update
		// prompt.
		String url = GNReadPropertyFile.getPropertyUrl("URL_STATISTIC_UPGRADECLICK_ADDR") + "?"
				+ "version=" + phoneVersion + "&newversion=" + newVersion + 
				"&imei=" + imeiNumber + "&channel=" + channel + "&imsi=" + imsiNumber +
				 "&model=" + externalModel
				+ "&intermodel=" + interModel + "&area=" + area 
				+ "&type=" + type + "&download=" + download + "&install=" + install;
		Log.i("tester", "getUpgradeClickLink = " + url);
		return url;
	}
	
	public static String getSignUpUrlLink(String phoneVersion, String imeiNumber,
			String imsiNumber, String area, String channel, String
			externalModel, String interModel, String entrance, 
			String email, String password, String question, String error,
			String duration) {
		// Unlike most builders this one does not log the URL before returning it.
		String url = GNReadPropertyFile.getPropertyUrl("URL_STATISTIC_SIGNUP_ADDR") + "?"
				+ "version=" + phoneVersion + "&imei=" + imeiNumber + "&channel=" + channel + "&imsi=" + imsiNumber +
				 "&model=" + externalModel
				+ "&intermodel=" + interModel + "&area=" + area + "&entrance=" 
				+ entrance + "&email=" + email + "&password=" + password 
				+ "&question=" + question + "&error=" + error + "&duration=" 
				+ duration;
		return url;
	}
	
	public static String getSignInOutUrlLink(String phoneVersion, String imeiNumber,
			String imsiNumber, String area, String channel, String
			externalModel, String
			interModel, String type, String entrance, String loginWay, String userName) {
		// The type argument tells sign-in from sign-out; loginWay takes values such as
		// LOGIN_FACEBOOK or LOGIN_TWITTER.
		String url = GNReadPropertyFile.getPropertyUrl("URL_STATISTIC_SIGNINOUT_ADDR") + "?"
				+ "version=" + phoneVersion + "&imei=" + imeiNumber
				+ "&channel=" + channel + "&imsi=" + imsiNumber +
				 "&model=" + externalModel
				+ "&intermodel=" + interModel + "&area=" + area + "&type=" 
				+ type + "&entrance=" + entrance + "&loginway=" + loginWay 
				+ "&username=" + userName;
		return url;
	}
	
	public static String getMyActivityUrlLink(String phoneVersion, String imeiNumber,
			String imsiNumber, String area, String channel, String
			externalModel, String
			interModel, String status, String type, String signin, String userName) {
		// Status, type and signin are sent as separate parameters alongside the user name.
		String url = GNReadPropertyFile.getPropertyUrl("URL_STATISTIC_MYACTVITY_ADDR") + "?"
				+ "version=" + phoneVersion + "&imei=" + imeiNumber + "&channel=" + channel + "&imsi=" + imsiNumber +
				 "&model=" + externalModel
				+ "&intermodel=" + interModel + "&area=" + area + "&type=" 
				+ type + "&status=" + status + "&signin=" + signin 
				+ "&username=" + userName;
		return url;
	}
	
	public static String getShareAboutLink(String phoneVersion, String imeiNumber,
			String imsiNumber, String area, String channel, String
			externalModel, String interModel, String operation) {
		// The operation argument is sent as "type"; the log tag text matches getAppUrlLink's.
		String url = GNReadPropertyFile.getPropertyUrl("URL_STATISTIC_SHAREABOUT_ADDR") + "?"
				+ "version=" + phoneVersion + "&imei=" + imeiNumber + "&imsi=" + imsiNumber +
				 "&area=" + area + "&channel=" + channel + "&model=" + externalModel + 
				 "&intermodel=" + interModel + "&type=" + operation;
		Log.i(TAG, "getAppUrlLinkl = " + url);
		return url;
	}
	
	public static String getCreditsLink(String phoneVersion, String imeiNumber,
			String imsiNumber, String area, String channel, String
			externalModel, String interModel, String userName, String type,
			String perpoint, String total, String point) {
	// Sends the user's point change as perpoint, point and a running total.
	String url = GNReadPropertyFile.getPropertyUrl("URL_STATISTIC_CREDITS_ADDR") + "?"
			+ "version=" + phoneVersion + "&imei=" + imeiNumber + "&channel="
			+ channel + "&imsi=" + imsiNumber +
			 "&model=" + externalModel
			+ "&intermodel=" + interModel + "&area=" + area + "&username=" 
			+ userName + "&type=" + type + "&perpoint=" + perpoint 
			+ "&total=" + total + "&point=" + point;
	return url;
	}
	
	public static String getUpdateLink(String phoneVersion, String imeiNumber,
			String imsiNumber, String channel, String
			externalModel, String interModel, String area, String isUpdate, 
			String type, String newVersion) {
		// isUpdate is sent alongside type and the offered version.
		String url = GNReadPropertyFile.getPropertyUrl("URL_UPDATE_STATISTIC_ADDR") + "?"
				+ "version=" + phoneVersion + "&imei=" + imeiNumber + 
				"&channel=" + channel + "&imsi=" + imsiNumber +
				 "&model=" + externalModel
				+ "&intermodel=" + interModel + "&area=" + area 
				+ "&isupdate=" + isUpdate + "&type=" + type + "&newversion=" + newVersion ;
		return url;
	}
	
	private static String matchesCountryCode(String mobileCountryCode) {
		String country = "";
		try {
			Properties props = new Properties();
			// area.properties is loaded from the classpath on every call; if the stream is
			// missing, Properties.load throws NullPointerException, caught below.
			props.load(GNReadPropertyFile.class.getResourceAsStream("/assets/area.properties"));
			// getProperty returns null for a code not in the file, so the caller can get null
			// rather than the code.
			country = props.getProperty(mobileCountryCode);
		} catch (NullPointerException ex) {
			// When the resource is missing or unreadable the code itself is returned, e.g. "0"
			// when there is no IMSI.
			country = mobileCountryCode;
		} catch (IOException ex) {
			country = mobileCountryCode;
			ex.printStackTrace();
		}
		return country;
	}
	
	/**
	 * 获取国家对应的国家电码
	 * @param context
	 * @return
	 */
	public static String getCountry(Context context) {
		// The first three digits of an IMSI are the mobile country code, which is the lookup key
		// in area.properties.
		String IMSIString = StatisticUtils.getIMSI(context);
		String code = "0";
		// A null or blank IMSI keeps the "0" default; a non-blank IMSI with fewer than three
		// characters would make substring throw.
		if (IMSIString != null && IMSIString.trim().length() > 0) {
			code = IMSIString.substring(0, 3);
		}
		return matchesCountryCode(code);
	}
	
	/**
	 * 获得地区对应的国家
	 * @return
	 */
	public static String getAreaByInterModel() {
		String subInterModel = null;
		if (mInterModel != null && !"".equals(mInterModel)) {
			// For a value such as "AB12_V1", the split gives "AB12", which replaces the shared
			// field, and the last two characters "12" are returned.
			String[] gnvernumbers = mInterModel.split("_");
			String splitGnvernumbers = "";
			if (gnvernumbers != null && gnvernumbers.length > 0) {
				splitGnvernumbers = gnvernumbers[0];
				mInterModel = splitGnvernumbers;
			}
			// The first segment must have at least two characters or substring throws; an unset
			// property returns null.
			subInterModel = mInterModel.substring(mInterModel.length() - 2,
					mInterModel.length());
		}
		return subInterModel;
	}
	/**
	 * 去除版本信息的机型
	 * @return
	 */
	public static String getInterModel() {
		if (mInterModel != null && !"".equals(mInterModel)) {
			String[] gnvernumbers = mInterModel.split("_");
			String splitGnvernumbers = "";
			if (gnvernumbers != null && gnvernumbers.length > 0) {
				splitGnvernumbers = gnvernumbers[0];
				mInterModel = splitGnvernumbers;
			}
		} 
		// Applies the same first-segment trimming as getAreaByInterModel, so calling either method
		// first gives the same stored value.
		return UserInfo.getURLEncoder(mInterModel);
	}
	
	public static int connectServer(String baseUrl) {
		GNNetDataHelper mGNNetDataHelper = new GNNetDataHelper();
		// The request runs on the caller's thread, so callers on the UI thread must move it to a
		// worker, as TimeStatistic does.
		mGNNetDataHelper.getDownLoadGameInfo(baseUrl);
		// The response and any failure inside getDownLoadGameInfo are not checked; the return
		// value does not show whether the request went through.
		return  RESULT_SUCCESS;
	}
	
	/**
	 * Stores the time string under the package name in the TIME_SPACE preferences; a second save
	 * for the same package replaces the first.
	 */
	public static void saveCurrentTime(Context context, String pkgName, String time) {
		SharedPreferences mSharePreference = context
				.getSharedPreferences(TIME_SPACE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSharePreference.edit();
		editor.putString(pkgName, time);
		// commit writes synchronously and blocks until the preferences file is written.
		editor.commit();
	}
	
	public static String getCurrentTime(){
		// The pattern must match the one getDistanceTime parses, or its parse fails and it returns
		// all zeros.
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");       
		Date curDate =  new Date(System.currentTimeMillis());
		String str = formatter.format(curDate);
		return str;
	}
	
	/**
	 * @param preTime  前一条数据的时间
	 * @param sufTime  后一条数据的时间
	 * @return
	 */
	public static String getDistanceTime(String preTime, String sufTime) {
		// If either string fails to parse, these defaults make the result "00D00H00M00S".
		String dayTime = "00";
		String hourTime = "00";
		String minTime = "00";
		String secTime = "00";
		 DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		 try {
			Date preDate = formatter.parse(preTime);
			Date sufDate = formatter.parse(sufTime);
			long starttime = 0;
			long endtime = 0;
			starttime = preDate.getTime(); 
			endtime = sufDate.getTime();
			long timeMinuse = 0;
			// The absolute difference is used, so swapping the two arguments gives the same
			// result.
			if (starttime < endtime) {
				timeMinuse  = (endtime - starttime);
			} else {
				timeMinuse = (starttime - endtime);
			}
			long day = 0;
			// Each unit subtracts the larger units already counted, e.g. 90061000 ms gives day 1,
			// hour 25-24=1, min 1501-1500=1, sec 1 and so "01D01H01M01S".
			day = timeMinuse/(24 * 60 * 60 * 1000);
			long hour = 0;
			hour = (timeMinuse/(60 * 60 * 1000) - day * 24); 
			long min = 0;
			min =((timeMinuse/(60 * 1000)) - day * 24 * 60 - hour * 60); 
			long sec = 0;
			sec = (timeMinuse/1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60); 
			// Zero-pads only up to two digits; 100 or more days prints all digits, so the output
			// is not fixed-width.
			if (day < 10) {
				dayTime = "0" + day; 
			} else {
				dayTime = "" + day; 
			}
			if (hour < 10) {
				hourTime = "0" + hour; 
			} else {
				hourTime = "" + hour; 
			}
			if (min < 10) {
				minTime = "0" + min; 
			} else {
				minTime = "" + min; 
			}
			if (sec < 10) {
				secTime = "0" + sec; 
			} else {
				secTime = "" + sec; 
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		String timeLength = dayTime + "D" + hourTime + "H" + minTime + "M"
				+ secTime + "S";
		return timeLength;
    }
	
	/**
	 * 获取渠道号
	 * @return
	 */
	public static String getAppChannel() {
		// Reads the channel from the property file rather than from the package, so builds differ
		// only in that configured value.
		String channel = GNReadPropertyFile.getPropertyUrl("mobile.channel");
		Log.i("tester", "getAppChannel" + channel);
		return channel;
	}
}
