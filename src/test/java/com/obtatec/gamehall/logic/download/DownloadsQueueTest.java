/*
 * Drives a game download end to end under Robolectric: DownloadInfoManager takes the requests,
 * FileService keeps each game's status, progress and saved file, and broadcasts and notifications
 * report the state. The single test throttles the local StubServer with setApkRate so the first
 * game is still running when the second is asked for, then lifts the limit and checks the bytes on
 * disk, the sequence of progress sizes, the final notification and the install intent.
 * freshDownloads, apkLink and serverFile are static so other download tests can reuse them.
 * freshDownloads has to run before every test, because the managers are singletons held in static
 * fields that would otherwise still point at an earlier test's application.
 */
package com.obtatec.gamehall.logic.download;

import static com.obtatec.gamehall.AppHost.waitUntil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.obtatec.gamehall.AppHost;
import com.obtatec.gamehall.common.inter.PageInterfaceImpl;
import com.obtatec.gamehall.common.utils.GNReadPropertyFile;
import com.obtatec.gamehall.logic.AllGameInfoManager;
import com.obtatec.gamehall.logic.AppGameManager;
import com.obtatec.gamehall.logic.LocalGameInfoManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The download queue: one game at a time, progress, and the installer for a finished game. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsQueueTest {

	@Before
	public void setUp() throws Exception {
		freshDownloads();
	}

	@After
	public void tearDown() {
		// Rate 0 is what the test sets to let its downloads finish, so a failed test leaves no
		// throttle behind for the next one.
		stub.server.StubServer.setApkRate(0);
	}

	@Test
	public void secondGameWaitsAndFinishedGameOpensTheInstaller() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// DownloadService is created and started by hand, the way the system would start it,
		// before any download is requested.
		Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
		final List<Integer> sizes = new ArrayList<Integer>();
		// This is a one-element array because the anonymous receiver can capture only effectively
		// final locals; it keeps the last "total" extra that was seen, or -1 if the extra was
		// missing.
		final int[] total = new int[1];
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only broadcasts for gnid 1001 are collected, so the sizes list follows one file.
				// A missing "size" extra would add -1, which breaks the rising-order check further
				// down.
				if ("1001".equals(intent.getStringExtra("gnid"))) {
					sizes.add(intent.getIntExtra("size", -1));
					total[0] = intent.getIntExtra("total", -1);
				}
			}
		}, new IntentFilter("1"));
		final List<String> completed = new ArrayList<String>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only status 3 is recorded here; the test treats that status as a finished
				// download.
				if (intent.getIntExtra("status", -1) == 3) {
					completed.add(intent.getStringExtra("gnid"));
				}
			}
		}, new IntentFilter("10"));
		final FileService files = FileService.getInstance(app);
		DownloadInfoManager manager = DownloadInfoManager.getInstance(app);

		// Without the throttle, 1001 could finish before 1003 is requested, and the WAITTING state
		// would never be seen.
		stub.server.StubServer.setApkRate(15000);
		manager.downloading("1001");
		waitUntil("first download running", () -> files.selectStatus("1001") == Status.DWONLOADING);
		manager.downloading("1003");
		waitUntil("second download queued", () -> files.selectStatus("1003") == Status.WAITTING);
		// One game downloads at a time: the queued second game has not displaced the first.
		assertEquals(Status.DWONLOADING, files.selectStatus("1001"));

		// the second download shows as running, no longer as the first one's dismissable "done"
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		final String second = new PageInterfaceImpl(app).getNameByGnid("1003");
		// The title is read only after notification 0 exists, which avoids a null dereference
		// while the code is still posting. Slot 0 is reused, so it now carries the second game's
		// name.
		waitUntil("second download shown", () -> shadowOf(nm).getNotification(0) != null && second.equals(
				shadowOf(nm).getNotification(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString()));
		assertEquals(com.obtatec.gamehall.R.drawable.downloading, shadowOf(nm).getNotification(0).icon);
		// Masking with FLAG_AUTO_CANCEL gives 0 only when the flag is clear, so a tap does not
		// remove this notification while the download is running.
		assertEquals(0, shadowOf(nm).getNotification(0).flags & Notification.FLAG_AUTO_CANCEL);
		stub.server.StubServer.setApkRate(0);
		waitUntil("both downloaded", () -> files.isComplete("1001") && files.isComplete("1003"));
		// The first two status-3 broadcasts both name 1001. subList throws if fewer than two have
		// arrived.
		assertEquals(Arrays.asList("1001", "1001"), completed.subList(0, 2));
		// This runs whatever the download code posted to the main looper, so the started activity
		// and the notification checked below are in place.
		shadowOf(Looper.getMainLooper()).idle();

		// The expected bytes are fetched straight from the link that the download API gives for
		// 1001.
		byte[] apk = serverFile(apkLink("1001"));
		assertTrue(sizes.size() > 1);
		assertEquals(apk.length, total[0]);
		assertEquals(apk.length, (int) sizes.get(sizes.size() - 1));
		// Each size must be strictly greater than the one before it. For example, 4096, 8192, 9000
		// for a 9000-byte file passes, while a repeated 8192 fails.
		for (int i = 1; i < sizes.size(); i++) {
			assertTrue(sizes.get(i) > sizes.get(i - 1));
		}
		// The file is saved as mRootpath + "g" + gnid + ".apk".
		File saved = new File(files.mRootpath + "g1001.apk");
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
		assertEquals("com.gamezone.demo.shadowblade", files.getLaunchPackage("1001"));

		// This takes the first activity the app started: an APK view intent pointing at the saved
		// file.
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(saved.getPath(), install.getData().getPath());
		// A game link naming no resolution limits passes the device check.
		com.obtatec.gamehall.activities.MainActivity.sShowSize = "320,480";
		assertTrue(manager.isVerSloutFit(apkLink("1001")));

		// The last notification shows "Completed" with 1003's title, because the second download
		// is the one that finished last.
		Notification shown = shadowOf(nm).getNotification(0);
		assertEquals("Completed", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(new PageInterfaceImpl(app).getNameByGnid("1003"),
				shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	/** Starts the stand-in server and forgets the download singletons of an earlier test's app. */
	public static void freshDownloads() throws Exception {
		stub.server.StubServer.start();
		// A throttle left over from an earlier test would otherwise slow this one.
		stub.server.StubServer.setApkRate(0);
		new AppHost(); // the device: Wi-Fi, an SD card with free space
		Field current = DownloadInfoManager.class.getDeclaredField("sInstance");
		current.setAccessible(true);
		// This is non-null only when an earlier test in the same JVM built a DownloadInfoManager.
		if (current.get(null) != null) {
			// stop an earlier test's download before its app goes
			((DownloadInfoManager) current.get(null)).pauseLoading(false, false);
		}
		// its task thread (maybe still asking the file's size, so not paused) ends while it still
		// reaches the earlier app: it reads the static context
		waitUntil("an earlier test's download to end", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> Arrays.stream(t.getStackTrace()).anyMatch(
						f -> f.getClassName().equals(DownloadInfoManager.class.getName() + "$DownloadTask"))));
		// The static fields are nulled only after the task thread has ended, so each getInstance
		// builds a new object bound to this test's application. The order of the clear calls does
		// not matter.
		clear(FileService.class, "sInstance");
		clear(DownloadInfoManager.class, "sInstance");
		clear(DownloadInfoManager.class, "mContext");
		clear(LocalGameInfoManager.class, "sInstance");
		clear(AllGameInfoManager.class, "mInstance");
		clear(AppGameManager.class, "mInstance");
	}

	/**
	 * This works only for static fields: Field.set with a null target throws for an instance
	 * field, and a renamed field gives NoSuchFieldException.
	 */
	private static void clear(Class<?> owner, String field) throws Exception {
		Field f = owner.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	/**
	 * Asks the URL_DOWNLOAD_ADDR API for gnid and returns data.link from its JSON reply. If either
	 * key is missing, JSONException is thrown.
	 */
	public static String apkLink(String gnid) throws Exception {
		String json = new String(serverFile(GNReadPropertyFile.getPropertyUrl("URL_DOWNLOAD_ADDR") + "?id=" + gnid),
				"UTF-8");
		return new JSONObject(json).getJSONObject("data").getString("link");
	}

	/**
	 * Reads the whole body of any URL in 8 KB chunks until read returns -1. try-with-resources
	 * closes the stream even when reading fails.
	 */
	public static byte[] serverFile(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
	}

}
