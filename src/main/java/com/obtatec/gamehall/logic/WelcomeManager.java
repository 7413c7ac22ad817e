/*
 * Keeps one shared instance that fetches a welcome-image list from the configured
 * URL_WELCOMEIP_ADDR endpoint and caches each listed image on external storage as a compressed
 * JPEG. initByIp runs the request on a new thread and passes the response to parseIPWelcomeJson,
 * which records the image URL in the WelcomePic preferences and calls saveIpPic. getIpPic later
 * reads the cached file back without using the network. The instance keeps the context of its
 * first caller, and saveIpPic casts that context to WelcomeActivity, so the first getInstance call
 * must come from that activity. initTips and getTipsInfo separately load a tips picture into
 * public fields.
 */
package com.obtatec.gamehall.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.obtatec.gamehall.activities.WelcomeActivity;
import com.obtatec.gamehall.common.utils.BitMapUtils;
import com.obtatec.gamehall.common.utils.GNNetDataHelper;
import com.obtatec.gamehall.common.utils.GNReadPropertyFile;
import com.obtatec.gamehall.common.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class WelcomeManager {

	private Context mContext;
	private GNNetDataHelper mGNNetDataHelper;
	ImageView mImageview;
	/**
	 * These three are filled by getTipsInfo. isTips is reset to null there, tipsPicUrl gets the
	 * configured tip address, and tipsPic gets the bitmap built from it. If loading throws, the
	 * earlier values stay.
	 */
	public String isTips = null;
	public String tipsPicUrl = null;
	public Bitmap tipsPic = null;
	private SharedPreferences mSharePreference;
	/**
	 * Created lazily by the first getInstance call. Later calls return the same object and ignore
	 * their context argument.
	 */
	private static WelcomeManager mInstance = null;

	private WelcomeManager(Context context) {
		mContext = context;
		mGNNetDataHelper = new GNNetDataHelper();
	}

	public static WelcomeManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new WelcomeManager(context);
		}
		return mInstance;
	}

	public void parseIPWelcomeJson(String JsonData) {
		// A response equal to ERROR_EXCEPTION is skipped with no parsing and no timing log.
		// Otherwise the body must look like {"data":{"list":[{"img":...}]}}. Any exception, such
		// as a missing key, stops the remaining entries and is only logged.
		if (!"ERROR_EXCEPTION".equals(JsonData)) {
			long writedbStime = System.currentTimeMillis();
			try {
				JSONArray mJsObjInfo;
				JSONObject data = new JSONObject(JsonData).getJSONObject("data");
				mJsObjInfo = data.getJSONArray("list");
				for (int i = 0; i < mJsObjInfo.length(); i++) {
					JSONObject jsonObject = (JSONObject) mJsObjInfo.opt(i);
					mSharePreference = mContext.getSharedPreferences("WelcomePic", Context.MODE_PRIVATE);
					String WelcomePicUrl = mSharePreference.getString("WelcomePicUrl", null);
					if (WelcomePicUrl == null || WelcomePicUrl != jsonObject.getString("img")) {
						// Every entry overwrites the single WelcomePicUrl key, so after the loop
						// the key holds the img of the last entry processed. commit writes
						// synchronously before the image download starts.
						SharedPreferences.Editor editor = mSharePreference.edit();
						editor.putString("WelcomePicUrl", jsonObject.getString("img"));
						editor.commit();
						saveIpPic(jsonObject.getString("img"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.i("cuijiuyu:", " parse json to writ in DB error");
			}
			// The elapsed time is logged even when parsing failed partway.
			long writedbEtime = System.currentTimeMillis();
			long writedbUsedTime = writedbEtime - writedbStime;
			Log.i("cuijiuyu:", "Write net data to DB [welcome" + writedbUsedTime + "]");
		}
	}

	public void initByIp() {
		// Does nothing when Utils.checkNetworkState reports no network. The request runs on a new
		// thread so the caller is not held up by the download and the cache write.
		if (Utils.checkNetworkState(mContext)) {
			new Thread() {
				@Override
				public void run() {
					String urlWelcome = GNReadPropertyFile.getPropertyUrl("URL_WELCOMEIP_ADDR");
					// The static info string from GNNetDataHelper is appended directly to the base
					// URL with no separator added here.
					urlWelcome += mGNNetDataHelper.getStaticInfo(mContext, false);
					String downLoadWelcome = mGNNetDataHelper.getDownLoadGameInfo(urlWelcome);
					parseIPWelcomeJson(downLoadWelcome);
					super.run();
				}
			}.start();
		}
	}

	/*
	 * return Country Name, or the given code if the area table cannot be read
	 */
	public static String matchesCountryCode(String countryCode) {
		String countryName = countryCode;
		try {
			Properties prop = new Properties();
			// If the resource is absent, load receives a null stream and throws
			// NullPointerException. That exception is swallowed, so the given code is returned
			// unchanged. A readable table that lacks the key returns null instead.
			prop.load(GNReadPropertyFile.class.getResourceAsStream("/assets/area.properties"));
			countryName = prop.getProperty(countryCode);
		} catch (NullPointerException e) {

		} catch (IOException e) {
			e.printStackTrace();
		}
		return countryName;
	}

	public boolean initTips() {
		// Returns false only when the network is up and the download result is exactly "fail",
		// after loading the tips picture. Every other case, including no network, returns true.
		boolean islocal = true;
		if (Utils.checkNetworkState(mContext)) {
			String urlWelcome = GNReadPropertyFile.getPropertyUrl("URL_WELCOMEIP_ADDR");
			urlWelcome += mGNNetDataHelper.getStaticInfo(mContext, false);
			String downLoadWelcome = mGNNetDataHelper.getDownLoadGameInfo(urlWelcome);
			if ("fail".equals(downLoadWelcome)) {
				getTipsInfo();
				islocal = false;
			} else {
				islocal = true;
			}
		}
		return islocal;
	}

	public void getTipsInfo() {
		isTips = null;
		try {
			tipsPicUrl = GNReadPropertyFile.getPropertyUrl("URL_TIPPIC_ADDR");
			tipsPic = BitMapUtils.returnFeaturedBitMap(tipsPicUrl, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void saveIpPic(String url) {
		String imageName = ".";
		// The cache key is a dot followed by every digit in the URL. For example, "a/b12c3.png"
		// becomes ".123". URLs with the same digits share one file, and a URL with no digits maps
		// to ".".
		imageName += Pattern.compile("[^0-9]").matcher(url).replaceAll("").trim();
		Bitmap bmp = getImageFromLocal(imageName);
		if (bmp == null) {
			WelcomeActivity activity = ((WelcomeActivity) mContext);
			DisplayMetrics dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			int HEIGHT_NEED = 1;
			// Screens up to 1000 pixels tall pass 2 to returnFeaturedBitMap; taller screens pass
			// 1.
			if (dm.heightPixels <= 1000) {
				HEIGHT_NEED = 2;
			}
			bmp = BitMapUtils.returnFeaturedBitMap(url, HEIGHT_NEED);
			// When Utils.isAvaiableSpace(1) is false the bitmap is not written, so the next call
			// downloads it again.
			if (Utils.isAvaiableSpace(1)) {
				saveImageToLocal(imageName, bmp);
			}
		}
	}

	public Bitmap getIpPic(String url) {
		String imageName = ".";
		imageName += Pattern.compile("[^0-9]").matcher(url).replaceAll("").trim();
		Bitmap bmp = getImageFromLocal(imageName);
		return bmp;
	}

	/**
	 * The argument is a cache key, not a URL. A missing file, or a file BitmapFactory cannot
	 * decode, yields null.
	 */
	private Bitmap getImageFromLocal(String url) {
		String imageName = getLocalImageFilePath(url);
		Bitmap bitMap = null;
		if (isImageFileExit(imageName)) {
			try {
				bitMap = BitmapFactory.decodeFile(imageName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bitMap;
	}

	private void saveImageToLocal(String url, Bitmap bitMap) {
		if (bitMap != null) {
			String imageName = getLocalImageFilePath(url);
			File bitFile = new File(imageName);
			// An existing file is never overwritten, so a cached image stays as it was first
			// written.
			if (!bitFile.exists()) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// Quality starts at 99 and drops by 5 while the encoded size divided by 1024
				// exceeds 150, so up to 154623 bytes is accepted. The steps run 99, 94, ..., 9, 4,
				// and the loop then stops at quality 4 whatever the size.
				int options = 99;
				bitMap.compress(Bitmap.CompressFormat.JPEG, options, stream);

				while (stream.toByteArray().length / 1024 > 150) {
					if (options <= 5) {
						break;
					}
					stream.reset(); // 可回收重用
					options -= 5;
					bitMap.compress(Bitmap.CompressFormat.JPEG, options, stream);
				}
				FileOutputStream outStream = null;
				try {
					// Creation or write failures are only logged, which can leave an empty or
					// partial file. The exists check above will then stop later rewrites.
					bitFile.createNewFile();
					outStream = new FileOutputStream(bitFile);
					outStream.write(stream.toByteArray()); // 将二值数组写入文件
					outStream.flush();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (outStream != null) {
						try {
							outStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	private String getLocalImageFilePath(String url) {
		// Every call also creates the download.game.folder directory, but the returned path is
		// always in GameZone/.imageCache. For example, key ".123" gives
		// <external>/GameZone/.imageCache/.123_WelcomePic.jpg.
		String path = Environment.getExternalStorageDirectory().getPath() + "/"
				+ GNReadPropertyFile.getPropertyDecodeValue("download.game.folder")
				+ "/";
		File fileDir = new File(path);
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}

		String imagePath = Environment.getExternalStorageDirectory().getPath() + "/GameZone/.imageCache/";
		File imageDir = new File(imagePath);
		if (!imageDir.exists()) {
			imageDir.mkdirs();
		}
		imagePath += url + "_WelcomePic.jpg";
		return imagePath;
	}

	private Boolean isImageFileExit(String url) {
		String imageName = url;
		File tempF = new File(imageName);
		if (!tempF.exists()) {

			return false;
		} else {
			return true;
		}
	}

}
