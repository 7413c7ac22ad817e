package com.obtatec.gamehall.logic.statistic;

import android.content.Context;

import com.obtatec.gamehall.common.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Reports two kinds of download events. statistic sends a full record with device, network and
 * payment fields through getDownloadLink. statisticIscomplete sends only version, game id and the
 * IMEI value through getDownloadCompleteLink. Both build the URL on the caller's thread and run
 * connectServer on a new thread. A single instance is created lazily with the first Context.
 */
public class DownloadStatistic extends StatisticDefaultAdapter {
	public static String sName = DownloadStatistic.class.getSimpleName();

	public Context mContext;
	private static DownloadStatistic sInstance = null;

	private DownloadStatistic(Context c) {
		mContext = c;
	}

	public static DownloadStatistic getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new DownloadStatistic(context);
		}
		return sInstance;
	}

	@Override
	public void statistic(String gameId, String type, String location, String paytype, String price,
			String paystatus) {
		// If encoding fails, the raw type is sent instead.
		String gtype = type;
		try {
			// For example, "action game" becomes "action+game", because URLEncoder turns spaces
			// into plus signs. UTF-8 is always supported, so the catch branch is not reached in
			// practice. Only type is encoded, and the other arguments pass through unchanged.
			gtype = URLEncoder.encode(type, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		sendData(gameId, gtype, location, paytype, price, paystatus);
	}

	public void statisticIscomplete(String gameId, String isComplete) {
		sendDataIscomplete(gameId, isComplete);
	}

	/**
	 * Sends only version, game id and the IMEI value, with no network or payment fields.
	 */
	private void sendDataIscomplete(String gameid, String isComplete) {
		String imei = StatisticUtils.getIMEI(mContext);
		String version = StatisticUtils.getAppVersion(mContext);
		String url = StatisticUtils.getDownloadCompleteLink(version, gameid, imei);
		new Thread(new Runnable() {
			public void run() {
				StatisticUtils.connectServer(url);
			}
		}).start();
	}

	private void sendData(String gameid, String type, String location, String paytype, String price,
			String paystatus) {
		String imei = StatisticUtils.getIMEI(mContext);
		String imsi = StatisticUtils.getIMSI(mContext);
		String country = StatisticUtils.getCountry(mContext);
		String model = StatisticUtils.getExternalModel();
		String intetmodel = StatisticUtils.getInterModel();
		String version = StatisticUtils.getAppVersion(mContext);
		String channel = StatisticUtils.getAppChannel();
		// The connection type is read when the report is built, not when the download started.
		String network = Utils.getConnectedType(mContext);
		String url = StatisticUtils.getDownloadLink(version, gameid, imei, imsi, channel, model, intetmodel,
				country, type, "", network, location, paytype, price, paystatus);
		new Thread(new Runnable() {
			public void run() {
				StatisticUtils.connectServer(url);
			}
		}).start();
	}
}
