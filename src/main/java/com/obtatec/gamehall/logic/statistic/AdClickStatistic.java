package com.obtatec.gamehall.logic.statistic;

import android.content.Context;

/**
 * Reports an ad click by its title. The title and device values from StatisticUtils go into
 * getAdClickLink, and the URL is handed to connectServer on a fresh thread. A single lazily
 * created instance keeps the first Context it receives.
 */
public class AdClickStatistic extends StatisticDefaultAdapter {
	public static String sName = AdClickStatistic.class.getSimpleName();

	public Context mContext;
	private static AdClickStatistic sInstance = null;

	public AdClickStatistic(Context c) {
		mContext = c;
	}

	/**
	 * Later calls reuse the first instance and ignore the context they pass.
	 */
	public static AdClickStatistic getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new AdClickStatistic(context);
		}
		return sInstance;
	}

	@Override
	public void statistic(String title) {
		sendData(title);
	}

	private void sendData(String title) {
		String imei = StatisticUtils.getIMEI(mContext);
		String imsi = StatisticUtils.getIMSI(mContext);
		String country = StatisticUtils.getCountry(mContext);
		String model = StatisticUtils.getExternalModel();
		String intetmodel = StatisticUtils.getInterModel();
		String version = StatisticUtils.getAppVersion(mContext);
		String channel = StatisticUtils.getAppChannel();
		String url = StatisticUtils.getAdClickLink(version, imei, imsi, channel, model, intetmodel, country, title);
		// Each call spawns a separate thread, and the request's outcome is not reported back.
		new Thread(new Runnable() {
			public void run() {
				StatisticUtils.connectServer(url);
			}
		}).start();
	}

}
