/*
 * For every broadcast it receives, starts a StartServiceThread built from this receiver and the
 * context, then returns. checkNativeLibrary reports whether Client.loadNativeLibrary succeeded and
 * logs a hint about the native library file when it did not.
 */
package com.syvodor.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvodor.push.tool.Client;
import com.syvodor.push.tool.Logger;

import java.util.Timer;

public class AutoStartBroadcast extends BroadcastReceiver {
	Timer timer;
	long delayMillis = 1000L;
	long periodMillis = 1L;

	// 本地库不可用时提示检查so文件
	static boolean checkNativeLibrary(AutoStartBroadcast broadcast, Context context) {
		boolean loaded = Client.loadNativeLibrary();
		if (!loaded) {
			Logger.debug("log", "请确认您的armeabi/liblptcpjin.so文件是否存在,位置是否正确...");
		}
		return loaded;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		StartServiceThread startServiceThread = new StartServiceThread(this,
				context);
		startServiceThread.start();
		
	}
}
