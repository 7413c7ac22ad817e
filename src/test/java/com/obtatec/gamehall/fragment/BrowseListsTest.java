/*
 * Covers the Categories page and a category's list, plus the server's list and grid tabs, all
 * against the StubServer. Each test opens a screen, waits for its first page, then pages with
 * scrollToEnd from BrowseFeaturedTest until hasnext turns "false" or the footer says there are no
 * more games. Tests also check that a fetched page waits for the main looper: pageFetched watches
 * the fragment's Handler for its message without running the looper, and the row count is asserted
 * unchanged before the looper is idled. host() places a fragment in a bare FragmentActivity.
 */
package com.obtatec.gamehall.fragment;

import static com.obtatec.gamehall.fragment.BrowseFeaturedTest.noMore;
import static com.obtatec.gamehall.fragment.BrowseFeaturedTest.pageToEnd;
import static com.obtatec.gamehall.fragment.BrowseFeaturedTest.rows;
import static com.obtatec.gamehall.fragment.BrowseFeaturedTest.scrollToEnd;
import static com.obtatec.gamehall.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewParent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obtatec.gamehall.R;
import com.obtatec.gamehall.activities.MainActivity;
import com.obtatec.gamehall.activities.ThemeGameListActivity;
import com.obtatec.gamehall.common.entity.AllGameEntity;
import com.obtatec.gamehall.common.entity.GameListItemDataEntity;
import com.obtatec.gamehall.common.entity.GameListTabEntity;
import com.obtatec.gamehall.logic.AllGameManager;
import com.obtatec.gamehall.logic.BestChoiceAdaper;
import com.obtatec.gamehall.logic.ThemeGameManager;
import com.obtatec.gamehall.logic.ThemeGamePageManager;
import com.obtatec.gamehall.view.GameListItemView;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Categories, a category's list, and the server's list and grid tabs with their paging. */
@RunWith(RobolectricTestRunner.class)
public class BrowseListsTest {

	@Before
	public void setUp() throws Exception {
		stub.server.StubServer.start();
	}

