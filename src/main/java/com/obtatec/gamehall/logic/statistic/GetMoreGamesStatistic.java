package com.obtatec.gamehall.logic.statistic;

import android.content.Context;

/**
 * Reports a "more games" request with a type and a number, plus version, device, country and
 * channel values. These are built into getMoreGameLink and sent through connectServer on a new
 * thread. Instances are created directly, with no shared singleton.
 */
public class GetMoreGamesStatistic {

	public static String sName = GetMoreGamesStatistic.class.getSimpleName();

	public Context mContext;

	public GetMoreGamesStatistic(Context c) {
		mContext = c;
	}

	public void statistic(String type, String number) {
		sendData(type, number);
	}

	private void sendData(String type, String number) {
		String version = StatisticUtils.getAppVersion(mContext);
		String imei = StatisticUtils.getIMEI(mContext);
		String imsi = StatisticUtils.getIMSI(mContext);
		String area = StatisticUtils.getCountry(mContext);
		String model = StatisticUtils.getExternalModel();
		String intetmodel = StatisticUtils.getInterModel();
		String channel = StatisticUtils.getAppChannel();
		
		// Built on the caller's thread, so only the network call runs in the background.
		final String url = StatisticUtils.getMoreGameLink(version, imei, imsi, channel, model,
				intetmodel, area, type, number);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				StatisticUtils.connectServer(url);
			}
		}).start();
	}

}
