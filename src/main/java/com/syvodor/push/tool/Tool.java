/*
 * Looks up a single application meta-data entry of the calling package and returns any value type
 * in its String form.
 */
package com.syvodor.push.tool;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Helpers on the app that embeds the push SDK.
 */
public class Tool {

	/**
	 * The value of the application's meta-data entry key, or null when there is none.
	 */
	public static String getMetaDataByKey(Context context, String key) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData == null || info.metaData.get(key) == null) {
				return null;
			}
			// String.valueOf turns a numeric meta-data value such as 12345 into "12345".
			return String.valueOf(info.metaData.get(key));
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
