/*
 * Reports app-update events to a statistics server through one shared instance from getInstance.
 * Each statistic overload builds a URL with StatisticUtils and requests it on a new background
 * thread. The three-argument form sends device and app details plus whether and how the update
 * happened and the new version. The no-argument form sends an upgrade-complete link keyed only by
 * the IMEI.
 */
package com.obtatec.gamehall.logic.statistic;

import android.content.Context;

/**
 * 升级更新统计
 *
 */
public class UpdateStatistic extends StatisticDefaultAdapter{
	
	public Context mContext;
	
	public static String sName = "UpdateStatistic";
	
	private static UpdateStatistic sInstance = null;
	
	public UpdateStatistic(Context context) {
		super();
		this.mContext = context;
	}
	/**
	 * 获取单例实例
	 */
	public static UpdateStatistic getInstance(Context context){
		// The first call fixes the Context, and later calls return that same instance and ignore
		// their argument.
		if (sInstance == null) {
			sInstance = new UpdateStatistic(context);
		}
		return sInstance;
	}
	@Override
	public void statistic(String isUpdate,String type,String newVersion) {
		sendData(isUpdate,type,newVersion);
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
	 * @param isUpdate  是否已经更新
	 */
	private void sendData(String isUpdate,String type,String newVersion) {
		String imei = StatisticUtils.getIMEI(mContext);
		String imsi = StatisticUtils.getIMSI(mContext);
		String country = StatisticUtils.getCountry(mContext); 
		String model = StatisticUtils.getExternalModel(); 
		String intetmodel = StatisticUtils.getInterModel(); 
		String version = StatisticUtils.getAppVersion(mContext);
		String channel = StatisticUtils.getAppChannel(); 
		// The device details are read and the URL is built here, on the calling thread, so only
		// the network request runs in the background.
		final String url = StatisticUtils.getUpdateLink(version,imei,imsi,channel,model, intetmodel,country,isUpdate,type,newVersion);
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
