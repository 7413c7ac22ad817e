/*
 * Reports clicks on the upgrade prompt to a statistics server through one shared instance from
 * getInstance. The four-argument statistic call gathers device and app details through
 * StatisticUtils, adds the new version, type, download and install values, and requests the
 * resulting URL on a new thread. The no-argument call sends the same IMEI-keyed upgrade-complete
 * link that UpdateStatistic sends.
 */
package com.obtatec.gamehall.logic.statistic;

import android.content.Context;

public class UpgradeClickStatistic extends StatisticDefaultAdapter{

		public Context mContext;
		
		public static String sName = "UpgradeClickStatistic";
		
		private static UpgradeClickStatistic sInstance = null;
		
		public UpgradeClickStatistic(Context context) {
			super();
			this.mContext = context;
		}
		/**获取单例实例*/
		public static UpgradeClickStatistic getInstance(Context context){
			// Only the Context from the first call is kept, and arguments passed on later calls
			// are ignored.
			if (sInstance == null) {
				sInstance = new UpgradeClickStatistic(context);
			}
			return sInstance;
		}
		@Override
		public void statistic(String newversion,String type,String download,String install) {
			sendData(newversion,type,download,install);
		}
		/**
		 * 更新完成统计
		 */
		@Override
		public void statistic() {
			sendData();
		}
		/**
		 * 发送统计的数据
		 * @param newversion  新版本号
		 */
		private void sendData(String newversion,String type,String download,String install) {
			String imei = StatisticUtils.getIMEI(mContext);
			String imsi = StatisticUtils.getIMSI(mContext);
			String country = StatisticUtils.getCountry(mContext); 
			String model = StatisticUtils.getExternalModel(); 
			String intetmodel = StatisticUtils.getInterModel(); 
			String version = StatisticUtils.getAppVersion(mContext);
			String channel = StatisticUtils.getAppChannel(); 
			// The installed version from getAppVersion and the offered newversion go into the link
			// side by side, so the server gets both the old and the target version.
			final String url = StatisticUtils.getUpGradeClickLink(version, newversion, imei, imsi, channel, model, intetmodel, country, type, download, install);
			new Thread(new Runnable() {
				@Override
				public void run() {
					StatisticUtils.connectServer(url);
				}
			}).start();
		}
		
		/**
		 * 发送更新完成統計
		 */
		private void sendData() {
			String imei = StatisticUtils.getIMEI(mContext);
			final String url = StatisticUtils.getUpgradeCompleteLink(imei);
			new Thread(new Runnable() {
				@Override
				public void run() {
					StatisticUtils.connectServer(url);
				}
			}).start();
		}
		
	}
