/*
 * Lets a caller change the share parameters for a given platform.
 */
package com.obtatec.gamehall.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {
	public void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
