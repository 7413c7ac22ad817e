/*
 * Checks the native library on a background thread. If the library loads, it schedules a one-shot
 * timer that starts PushService after the broadcast's delay.
 */
package com.syvodor.push.receiver;

import android.content.Context;
import android.content.Intent;

import com.syvodor.push.service.PushService;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Starts PushService, delayMillis after the broadcast, when the native transport loads.
 */
public class StartServiceThread extends Thread {
	private final AutoStartBroadcast broadcast;
	private final Context context;

	public StartServiceThread(AutoStartBroadcast broadcast, Context context) {
		this.broadcast = broadcast;
		// The application context is kept, so the receiver's short-lived context does not outlive
		// the broadcast.
		this.context = context.getApplicationContext();
	}

	@Override
	public void run() {
		if (!AutoStartBroadcast.checkNativeLibrary(broadcast, context)) {
			return;
		}
		final Timer timer = new Timer("StartPushService");
		broadcast.timer = timer;
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				context.startService(new Intent(context, PushService.class));
				// Cancelling after the single run ends the timer's thread.
				timer.cancel();
			}
		}, broadcast.delayMillis);
	}
}
