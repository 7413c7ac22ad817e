package com.obtatec.gamehall.logic.statistic;

import android.content.Context;

import com.obtatec.gamehall.common.utils.Utils;

/**
 * Reports how long a download took. The game id, duration and network type, plus IMEI, IMSI and
 * country values, go through getDownloadTimeLink and are sent with connectServer on a background
 * thread. This class is not a singleton, so each user creates its own instance.
 */
public class DownloadTimeStatistic {

	public static String sName = DownloadTimeStatistic.class.getSimpleName();

	public Context mContext;

	public DownloadTimeStatistic(Context c) {
		mContext = c;
	}

	public void statistic(String dltime, String gameid) {
		sendData(dltime, gameid);
	}

	private void sendData(String dltime, String gameid) {
		String imei = StatisticUtils.getIMEI(mContext);
		String imsi = StatisticUtils.getIMSI(mContext);
		String area = StatisticUtils.getCountry(mContext);
		String network = Utils.getConnectedType(mContext);
		// Unlike most reports here, this one carries no app version or channel.
		String url = StatisticUtils.getDownloadTimeLink(gameid, imei, imsi, area, dltime, network);
		new Thread(new Runnable() {
			public void run() {
				StatisticUtils.connectServer(url);
			}
		}).start();
	}

}
