/*
 * onCreate creates the PushClient and the NetworkReceiver and schedules the check alarm. Each
 * start command asks the client to reconnect. onDestroy unregisters the receiver, closes the
 * client and clears the static reference.
 */
package com.syvodor.push.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.SystemClock;

import com.syvodor.push.receiver.CheckConnectRecevier;
import com.syvodor.push.receiver.NetworkReceiver;
import com.syvodor.push.tool.Logger;
import com.syvodor.push.tool.PushClient;

/**
 * Holds the push connection while it runs: its PushClient, a NetworkReceiver following the
 * network, and a repeating alarm ("repeating" to CheckConnectRecevier) that checks the connection
 * and brings the service back when it has stopped.
 */
public class PushService extends Service {
	/**
	 * Static so that receivers can reach it; it is null before onCreate and after onDestroy.
	 */
	public static PushClient pushClient;
	static final long REPEAT_MILLIS = 5 * 60 * 1000L;
	private NetworkReceiver networkReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		pushClient = new PushClient(this);
		networkReceiver = new NetworkReceiver(pushClient);
		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		Intent repeating = new Intent("repeating");
		repeating.setClass(this, CheckConnectRecevier.class);
		// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so a
		// second onCreate replaces the alarm instead of adding one.
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, repeating,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// The first check comes five minutes after creation, then roughly every five minutes after
		// that, waking the device if needed.
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + REPEAT_MILLIS, REPEAT_MILLIS, pi);
	}

	/**
	 * Connects; extra action "ACTION_RESTART" drops the current connection first.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart by the system delivers a null intent, which counts as a plain start.
		boolean restart = intent != null && "ACTION_RESTART".equals(intent.getStringExtra("action"));
		Logger.debug("Service", "[PushService] start, restart=" + restart);
		pushClient.reconnect(restart);
		// START_STICKY asks the system to recreate the service after it has been killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(networkReceiver);
		pushClient.close();
		pushClient = null;
		super.onDestroy();
	}
}
