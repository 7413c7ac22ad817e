/*
 * Implements the page operations with PackageManager and two content providers: a local-game table
 * of installed games and a game-manager table of details keyed by gn_id. saveDataToDataBase walks
 * the installed non-system packages, inserts the ones the game manager recognises into the
 * local-game table, and sends the package list for statistics when any package has not been seen
 * before. canSave and deleteLocalAppFromDataBase check and empty that table. parseDownLoadJson
 * feeds saveNoNetData, whose rows the three ByGnid lookups read back. startApp launches a
 * package's first launcher activity.
 */
package com.obtatec.gamehall.common.inter;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.obtatec.gamehall.common.utils.BitMapUtils;
import com.obtatec.gamehall.common.utils.GNNetDataHelper;
import com.obtatec.gamehall.logic.AllGameInfoManager;
import com.obtatec.gamehall.logic.statistic.APPStatistic;

import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

public class PageInterfaceImpl implements PageInterface {
	/**
	 * Used for PackageManager, ContentResolver, shared preferences and startActivity.
	 */
	private Context mContext;
	/**
	 * Reassigned to the "packageName" preferences file on each loop pass in saveDataToDataBase; it
	 * records every package already reported, keyed and valued by its package name.
	 */
	private SharedPreferences mSharePreference;
	
	public PageInterfaceImpl(Context context) {
		mContext = context;
	}
	
	@Override
	public void saveDataToDataBase() {
		long start = System.currentTimeMillis();
		StringBuffer sb = new StringBuffer();
		// Becomes true when at least one non-system package is missing from the preferences; only
		// then is the statistic sent.
		boolean isSendData = false;
		PackageManager pm = mContext.getPackageManager();
		if (pm != null) {
			List<PackageInfo> packs = pm.getInstalledPackages(0);
			// One ContentValues is reused for every insert; each game sets the same four keys, so
			// earlier values are overwritten rather than carried over.
			ContentValues values = new ContentValues();
			Uri uri = Uri.parse("content://com.obtatec.gamehall.provider.localgame/localgame");
			ContentResolver resoler = mContext.getContentResolver();
			int count = 0;
			int appcount = 0;
			int gamecount = 0;
			for (PackageInfo pi : packs) {
				count++;
				// System apps and updated system apps are skipped, so neither the statistics list
				// nor the local-game table includes them.
				if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
						|| (pi.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
					continue;
				}
				appcount++;
				String packageName = pi.applicationInfo.packageName;
				mSharePreference = mContext.getSharedPreferences("packageName", Context.MODE_PRIVATE);
				String appName = mSharePreference.getString(packageName, "");
				// A package with no stored entry gets "" from getString; storing it now keeps it
				// from triggering another send on later runs.
				if ("".equals(appName) || appName == null) {
					SharedPreferences.Editor editor = mSharePreference.edit();
					editor.putString(packageName, packageName);
					editor.commit();
					isSendData = true;
				}
				// Every non-system package, game or not, goes into the colon-separated list, e.g.
				// "a.b:c.d:" before trimming.
				sb.append(packageName + ":");
				// Only packages the game manager recognises are written to the local-game table,
				// with the icon encoded to a String by BitMapUtils.
				if (isGame(packageName)) {
					String icon = BitMapUtils.changeDrawableToByte(pi.applicationInfo.loadIcon(pm));
					String name = pi.applicationInfo.loadLabel(pm).toString();
					String version = pi.versionName;
					gamecount++;
					values.put("name", name);
					values.put("package_name", packageName);
					values.put("icon", icon);
					values.put("version", version);
					resoler.insert(uri, values);
				}
			}
			String appList = sb.toString();
			// Drops the trailing separator: "a.b:c.d:" becomes "a.b:c.d"; with no non-system
			// packages the list stays empty.
			if (appList.endsWith(":")) {
				appList = appList.substring(0, appList.length() - 1);
			}
			// The whole list is sent, not only the packages that were new.
			if (isSendData) {
				APPStatistic aPPStatistic = new APPStatistic(mContext);
				aPPStatistic.statistic(appList);
			}
			Log.i("PageInterfaceImpl", "appList = " + appList);
			long end = System.currentTimeMillis();
			long l = end - start;
		}
	}

