/*
 * Runs one connection check on its own thread. It either notifies the apps, pings or reconnects,
 * depending on the network state that the receiver's helpers report.
 */
package com.syvodor.push.receiver;

import android.content.Context;

import com.syvodor.push.tool.Logger;

/**
 * The repeating check: with a network, connects when the connection is down (on 2G only pings,
 * which keeps the mobile network's mapping alive and connects if needed); without one, tells every
 * app that push is disconnected.
 */
public class ReconnectThread extends Thread {
	private final CheckConnectRecevier receiver;

	public ReconnectThread(CheckConnectRecevier receiver) {
		this.receiver = receiver;
	}

	@Override
	public void run() {
		// The push client's service serves as the Context for the network checks.
		Context context = receiver.pushClient.getService();
		if (!CheckConnectRecevier.isNetworkAvailable(context)) {
			Logger.debug("Log", "ReconnectThread: no network");
			CheckConnectRecevier.notifyAllApps(receiver);
		} else if (CheckConnectRecevier.is2gNetwork(receiver, context)) {
			receiver.pushClient.startPing();
		} else {
			// Passing false keeps an existing logged-in connection; only a connection that is down
			// is redialled.
			receiver.pushClient.reconnect(false);
		}
	}
}
