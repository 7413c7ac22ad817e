package com.obtatec.gamehall.logic.statistic;

import android.content.Context;

/**
 * Reports two counters, shownum and quitnum, with version, device, country and channel values.
 * They are built into getQuitStatisticLink and sent with connectServer on a background thread.
 * There is no singleton and no sName.
 */
public class QuitStatistic extends StatisticDefaultAdapter {
	
	public Context mContext;
	
	public QuitStatistic(Context c) {
		mContext = c;
	}
	
	public void statistic(int shownum, int quitnum) {
		sendData(shownum, quitnum);
	}

	private void sendData(int shownum, int quitnum) {
		String imei = StatisticUtils.getIMEI(mContext);
		String imsi = StatisticUtils.getIMSI(mContext);
		String country = StatisticUtils.getCountry(mContext);
		String model = StatisticUtils.getExternalModel();
		String intetmodel = StatisticUtils.getInterModel();
		String version = StatisticUtils.getAppVersion(mContext);
		String channel = StatisticUtils.getAppChannel();
		// The counts are passed as ints, and the link builder receives them without conversion
		// here.
		final String url = StatisticUtils.getQuitStatisticLink(version, imei, imsi, channel, 
				model, intetmodel, country, shownum, quitnum);
		new Thread(new Runnable() {
			@Override
			public void run() {
				StatisticUtils.connectServer(url);
			}
		}).start();
	}
}
