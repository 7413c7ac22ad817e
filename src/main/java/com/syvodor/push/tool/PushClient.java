/*
 * Runs the push connection on one worker thread, created on demand. work loops over session, and
 * each session opens a Client and does the HELLO/LOGIN handshake. It then polls every POLL_MILLIS
 * for server lines while sending queued requests, pinging and uploading statistics. Other threads
 * steer the worker only through fields guarded by lock: hold stops new sessions, wake skips the
 * retry pause, and pingNow asks for an immediate ping. They can also shut down the live link.
 * close is final, because running never becomes true again.
 */
package com.syvodor.push.tool;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obtatec.gamehall.common.utils.GNReadPropertyFile;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The push service's connection to the push server (settings push.host, push.port), run by one
 * worker thread: handshake, login with the app key, tags and alias, pings, messages. Results go to
 * the apps as broadcasts (extras "key" and "value").
 * 
 * Lines sent: HELLO version, LOGIN appKey deviceId|-, TAGS t1,t2, ALIAS a, PING, ACK id,
 * STATS r1 r2. Lines received: HELLO status, LOGIN OK deviceId 0|1 (uploads allowed), LOGIN FAIL,
 * TAGS OK|FAIL, ALIAS OK|FAIL, PONG, MSG id CUSTOM text, MSG id NOTICE title content, LBS,
 * STATS OK. Texts are URL-encoded.
 */
public class PushClient {
	private static final String TAG = "PushClient";
	/**
	 * Sent in the HELLO line.
	 */
	static final String SDK_VERSION = "1";
	/** Handshake status: this version is the latest, an older usable one, an older unusable one. */
	static final int VERSION_LATEST = 10000;
	/**
	 * A HELLO with this status, or with an unparsable one, makes handle hold connections and end
	 * the session.
	 */
	static final int VERSION_OLD_UNUSABLE = 10002;
	private static final int CONNECT_TIMEOUT_MILLIS = 10000;
	/**
	 * How long each readLine waits, so queued requests and pings are acted on within about this
	 * time.
	 */
	private static final int POLL_MILLIS = 200;
	static final long PING_INTERVAL_MILLIS = 60 * 1000L;
	/**
	 * Also bounds the handshake: no login within this time after connecting ends the session.
	 */
	static final long PONG_TIMEOUT_MILLIS = 20 * 1000L;
	static final long RETRY_MILLIS = 10 * 1000L;
	private static final String PREFS = "push_client";
	/**
	 * Saved after each login; "-" is sent when none is stored yet.
	 */
	private static final String KEY_DEVICE_ID = "device_id";
	private static final String CHARSET = "UTF-8";

	private final Service service;
	/**
	 * Guards worker, link, running, wake, hold, pingNow and outgoing. Waiting and notifying on it
	 * is how the worker is steered.
	 */
	private final Object lock = new Object();
	/**
	 * Null when no worker thread is running; only then does startWorker make one.
	 */
	private Thread worker;
	/**
	 * Set only while a session's connection is open, so other threads can shut it down.
	 */
	private Client link;
	/**
	 * Cleared by close and never set again.
	 */
	private boolean running = true;
	/** A connection is wanted now, without waiting for the retry delay. */
	private boolean wake;
	/** No connection until reconnect is called (network down, or the server refused us). */
	private boolean hold;
	private boolean pingNow;
	/**
	 * The worker writes this outside the lock, so volatile keeps other threads' reads current.
	 */
	private volatile boolean loggedIn;
	/** Requests waiting for the login. */
	private final List<String> outgoing = new ArrayList<String>();
	/** Records of the statistics upload under way. */
	private List<String> uploading;
	/**
	 * Grows with each notification, giving each one its own id and its own PendingIntent.
	 */
	private int notificationId;

	public PushClient(Service service) {
		this.service = service;
	}

	public Context getService() {
		return service;
	}

	/**
	 * Starts the connection if it isn't running; does not hurry a connection that is waiting.
	 */
	public void start() {
		synchronized (lock) {
			startWorker();
		}
	}

