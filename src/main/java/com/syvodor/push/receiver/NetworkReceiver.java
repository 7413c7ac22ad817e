/*
 * Turns each connectivity broadcast into push-client actions and network statistics. When mobile
 * network info exists, the current mobile and Wi-Fi flags are compared with lastConnectionState. A
 * loss notifies and disconnects the PushClient; a change to a connected state writes a
 * StatisticsStore record, may start an upload, and reconnects. Without mobile info, a Wi-Fi-only
 * path does the same disconnect and reconnect using lastPadConnectionState, but writes no
 * statistics. The state arrays and statsPending are static and outlive receiver instances, while
 * networkType belongs to one instance, and any exception in onReceive is dropped.
 */
package com.syvodor.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.syvodor.push.service.PushService;
import com.syvodor.push.tool.Consts;
import com.syvodor.push.tool.Logger;
import com.syvodor.push.tool.PushClient;
import com.syvodor.push.tool.PushSessionCleaner;
import com.syvodor.push.tool.StatisticsStore;
import com.syvodor.push.tool.Tool;

public class NetworkReceiver extends BroadcastReceiver {
	/**
	 * Holds the [mobile, wifi] connected flags as of the last handled change; null until the first
	 * broadcast, which only seeds it.
	 */
	private static boolean[] lastConnectionState = null;

	/**
	 * One-element Wi-Fi flag for the path without mobile network info.
	 */
	private static boolean[] lastPadConnectionState = null;
	//网络类型改变后是否已记录统计
	private static boolean statsPending = false;

	/**
	 * May be null; the reconnect branches then restart PushService instead.
	 */
	private PushClient pushClient = null;

	public NetworkReceiver(PushClient pushClient) {
		this.pushClient = pushClient;
	}

