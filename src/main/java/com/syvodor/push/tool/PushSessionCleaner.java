/*
 * Passes on to the push client's clearSession, and does nothing while PushService has no client.
 */
package com.syvodor.push.tool;

import com.syvodor.push.service.PushService;

/**
 * Drops the push session when the network goes: the login and the requests waiting for it.
 */
public class PushSessionCleaner {

	public static void clear() {
		PushClient client = PushService.pushClient;
		if (client != null) {
			client.clearSession();
		}
	}
}
