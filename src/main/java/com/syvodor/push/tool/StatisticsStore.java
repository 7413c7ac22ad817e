/*
 * Persists the statistics state in a private SharedPreferences file, while records waiting for
 * upload live only in a static list guarded by its own lock. isUploadDue combines the stored
 * server flag with the stored time of the last upload. An uploader takes the records with
 * takeRecords, and on failure hands them back with restoreRecords so that they stay ahead of
 * records added in the meantime. The records are kept only in memory and are gone when the process
 * ends.
 */
package com.syvodor.push.tool;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Network statistics of the push service: the last network type and disconnect time, the server's
 * flags, and the records waiting for upload (kept in memory until an upload takes them).
 */
public class StatisticsStore {
	private static final String PREFS = "push_statistics";
	private static final String KEY_NETWORK_TYPE = "network_type";
	private static final String KEY_DISCONNECT_TIME = "disconnect_time";
	private static final String KEY_UPLOAD_TIME = "upload_time";
	/** Server flag: statistics may be uploaded. */
	public static final String FLAG_UPLOAD = "IS_UPLOAD_NAME";
	/** At most one upload a day. */
	static final long UPLOAD_INTERVAL_MILLIS = 24L * 60 * 60 * 1000;
	/** Network type: none stored yet (0 2G, 1 3G, 2 Wi-Fi). */
	public static final int NETWORK_TYPE_UNSET = 3;

	/**
	 * Shared by every thread: each access locks on the list itself.
	 */
	private static final List<String> records = new ArrayList<String>();

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static boolean getFlag(Context context, String name) {
		return prefs(context).getBoolean(name, false);
	}

	static void saveFlag(Context context, String name, boolean value) {
		// commit writes synchronously, so the value is stored by the time the call returns.
		prefs(context).edit().putBoolean(name, value).commit();
	}

	/**
	 * True when the server allows uploads and the last upload is at least a day old.
	 */
	public static boolean isUploadDue(Context context) {
		if (!getFlag(context, FLAG_UPLOAD)) {
			return false;
		}
		// With no upload time stored, last is 0 and any current time passes the check. Example:
		// last 1,000 and now 86,401,000 differ by exactly one day, which counts as due.
		long last = prefs(context).getLong(KEY_UPLOAD_TIME, 0L);
		return System.currentTimeMillis() - last >= UPLOAD_INTERVAL_MILLIS;
	}

	static void saveUploadTime(Context context, long time) {
		prefs(context).edit().putLong(KEY_UPLOAD_TIME, time).commit();
	}

	public static void saveDisconnectTime(Context context, String time) {
		prefs(context).edit().putString(KEY_DISCONNECT_TIME, time).commit();
	}

	public static String getDisconnectTime(Context context) {
		return prefs(context).getString(KEY_DISCONNECT_TIME, null);
	}

	public static String formatTime(long millis) {
		// A new formatter is built on each call, so no SimpleDateFormat instance, which isn't
		// thread-safe, is shared. It formats in the default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
	}

	public static int getNetworkType(Context context) {
		// Returns NETWORK_TYPE_UNSET (3) until saveNetworkType has run.
		return prefs(context).getInt(KEY_NETWORK_TYPE, NETWORK_TYPE_UNSET);
	}

	public static void saveNetworkType(Context context, int type) {
		prefs(context).edit().putInt(KEY_NETWORK_TYPE, type).commit();
	}

	/**
	 * One statistics record: the fields joined by '|'.
	 */
	public static String buildRecord(String... fields) {
		// Example: ("a","b","c") gives "a|b|c". A '|' inside a field is not escaped, and a null
		// field appends "null".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			if (i > 0) {
				sb.append('|');
			}
			sb.append(fields[i]);
		}
		return sb.toString();
	}

	public static void addRecord(String record) {
		synchronized (records) {
			records.add(record);
		}
	}

	/**
	 * Takes every waiting record, for an upload.
	 */
	static List<String> takeRecords() {
		synchronized (records) {
			// Copying and clearing happen under one lock, so a record added concurrently lands in
			// either this batch or the next one, never both.
			List<String> taken = new ArrayList<String>(records);
			records.clear();
			return taken;
		}
	}

	/**
	 * Puts back records whose upload failed.
	 */
	static void restoreRecords(List<String> taken) {
		synchronized (records) {
			// Inserted at index 0, so restored records keep their place ahead of any added since
			// the take.
			records.addAll(0, taken);
		}
	}

	/**
	 * Sets the stored disconnect time and the server's upload flag; null removes either (the flag
	 * then waits for the next login to say it again).
	 */
	public static void resetState(Context context, String disconnectTime, Boolean uploadAllowed) {
		SharedPreferences.Editor editor = prefs(context).edit();
		// The keys are removed rather than set to null, and all the changes are committed together
		// in one write.
		if (disconnectTime == null) {
			editor.remove(KEY_DISCONNECT_TIME);
		} else {
			editor.putString(KEY_DISCONNECT_TIME, disconnectTime);
		}
		if (uploadAllowed == null) {
			editor.remove(FLAG_UPLOAD);
		} else {
			editor.putBoolean(FLAG_UPLOAD, uploadAllowed);
		}
		editor.commit();
	}
}
