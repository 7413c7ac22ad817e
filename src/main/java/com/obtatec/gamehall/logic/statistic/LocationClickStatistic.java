/*
 * Builds a location-click URL from the location string plus version, device, country and channel
 * values via getLocationClickLink. It then calls connectServer on a background thread. getInstance
 * keeps one lazily created instance with the first Context it is given.
 */
package com.obtatec.gamehall.logic.statistic;

import android.content.Context;

/**
 * Sends a location click (which menu entry or follow link was used).
 */
public class LocationClickStatistic extends StatisticDefaultAdapter {
	public static String sName = LocationClickStatistic.class.getSimpleName();

	public Context mContext;
	private static LocationClickStatistic sInstance = null;

	public LocationClickStatistic(Context c) {
		mContext = c;
	}

	/**
	 * Later context arguments are ignored once the instance exists, and the constructor is also
	 * public.
	 */
	public static LocationClickStatistic getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new LocationClickStatistic(context);
		}
		return sInstance;
	}

	@Override
	public void statistic(String location) {
		sendData(location);
	}

	private void sendData(String location) {
		String imei = StatisticUtils.getIMEI(mContext);
		String imsi = StatisticUtils.getIMSI(mContext);
		String country = StatisticUtils.getCountry(mContext);
		String model = StatisticUtils.getExternalModel();
		String intetmodel = StatisticUtils.getInterModel();
		String version = StatisticUtils.getAppVersion(mContext);
		String channel = StatisticUtils.getAppChannel();
		final String url = StatisticUtils.getLocationClickLink(version, imei, imsi, channel, model, intetmodel,
				country, location);
		// The caller returns at once, and failures are not propagated.
		new Thread(new Runnable() {
			public void run() {
				StatisticUtils.connectServer(url);
			}
		}).start();
	}

	
}
