/*
 * Static state shared by the push code. It holds the broadcast extra names and actions, the
 * registry of connected apps, and process-wide flags that the receivers and PushClient read and
 * write.
 */
package com.syvodor.push.tool;

import android.content.Context;

import java.util.HashMap;

/**
 * Names shared by the push service and the apps it serves, and the flags its receivers share.
 */
public class Consts {
	/** A statistics upload has been started and has not finished yet. */
	public static boolean IS_UPLOAD_COUNT_STATE = false;
	/** NetworkReceiver saw the network go down; cleared when it comes back. */
	public static boolean DISCONNECT_NETWORK_STATE = false;
	/** The apps have been told of the current disconnect; cleared at the next login. */
	public static boolean IS_SEND_PUSH = false;
	/** Logger writes only while this is true (PushManager.setLogDisplay). */
	public static boolean IS_SHOW_LOG = false;

	/**
	 * Extra keys and action strings that PushClient puts in its broadcasts; the receiving side
	 * compares against these same values.
	 */
	public static final String MESSAGE_KEY_NOTIFICATION = "MESSAGE_KEY_NOTIFICATION";
	public static final String NOTIFICATION_TITLE = "NOTIFICATION_TITLE";
	public static final String NOTIFICATION_CONTENT = "NOTIFICATION_CONTENT";
	public static final String MESSAGE_BACK_FLAG = "MESSAGE_BACK_FLAG";
	public static final String ACTION_NOTIFICATION_OPENED = "com.syvodor.push.NOTIFICATION_OPENED";
	public static final String ACTION_LBS_PUSH = "com.zypush.android.intent.LBS_PUSH";

	/** The apps that connected in this process: package name to app key. Null until the first. */
	public static PNBean PNBean = null;

	public static class PNBean {
		/**
		 * Keys are package names and values are app keys; PushClient searches the values to find a
		 * package.
		 */
		private final HashMap<String, String> appKeyMap = new HashMap<String, String>();

		public HashMap<String, String> getAppKeyMap() {
			return appKeyMap;
		}
	}

	/**
	 * The action of the broadcasts that carry results and messages to an app.
	 */
	public static String getACTION_RECEIVER_KEY(Context context) {
		// Uses the calling app's own package name.
		return getACTION_RECEIVER_KEY(context.getPackageName());
	}

	/**
	 * Example: package com.example.app gives the action com.example.app.push.RECEIVER.
	 */
	static String getACTION_RECEIVER_KEY(String packageName) {
		return packageName + ".push.RECEIVER";
	}
}
