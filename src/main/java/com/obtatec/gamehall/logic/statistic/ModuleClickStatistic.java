package com.obtatec.gamehall.logic.statistic;

import android.content.Context;

/**
 * Reports a click on a module entry, with game id, type, location, pay type and price, plus device
 * and app values, built through getClickLink. The URL is sent by connectServer on a background
 * thread. The private constructor means all callers share the one instance from getInstance.
 */
public class ModuleClickStatistic extends StatisticDefaultAdapter {
	/**
	 * A literal string, equal to the simple class name.
	 */
	public static String sName = "ModuleClickStatistic";

	public Context mContext;
	private static ModuleClickStatistic sInstance = null;

	private ModuleClickStatistic(Context context) {
		mContext = context;
	}

	/**
	 * Lazily creates the instance and keeps the first Context passed.
	 */
	public static ModuleClickStatistic getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ModuleClickStatistic(context);
		}
		return sInstance;
	}

	@Override
	public void statistic(String gameId, String type, String location, String paytype, String price) {
		sendData(gameId,type, location, paytype, price);
	}

	private void sendData(String gameid, String type, String location, String paytype, String price) {
		String imei = StatisticUtils.getIMEI(mContext);
		String imsi = StatisticUtils.getIMSI(mContext);
		String country = StatisticUtils.getCountry(mContext);
		String model = StatisticUtils.getExternalModel();
		String intetmodel = StatisticUtils.getInterModel();
		String version = StatisticUtils.getAppVersion(mContext);
		String channel = StatisticUtils.getAppChannel();
		// Unlike the download report, this one has no network type or pay status.
		final String url = StatisticUtils.getClickLink(version, gameid, imei, imsi, channel, model, intetmodel,
				country, type, location, paytype,price);
		new Thread(new Runnable() {
			@Override
			public void run() {
				StatisticUtils.connectServer(url);
			}
		}).start();
	}

}