	/**
	 * Connects now. force: drop the current connection first; otherwise a logged-in connection is
	 * kept.
	 */
	public void reconnect(boolean force) {
		synchronized (lock) {
			if (!running) {
				return;
			}
			// Cleared even when the current connection is kept, so a later drop will reconnect.
			hold = false;
			if (loggedIn && !force) {
				return;
			}
			// shutdown makes the blocked readLine throw, which ends the session; wake then skips
			// the retry pause.
			if (force && link != null) {
				link.shutdown();
			}
			wake = true;
			// Wakes a worker that is waiting on hold or sitting in its retry pause.
			lock.notifyAll();
			startWorker();
		}
	}

	/**
	 * Drops the connection and makes no new one until reconnect.
	 */
	public void disconnect() {
		synchronized (lock) {
			// The worker finishes the session, then waits in work until reconnect clears hold.
			hold = true;
			if (link != null) {
				link.shutdown();
			}
		}
	}

	/**
	 * Pings the server now, with the waiting statistics when an upload was asked for
	 * (Consts.IS_UPLOAD_COUNT_STATE). Without a connection, the ping waits for the next login, which
	 * is hurried unless disconnect holds connections off.
	 */
	public void startPing() {
		synchronized (lock) {
			if (!running) {
				return;
			}
			// Only a logged-in session consumes this, so before login the ping waits.
			pingNow = true;
			if (!loggedIn && !hold) {
				wake = true;
				lock.notifyAll();
			}
			startWorker();
		}
	}

	/**
	 * Stops the client for good (the service is going).
	 */
	public void close() {
		synchronized (lock) {
			running = false;
			if (link != null) {
				link.shutdown();
			}
			// Wakes a waiting worker so it sees that running is false and exits.
			lock.notifyAll();
		}
	}

	void clearSession() {
		synchronized (lock) {
			loggedIn = false;
			// Queued tag and alias requests are discarded, not sent later.
			outgoing.clear();
		}
	}

	void setTags(List<String> tags) {
		StringBuilder sb = new StringBuilder("TAGS ");
		for (int i = 0; i < tags.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			// Each tag is URL-encoded, so ["a b", "c"] becomes "TAGS a+b,c" with no spaces inside
			// the list.
			sb.append(encode(tags.get(i)));
		}
		request(sb.toString());
	}

	void setAlias(String alias) {
		request("ALIAS " + encode(alias));
	}

	private void request(String line) {
		synchronized (lock) {
			// A logged-in session sends this at its next poll, in queue order.
			outgoing.add(line);
		}
	}

	/**
	 * Tells the app with this app key that the push connection is down.
	 */
	public void notifyPushDisconnected(String appKey) {
		String packageName = packageForAppKey(appKey);
		if (packageName != null) {
			Logger.debug(TAG, "notify disconnect to " + packageName);
			// Value 2 marks a disconnection; a login sends 1 under the same key.
			send(packageName, "MESSAGE_KEY_PUSHSTATECHANGED", 2);
		}
	}

	/**
	 * The app of an app key: this app, an app that connected in this process, or one recorded in
	 * serviceData.temp; null when unknown.
	 */
	private String packageForAppKey(String appKey) {
		if (appKey == null) {
			return null;
		}
		// Checked in this order: the app's own key, the keys registered in this process, then the
		// service data file.
		if (appKey.equals(ownAppKey())) {
			return service.getPackageName();
		}
		if (Consts.PNBean != null) {
			for (Map.Entry<String, String> e : Consts.PNBean.getAppKeyMap().entrySet()) {
				if (appKey.equals(e.getValue())) {
					return e.getKey();
				}
			}
		}
		String content = new TempFile(service, PushManager.SERVICE_DATA).read();
		if (content != null && content.length() > 0) {
			try {
				String value = new JSONObject(content).optString(appKey, null);
				// The file maps app keys to package names; a MAIN_APP value is treated as unknown.
				if (value != null && !PushManager.MAIN_APP.equals(value)) {
					return value;
				}
			} catch (JSONException e) {
				Logger.debug(TAG, "bad " + PushManager.SERVICE_DATA);
			}
		}
		return null;
	}

	private String ownAppKey() {
		return Tool.getMetaDataByKey(service, "appkey");
	}

