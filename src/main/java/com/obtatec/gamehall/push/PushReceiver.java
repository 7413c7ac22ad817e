/*
 * Handles broadcasts from the push SDK. Every broadcast first reconnects the push service, then
 * the intent action and the "key" extra pick a branch. Most branches only log the status they
 * carry. A successful login clears the retry flags, registers the IMEI as a tag and binds the
 * country as an alias. A failed tag or alias result resends that request at most once per login.
 * The flags are static, so their values outlive a single receiver instance.
 */
package com.obtatec.gamehall.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obtatec.gamehall.logic.statistic.StatisticUtils;
import com.syvodor.push.tool.Consts;
import com.syvodor.push.tool.PushManager;

import java.util.ArrayList;
import java.util.List;

public class PushReceiver extends BroadcastReceiver {
	
	/** Whether the alias, and the tags, have been sent again since the last login. */
	private static boolean sAliasRetried = false;
	private static boolean sTagsRetried = false;

	/**
	 * 接收消息
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// This runs before the action is checked, with SDK notification display and logging turned
		// off. Exceptions from the connect call are caught and printed, so handling continues.
		connectService(context);
		PushManager.getInstance().setLogDisplay(false);
		String action = intent.getAction();
		// Broadcasts with this receiver action carry a "key" extra naming the event and, in most
		// branches, a "value" extra with a status code or payload.
		if (Consts.getACTION_RECEIVER_KEY(context).equals(action)) {
			Bundle bundle = intent.getExtras();
			String action_key = bundle.getString("key");
			// 判断是否握手信息
			if ("MESSAGE_KEY_CONNECT".equals(action_key)) {// 握手信息
				// The code logs 1 as a connect success and 0 as a failure, and ignores any other
				// value.
				int status = bundle.getInt("value");
				switch (status) {
				case 1:
					Log.w("Log", "连接成功");
					break;
				case 0:
					Log.w("Log", "连接失败");
					break;
				default:
					break;
				}
			} else if ("MESSAGE_KEY_LOGIN".equals(action_key)) {
				int status = bundle.getInt("value");
				switch (status) {
				case 1:
					Log.w("Log", "登陆成功");
					// Clearing both flags here gives each new login one fresh retry for the tag
					// request and one for the alias request.
					sAliasRetried = false;
					sTagsRetried = false;
        	/*
        	 * 设置标签
        	 */
        	setLabel(context);
        	
        	/*
        	 * 绑定别名
        	 */
        setName(context);
					break;
				case 0:
					Log.w("Log", "登陆失败");
					break;
				default:
					break;
				}
			} else if ("MESSAGE_KEY_SETALIAS".equals(action_key)){
				Log.e("Log", "接收到别名设置成功");
				int status = bundle.getInt("value");
				switch (status) {
				case 1:
					Log.d("Log", "别名设置成功");
					break;
				case 0:
					Log.d("Log", "别名设置失败");
					// A failed alias result sends the request once more; a further failure waits
					// for the next login.
					if (!sAliasRetried) {
						sAliasRetried = true;
						setName(context);
					}
					break;
				default:
					break;
				}
				
			}
			else if ("MESSAGE_KEY_SETTAGS".equals(action_key)) {
				Log.e("Log", "接收到标签设置成功");
				int status = bundle.getInt("value");
				switch (status) {
				case 1:
					Log.d("Log", "标签设置成功");
					break;
				case 0:
					Log.d("Log", "标签设置失败");
					// A failed tag result sends the tags once more; a further failure waits for
					// the next login.
					if (!sTagsRetried) {
						sTagsRetried = true;
						setLabel(context);
					}
					break;
				default:
					break;
				}
			} 
			else if ("MESSAGE_KEY_CUSTOM".equals(action_key)) {// 自定义消息
				// The custom message arrives as a string in "value" and is only logged.
				String custom_msg = bundle.getString("value");
				Log.w("Log", "推送自定义消息: " + custom_msg);
			} else if (Consts.MESSAGE_KEY_NOTIFICATION
					.equals(action_key)) {// 通知消息
				String title = bundle.getString(Consts.NOTIFICATION_TITLE);
				String content = bundle.getString(Consts.NOTIFICATION_CONTENT);

				Log.d("Log", "通知标题：" + title);
				Log.d("Log", "通知内容：" + content);
			} else if ("MESSAGE_KEY_PUSHSTATECHANGED"
					.equals(action_key)) {
				// In this branch 1 is logged as connected and 2 as disconnected, unlike the 1/0
				// codes used by the other status events.
				int status = bundle.getInt("value");
				switch (status) {
				case 1:
					Log.d("Log", "推送服务已经连接------------------>");
					break;
				case 2:        					
					Log.e("Log", "推送服务已经断开------------");
					break;
				default:
					break;
				}
			}else if("ACTION_RECEIVER_VERSION".equals(action_key)){
				// The logged meanings are 10000 for the latest push version, 10001 for an older
				// usable one and 10002 for an older unusable one. Other codes are ignored.
				int status = bundle.getInt("value");
				switch (status) {
				case 10000:
					Log.e("Log", "PushTestActivity--------------------------推送版本是最新版本------>");
					break;
				case 10001:
					Log.e("Log", "PushTestActivity--------------------------推送版本是老版本，可用------>");
					break;
				case 10002:
					Log.e("Log", "PushTestActivity--------------------------推送版本是老版本，不可用------>");
					break;
				default:
					break;
				}
			}else if(Consts.MESSAGE_BACK_FLAG.equals(action_key)){
				String messageId = bundle.getString("value");
				Log.w("Log", "消息ID是--------------->" + messageId);
			}else if("CLIENT_DEVICE_ID".equals(action_key)){
				String device_id = bundle.getString("value");
				Log.d("Log", "设备唯一标识------------->" + device_id);
			}
		} else if (Consts.ACTION_NOTIFICATION_OPENED.equals(action)){
			Log.d("Log", "用户点击了通知");
		} else if ("com.zypush.android.intent.LBS_PUSH".equals(action)){
			Log.d("Log", "PushReceiver-------需要上传经纬度信息------->");
		}
	}

	private void connectService(Context context) {
		Log.i("Log", "connectService----------");
		try {
			PushManager.getInstance().isShowNotificationMessage(false);
			PushManager.getInstance().connect(context, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The tag list holds one entry, the IMEI. When getIMEI returns null, setTags is not called at
	 * all.
	 */
	private void setLabel(Context context){
		
		List<String> tags = new ArrayList<String>();
		if(StatisticUtils.getIMEI(context) != null){
		
			tags.add(StatisticUtils.getIMEI(context));
			
			PushManager.getInstance().setTags(context, tags);
			Log.i("Log", "设置标签------------>");
		}
	}
	/**
	 * Called both after a successful login and on the single alias retry; each call binds whatever
	 * getCountry returns at that moment.
	 */
	private void setName(Context context){
		
		/*
		 * 绑定别名
		 */
		PushManager.getInstance().bindAlias(context, StatisticUtils.getCountry(context));
		Log.i("Log", "设置别名------------>");
	}
}
