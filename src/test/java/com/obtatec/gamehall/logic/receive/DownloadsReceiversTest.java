/*
 * Exercises the download area's receivers with real broadcasts. A connectivity change during a
 * throttled download must pause it and freeze its progress. An open-game request that names a
 * package must start DetailAssessActivity for the matching gnid, and that page's Download button
 * must start the game's download. Before each test, freshDownloads resets the server and the
 * download singletons.
 */
package com.obtatec.gamehall.logic.receive;

import static com.obtatec.gamehall.logic.download.DownloadsQueueTest.freshDownloads;
import static com.obtatec.gamehall.AppHost.network;
import static com.obtatec.gamehall.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.obtatec.gamehall.R;

import com.obtatec.gamehall.activities.DetailAssessActivity;
import com.obtatec.gamehall.logic.download.DownloadInfoManager;
import com.obtatec.gamehall.logic.download.FileService;
import com.obtatec.gamehall.logic.download.Status;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manifest receivers of the download area: network changes and other apps' open-game requests. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsReceiversTest {

	private Application mApp;

	@Before
	public void setUp() throws Exception {
		freshDownloads();
		mApp = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		stub.server.StubServer.setApkRate(0);
	}

	@Test
	public void networkChangePausesTheRunningDownload() throws Exception {
		final FileService files = FileService.getInstance(mApp);
		// The receiver flips this flag on any broadcast with action "12".
		final boolean[] told = new boolean[1];
		mApp.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				told[0] = true;
			}
		}, new IntentFilter("12"));
		// The throttle keeps 1007 running long enough for the network to change in the middle of
		// the download.
		stub.server.StubServer.setApkRate(8000);
		DownloadInfoManager.getInstance(mApp).downloading("1007");
		// Waiting for progress above 0 ensures there is partial progress for the pause to keep.
		waitUntil("download running", () -> files.getProgress("1007") > 0);

		network(false);
		// on a device without a mobile radio
		shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Both conditions are needed: the "12" broadcast arrived and FileService records PAUSE.
		waitUntil("paused", () -> told[0] && files.selectStatus("1007") == Status.PAUSE);
		int kept = files.getProgress("1007");
		// idleFor runs the main thread's scheduled work for 500 ms of shadow time, and the sleep
		// gives background threads real time. Unchanged progress after both shows that no bytes
		// arrive after the pause.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Thread.sleep(500);
		assertEquals(kept, files.getProgress("1007"));
		assertEquals(Status.PAUSE, files.selectStatus("1007"));
	}

	@Test
	public void openGameRequestOpensThatGamesDetailPage() throws Exception {
		// The extra carries a package name. The page that opens has gnid "1012", so the receiver
		// maps the package to its gnid.
		mApp.sendBroadcast(new Intent("com.obtatec.gamezone.opengame").putExtra("gnid", "com.gamezone.demo.jewelcrush"));
		// peek leaves the intent in the queue; getNextStartedActivity then takes it.
		waitUntil("detail page", () -> shadowOf(mApp).peekNextStartedActivity() != null);
		Intent detail = shadowOf(mApp).getNextStartedActivity();
		assertEquals(DetailAssessActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("1012", detail.getStringExtra("gnid"));

		// Opened without a list's "type": its Download still starts the game's download.
		DetailAssessActivity page = Robolectric.buildActivity(DetailAssessActivity.class, detail).setup().get();
		final View button = page.findViewById(R.id.btnDownload_ds);
		// isShown is true only when the button and all its parents are visible, which happens
		// after the detail data has loaded.
		waitUntil("detail loaded", () -> button.isShown());
		button.performClick();
		// Any state other than IDLE passes, whether waiting or downloading.
		waitUntil("download started", () -> FileService.getInstance(mApp).selectStatus("1012") != Status.IDLE);
	}
}
