/*
 * Checks the main screen's title bar in a launched app process: the menu button toggling the side
 * menu, Back closing it, the download count badge, and the tab pager when the tab list holds a
 * layout it does not know. setUp starts the stub server and a fresh AppHost process, opens
 * MainActivity and waits until the featured page's dialogs close. mHost.step() runs pending work
 * after a click, before the result is asserted.
 */
package com.obtatec.gamehall.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.obtatec.gamehall.AppHost;
import com.obtatec.gamehall.R;
import com.obtatec.gamehall.common.entity.GameListTabEntity;
import com.obtatec.gamehall.logic.download.FileService;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main screen's title bar and the side menu behind it. */
@RunWith(RobolectricTestRunner.class)
public class StartMainActivityTest {

	private AppHost mHost;
	private MainActivity mMain;

	@Before
	public void setUp() {
		stub.server.StubServer.start();
		AppHost.newProcess();
		mHost = new AppHost();
		mHost.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		mMain = (MainActivity) mHost.top();
		// the featured page's load ends here, so that none of it runs on into the next test
		AppHost.waitUntil("featured page loaded", () -> AppHost.shownDialogs().isEmpty());
	}

	@Test
	public void menuButtonOpensAndShutsTheSideMenuAndBackShutsIt() {
		View menuButton = mMain.findViewById(R.id.img_logo);
		View login = mMain.findViewById(R.id.btn_login);
		// The side menu starts shut, and its login button is not shown.
		assertFalse(mMain.isShowingMenu());
		assertFalse(login.isShown());

		menuButton.performClick();
		mHost.step();
		assertTrue(mMain.isShowingMenu());
		assertTrue(login.isShown());
		assertTrue(mMain.findViewById(R.id.exit).isShown());

		menuButton.performClick();
		mHost.step();
		assertFalse(mMain.isShowingMenu());
		assertFalse(login.isShown());

		menuButton.performClick();
		// Back while the menu is open shuts the menu and does not finish the activity.
		mMain.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(mMain.isShowingMenu());
		assertFalse(mMain.isFinishing());
	}

	@Test
	public void downloadBadgeIsHiddenWithNoDownloadsAndCountsQueuedOnes() {
		TextView badge = (TextView) mMain.findViewById(R.id.down_count);
		assertEquals(View.GONE, badge.getVisibility());

		// One waiting download record for id "4242" is queued. freshDownCount is static, so the
		// badge is recounted without any reference to the screen.
		FileService.getInstance(mMain).saveWait("http://127.0.0.1/none.apk", "4242");
		MainActivity.freshDownCount();
		assertTrue(badge.isShown());
		assertEquals("1", badge.getText().toString());
	}

	@Test
	public void aTabOfAnUnknownLayoutGetsNoPageAndTheOthersKeepTheirTitles() {
		final ViewPager pager = (ViewPager) mMain.findViewById(R.id.viewPager);
		// Waits up to 5000 ms for the server's tabs, that is, more than the two fixed pages.
		assertTrue(mHost.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 2, 5000));
		GameListTabEntity soon = new GameListTabEntity();
		soon.setmTitle("Soon");
		soon.setmLayout("3");
		// The list is copied before the unknown tab is added at index 0, so the list the activity
		// held before is not changed.
		mMain.mIndexTabList = new ArrayList<GameListTabEntity>(mMain.mIndexTabList);
		mMain.mIndexTabList.add(0, soon);
		// A rebuild of the tabs is triggered by sending the handler the success message.
		mMain.mUpdateALlgameHandler.sendEmptyMessage(MainActivity.GET_TABINFO_SUCCESS);
		mHost.step();
		// The titles at 2 and 3 are unchanged, so the inserted layout-"3" tab got no page.
		assertEquals("Hot", pager.getAdapter().getPageTitle(2));
		assertEquals("Best Choice", pager.getAdapter().getPageTitle(3));
		pager.setCurrentItem(3); // a grid page, which the main screen takes as one
		mHost.step();
	}
}
