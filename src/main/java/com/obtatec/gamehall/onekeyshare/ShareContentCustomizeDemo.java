/*
 * Replaces the share text with a fixed greeting when the target platform is Twitter, and leaves
 * the parameters for every other platform unchanged.
 */
package com.obtatec.gamehall.onekeyshare;

import android.util.Log;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.twitter.Twitter;

public class ShareContentCustomizeDemo implements ShareContentCustomizeCallback{
	@Override
	public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
		if(Twitter.NAME.equals(platform.getName())) {
			((Twitter.ShareParams)paramsToShare).text = "welcome";
			Log.i("MORI", "-------------->");
		}
	}

}
