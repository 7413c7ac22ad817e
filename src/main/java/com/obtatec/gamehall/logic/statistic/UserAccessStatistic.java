/*
 * Reports a user visit to a statistics server. The constructor is private, so getInstance is the
 * only way to get the shared instance. statistic(flag) gathers device and app details through
 * StatisticUtils, works out a login flag from saved preferences and requests the built URL on a
 * new thread.
 */
package com.obtatec.gamehall.logic.statistic;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 用户访问统计
 *
 */
public class UserAccessStatistic extends StatisticDefaultAdapter {
	
	public Context mContext;
	
	public static String sName = "UserAccessStatistic";
	
	private static UserAccessStatistic sInstance = null;
	
	private UserAccessStatistic(Context context) {
		super();
		this.mContext = context;
	}
	/**获取单例实例*/
	public static UserAccessStatistic getInstance(Context context){
		if (sInstance == null) {
			sInstance = new UserAccessStatistic(context);
		}
		return sInstance;
	}
	
	@Override
	public void statistic(String flag) {
		sendData(flag);
	}
	/**
	 * 发送用户访问统计数据
	 * @param flag  访问标识
	 */
	private void sendData(String flag) {
		
		String version = StatisticUtils.getAppVersion(mContext);
		String imei = StatisticUtils.getIMEI(mContext);
		String imsi = StatisticUtils.getIMSI(mContext);
		String channel = StatisticUtils.getAppChannel();
		String country = StatisticUtils.getCountry(mContext); 
		String model = StatisticUtils.getExternalModel(); 
		String intetmodel = StatisticUtils.getInterModel(); 
		// ISLOGIN becomes "1" only when the USER_INFO preferences hold a non-empty USERID, and a
		// missing or empty value leaves it at "0".
		String ISLOGIN = "0";
		
		SharedPreferences sd = mContext.getSharedPreferences("USER_INFO", Context.MODE_PRIVATE);
		String USERID = sd.getString("USERID", null);
		if (USERID == null || "".equals(USERID)) {
			ISLOGIN = "0";
		}else{
			ISLOGIN = "1";
		}
		final String url = StatisticUtils.getAppUrlLink(version,imei,imsi,country,channel,model, intetmodel,flag,ISLOGIN);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				StatisticUtils.connectServer(url);
			}
		}).start();
	}
	
	
	
}
