/*
 * Reports an installed-app list string. sendData collects device and app values from
 * StatisticUtils and builds a URL with getAPPListLink. It passes that URL to connectServer on a
 * new thread, so the caller does not block.
 */
package com.obtatec.gamehall.logic.statistic;

import android.content.Context;

public class APPStatistic extends StatisticDefaultAdapter {
	public static String sName = APPStatistic.class.getSimpleName();

	public Context mContext;
	private static APPStatistic sInstance = null;

	public APPStatistic(Context c) {
		mContext = c;
	}

	/**
	 * The first call fixes the stored Context, and later calls ignore their argument and return
	 * the same instance.
	 */
	public static APPStatistic getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new APPStatistic(context);
		}
		return sInstance;
	}

	@Override
	public void statistic(String applist) {
		sendData(applist);
	}

	private void sendData(String applist) {
		String imei = StatisticUtils.getIMEI(mContext);
		String imsi = StatisticUtils.getIMSI(mContext);
		String country = StatisticUtils.getCountry(mContext);
		String model = StatisticUtils.getExternalModel();
		String intetmodel = StatisticUtils.getInterModel();
		String version = StatisticUtils.getAppVersion(mContext);
		String channel = StatisticUtils.getAppChannel();
		String url = StatisticUtils.getAPPListLink(version, imei, imsi, channel, model, intetmodel, country, applist);
		// Each report starts its own thread, and no result or error reaches the caller.
		new Thread(new Runnable() {
			public void run() {
				StatisticUtils.connectServer(url);
			}
		}).start();
	}

}
