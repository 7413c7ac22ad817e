package com.obtatec.gamehall.logic.statistic;

import android.content.Context;

/**
 * Reports a login with a user name and login state. Only version, IMEI and IMSI values are added,
 * through getLoginLink, and the URL is sent with connectServer on a new thread.
 */
public class LoginStatistic {
	
	public static String sName = LoginStatistic.class.getSimpleName();
	
	public Context mContext;
	
	public LoginStatistic(Context c) {
		mContext = c;
	}
	
	public void statistic(String userName, String logined) {
		sendData(userName, logined);
	}
	
	private void sendData(String userName, String logined) {
		String imei = StatisticUtils.getIMEI(mContext);
		String imsi = StatisticUtils.getIMSI(mContext);
		String version = StatisticUtils.getAppVersion(mContext);
		final String url = StatisticUtils.getLoginLink(version, imei, imsi, userName, logined);
		// The network call runs off the calling thread, so it can be invoked from UI code.
		new Thread(new Runnable() {
			@Override
			public void run() {
				StatisticUtils.connectServer(url);
			}
		}).start();
	}
}
