/*
 * Reports user actions on a game. The full statistic carries type, action, download and install
 * status, position and a timestamp through getKeyBehaviorsLink. statisticIscomplete sends only
 * game id and the IMEI value through getKeyBehaviorsCompleteLink. Each request runs connectServer
 * on its own thread. The constructor is public, so getInstance's shared instance is only one way
 * to create it.
 */
package com.obtatec.gamehall.logic.statistic;

import android.content.Context;

public class KeyBehaviorsStatistic {

	public static String sName = KeyBehaviorsStatistic.class.getSimpleName();

	public Context mContext;
	private static KeyBehaviorsStatistic sInstance = null;

	public KeyBehaviorsStatistic(Context c) {
		mContext = c;
	}

	/**
	 * Instances made through the public constructor are separate from this cached one.
	 */
	public static KeyBehaviorsStatistic getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new KeyBehaviorsStatistic(context);
		}
		return sInstance;
	}

	public void statistic(String type, String gameId, String action, String downloadstatus, String position,
			String installstatus) {
		sendData(type, gameId, action, downloadstatus, position, installstatus);
	}

	public void statisticIscomplete(String gameId) {
		sendDataIscomplete(gameId);
	}

	private void sendData(String type, String gameId, String action, String downloadstatus, String position,
			String installstatus) {
		String version = StatisticUtils.getAppVersion(mContext);
		String imei = StatisticUtils.getIMEI(mContext);
		String imsi = StatisticUtils.getIMSI(mContext);
		String area = StatisticUtils.getCountry(mContext);
		String model = StatisticUtils.getExternalModel();
		String intetmodel = StatisticUtils.getInterModel();
		String channel = StatisticUtils.getAppChannel();
		// The timestamp is taken at send time, not when the action happened, so a delayed call
		// records the later time.
		String time = StatisticUtils.getCurrentTime();

		final String url = StatisticUtils.getKeyBehaviorsLink(version, imei, imsi, channel, model, intetmodel,
				area, type, gameId, action, time, downloadstatus, position, installstatus);
		new Thread(new Runnable() {
			@Override
			public void run() {
				StatisticUtils.connectServer(url);
			}
		}).start();
	}

	/**
	 * Needs no version, device or country values, only the id and IMEI.
	 */
	private void sendDataIscomplete(String gameid) {
		String imei = StatisticUtils.getIMEI(mContext);
		String url = StatisticUtils.getKeyBehaviorsCompleteLink(gameid, imei);
		new Thread(new Runnable() {
			public void run() {
				StatisticUtils.connectServer(url);
			}
		}).start();
	}

}
