/*
 * Runs the app's whole start through AppHost.launch and checks where the splash leads: the guide
 * on a first start, the main screen on a second, the tips screen when the server refuses the area,
 * and a no-network dialog when offline. It also checks what the splash stored, namely the package
 * index and the charge secrets and prices. Expected values are read from the stub server through
 * the same property URLs the app uses, so the checks follow the server's data. setUp opens a new
 * process, and tearDown ends the push service the splash starts.
 */
package com.obtatec.gamehall.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.obtatec.gamehall.AppHost;
import com.obtatec.gamehall.R;
import com.obtatec.gamehall.common.utils.GNNetDataHelper;
import com.obtatec.gamehall.common.utils.GNReadPropertyFile;
import com.obtatec.gamehall.logic.AllGameInfoManager;
import com.obtatec.gamehall.logic.WelcomeManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The app's start: the splash routes to the guide, the main screen or the tips screen. */
@RunWith(RobolectricTestRunner.class)
public class StartWelcomeActivityTest {

	private Context mContext;

	@Before
	public void setUp() {
		stub.server.StubServer.start();
		AppHost.newProcess();
		mContext = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		AppHost.endServices(); // the push service the splash started
	}

	/**
	 * Fetches the URL kept under the given property key, as the app does, and returns the
	 * response's "data" array.
	 */
	private static JSONArray serverData(String key) throws Exception {
		String json = new GNNetDataHelper().getDownLoadGameInfo(GNReadPropertyFile.getPropertyUrl(key));
		return new JSONObject(json).getJSONArray("data");
	}

	/**
	 * Returns the pager's titles in order. The list is empty while the pager has no adapter.
	 */
	private static List<String> pageTitles(MainActivity main) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
		PagerAdapter adapter = pager.getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			titles.add(adapter.getPageTitle(i).toString());
		}
		return titles;
	}

	@Test
	public void firstStartShowsTheGuideThenTheMainScreenWithTheServersTabs() throws Exception {
		AppHost host = new AppHost();
		host.launch();
		// A first start lands on the guide pager, within 10 seconds.
		assertTrue(host.waitFor(() -> host.top() instanceof GuidePagerActivity, 10000));

		host.top().findViewById(R.id.BtnStart).performClick();
		assertTrue(host.waitFor(() -> host.top() instanceof MainActivity
				&& pageTitles((MainActivity) host.top()).size() > 2, 10000));
		List<String> titles = pageTitles((MainActivity) host.top());
		// The first two pages are the app's own Categories and Featured. The server's tabs follow
		// from index 2 in server order.
		assertEquals(mContext.getString(R.string.CATEGORIES), titles.get(0));
		assertEquals(mContext.getString(R.string.FEATURED), titles.get(1));
		JSONArray tabs = serverData("URL_GAMELIST_TAB_ADDR");
		for (int i = 0; i < tabs.length(); i++) {
			assertEquals(tabs.getJSONObject(i).getString("title"), titles.get(2 + i));
		}
		// The splash stored the server's package list for the installed-games index.
		final String firstPackage = serverData("URL_GAMEALL_PACKAGE").getJSONObject(0).getString("package");
		// The index is filled in the background, so the test polls until the first server package
		// is known.
		assertTrue(host.waitFor(() -> AllGameInfoManager.getInstance(mContext).query(firstPackage), 10000));
		// It stored each paid service's in-app secret and its price from the billing price service.
		JSONArray charges = serverData("URL_CHARGE_ADDR");
		SharedPreferences priceIds = mContext.getSharedPreferences("PriceId", Context.MODE_PRIVATE);
		SharedPreferences prices = mContext.getSharedPreferences("GamePrice", Context.MODE_PRIVATE);
		// Waits until "GamePrice" holds one entry per charge, so every price has been fetched.
		assertTrue(host.waitFor(() -> prices.getAll().size() == charges.length(), 10000));
		for (int i = 0; i < charges.length(); i++) {
			String serviceId = charges.getJSONObject(i).getString("serviceid");
			// "PriceId" maps each serviceid to its inappsecret. A missing key reads as "" and
			// fails the check.
			assertEquals(charges.getJSONObject(i).getString("inappsecret"), priceIds.getString(serviceId, ""));
			// A price is digits, a point, two digits and " EUR".
			assertTrue(prices.getString(serviceId, "").matches("\\d+\\.\\d\\d EUR"));
		}
	}

	@Test
	public void secondStartGoesStraightToTheMainScreen() {
		// The first launch's stored state persists in this process, so a second launch skips the
		// guide.
		AppHost first = new AppHost();
		first.launch();
		assertTrue(first.waitFor(() -> first.top() instanceof GuidePagerActivity, 10000));

		AppHost second = new AppHost();
		second.launch();
		assertTrue(second.waitFor(() -> second.top() instanceof MainActivity, 10000));
	}

	@Test
	public void refusedAreaShowsTheTipsPictureAndLeavingItLeavesTheApp() {
		// "*" refuses every area. The finally block clears the refusal so that later tests start
		// normally.
		stub.server.StubServer.refuseArea("*");
		try {
			AppHost host = new AppHost();
			host.launch();
			assertTrue(host.waitFor(() -> host.top() instanceof TipsActivity, 10000));

			ImageView picture = (ImageView) host.top().findViewById(R.id.welcomeImage);
			assertNotNull(WelcomeManager.getInstance(mContext).tipsPic);
			// The tips screen shows the very bitmap WelcomeManager holds, not a copy of it.
			assertSame(WelcomeManager.getInstance(mContext).tipsPic,
					((BitmapDrawable) picture.getDrawable()).getBitmap());

			host.top().onBackPressed();
			// Back on the tips screen leaves no activity on top, so the app has closed.
			assertTrue(host.waitFor(() -> host.top() == null, 5000));
		} finally {
			stub.server.StubServer.clearRefusedAreas();
		}
	}

	@Test
	public void offlineStartShowsTheNoNetworkDialogThatOpensTheSettings() {
		AppHost host = new AppHost();
		// The network is turned off before launch, so the splash and main screen both start
		// offline.
		AppHost.network(false);
		host.launch();
		assertTrue(host.waitFor(() -> host.top() instanceof GuidePagerActivity, 10000));
		host.top().findViewById(R.id.BtnStart).performClick();
		assertTrue(host.waitFor(() -> host.top() instanceof MainActivity && !AppHost.shownDialogs().isEmpty(), 10000));

		Dialog dialog = AppHost.shownDialogs().get(0);
		assertEquals(mContext.getString(R.string.noNet), shadowOf((AlertDialog) dialog).getTitle().toString());
		// Offline, the main screen's pager gets no adapter at all.
		assertNull(((ViewPager) host.top().findViewById(R.id.viewPager)).getAdapter());

		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.step();
		// host.external records intents addressed outside the app, and the last of them opens the
		// wireless settings.
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, host.external.get(host.external.size() - 1).getAction());
	}
}