	private void startWorker() {
		// Callers must hold lock; a worker that already exists is left alone.
		if (worker == null && running) {
			worker = new Thread(new Runnable() {
				@Override
				public void run() {
					work();
				}
			}, "PushClient");
			worker.start();
		}
	}

	private void work() {
		try {
			while (true) {
				synchronized (lock) {
					// While held, the worker sleeps until reconnect or close notifies it.
					while (running && hold) {
						lock.wait();
					}
					if (!running) {
						return;
					}
					// Cleared before the session starts, so a wake set during the session skips
					// the next retry pause.
					wake = false;
				}
				session();
				synchronized (lock) {
					if (!running) {
						return;
					}
					if (!wake && !hold) {
						// Returns early on notifyAll from reconnect, startPing or close.
						lock.wait(RETRY_MILLIS);
					}
				}
			}
		} catch (InterruptedException e) {
			Logger.debug(TAG, "worker interrupted");
		} finally {
			synchronized (lock) {
				worker = null;
			}
		}
	}

	/**
	 * One connection, from connect to its end.
	 */
	private void session() {
		String ownPackage = service.getPackageName();
		// Without the library no session can work. Connections are held until reconnect, and the
		// app is told the connect failed (MESSAGE_KEY_CONNECT 0).
		if (!Client.loadNativeLibrary()) {
			Logger.debug(TAG, "no native transport");
			send(ownPackage, "MESSAGE_KEY_CONNECT", 0);
			synchronized (lock) {
				hold = true;
			}
			return;
		}
		String host = GNReadPropertyFile.getPropertyUrl("push.host");
		int port;
		try {
			port = Integer.parseInt(GNReadPropertyFile.getPropertyUrl("push.port"));
		} catch (NumberFormatException e) {
			// A missing or unparsable port gives -1, which takes the failure branch.
			port = -1;
		}
		Client c = new Client();
		if (host == null || port < 0 || !c.open(host, port, CONNECT_TIMEOUT_MILLIS)) {
			Logger.info(TAG, "can't connect to " + host + ":" + port);
			// Unlike the cases above, hold stays false, so work retries after RETRY_MILLIS.
			send(ownPackage, "MESSAGE_KEY_CONNECT", 0);
			return;
		}
		synchronized (lock) {
			// close may have run while open was blocking; its shutdown could not reach this link,
			// because link was still null then.
			if (!running) {
				c.close();
				return;
			}
			link = c;
		}
		// Starts as the connection time, which begins both the handshake timeout and the first
		// ping interval.
		long lastPing = System.currentTimeMillis();
		// Zero means no ping is waiting for its PONG.
		long pongDue = 0;
		try {
			c.sendLine("HELLO " + SDK_VERSION);
			while (true) {
				// Returns null after POLL_MILLIS without a full line, so the loop still ticks
				// while the server is quiet.
				String line = c.readLine(POLL_MILLIS);
				if (line != null) {
					if (line.equals("PONG")) {
						pongDue = 0;
					} else if (!handle(c, line)) {
						break;
					}
				}
				if (!loggedIn) {
					if (System.currentTimeMillis() - lastPing > PONG_TIMEOUT_MILLIS) {
						Logger.info(TAG, "no answer to the handshake");
						break;
					}
					continue;
				}
				List<String> lines;
				boolean ping;
				synchronized (lock) {
					// The queue is copied and cleared under the lock, then sent outside it, so
					// callers never wait on the network.
					lines = new ArrayList<String>(outgoing);
					outgoing.clear();
					ping = pingNow;
					pingNow = false;
				}
				for (String l : lines) {
					c.sendLine(l);
				}
				long now = System.currentTimeMillis();
				// Example: with the last ping at 0 and now at 60000 ms, a ping goes out even if
				// none was asked for.
				if (ping || now - lastPing >= PING_INTERVAL_MILLIS) {
					lastPing = now;
					c.sendLine("PING");
					// An unanswered earlier ping keeps its deadline, so the timeout counts from
					// the oldest unanswered ping.
					if (pongDue == 0) {
						pongDue = now + PONG_TIMEOUT_MILLIS;
					}
					upload(c);
				}
				if (pongDue != 0 && now > pongDue) {
					Logger.info(TAG, "no answer to ping");
					break;
				}
			}
		} catch (IOException e) {
			Logger.debug(TAG, "connection ended: " + e.getMessage());
		} finally {
			boolean wasRunning;
			synchronized (lock) {
				// Cleared under the lock before closing, so a shutdown from another thread never
				// reaches a closed handle.
				link = null;
				wasRunning = running;
			}
			c.close();
			boolean wasLoggedIn = loggedIn;
			loggedIn = false;
			if (uploading != null) {
				// Records from an upload that got no STATS reply go back to the store for a later
				// attempt.
				StatisticsStore.restoreRecords(uploading);
				uploading = null;
				Consts.IS_UPLOAD_COUNT_STATE = false;
			}
			// one notice per outage: the next login clears IS_SEND_PUSH
			if (wasLoggedIn && wasRunning && !Consts.IS_SEND_PUSH) {
				// wasRunning keeps close() from producing a notice, and only a session that had
				// logged in counts as an outage.
				Consts.IS_SEND_PUSH = true;
				notifyPushDisconnected(ownAppKey());
			}
		}
	}

