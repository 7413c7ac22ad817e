/*
 * Stand-in for ShareSDK's entry point (cn.sharesdk.framework.ShareSDK): no sign-in/share service is
 * reached; platforms are created locally (see Platform).
 */
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.twitter.Twitter;

public class ShareSDK {

	private static Context sContext;

	public static void initSDK(Context context) {
		sContext = context.getApplicationContext();
	}

	public static void stopSDK(Context context) {
		sContext = null;
	}

	/** The platform called name ("Twitter", "Facebook"); works without initSDK too. */
	public static Platform getPlatform(Context context, String name) {
		Context ctx = context != null ? context.getApplicationContext() : sContext;
		if (Twitter.NAME.equals(name)) {
			return new Twitter(ctx);
		}
		// Any other name still gets a Platform here, whereas ShareSDK gives null for an unknown
		// platform.
		return new Platform(ctx, name);
	}
}
