/*
 * Stand-in for ShareSDK's Twitter platform (cn.sharesdk.twitter.Twitter): a local Platform named "Twitter".
 */
package cn.sharesdk.twitter;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class Twitter extends Platform {

	public static final String NAME = "Twitter";

	public Twitter(Context context) {
		super(context, NAME);
	}

	/** Twitter's params keep the tweet in the public field text. */
	public static class ShareParams extends Platform.ShareParams {
		public String text;

		@Override
		public void setText(String text) {
			this.text = text;
		}

		@Override
		public String getText() {
			return text;
		}
	}
}
