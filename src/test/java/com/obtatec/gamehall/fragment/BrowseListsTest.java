package com.obtatec.gamehall.fragment;

import static com.obtatec.gamehall.fragment.BrowseFeaturedTest.noMore;
import static com.obtatec.gamehall.fragment.BrowseFeaturedTest.pageToEnd;
import static com.obtatec.gamehall.fragment.BrowseFeaturedTest.rows;
import static com.obtatec.gamehall.fragment.BrowseFeaturedTest.scrollToEnd;
import static com.obtatec.gamehall.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obtatec.gamehall.R;
import com.obtatec.gamehall.activities.MainActivity;
import com.obtatec.gamehall.activities.ThemeGameListActivity;
import com.obtatec.gamehall.common.entity.GameListTabEntity;
import com.obtatec.gamehall.logic.AllGameManager;
import com.obtatec.gamehall.logic.ThemeGameManager;
import com.obtatec.gamehall.logic.ThemeGamePageManager;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
		waitUntil("category tiles", () -> themes.view != null && themes.view.getChildCount() == 1);
		LinearLayout grid = (LinearLayout) themes.view.getChildAt(0);
		((LinearLayout) grid.getChildAt(0)).getChildAt(1).performClick();

		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ThemeGameListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("EntiId", -1));
		final ThemeGameListActivity list = Robolectric.buildActivity(ThemeGameListActivity.class, next).setup().get();
		final ListView lv = (ListView) list.findViewById(R.id.listview);
		waitUntil("category games", () -> lv.getAdapter() != null && rows(lv) > 0);
		assertEquals(ThemeGameManager.getInstance(list).mThemePicList.get(1).getmTitle(),
				((TextView) list.findViewById(R.id.app_text)).getText().toString());
		// Scrolled to its footer, the list asks for its next page while the server says hasnext.
		final ThemeGamePageManager pages = ThemeGamePageManager.getInstance(list);
		for (int i = 0; i < 10 && "true".equals(pages.sHasnext); i++) {
			final int before = rows(lv);
			scrollToEnd(lv);
			waitUntil("next page", () -> rows(lv) > before);
		}
		assertEquals("false", pages.sHasnext);
		int all = rows(lv);
		scrollToEnd(lv);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(all, rows(lv));
	}

	@Test
	public void listTabPagesThroughAllItsGames() throws Exception {
		GameListTabEntity tab = tab("1");
		GameListFragment f = new GameListFragment(RuntimeEnvironment.getApplication(), tab.getmLayout(),
				tab.getmTitle(), tab.getmLink());
		host(f);
		final ListView lv = (ListView) f.getView().findViewById(R.id.gamelist);
		waitUntil("first page", () -> lv.getAdapter() != null && rows(lv) > 0);
		assertEquals(10, rows(lv));
		TextView noMore = noMore(lv);
		pageToEnd(lv, noMore);
		assertEquals(View.VISIBLE, noMore.getVisibility());
		assertTrue(rows(lv) > 10);
	}

	@Test
	public void gridTabPagesThroughAllItsGames() throws Exception {
		GameListTabEntity tab = tab("2");
		GridViewFragment f = new GridViewFragment(RuntimeEnvironment.getApplication(), tab.getmLayout(),
				tab.getmTitle(), tab.getmLink());
		host(f);
		final GridView grid = (GridView) f.getView().findViewById(R.id.net_gridview);
		waitUntil("first page", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		assertEquals(10, grid.getAdapter().getCount());
		int last = 0;
		while (grid.getAdapter().getCount() > last) {
			last = grid.getAdapter().getCount();
			scrollToEnd(grid);
			final int before = last;
			long end = System.currentTimeMillis() + 3000;
			while (grid.getAdapter().getCount() == before && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
		}
		// Paging went past the first page and stopped where the server said there was no next page.
		assertTrue(last > 10);
		assertEquals("false", AllGameManager.getInstance(RuntimeEnvironment.getApplication()).sHasnext);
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

	private static void host(Fragment f) {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		host.getSupportFragmentManager().executePendingTransactions();
	}
}
