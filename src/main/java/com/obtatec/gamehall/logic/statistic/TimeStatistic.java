/*
 * Reports one usage-duration value: sendData gathers version, IMEI, IMSI, area and channel on the
 * caller's thread, builds the time link, then sends it on a new thread.
 */
package com.obtatec.gamehall.logic.statistic;

import android.content.Context;

public class TimeStatistic {
	public static String sName  = "TimeStatistic";
	public Context mContext;
  	
  	public TimeStatistic(Context context) {
  		mContext = context;
  	}
  	
  	/**
  	 * 发送消息统计使用时长
  	 * @param time
  	 */
	public void statistic(String time) {
		// 启动另外一个线程统计使用时长
		sendData(time);
	}
	
	/**
	 * 使用时长
	 * @param time
	 */
	private void sendData(String time){
		String phoneVersion = StatisticUtils.getAppVersion(mContext);
		String imeiNumber = StatisticUtils.getIMEI(mContext);
		String imsiNumber = StatisticUtils.getIMSI(mContext);
		String area = StatisticUtils.getCountry(mContext);
		String channel = StatisticUtils.getAppChannel();
		String url = StatisticUtils.getTimeLink(phoneVersion,
				imeiNumber, imsiNumber, channel, area, time);
		// Only connectServer runs on the new thread, so the request stays off the calling thread;
		// each call starts its own thread.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				StatisticUtils.connectServer(url);
			}
		});

		thread.start();
	}
}