	/**
	 * Returns false as soon as the local-game table has one row, and true when it is empty or the
	 * query returns null, so true means the table still needs filling.
	 */
	@Override
	public boolean canSave() {
		Uri uri = Uri.parse("content://com.obtatec.gamehall.provider.localgame/localgame");
		ContentResolver resoler = mContext.getContentResolver();
		Cursor cursor = resoler.query(uri, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				cursor.close();
				return false;
			} else {
				cursor.close();
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * Delegates the game check to the query of the AllGameInfoManager instance for this package
	 * name.
	 */
	private boolean isGame(String packageName) {
		AllGameInfoManager manager = AllGameInfoManager.getInstance(mContext);
		return manager.query(packageName);
	}

	/**
	 * Deletes every row of the local-game table, since no selection is passed.
	 */
	@Override
	public void deleteLocalAppFromDataBase() {
		Uri uri = Uri.parse("content://com.obtatec.gamehall.provider.localgame/localgame");
		ContentResolver resoler = mContext.getContentResolver();
		resoler.delete(uri, null, null);
	}

	/**
	 * Returns true only if the package is installed and is neither a system nor an updated system
	 * app; a matching system package yields false.
	 */
	@Override
	public boolean isExit(String gamepackage) {
		PackageManager pm = mContext.getPackageManager();
		List<PackageInfo> packs = pm.getInstalledPackages(0);
		boolean flag = false;
		for (PackageInfo pi : packs) {
			if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
					|| (pi.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
				continue;
			}
			// Each mismatch leaves flag false, so only the break after a match returns true.
			if (gamepackage.equals(pi.applicationInfo.packageName)) {
				flag = true;
				break;
			} else {
				flag = false;
				continue;
			}
		}
		return flag;
	}

	/**
	 * Inserts a new row into the game-manager table on every call without checking for an existing
	 * gn_id; the ByGnid lookups read the first matching row.
	 */
	@Override
	public void saveNoNetData(String gnid, String image, String name, String size) {
		 Uri url = Uri.parse("content://com.obtatec.gamehall.provider.gamemanager/gameManagerInfo");
	        ContentValues values = new ContentValues();
	        values.put("gn_id", gnid);
	        values.put("icon", image);
	        values.put("name", name);
	        values.put("size", size);
	        mContext.getContentResolver().insert(url,values);
	}

	@Override
	public void startApp(String packagename) throws Exception {
		PackageManager pm = mContext.getPackageManager();
		// getPackageInfo throws PackageManager.NameNotFoundException for a package that is not
		// installed, and it propagates to the caller.
		PackageInfo pi = pm.getPackageInfo(packagename, 0);
		Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
		resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		resolveIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Limits the launcher query to this package, so only its own launcher activities come
		// back.
		resolveIntent.setPackage(pi.packageName);
		List<ResolveInfo> apps = pm.queryIntentActivities(resolveIntent, 0);
		// Uses the first launcher activity of the package. When there is none, next() throws
		// NoSuchElementException to the caller.
		ResolveInfo ri = apps.iterator().next();
		if (ri != null) {
			String className = ri.activityInfo.name;
			// Launches by explicit component; FLAG_ACTIVITY_NEW_TASK lets startActivity work from
			// a non-activity context.
			Intent intent2 = new Intent(Intent.ACTION_MAIN);
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ComponentName cn = new ComponentName(packagename, className);
			intent2.setComponent(cn);
			mContext.startActivity(intent2);
		}
	}

	/**
	 * Reads the icon blob of the first row with this gn_id and turns it into a String with the
	 * platform default charset; returns "" when no row matches or the blob is null or at most 2
	 * bytes long, e.g. a 2-byte blob gives "".
	 */
	@Override
	public String getIconByGnid(String gnid) {
		 Uri url = Uri.parse("content://com.obtatec.gamehall.provider.gamemanager/gameManagerInfo");
	        Cursor cursor = mContext.getContentResolver().query(url, null, "gn_id=?", new String[]{gnid},null);
	        if(cursor.getCount() > 0){
	            cursor.moveToFirst();
	            byte mbyte[] = cursor.getBlob(cursor.getColumnIndex("icon"));
	            cursor.close();
	            if(mbyte != null && mbyte.length > 2){
	                return new String(mbyte);
	            }
	            return "";
	        }else{
	            cursor.close();
	            return "";
	        }
	}

	/**
	 * Returns the name of the first row with this gn_id, or "" when none matches; getString gives
	 * null if the stored column is NULL.
	 */
	@Override
	public String getNameByGnid(String appid) {
		 Uri url = Uri.parse("content://com.obtatec.gamehall.provider.gamemanager/gameManagerInfo");
	        Cursor cursor = mContext.getContentResolver().query(url, null, "gn_id=?", new String[]{appid},null);
	        if(cursor.getCount() > 0){
	            cursor.moveToFirst();
	            String string = cursor.getString(cursor.getColumnIndex("name"));
	            cursor.close();
	            return string;
	        }else{
	            cursor.close();
	            return "";
	    }
	}

	/**
	 * Same lookup as getNameByGnid, but for the size column, which is returned as stored.
	 */
	@Override
	public String getSizeByGnid(String appid) {
		 Uri url = Uri.parse("content://com.obtatec.gamehall.provider.gamemanager/gameManagerInfo");
	        Cursor cursor = mContext.getContentResolver().query(url, null, "gn_id=?", new String[]{appid},null);
	        if(cursor.getCount() > 0){
	            cursor.moveToFirst();
	            String string = cursor.getString(cursor.getColumnIndex("size"));
	            cursor.close();
	            return string;
	        }else{
	            cursor.close();
	            return "";
	    }
	}

	@Override
	public void parseDownLoadJson(String json) {
		long start = System.currentTimeMillis();
		try {
			JSONTokener jsonParser = new JSONTokener(json);
			JSONObject imgObject = ((JSONObject) jsonParser.nextValue()).getJSONObject("data");
			String gnId = imgObject.getString("id");
			// resume is read and discarded, yet it must be present, since getString throws when
			// the key is absent.
			imgObject.getString("resume");
			String name = imgObject.getString("name");
			String filesize = imgObject.getString("size");
			String imgurl = imgObject.getString("img");
			// The img URL is passed to GNNetDataHelper.getImage, and its String result is stored
			// as the icon.
			String image = GNNetDataHelper.getImage(imgurl);
			saveNoNetData(gnId, image, name, filesize);
			long end = System.currentTimeMillis();
			long l = end - start;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
