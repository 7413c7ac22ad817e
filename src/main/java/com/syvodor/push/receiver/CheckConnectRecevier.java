/*
 * Handles broadcasts for the push service. With no PushService.pushClient it starts PushService;
 * with one present, a "repeating" action starts a ReconnectThread for this receiver. The static
 * helpers check for an available or 2G mobile network and tell registered apps that push has
 * disconnected. notifyAllApps reads the pushClient field, so onReceive must have set it first.
 */
package com.syvodor.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.syvodor.push.service.PushService;
import com.syvodor.push.tool.Consts;
import com.syvodor.push.tool.Logger;
import com.syvodor.push.tool.PushClient;
import com.syvodor.push.tool.TempFile;
import com.syvodor.push.tool.Tool;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckConnectRecevier extends BroadcastReceiver {
	/**
	 * Copied from PushService.pushClient on each broadcast.
	 */
	PushClient pushClient;

	/**
	 * Gives false for a null context, for no active network, and for a network that reports itself
	 * unavailable.
	 */
	public static boolean isNetworkAvailable(Context context) {
		if (context == null)
			return false;
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connMgrInfo = connMgr.getActiveNetworkInfo();
		if (connMgrInfo != null) {
			return connMgrInfo.isAvailable();
		}
		return false;
	}

	// 判断当前是否为2G移动网络
	static boolean is2gNetwork(CheckConnectRecevier recevier, Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connMgr.getActiveNetworkInfo();
		if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE)
			return false;
		// Only these mobile subtypes count as 2G; other subtypes and non-mobile networks give
		// false.
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return true;
		default:
			return false;
		}
	}

	// 对所有注册的应用逐个通知
	static void notifyAllApps(CheckConnectRecevier recevier) {
		try {
			if (Consts.PNBean != null) {
				HashMap appKeys = Consts.PNBean.getAppKeyMap();
				// Keys are package names, so putting this service's own package replaces any entry
				// it already had, and its app key is notified once.
				appKeys.put(recevier.pushClient.getService().getPackageName(),
						Tool.getMetaDataByKey(recevier.pushClient.getService(), "appkey"));
				for (Object key : appKeys.keySet()) {
					String appKey = (String) appKeys.get(key);
					recevier.pushClient.notifyPushDisconnected(appKey);
				}
				return;
			}
			// Without PNBean the app keys come from a JSON object in serviceData.temp; null or
			// empty content notifies nobody.
			String content = new TempFile(recevier.pushClient.getService(), "serviceData.temp").read();
			if (content != null && content.length() > 0) {
				try {
					JSONObject json = new JSONObject(content);
					Iterator<String> keys = json.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						// 跳过主应用
						if (!json.get(key).equals("ismain")) {
							recevier.pushClient.notifyPushDisconnected(key);
						}
					}
					recevier.pushClient.notifyPushDisconnected(
							Tool.getMetaDataByKey(recevier.pushClient.getService(), "appkey"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		pushClient = PushService.pushClient;

		if (pushClient == null) {

			Logger.debug("Log", "CheckConnectReceiver------41--------->");
			Context c = context.getApplicationContext();
			Intent serviceIntent = new Intent(c, PushService.class);
			c.startService(serviceIntent);
		} else {
			// While a client exists, any other action is ignored.
			if ("repeating".equals(intent.getAction())) {
				Context c = context.getApplicationContext();
				if (pushClient == null) {
					Intent serviceIntent = new Intent(c.getApplicationContext(),
							PushService.class);
					c.startService(serviceIntent);
				} else {

					new ReconnectThread(this).start();

				}
			}
		}
	}

}