	@Test
	public void categoryOpensItsListUnderItsTitleAndPagesOn() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
		waitUntil("tabs", () -> pager.getAdapter() != null && pager.getAdapter().getCount() > 2);
		// The Categories page sits just before Featured.
		final ThemeFragment themes = (ThemeFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(0);
		// The single child is the grid of category tiles; the next line clicks the second tile of
		// its first row.
		waitUntil("category tiles", () -> themes.view != null && themes.view.getChildCount() == 1);
		LinearLayout grid = (LinearLayout) themes.view.getChildAt(0);
		((LinearLayout) grid.getChildAt(0)).getChildAt(1).performClick();

		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ThemeGameListActivity.class.getName(), next.getComponent().getClassName());
		// That tile opens category 1, passed under "EntiId".
		assertEquals(1, next.getIntExtra("EntiId", -1));
		final ThemeGameListActivity list = Robolectric.buildActivity(ThemeGameListActivity.class, next).setup().get();
		final ListView lv = (ListView) list.findViewById(R.id.listview);
		waitUntil("category games", () -> lv.getAdapter() != null && rows(lv) > 0);
		// The list's title is the title at index 1 in ThemeGameManager's picture list.
		assertEquals(ThemeGameManager.getInstance(list).mThemePicList.get(1).getmTitle(),
				((TextView) list.findViewById(R.id.app_text)).getText().toString());
		// Scrolled to its footer, the list asks for its next page while the server says hasnext.
		final ThemeGamePageManager pages = ThemeGamePageManager.getInstance(list);
		// Pages while sHasnext is "true", at most ten times, each scroll waiting for more rows.
		for (int i = 0; i < 10 && "true".equals(pages.sHasnext); i++) {
			final int before = rows(lv);
			scrollToEnd(lv);
			waitUntil("next page", () -> rows(lv) > before);
		}
		assertEquals("false", pages.sHasnext);
		// After the last page a further scroll to the end asks for nothing: after 300 ms of main
		// looper time the row count is unchanged.
		int all = rows(lv);
		scrollToEnd(lv);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(all, rows(lv));
	}

	@Test
	public void categoryListTakesItsNextPageOnTheMainThreadAndGivesUpWithoutAnId() throws Exception {
		// Opens the category list directly with "mId" set to "1".
		Intent action = new Intent(RuntimeEnvironment.getApplication(), ThemeGameListActivity.class).putExtra("mId", "1");
		ThemeGameListActivity list = Robolectric.buildActivity(ThemeGameListActivity.class, action).setup().get();
		final ListView lv = (ListView) list.findViewById(R.id.listview);
		waitUntil("first page", () -> lv.getAdapter() != null && rows(lv) > 0);
		// A further page joins the list's data on the main thread, not while the list may be read.
		scrollToEnd(lv);
		Thread.sleep(1000);
		// Still 10, the first page; the next page comes only through the main looper and brings
		// the count to 12.
		assertEquals(10, rows(lv));
		waitUntil("next page", () -> rows(lv) == 12);
		// Opened without its list's id, the list stops loading and says so.
		list = Robolectric.buildActivity(ThemeGameListActivity.class).setup().get();
		// Giving up closes the loading dialog and shows the network_error toast.
		waitUntil("loading given up", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(list.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void listTabPagesThroughAllItsGames() throws Exception {
		GameListTabEntity tab = tab("1");
		// The tab of layout "1" is shown as a list fragment, built from the tab's layout, title
		// and link.
		GameListFragment f = new GameListFragment(RuntimeEnvironment.getApplication(), tab.getmLayout(),
				tab.getmTitle(), tab.getmLink());
		host(f);
		final ListView lv = (ListView) f.getView().findViewById(R.id.gamelist);
		waitUntil("first page", () -> lv.getAdapter() != null && rows(lv) > 0);
		assertEquals(10, rows(lv));
		// The download flight of a row's icon ends with the icon's copy back in its row.
		GameListItemView item = (GameListItemView) lv.getChildAt(0);
		// Records the row holding the icon copy before the flight, so after 1.5 s of animation
		// time the copy's parent can be compared with it.
		ViewParent row = item.getAnimationView().getParent();
		item.moveAnimation();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertSame(row, item.getAnimationView().getParent());
		// A fetched page reaches the list on the main thread only, with the adapter's notice.
		scrollToEnd(lv);
		// The fetch has posted its page but the looper has not run, so the list still shows 10
		// rows.
		pageFetched(f);
		assertEquals(10, rows(lv));
		// Running the looper delivers the posted page to the list.
		shadowOf(Looper.getMainLooper()).idle();
		TextView noMore = noMore(lv);
		pageToEnd(lv, noMore);
		assertEquals(View.VISIBLE, noMore.getVisibility());
		assertTrue(rows(lv) > 10);
		// The button of a paid game whose download is paused continues it.
		GameListItemView paid = null;
		// Takes the first game whose price id is not "free", sets its status to 3, and only then
		// builds its row view so the view shows that status.
		for (int i = 0; paid == null && i < rows(lv); i++) {
			GameListItemDataEntity game = (GameListItemDataEntity) lv.getAdapter().getItem(i);
			if (!"free".equals(game.getGameinfo().getmPriceId())) {
				game.setDownloadStatus(3);
				paid = (GameListItemView) lv.getAdapter().getView(i, null, lv);
			}
		}
		paid.getButton().performClick();
		// Clicking the button moves the row off status 3.
		assertNotEquals(3, paid.curStatus);
	}

	@Test
	public void gridTabPagesThroughAllItsGames() throws Exception {
		GameListTabEntity tab = tab("2");
		// The tab of layout "2" is shown as a grid fragment, built the same way as the list tab.
		GridViewFragment f = new GridViewFragment(RuntimeEnvironment.getApplication(), tab.getmLayout(),
				tab.getmTitle(), tab.getmLink());
		host(f);
		final GridView grid = (GridView) f.getView().findViewById(R.id.net_gridview);
		waitUntil("first page", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		assertEquals(10, grid.getAdapter().getCount());
		scrollToEnd(grid);
		pageFetched(f);
		assertEquals(10, grid.getAdapter().getCount());
		shadowOf(Looper.getMainLooper()).idle();
		int last = 0;
		// Keeps paging until a round of up to 3 s adds no cells.
		while (grid.getAdapter().getCount() > last) {
			last = grid.getAdapter().getCount();
			scrollToEnd(grid);
			final int before = last;
			long end = System.currentTimeMillis() + 3000;
			// Idles the looper and sleeps in turn, because the fetch runs in the background but
			// its page only arrives through the main looper.
			while (grid.getAdapter().getCount() == before && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
		}
		// Paging went past the first page and stopped where the server said there was no next page.
		assertTrue(last > 10);
		assertEquals("false", AllGameManager.getInstance(RuntimeEnvironment.getApplication()).sHasnext);
		// A cell reused for another game before its picture came keeps the other game's picture.
		BestChoiceAdaper adapter = (BestChoiceAdaper) grid.getAdapter();
		// Game 0 has no picture, so binding the cell to it starts a load. Rebinding the same cell
		// to game 1, whose picture is set, must leave game 1's bitmap shown once game 0's load
		// ends.
		final AllGameEntity first = adapter.getItem(0).getGameinfo();
		Bitmap second = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		first.setImg(null);
		adapter.getItem(1).getGameinfo().setImg(second);
		View cell = adapter.getView(0, null, grid);
		adapter.getView(1, cell, grid);
		waitUntil("first game's picture", () -> first.getImg() != null);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(second, ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.pic)).getDrawable()).getBitmap());
	}

	/** A tab of the given layout from the server's tab list, as the main screen receives it. */
	private static GameListTabEntity tab(String layout) {
		List<GameListTabEntity> tabs = AllGameManager.getInstance(RuntimeEnvironment.getApplication()).getTabList();
		for (GameListTabEntity t : tabs) {
			if (layout.equals(t.getmLayout())) {
				return t;
			}
		}
		throw new AssertionError("no tab of layout " + layout);
	}

	/** Waits, without running the main looper, until the fragment's fetch has posted its page. */
	private static void pageFetched(Fragment f) throws InterruptedException {
		// Reads the fragment's private handler; a message with what 0 is the one the fetch posts.
		Handler handler = ReflectionHelpers.getField(f, "mHandler");
		// Polls every 50 ms up to 400 times, about 20 s, without running the looper.
		for (int i = 0; i < 400 && !handler.hasMessages(0); i++) {
			Thread.sleep(50);
		}
		assertTrue(handler.hasMessages(0));
	}

	private static void host(Fragment f) {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		// Runs the commit now so the fragment's view exists when host returns.
		host.getSupportFragmentManager().executePendingTransactions();
	}
}
