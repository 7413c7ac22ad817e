/*
 * Keeps one shared PushManager that holds the notification-display setting and registers apps with
 * the push service. connect reads the app key from meta-data, stores it in the Consts.PNBean key
 * map, and records in the service-data file which app the service runs in for that key. It then
 * starts PushService or calls start on the client PushService already holds. setTags and bindAlias
 * pass straight to that client and have no effect while there is none.
 */
package com.syvodor.push.tool;

import android.content.Context;
import android.content.Intent;

import com.syvodor.push.service.PushService;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What an app calls on the push service. Results come back as broadcasts with the action
 * Consts.getACTION_RECEIVER_KEY(context).
 */
public class PushManager {
	static final String SERVICE_DATA = "serviceData.temp";
	static final String MAIN_APP = "ismain";

	private static PushManager instance;

	/**
	 * volatile, so a value set on one thread is seen by isShowNotification on another.
	 */
	private volatile boolean showNotification = true;

	/**
	 * Synchronized so that two threads calling at the same moment can't each create an instance.
	 */
	public static synchronized PushManager getInstance() {
		if (instance == null) {
			instance = new PushManager();
		}
		return instance;
	}

	public void setLogDisplay(boolean show) {
		Consts.IS_SHOW_LOG = show;
	}

	/**
	 * Whether notification messages are also shown in the status bar.
	 */
	public void isShowNotificationMessage(boolean show) {
		showNotification = show;
	}

	boolean isShowNotification() {
		return showNotification;
	}

	/**
	 * Registers the app (its meta-data "appkey") with the push service, and starts the service or
	 * its connection if they are not running. isMainApp: the service runs in this app.
	 */
	public void connect(Context context, boolean isMainApp) throws JSONException {
		String appKey = Tool.getMetaDataByKey(context, "appkey");
		// Without an app key, connect throws before it changes any state or file.
		if (appKey == null) {
			throw new IllegalStateException("no appkey meta-data");
		}
		if (Consts.PNBean == null) {
			Consts.PNBean = new Consts.PNBean();
		}
		Consts.PNBean.getAppKeyMap().put(context.getPackageName(), appKey);

		TempFile file = new TempFile(context, SERVICE_DATA);
		String content = file.read();
		// A missing or empty file starts an empty JSON object, but malformed content makes the
		// JSONObject constructor throw JSONException out of connect.
		JSONObject apps = content == null || content.length() == 0 ? new JSONObject()
				: new JSONObject(content);
		// Each key maps to "ismain" when the service runs in this app, otherwise to the caller's
		// package, e.g. {"k1":"ismain","k2":"com.example.b"}.
		String value = isMainApp ? MAIN_APP : context.getPackageName();
		// The file is written only when the stored value differs, so repeated connects leave it
		// untouched.
		if (!value.equals(apps.optString(appKey))) {
			apps.put(appKey, value);
			file.write(apps.toString());
		}

		PushClient client = PushService.pushClient;
		if (client == null) {
			Context c = context.getApplicationContext();
			c.startService(new Intent(c, PushService.class));
		} else {
			client.start();
		}
	}

	public void setTags(Context context, List<String> tags) {
		// Nothing is queued: tags set before the service has a client are not applied later.
		PushClient client = PushService.pushClient;
		if (client != null) {
			client.setTags(tags);
		}
	}

	public void bindAlias(Context context, String alias) {
		PushClient client = PushService.pushClient;
		if (client != null) {
			client.setAlias(alias);
		}
	}
}
