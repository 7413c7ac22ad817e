/*
 * Follows the push client from the start broadcast to a login at PushServer, message delivery,
 * connectivity changes and the repeating alarm. Robolectric does not run a service that the app
 * asks for, so runStartedService takes the next started-service intent and builds PushService from
 * it. setUp resets the static state in Consts and NetworkReceiver. tearDown destroys the service
 * and waits until no device is online, so the next test's online() cannot find a leftover login.
 * The client works on other threads and over the network, so assertions go through waitFor, which
 * idles the main looper and polls until a deadline.
 */
package com.syvodor.push.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.obtatec.gamehall.common.utils.GNReadPropertyFile;
import com.syvodor.push.receiver.NetworkReceiver;
import com.syvodor.push.tool.Consts;
import com.syvodor.push.tool.PushClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.server.PushServer;

/**
 * The push client from the app's start broadcast to the push stand-in and back to PushReceiver.
 * The test plays the system's part: it starts the services the app asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
	/**
	 * The server's device must report exactly this app key, and online() searches under it.
	 */
	private static final String APP_KEY = "gamehall-push-appkey";
	/**
	 * Set as the device id below, this becomes the login tag by which online() recognises this
	 * device.
	 */
	private static final String IMEI = "356938035643809";
	/** Mobile country code 262: the alias is "Germany" (assets/area.properties). */
	private static final String IMSI = "262011234567890";
	private static final String COUNTRY = "Germany";

	private Application app;
	private ServiceController<PushService> service;

	@Before
	public void setUp() throws Exception {
		PushServer.start();
		app = RuntimeEnvironment.getApplication();
		// Granted so that the app can read the ids set below.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId(IMEI);
		shadowOf(tm).setSubscriberId(IMSI);
		// the SDK's and NetworkReceiver's state lives in statics, which outlast a test
		Consts.IS_SEND_PUSH = false;
		Consts.DISCONNECT_NETWORK_STATE = false;
		Consts.IS_UPLOAD_COUNT_STATE = false;
		Consts.PNBean = null;
		// These static fields remember earlier connectivity state. If they were left over, the
		// "first change only records" step in networkChangeDisconnectsAndReconnects would behave
		// differently.
		for (String name : new String[] { "lastConnectionState", "lastPadConnectionState" }) {
			Field f = NetworkReceiver.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		// Each test starts on a connected Wi-Fi network, with mobile down.
		setNetwork(true);
	}

	@After
	public void tearDown() {
		// service is set only by runStartedService, so a test that never started push skips
		// destroy.
		if (service != null && PushService.pushClient != null) {
			service.destroy();
		}
		// The result is ignored: at worst the wait ends after 10 seconds.
		waitFor(() -> online() == null, 10000);
	}

	@Test
	public void startBroadcastLogsInWithImeiTagAndCountryAlias() {
		startPush();
		PushServer.Device device = online();
		assertEquals(APP_KEY, device.appKey);
		assertTrue(device.tags.contains(IMEI));
		assertEquals(COUNTRY, device.alias);
		// Matches one exact message that was logged under the tag "Log".
		assertTrue(logged("登陆成功"));
	}

	@Test
	public void messageQueuedForAliasReachesPushReceiver() throws Exception {
		startPush();
		// nanoTime makes the text unique, so only this delivery's log line can match.
		String text = "sale today " + System.nanoTime();
		// PushServer routes the message by alias, so it reaches every device logged in as the
		// country alias.
		queue("alias=" + COUNTRY + "&message=" + URLEncoder.encode(text, "UTF-8"));
		assertTrue(waitFor(() -> logged("推送自定义消息: " + text), 10000));
	}

	@Test
	public void networkChangeDisconnectsAndReconnects() {
		startPush();
		sendConnectivityChange(); // the first change only records the state
		// The reconnect must raise this count by exactly one; if it was 1, the wait below looks
		// for 2.
		int logins = online().logins;

		setNetwork(false);
		sendConnectivityChange();
		assertTrue(waitFor(() -> online() == null && logged("推送服务已经断开------------"), 10000));

		setNetwork(true);
		sendConnectivityChange();
		assertTrue(waitFor(() -> online() != null && online().logins == logins + 1, 10000));
		// the outage, on Wi-Fi (type 2) as before it, is uploaded with the ping after the login
		assertTrue(waitFor(() -> PushServer.statistics().stream().anyMatch(r -> r.startsWith("1|13|2|")), 10000));
	}

	@Test
	public void wifiAndMobileComingBackInOneChangeReconnect() {
		final boolean[] reconnected = { false };
		// PushService is only built, not created. The overridden reconnect records the call
		// instead of reaching the network.
		NetworkReceiver receiver = new NetworkReceiver(new PushClient(Robolectric.buildService(PushService.class).get()) {
			@Override
			public void reconnect(boolean force) {
				reconnected[0] = true;
			}
		});
		setNetwork(false);
		receiver.onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // records both down
		setNetwork(true);
		// Mobile comes back in the same change as Wi-Fi.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		receiver.onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The check needs no wait, so reconnect must be called within onReceive itself.
		assertTrue(reconnected[0]);
	}

	@Test
	public void repeatingWithoutNetworkTellsTheAppPushIsDown() {
		startPush();
		setNetwork(false);
		// The alarm fires with no network, so the service reports the loss instead of logging in.
		fireRepeatingAlarm();
		assertTrue(waitFor(() -> logged("推送服务已经断开------------"), 10000));
	}

	@Test
	public void stoppedServiceComesBackOnRepeating() {
		startPush();
		int logins = online().logins;
		service.destroy();
		assertTrue(waitFor(() -> online() == null, 10000));
		// The empty loop drains the started-service queue, so runStartedService can pick up only
		// what the alarm asks for.
		while (shadowOf(app).getNextStartedService() != null) {
			// what the app asked for before: not the alarm's doing
		}

		fireRepeatingAlarm();
		runStartedService();
		assertTrue(waitFor(() -> online() != null && online().logins == logins + 1, 10000));
	}

	/** The alarm PushService set. */
	private void fireRepeatingAlarm() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Fails the test if PushService scheduled no alarm, then fires the next alarm the shadow
		// reports.
		ShadowAlarmManager.ScheduledAlarm repeating = alarms.peekNextScheduledAlarm();
		assertNotNull(repeating);
		alarms.fireAlarm(repeating);
	}

	/** What the app does at its start (WelcomeActivity), then what the system would do. */
	private void startPush() {
		app.sendBroadcast(new Intent("com.push.message.START_PUSH"));
		runStartedService();
		// Waits until the login carries both the IMEI tag and the country alias; an earlier login
		// without them does not count.
		assertTrue(waitFor(() -> {
			PushServer.Device d = online();
			return d != null && d.tags.contains(IMEI) && COUNTRY.equals(d.alias);
		}, 10000));
	}

	/** Waits for the app to ask for PushService and runs it as the system does. */
	private void runStartedService() {
		Intent[] started = new Intent[1];
		assertTrue(waitFor(() -> {
			// getNextStartedService consumes each intent, so intents for other services are
			// discarded while polling.
			Intent next = shadowOf(app).getNextStartedService();
			if (next != null && PushService.class.getName().equals(next.getComponent().getClassName())) {
				started[0] = next;
			}
			return started[0] != null;
		}, 10000));
		// create then startCommand, with the intent the app itself sent.
		service = Robolectric.buildService(PushService.class, started[0]).create().startCommand(0, 1);
	}

	/** This device (its IMEI tag) logged in with the app key now (the newest), or null. */
	private static PushServer.Device online() {
		List<PushServer.Device> devices = PushServer.devices(APP_KEY);
		for (int i = devices.size() - 1; i >= 0; i--) {
			if (devices.get(i).online > 0 && devices.get(i).tags.contains(IMEI)) {
				return devices.get(i);
			}
		}
		return null;
	}

	private static void queue(String query) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(GNReadPropertyFile.getPropertyUrl("server") + "/api/push?" + query)
				.openConnection();
		// Any status other than 200 fails the test. The response body is opened and closed without
		// being read.
		assertEquals(200, conn.getResponseCode());
		InputStream in = conn.getInputStream();
		in.close();
	}

	private static boolean logged(String msg) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Log")) {
			// Uses exact equality, not contains, so a longer message does not match.
			if (msg.equals(item.msg)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * true means Wi-Fi connected and active. false means no active network and Wi-Fi disconnected.
	 * Mobile is always left disconnected.
	 */
	private void setNetwork(boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = ShadowNetworkInfo.newInstance(
				wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, wifi,
				wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setActiveNetworkInfo(wifi ? info : null); // null also forgets every network
		// The per-type entries are set after setActiveNetworkInfo, because passing null to it
		// clears them.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, false,
				NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
	}

	private void sendConnectivityChange() {
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling lets the receiver run before the method returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The condition is still checked once after the deadline. An interrupt restores the flag and
	 * returns false. With 10000 ms this makes about 200 polls, 50 ms apart.
	 */
	private static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}
}
