package com.obtatec.gamehall.logic.statistic;

import android.content.Context;

/**
 * Reports a credits event made of username, type, perpoint, total and point, plus device and app
 * values from StatisticUtils. They are combined through getCreditsLink, and the URL goes to
 * connectServer on a background thread. Because the constructor is private, getInstance is the
 * only way to obtain the object.
 */
public class CreditsStatistic extends StatisticDefaultAdapter {
	public static String sName = CreditsStatistic.class.getSimpleName();
	
	public Context mContext;
	private static CreditsStatistic sInstance = null;
	
	private CreditsStatistic(Context context) {
		mContext = context;
	}
	
	/**
	 * Creates the instance on first use and keeps that first Context.
	 */
	public static CreditsStatistic getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new CreditsStatistic(context);
		}
		return sInstance;
	}
	
	@Override
	public void statistic(String username, String type, String perpoint, String total, String point) {
		sendData(username, type, perpoint, total, point);
	}

	private void sendData(String username, String type, String perpoint, String total, String point) {
		String version = StatisticUtils.getAppVersion(mContext);
		String imei = StatisticUtils.getIMEI(mContext);
		String imsi = StatisticUtils.getIMSI(mContext);
		String channel = StatisticUtils.getAppChannel();
		String country = StatisticUtils.getCountry(mContext);
		String model = StatisticUtils.getExternalModel();
		String intetmodel = StatisticUtils.getInterModel();
		
		// Here country comes before channel, which differs from most other builders in this
		// package.
		final String url = StatisticUtils.getCreditsLink(version, imei, imsi, country, channel,
				model, intetmodel, username, type, perpoint, total, point);
		
		// Fire-and-forget: the calling thread never waits and sees no failure.
		new Thread(new Runnable() {
			@Override
			public void run() {
				StatisticUtils.connectServer(url);
			}
		}).start();
	}

}