	/**
	 * Acts on one line from the server; false ends the connection.
	 */
	private boolean handle(Client c, String line) {
		String ownPackage = service.getPackageName();
		// Lines are split on single spaces, which is why message texts travel URL-encoded.
		String[] parts = line.split(" ");
		String cmd = parts[0];
		if (cmd.equals("HELLO") && parts.length > 1) {
			int status;
			try {
				status = Integer.parseInt(parts[1]);
			} catch (NumberFormatException e) {
				status = VERSION_OLD_UNUSABLE;
			}
			// The raw status goes to the app before any decision is made, for example
			// VERSION_LATEST.
			send(ownPackage, "ACTION_RECEIVER_VERSION", status);
			if (status == VERSION_OLD_UNUSABLE) {
				send(ownPackage, "MESSAGE_KEY_CONNECT", 0);
				synchronized (lock) {
					hold = true;
				}
				return false;
			}
			send(ownPackage, "MESSAGE_KEY_CONNECT", 1);
			// Reuses the device id from an earlier login, or "-" if there is none.
			String deviceId = prefs().getString(KEY_DEVICE_ID, "-");
			c.sendLine("LOGIN " + ownAppKey() + " " + deviceId);
		} else if (cmd.equals("LOGIN")) {
			// Needs four parts, e.g. "LOGIN OK abc 1", meaning device abc with uploads allowed.
			// Anything else counts as a refused login and holds connections.
			if (parts.length > 3 && parts[1].equals("OK")) {
				String deviceId = parts[2];
				prefs().edit().putString(KEY_DEVICE_ID, deviceId).commit();
				StatisticsStore.saveFlag(service, StatisticsStore.FLAG_UPLOAD, "1".equals(parts[3]));
				loggedIn = true;
				// Re-arms the disconnect notice, which is sent once per outage.
				Consts.IS_SEND_PUSH = false;
				Logger.info(TAG, "logged in as " + deviceId);
				send(ownPackage, "CLIENT_DEVICE_ID", deviceId);
				send(ownPackage, "MESSAGE_KEY_LOGIN", 1);
				send(ownPackage, "MESSAGE_KEY_PUSHSTATECHANGED", 1);
			} else {
				send(ownPackage, "MESSAGE_KEY_LOGIN", 0);
				synchronized (lock) {
					hold = true;
				}
				return false;
			}
		} else if (cmd.equals("TAGS") && parts.length > 1) {
			send(ownPackage, "MESSAGE_KEY_SETTAGS", parts[1].equals("OK") ? 1 : 0);
		} else if (cmd.equals("ALIAS") && parts.length > 1) {
			send(ownPackage, "MESSAGE_KEY_SETALIAS", parts[1].equals("OK") ? 1 : 0);
		} else if (cmd.equals("MSG") && parts.length > 3) {
			String id = parts[1];
			// Acknowledged before delivery. A MSG with an unknown type, or a NOTICE missing its
			// content, is acknowledged and then dropped.
			c.sendLine("ACK " + id);
			send(ownPackage, Consts.MESSAGE_BACK_FLAG, id);
			if (parts[2].equals("CUSTOM")) {
				send(ownPackage, "MESSAGE_KEY_CUSTOM", decode(parts[3]));
			} else if (parts[2].equals("NOTICE") && parts.length > 4) {
				notification(ownPackage, decode(parts[3]), decode(parts[4]));
			}
		} else if (cmd.equals("LBS")) {
			Intent intent = new Intent(Consts.ACTION_LBS_PUSH);
			intent.setPackage(ownPackage);
			service.sendBroadcast(intent);
		} else if (cmd.equals("STATS")) {
			// Only an upload that this session started records the upload time.
			if (uploading != null) {
				StatisticsStore.saveUploadTime(service, System.currentTimeMillis());
				uploading = null;
			}
			Consts.IS_UPLOAD_COUNT_STATE = false;
		}
		return true;
	}

