package com.obtatec.gamehall.logic.statistic;

import android.content.Context;

/**
 * Reports activity-page events with status, type, sign-in flag and username. Version, device,
 * country and channel values are added and combined by getMyActivityUrlLink, and the URL goes to
 * connectServer on a new thread. Only getInstance can create the object, and it keeps the first
 * Context.
 */
public class MyActivityStatistic extends StatisticDefaultAdapter {
	public static String sName = MyActivityStatistic.class.getSimpleName();

	public Context mContext;
	private static MyActivityStatistic sInstance = null;

	private MyActivityStatistic(Context context) {
		mContext = context;
	}

	public static MyActivityStatistic getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new MyActivityStatistic(context);
		}
		return sInstance;
	}

	@Override
	public void statistic(String status, String type, String signin, String username) {
		sendData(status, type, signin, username);
	}

	/**
	 * The third parameter is named signed here, and it carries the signin argument unchanged.
	 */
	private void sendData(String status, String type, String signed, String username) {
		String version = StatisticUtils.getAppVersion(mContext);
		String imei = StatisticUtils.getIMEI(mContext);
		String imsi = StatisticUtils.getIMSI(mContext);
		String channel = StatisticUtils.getAppChannel();
		String country = StatisticUtils.getCountry(mContext);
		String model = StatisticUtils.getExternalModel();
		String intetmodel = StatisticUtils.getInterModel();
		// Country comes before channel, as in the credits report.
		final String url = StatisticUtils.getMyActivityUrlLink(version, imei, imsi, country, channel,
				model, intetmodel, status, type, signed, username);
		new Thread(new Runnable() {
			@Override
			public void run() {
				StatisticUtils.connectServer(url);
			}
		}).start();
	}
}
