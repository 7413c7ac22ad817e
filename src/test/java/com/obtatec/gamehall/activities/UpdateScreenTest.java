/*
 * Checks the Update screen against the stub server's newest version. With the same version, it
 * says the app is up to date and hides the update button. With a newer version, it shows the
 * version and a column of three loaded screenshots, and update hands a request to the system
 * download manager and reports type=update. After the download completes, install opens the
 * package installer on the saved APK. A layout_bg that becomes visible marks the end of the check.
 * In the newer-version test, device.follow() completes the download, and the screen finds out by
 * polling.
 */
package com.obtatec.gamehall.activities;

import static com.obtatec.gamehall.AppHost.waitUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtatec.gamehall.AppHost;
import com.obtatec.gamehall.R;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import stub.server.StubServer;

/** The Update screen: latest version, or the newer one with its screenshots, download and install. */
@RunWith(RobolectricTestRunner.class)
public class UpdateScreenTest {

	@Before
	public void setUp() {
		StubServer.start();
	}

	@After
	public void tearDown() {
		StubServer.setNewestVersion(null);
	}

	@Test
	public void sameVersionOnTheServerSaysLatest() throws Exception {
		// The server's newest version equals the installed 1.0.0.
		StubServer.setNewestVersion("1.0.0");
		final UpdateActivity page = Robolectric.buildActivity(UpdateActivity.class).setup().get();
		// layout_bg turns visible once the version check has answered.
		waitUntil("check", () -> page.findViewById(R.id.layout_bg).getVisibility() == View.VISIBLE);
		assertEquals(page.getString(R.string.latest_version), text(page, R.id.tv_version));
		assertEquals(View.GONE, page.findViewById(R.id.btn_update).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.img_latest_ver).getVisibility());
	}

	@Test
	public void newerVersionIsOfferedWithScreenshotsDownloadedAndInstalled() throws Exception {
		StubServer.setNewestVersion("1.1.0");
		AppHost device = new AppHost(); // Wi-Fi, an SD card
		final UpdateActivity page = Robolectric.buildActivity(UpdateActivity.class).setup().get();
		waitUntil("check", () -> page.findViewById(R.id.layout_bg).getVisibility() == View.VISIBLE);
		assertEquals(page.getString(R.string.new_version) + "1.1.0", text(page, R.id.tv_version));
		final LinearLayout shots = (LinearLayout) page.findViewById(R.id.layout_description);
		// The screenshots come as one column that must hold three loaded images.
		waitUntil("screenshots", () -> shots.getChildCount() == 1 && loaded((LinearLayout) shots.getChildAt(0)) == 3);

		// The count of reports before the click locates the new update report.
		int reports = StubServer.received("/stat/update").size();
		page.findViewById(R.id.btn_update).performClick();
		DownloadManager dm = (DownloadManager) page.getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(0));
		// The request downloads the 1.1.0 APK from the stub server.
		assertTrue(request.getUri().toString(), request.getUri().toString().endsWith("/GameZone-1.1.0.apk"));
		waitUntil("update reported", () -> StubServer.received("/stat/update").size() > reports);
		assertTrue(StubServer.received("/stat/update").get(reports).contains("type=update"));

		device.follow(); // the download system fetches the file and reports it done; the screen polls for that
		waitUntil("ready to install", () -> page.findViewById(R.id.btn_install).getVisibility() == View.VISIBLE);
		page.findViewById(R.id.btn_install).performClick();
		Intent installer = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The installer gets the APK MIME type and the local GameZone.apk, not the versioned
		// server file name.
		assertTrue(installer.getData().getPath().endsWith("/GameZone.apk"));
	}

	/**
	 * Counts the column's images whose drawable is a BitmapDrawable, that is, images that have
	 * loaded. Children with any other drawable are not counted.
	 */
	private static int loaded(LinearLayout column) {
		int n = 0;
		for (int i = 0; i < column.getChildCount(); i++) {
			if (((ImageView) column.getChildAt(i)).getDrawable() instanceof BitmapDrawable) {
				n++;
			}
		}
		return n;
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

}
