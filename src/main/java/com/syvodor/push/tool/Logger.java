/*
 * A thin gate over android.util.Log. Every method checks Consts.IS_SHOW_LOG on each call, so
 * toggling the flag takes effect at once.
 */
package com.syvodor.push.tool;

import android.util.Log;

/**
 * The push SDK's log, written only while Consts.IS_SHOW_LOG is on.
 */
public class Logger {

	public static void debug(String tag, String msg) {
		if (Consts.IS_SHOW_LOG) {
			Log.d(tag, msg);
		}
	}

	public static void verbose(String tag, String msg) {
		if (Consts.IS_SHOW_LOG) {
			Log.v(tag, msg);
		}
	}

	public static void info(String tag, String msg) {
		if (Consts.IS_SHOW_LOG) {
			Log.i(tag, msg);
		}
	}
}