	/**
	 * Sends the waiting statistics records when an upload was asked for and the server allows it.
	 */
	private void upload(Client c) {
		// Nothing to do unless an upload was asked for and none is already waiting for STATS.
		if (!Consts.IS_UPLOAD_COUNT_STATE || uploading != null) {
			return;
		}
		if (!StatisticsStore.getFlag(service, StatisticsStore.FLAG_UPLOAD)) {
			// If the server disallowed uploads at login, the request is dropped.
			Consts.IS_UPLOAD_COUNT_STATE = false;
			return;
		}
		// The records are taken out of the store, and session's finally puts them back if no STATS
		// answer arrives. Records "a" and "b c" are sent as "STATS a b+c".
		uploading = StatisticsStore.takeRecords();
		StringBuilder sb = new StringBuilder("STATS");
		for (String record : uploading) {
			sb.append(' ').append(encode(record));
		}
		c.sendLine(sb.toString());
	}

	private void notification(String packageName, String title, String content) {
		// The app always gets the broadcast; whether a system notification is also shown depends
		// on PushManager's setting.
		Intent intent = new Intent(Consts.getACTION_RECEIVER_KEY(packageName));
		intent.setPackage(packageName);
		intent.putExtra("key", Consts.MESSAGE_KEY_NOTIFICATION);
		intent.putExtra(Consts.NOTIFICATION_TITLE, title);
		intent.putExtra(Consts.NOTIFICATION_CONTENT, content);
		service.sendBroadcast(intent);
		if (!PushManager.getInstance().isShowNotification()) {
			return;
		}
		Intent opened = new Intent(Consts.ACTION_NOTIFICATION_OPENED);
		opened.setPackage(packageName);
		// The id is also the request code, so FLAG_UPDATE_CURRENT doesn't merge the PendingIntents
		// of different notifications.
		int id = ++notificationId;
		PendingIntent pi = PendingIntent.getBroadcast(service, id, opened,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification n = new Notification.Builder(service)
				.setSmallIcon(service.getApplicationInfo().icon).setContentTitle(title)
				.setContentText(content).setContentIntent(pi).setAutoCancel(true).getNotification();
		NotificationManager nm = (NotificationManager) service
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(TAG, id, n);
	}

	private void send(String packageName, String key, int value) {
		// The action is the target package plus ".push.RECEIVER", and setPackage limits delivery
		// to that package.
		Intent intent = new Intent(Consts.getACTION_RECEIVER_KEY(packageName));
		intent.setPackage(packageName);
		intent.putExtra("key", key);
		intent.putExtra("value", value);
		service.sendBroadcast(intent);
	}

	private void send(String packageName, String key, String value) {
		Intent intent = new Intent(Consts.getACTION_RECEIVER_KEY(packageName));
		intent.setPackage(packageName);
		intent.putExtra("key", key);
		intent.putExtra("value", value);
		service.sendBroadcast(intent);
	}

	private SharedPreferences prefs() {
		return service.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static String encode(String text) {
		try {
			// Null is encoded as an empty string.
			return URLEncoder.encode(text == null ? "" : text, CHARSET);
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, CHARSET);
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}
}
