/*
 * Checks the data that the start screen stores, through the app's own code rather than direct
 * queries. AllGameInfoManager keeps catalogue package names parsed from JSON. LocalGameInfoManager
 * indexes installed packages, keeping only those in the catalogue, and GameBroadcastReceiver drops
 * one on uninstall. PageInterfaceImpl stores a queued game's icon, name and size. Before each
 * test, setUp starts StubServer and calls AppHost.newProcess before taking the application.
 */
package com.obtatec.gamehall.logic.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;

import com.obtatec.gamehall.AppHost;
import com.obtatec.gamehall.common.inter.PageInterfaceImpl;
import com.obtatec.gamehall.common.utils.BitMapUtils;
import com.obtatec.gamehall.common.utils.GNNetDataHelper;
import com.obtatec.gamehall.common.utils.GNReadPropertyFile;
import com.obtatec.gamehall.logic.AllGameInfoManager;
import com.obtatec.gamehall.logic.LocalGameInfoManager;
import com.obtatec.gamehall.logic.receive.GameBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** The providers the splash fills, through the code that fills and reads them. */
@RunWith(RobolectricTestRunner.class)
public class StartProvidersTest {

	private Context mContext;

	@Before
	public void setUp() {
		stub.server.StubServer.start();
		AppHost.newProcess();
		mContext = RuntimeEnvironment.getApplication();
	}

	@Test
	public void installedCatalogueGamesAreIndexedAndDroppedOnUninstall() {
		AllGameInfoManager all = AllGameInfoManager.getInstance(mContext);
		// The catalogue gets one entry, so query is true for that package only.
		all.parseAllGameJson("{\"data\":[{\"package\":\"com.example.catalogued\"}]}");
		assertTrue(all.query("com.example.catalogued"));
		assertFalse(all.query("com.example.other"));

		ShadowPackageManager pm = shadowOf(mContext.getPackageManager());
		// Both packages are installed, but only one is in the catalogue; this is what makes the
		// index's filter visible.
		for (String name : new String[] {"com.example.catalogued", "com.example.other"}) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			info.versionName = "2.1";
			info.applicationInfo = new android.content.pm.ApplicationInfo();
			info.applicationInfo.packageName = name;
			pm.installPackage(info);
		}
		LocalGameInfoManager local = new LocalGameInfoManager(mContext);
		local.init();
		assertTrue(local.hasPackage("com.example.catalogued"));
		// com.example.other is installed yet missing from the index because it is not in the
		// catalogue.
		assertFalse(local.hasPackage("com.example.other"));

		// onReceive is called directly; no broadcast is sent. The same local object then answers
		// false, so the removal reaches what hasPackage reads.
		new GameBroadcastReceiver().onReceive(mContext, new Intent(Intent.ACTION_PACKAGE_REMOVED,
				Uri.parse("package:com.example.catalogued")));
		assertFalse(local.hasPackage("com.example.catalogued"));
	}

	@Test
	public void queuedGamesIconComesBackInTheFormTheManagerDecodes() {
		// The server returns the icon as a string that StringtoBitmap decodes.
		String icon = GNNetDataHelper.getImage(GNReadPropertyFile.getPropertyUrl("URL_TIPPIC_ADDR"));
		assertNotNull(icon);
		PageInterfaceImpl pages = new PageInterfaceImpl(mContext);
		pages.saveNoNetData("5151", icon, "Game", "12M");

		String stored = pages.getIconByGnid("5151");
		// ManagerViewPagerActivity drops the last character (the blob's terminator) before decoding.
		Bitmap shown = BitMapUtils.StringtoBitmap(stored.substring(0, stored.length() - 1));
		Bitmap served = BitMapUtils.StringtoBitmap(icon);
		assertNotNull(shown);
		// Only the width and height of the two decodings are compared, not their pixels.
		assertEquals(served.getWidth(), shown.getWidth());
		assertEquals(served.getHeight(), shown.getHeight());
		assertEquals("Game", pages.getNameByGnid("5151"));
	}
}