	//网络类型（0代表2g,1 代表 3g,2代表wifi,3代表断网）
	private int networkType = 0;
	@Override
	public void onReceive(final Context context, Intent intent) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo mobNetInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiNetInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		try{
		// Absent mobile info selects the Wi-Fi-only path in the else branch.
		if (mobNetInfo != null) {
			boolean mconnected = false;
			boolean wconnected = false;
			if (mobNetInfo.getState() == NetworkInfo.State.CONNECTED)
				mconnected = true;
			if (wifiNetInfo.getState() == NetworkInfo.State.CONNECTED)
				wconnected = true;

			//给网络类型赋值
			if(wconnected){
				networkType = 2;//表示wifi网络
				//判断是否支持上传数据
				boolean isUpload = false;
				// Upload counts as possible only when three things hold: the server flag is set,
				// StatisticsStore reports the upload due, and Consts.IS_UPLOAD_COUNT_STATE shows
				// none in progress.
				if (StatisticsStore.getFlag(context, "IS_UPLOAD_NAME")) {
					//服务器端允许上传数据
					//同时判断IS_UPLOAD_COUNT_STATE的状态，如果为true就不能上传数据了
					if (StatisticsStore.isUploadDue(context)) {
						//需要上传
						if (!Consts.IS_UPLOAD_COUNT_STATE) {
							isUpload = true;
							Logger.verbose("统计", "NetworkReceiver---------232-----"
									+ "可以上传---->");
						} else {
							Logger.verbose("统计", "NetworkReceiver-------235-----"
									+ "正在上传--->");
						}
					} else {
						Logger.verbose("统计", "NetworkReceiver-------239-----"
								+ "时间不够，暂时不能上传--->");
					}
				} else {
					Logger.verbose("统计", "NetworkReceiver--------250-----"
							+ "服务端不允许上传---->");
				}
				
				if (isUpload) {
					Logger.verbose("统计", "NetworkReceiver----------56----"
							+ "上传统计数据-模块-->");
				}else{
					Logger.verbose("统计", "NetworkReceiver----------58----"
							+ "不能上传统计数据--->");
				}
			}else if(mconnected){
				//移动网络
				NetworkInfo mobInfo = connectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				// Null info is recorded as 3, the no-network code.
				if (mobInfo == null) {
					networkType = 3;
				} else {
					// GPRS, CDMA, iDEN and unlisted subtypes map to 0; UMTS, EDGE, EVDO_0, EVDO_A,
					// HSDPA, HSPA, HSUPA and 1xRTT map to 1.
					switch (mobInfo.getSubtype()) {
					case (TelephonyManager.NETWORK_TYPE_UMTS):
						Logger.verbose("Log","NetworkReceiver--------152------NETWORK_TYPE_UMTS->");
						networkType = 1;
						break;
					case (TelephonyManager.NETWORK_TYPE_CDMA):
						networkType = 0;
						Logger.verbose("Log","NetworkReceiver--------136------NETWORK_TYPE_CDMA->");
						break;
					case (TelephonyManager.NETWORK_TYPE_EDGE):
						Logger.verbose("Log","NetworkReceiver--------144------NETWORK_TYPE_EDGE->");
						networkType = 1;
						break;
					case (TelephonyManager.NETWORK_TYPE_EVDO_0):
						Logger.verbose("Log","NetworkReceiver--------160------NETWORK_TYPE_EVDO_0->");
						networkType = 1;
						break;
					case (TelephonyManager.NETWORK_TYPE_EVDO_A):
						Logger.verbose("Log","NetworkReceiver--------164------NETWORK_TYPE_EVDO_A->");
						networkType = 1;
						break;
					case (TelephonyManager.NETWORK_TYPE_GPRS):
						Logger.verbose("Log","NetworkReceiver--------132------NETWORK_TYPE_GPRS->");
						networkType = 0;
						break;
					case (TelephonyManager.NETWORK_TYPE_HSDPA):
						networkType = 1;
						Logger.verbose("Log","NetworkReceiver--------156------NETWORK_TYPE_HSDPA->");
						break;
					case (TelephonyManager.NETWORK_TYPE_HSPA):
						Logger.verbose("Log","NetworkReceiver--------172------NETWORK_TYPE_HSPA->");
						networkType = 1;
						break;
					case (TelephonyManager.NETWORK_TYPE_HSUPA):
						networkType = 1;
						Logger.verbose("Log","NetworkReceiver--------168------NETWORK_TYPE_HSUPA->");
						break;
					case (TelephonyManager.NETWORK_TYPE_IDEN):
						networkType = 0;
						Logger.verbose("Log","NetworkReceiver--------140------NETWORK_TYPE_IDEN->");
						break;
					case (TelephonyManager.NETWORK_TYPE_1xRTT):
						networkType = 1;
						Logger.verbose("Log","NetworkReceiver--------148------NETWORK_TYPE_1xRTT->");
						break;
					default:
						networkType = 0;
						break;
					}
				}
				Logger.verbose("统计","当前网络类型------55----->"+networkType);
			}else {
				//断开网络
				Logger.verbose("统计","NetworkReceiver----------68----"
						+"当前网络不可用-在数据库存储断网的时间-->");
				// The saved time becomes the start of the record written on reconnect. networkType
				// keeps this instance's previous value here, which is 0 on a fresh instance.
				StatisticsStore.saveDisconnectTime(context,StatisticsStore.formatTime(System.currentTimeMillis()));
			}
			int dbtype = StatisticsStore.getNetworkType(context);
			// Seeds the stored type only when none is stored; later changes are saved only in the
			// reconnect branch.
			if(dbtype == StatisticsStore.NETWORK_TYPE_UNSET){
				StatisticsStore.saveNetworkType(context,networkType);
			}
			
			// The first broadcast only records the flags, so it never disconnects or reconnects.
			if (lastConnectionState == null) {
				lastConnectionState = new boolean[] { mconnected, wconnected };
			} else {
				// wifi断开，且移动网络也断开或之前wifi是连接的
				boolean disconneted = false;
				// Counts as a loss when Wi-Fi is down and mobile is down too or Wi-Fi was up last
				// time. Example: last [true, true], now [true, false] is a loss. The flags are
				// saved as [true, false], so the flip check below finds nothing and this broadcast
				// does not reconnect.
				if (!wconnected) {
					if (!mconnected || wconnected != lastConnectionState[1])
						disconneted = true;
				}
				//发送网络不可用
				if (disconneted) {
					Logger.debug("Log", "网络断开--------------------------->");
					Consts.DISCONNECT_NETWORK_STATE = true;
					statsPending = false;
					Logger.info("Service", "[PushService] 网络异常，请检查网络状态...");
					// IS_SEND_PUSH allows one disconnect notice and blocks more while it stays
					// true.
					if (!Consts.IS_SEND_PUSH) {
						Consts.IS_SEND_PUSH = true;
						pushClient.notifyPushDisconnected(Tool.getMetaDataByKey(
								pushClient.getService(), "appkey"));
					}
					// The new flags are saved before the flip check runs, so that check compares
					// against the post-loss state.
					PushSessionCleaner.clear();
					lastConnectionState = new boolean[] { mconnected,
							wconnected };
					pushClient.disconnect();
				}

				boolean reconnet = false;
				if (mconnected || wconnected) {
					// A reconnect needs one or both of the two states to flip, e.g. [false,false]
					// to [true,true]; the flipped states are saved.
					boolean wf = (wconnected ^ lastConnectionState[1]);
					boolean mf = (mconnected ^ lastConnectionState[0]);
					if (wf && !mf) {
						lastConnectionState[1] = wconnected;
						reconnet = true;
					}
					// Example: last [false, false], now [true, false] flips only mobile, so slot 0
					// becomes true and a reconnect follows.
					if (mf && !wf) {
						lastConnectionState[0] = mconnected;
						reconnet = true;
					}
					// Example: last [true, false], now [false, true] flips both, so the whole
					// array is replaced and a reconnect follows.
					if (mf && wf) {
						lastConnectionState = new boolean[] { mconnected, wconnected };
						reconnet = true;
					}
				}

				//网络重新连接，重新链接
				if (reconnet && pushClient != null) {
					Logger.info("Service", "[PushService] 网络连接了...");
					Logger.debug("Log", "网络连接------------------>");
					 Consts.DISCONNECT_NETWORK_STATE = false;
					 //如果是wifi网络或者移动网络。
					 if (wconnected || mconnected) {
						 
						 // A failure while writing statistics is swallowed here so the upload
						 // check and reconnect below still run.
						 try {
								int dbtype1 = StatisticsStore.getNetworkType(context);
								// With no stored type, the current one is stored and no record is
								// written.
								if(dbtype1 == StatisticsStore.NETWORK_TYPE_UNSET){
									Logger.verbose("统计", "NetWorkReceiver-------------59-------"
											+ "数据库存储的网络类型为  3--"
											+ "存储当前的网络类型->");
									StatisticsStore.saveNetworkType(context,
											networkType);
								}else{
									// A changed type records code "6" with the new type, the span
									// from the saved disconnect time to now, and the old type,
									// then stores the new type. statsPending stays true until the
									// next loss clears it, which holds back the "1" record on
									// later same-type reconnects.
									if (networkType != dbtype1) {
										Logger.verbose("统计", "NetworkRecevier-------64----"
												+ "当前网络类型改变了，和数据库的不同-----"
												+ "需要统计-->");
										statsPending = true;
										String bdate = StatisticsStore.getDisconnectTime(context);
										String edate = StatisticsStore.formatTime(System
												.currentTimeMillis());
										String oldstate = StatisticsStore.getNetworkType(context)+"";
										String value = StatisticsStore.buildRecord(
												"6", "13", networkType+"", bdate, edate,oldstate);
										Logger.verbose("统计",
												"NetworkReceiver----------76--"
														+ "当前网络类型改变，需要统计的数据-->"
														+ value);
										StatisticsStore.addRecord(value);
										//只有在改变数据之后在更新
										StatisticsStore.saveNetworkType(context, networkType);
									}else if (!statsPending) {
										Logger.verbose("统计", "NetwrokReceiver--79---"
												+ "当前网络类型没有改变------"
												+ "需要统计之前的断网----->");
										String bdate = StatisticsStore.getDisconnectTime(context);
										String edate = StatisticsStore.formatTime(System
												.currentTimeMillis());
										String value = StatisticsStore.buildRecord(
												"1", "13", StatisticsStore.getNetworkType(context)+"", bdate, edate);
										Logger.verbose("统计",
												"NetworkReceiver---------85------"
														+ "网络类型没有改变，统计数据时---->"
														+ value);
										StatisticsStore.addRecord(value);
									}

								}
							}catch (Exception e) {
								
							}
					}
					
					// The in-progress flag is set before startPing, so a later broadcast does not
					// start a second upload.
					if(StatisticsStore.isUploadDue(context)){
						if(!Consts.IS_UPLOAD_COUNT_STATE){
							Logger.verbose("统计","PushClient-----------566----"
									+"可以上传统计数据--->");
							Consts.IS_UPLOAD_COUNT_STATE = true;
							pushClient.startPing();
						}else{
							Logger.verbose("统计","PushClient-------570---"
									+"统计数据正在上传-->");
						}
					}
					//需要重置参数
					StatisticsStore.resetState(context,null, null);
					Logger.debug("Log", "NetworkReceiver--------117--发起重连-->");
					pushClient.reconnect(true);
				} else if(pushClient == null) {
					// 网络监听中出现连接对象为null的时候
					Logger.debug("Log",
							"网络监听中出现连接对象为null，重新连接服务----------------->");
					Intent service = new Intent(context, PushService.class);
					Bundle bundle = new Bundle();
					bundle.putString("action", "ACTION_RESTART");
					service.putExtras(bundle);
					context.startService(service);
				}
			}
		} else {
			//pad版监听网络状态
			Logger.verbose("Log",
					"NetworkReceiver------------77----pad版网络监听---->");
					// Only Wi-Fi is checked here; unlike the mobile path, the first broadcast
					// seeds the flag and still goes on to check for loss and reconnect.
					boolean wconnected = false;

					if (wifiNetInfo.getState() == NetworkInfo.State.CONNECTED) {
						wconnected = true;
					}
					if (lastPadConnectionState == null) {
						lastPadConnectionState = new boolean[] { wconnected };
					}

					boolean disconneted = false;
					// Every broadcast with Wi-Fi down counts as a loss, even if the last one did
					// too, so the notice guard and disconnect run each time.
					if (!wconnected)
						disconneted = true;

					if (disconneted) {
						Logger.debug("Log", "网络断开--------------------------->");
						Logger.info("Service", "[PushService] 网络异常，请检查网络状态...");
						if (!Consts.IS_SEND_PUSH) {
							Consts.IS_SEND_PUSH = true;
							pushClient.notifyPushDisconnected(Tool.getMetaDataByKey(
									pushClient.getService(), "appkey"));
						}
						PushSessionCleaner.clear();
						lastPadConnectionState = new boolean[] { false };
						pushClient.disconnect();
					}

					boolean reconnet = false;
					if (wconnected) {
						// Example: saved [false] with Wi-Fi now up flips the flag to true and
						// reconnects. A first broadcast with Wi-Fi up seeds [true], finds no flip
						// and does not reconnect.
						boolean wf = (wconnected ^ lastPadConnectionState[0]);
						if (wf) {
							lastPadConnectionState[0] = wconnected;
							reconnet = true;
						}
					}

					// This path writes no statistics before reconnecting.
					if (reconnet) {
						Logger.info("Service", "[PushService] 网络连接了...");
						Logger.debug("Log", "网络连接------------------>");
						StatisticsStore.resetState(context,null, null);
						pushClient.reconnect(true);
					} else if (pushClient == null) {
						// 网络监听中出现连接对象为null的时候
						Logger.debug("Log",
								"网络监听中出现连接对象为null，重新连接服务----------------->");
						Intent service = new Intent(context, PushService.class);
						Bundle bundle = new Bundle();
						bundle.putString("action", "ACTION_RESTART");
						service.putExtras(bundle);
						context.startService(service);
					}

				}

			
		}
		catch (Exception e) {
		}
	}

}
