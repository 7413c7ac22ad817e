/*
 * Exercises the Featured page of MainActivity against the StubServer. openFeatured builds the main
 * screen, waits for the pager's tabs, and waits for the FeaturedFragment's tile layout to be
 * attached. Each test then reads the fragment's managers (the rows and game list of
 * FeaturedManager, the ad manager's banners) to check what the views show. Banner sliding is
 * observed through which dot holds the focused drawable, advancing the main looper in 3.1 s steps.
 * The static helpers rows, noMore, pageToEnd and scrollToEnd are shared with BrowseListsTest to
 * page any list to its footer.
 */
package com.obtatec.gamehall.fragment;

import static com.obtatec.gamehall.AppHost.waitUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obtatec.gamehall.AppHost;
import com.obtatec.gamehall.R;
import com.obtatec.gamehall.activities.FeaturedGameListActivity;
import com.obtatec.gamehall.activities.MainActivity;
import com.obtatec.gamehall.common.entity.FeaturedEntity;
import com.obtatec.gamehall.common.utils.GNNetDataHelper;
import com.obtatec.gamehall.common.utils.GNReadPropertyFile;
import com.obtatec.gamehall.logic.FeaturedManager;
import com.obtatec.gamehall.view.BannerLayout;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The Featured page inside the main screen: tiles, banner, a subject's list, the follow block. */
@RunWith(RobolectricTestRunner.class)
public class BrowseFeaturedTest {

	/**
	 * Set by the last openFeatured call; tests read the activities it started through its shadow.
	 */
	private MainActivity mMain;

	@Before
	public void setUp() throws Exception {
		// Every test talks to the stub server, so the server is started before each one.
		stub.server.StubServer.start();
	}

	@Test
	public void featuredPageShowsTilesAndASlidingBanner() throws Exception {
		FeaturedFragment f = openFeatured();
		int tiles = 0;
		// The first mRownumber children of the fragment's layout are the tile rows, and each row's
		// children are its tiles.
		for (int r = 0; r < f.mFeaturedManager.mRownumber; r++) {
			tiles += ((LinearLayout) f.layout.getChildAt(r)).getChildCount();
		}
		// Every game the manager holds has exactly one tile.
		assertEquals(f.mFeaturedManager.mGameList.size(), tiles);
		assertTrue(tiles > 0);

		LinearLayout banner = (LinearLayout) f.getView().findViewById(R.id.bannerLayout);
		final BannerLayout b = (BannerLayout) banner.getChildAt(0);
		final LinearLayout dots = (LinearLayout) f.getView().findViewById(R.id.dotts);
		int n = f.mAdmanager.mAdBanner.size();
		// One image per banner plus the two wrap-around copies, one dot per banner.
		assertEquals(n + 2, b.getChildCount());
		assertEquals(n, dots.getChildCount());
		assertEquals(0, focusedDot(dots));
		// Tries up to three 3.1 s periods, so a first slide that comes after the first period
		// still passes.
		for (int i = 0; i < 3 && focusedDot(dots) == 0; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		}
		assertTrue("banner never slid", focusedDot(dots) > 0);
		// A tap on the leading copy (it shows the last banner) lets the banner slide on.
		b.scrollTo(0, 0);
		b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertTrue("banner stopped after a tap", slides(dots));
		// Taken off the screen it stops; put back, it slides again.
		banner.removeView(b);
		assertFalse("banner slid off the screen", slides(dots));
		banner.addView(b);
		assertTrue("banner stopped after coming back", slides(dots));
	}

	@Test
	public void subjectTileOpensItsListUnderItsTitleAndPagesToItsEnd() throws Exception {
		FeaturedFragment f = openFeatured();
		FeaturedEntity subject = null;
		for (FeaturedEntity e : f.mFeaturedManager.mGameList) {
			// Subject tiles are those whose getpptye() is "2"; the test takes the first one.
			if ("2".equals(e.getpptye())) {
				subject = e;
				break;
			}
		}
		assertNotNull(subject);
		tile(f, subject).performClick();
		Intent next = shadowOf(mMain).getNextStartedActivity();
		assertEquals(FeaturedGameListActivity.class.getName(), next.getComponent().getClassName());
		// The list page receives the subject's id under "mId".
		assertEquals(subject.getmSubject(), next.getStringExtra("mId"));

		final FeaturedGameListActivity list = Robolectric.buildActivity(FeaturedGameListActivity.class, next)
				.setup().get();
		final ListView lv = (ListView) list.findViewById(R.id.listview);
		// rows() leaves out the footer, so this waits for real games rather than just the footer
		// row.
		waitUntil("first page", () -> lv.getAdapter() != null && rows(lv) > 0);
		assertEquals(subject.getTitle(), ((TextView) list.findViewById(R.id.app_text)).getText().toString());
		// A further page joins the list's data on the main thread, not while the list may be read.
		int shown = rows(lv);
		scrollToEnd(lv);
		Thread.sleep(1000);
		// A second into the background fetch the count is still the same, because the new page
		// waits for the main looper.
		assertEquals(shown, rows(lv));
		final TextView noMore = noMore(lv);
		// Keeps scrolling to the footer until it reads "no more games", checking that paging
		// reaches the end.
		pageToEnd(lv, noMore);
		// The stand-in's subject of the first subject tile holds more than one page.
		assertTrue(rows(lv) > 10);
		assertEquals(View.VISIBLE, noMore.getVisibility());
	}

	@Test
	public void followBlockOpensItsLink() throws Exception {
		FeaturedFragment f = openFeatured();
		// The expanded part of the follow block starts hidden, and a tap on the block's first
		// child shows it.
		assertEquals(View.GONE, f.mTotallayout.getVisibility());
		// The follow block sits right after the tile rows.
		LinearLayout follow = (LinearLayout) f.layout.getChildAt(f.mFeaturedManager.mRownumber);
		follow.getChildAt(0).performClick();
		assertEquals(View.VISIBLE, f.mTotallayout.getVisibility());
		// The child with id 2 in the expanded part must open a browser view of the address
		// configured as URL_CONTACTS_FACEBOOK_ADDR.
		f.downloadlinklayout.findViewById(2).performClick();
		Intent web = shadowOf(mMain).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(GNReadPropertyFile.getPropertyUrl("URL_CONTACTS_FACEBOOK_ADDR"), web.getDataString());
	}

	@Test
	public void withoutBannersTheTilesShowAndPicturesWithTheSameDigitsAreCachedApart() throws Exception {
		new AppHost();
		AppHost.newProcess();
		// Keeps the real banner address so the finally block can put it back even if opening the
		// page fails.
		String ads = GNReadPropertyFile.getPropertyUrl("URL_ADS_BANNER_ADDR");
		Properties settings = ReflectionHelpers.getStaticField(GNReadPropertyFile.class, "sProperties");
		// Points the banner request at /api/none, so the page gets no banners (the size check
		// below relies on this).
		settings.setProperty("URL_ADS_BANNER_ADDR", "${server}/api/none");
		FeaturedFragment f;
		try {
			f = openFeatured();
		} finally {
			settings.setProperty("URL_ADS_BANNER_ADDR", ads);
			AppHost.newProcess();
		}
		// With no banners the tiles still load and the loading dialog is closed.
		assertEquals(0, f.mAdmanager.mAdBanner.size());
		assertTrue(f.mFeaturedManager.mRownumber > 0);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		String server = stub.server.StubServer.baseUrl();
		// Both addresses end in the same file name, but only the first exists on the server. The
		// second must stay without a picture, which shows the loader does not share a cached
		// picture between them on the digits alone.
		FeaturedEntity shown = picture(f, server + "/img/59901.png");
		FeaturedEntity missing = picture(f, server + "/none/59901.png");
		assertNotNull(shown.getImg());
		assertNull(missing.getImg());
	}

	/** A featured entry of that picture address, once the fragment's loader has fetched it. */
	private static FeaturedEntity picture(FeaturedFragment f, String url) {
		// Only the entry's picture address matters to the loader; the other fields are left empty.
		FeaturedEntity e = new FeaturedEntity("", "", "", null, "", "", "", "", false);
		e.setmImgUrl(url);
		// An array lets the lambda set the flag; the callback marks the load finished, and the
		// missing picture's load must also reach it.
		final boolean[] done = { false };
		f.new AsyncBitmapLoader().loadBitmap(new ImageView(f.getActivity()), e, (view, bitmap) -> done[0] = true);
		waitUntil("picture", () -> done[0]);
		return e;
	}

	@Test
	public void aFeaturedAnswerThatFailsToParseIsParsedAgainAtTheNextInit() {
		AppHost.newProcess();
		FeaturedManager featured = FeaturedManager.getInstance(RuntimeEnvironment.getApplication());
		final String[] answer = { "{\"data\":{\"list\":[{\"1\":[{\"img\":\"x\"}]}]}}" }; // a row lacking fields
		// Replaces the manager's helper: the first download returns the malformed answer, and
		// every later one goes to the real helper.
		ReflectionHelpers.setField(featured, "mGNNetDataHelper", new GNNetDataHelper() {
			@Override
			public String getDownLoadGameInfo(String url) {
				String a = answer[0];
				answer[0] = null;
				return a != null ? a : super.getDownLoadGameInfo(url);
			}
		});
		featured.init();
		// The failed parse leaves the game list empty.
		assertEquals(0, featured.mGameList.size());
		featured.init();
		// The second init fetches and parses again instead of keeping the failed result.
		assertTrue(featured.mGameList.size() > 0);
		AppHost.newProcess();
	}

	private FeaturedFragment openFeatured() throws Exception {
		mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ViewPager pager = (ViewPager) mMain.findViewById(R.id.viewPager);
		// More than two pages means the pager adapter has its main tabs; the current page is then
		// the FeaturedFragment.
		waitUntil("tabs", () -> pager.getAdapter() != null && pager.getAdapter().getCount() > 2);
		final FeaturedFragment f = (FeaturedFragment) ((FragmentPagerAdapter) pager.getAdapter())
				.getItem(pager.getCurrentItem());
		// The tiles are ready once their layout has been attached to a parent.
		waitUntil("featured tiles", () -> f.layout != null && f.layout.getParent() != null);
		return f;
	}

	private static View tile(FeaturedFragment f, FeaturedEntity e) {
		// Row and column are 1-based strings; for example, row "2" and column "1" give child 0 of
		// layout child 1.
		LinearLayout row = (LinearLayout) f.layout.getChildAt(Integer.parseInt(e.getRow()) - 1);
		return row.getChildAt(Integer.parseInt(e.getColumn()) - 1);
	}

	/** Whether the focused dot moves within three of the banner's 3 s periods. */
	private static boolean slides(LinearLayout dots) {
		int start = focusedDot(dots);
		// Compares against the starting dot, so any move counts, including a wrap back to dot 0.
		for (int i = 0; i < 3 && focusedDot(dots) == start; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		}
		return focusedDot(dots) != start;
	}

	private static int focusedDot(LinearLayout dots) {
		// Dots are matched by comparing constant states with the focused drawable's, so a focused
		// dot's background must come from that same resource.
		Drawable.ConstantState focused = dots.getContext().getResources()
				.getDrawable(R.drawable.dot_focused).getConstantState();
		for (int i = 0; i < dots.getChildCount(); i++) {
			if (dots.getChildAt(i).getBackground().getConstantState() == focused) {
				return i;
			}
		}
		// Returns -1 when no dot is focused.
		return -1;
	}

	static int rows(ListView lv) {
		// The adapter also counts footer views, so they are subtracted to leave only the games.
		return lv.getAdapter().getCount() - lv.getFooterViewsCount();
	}

	/** The "no more games" text of the list's footer. */
	static TextView noMore(ListView lv) {
		// The footer is the adapter's last item; its view holds the no_game text.
		View footer = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
		return (TextView) footer.findViewById(R.id.no_game);
	}

	/** Scrolls to the footer again and again, as a user would, until "no more games" shows. */
	static void pageToEnd(final ListView lv, final TextView noMore) throws Exception {
		// Runs at most ten rounds, each waiting for more rows or for the footer text to show.
		for (int i = 0; i < 10 && noMore.getVisibility() != View.VISIBLE; i++) {
			final int before = rows(lv);
			scrollToEnd(lv);
			waitUntil("next page after " + before + " rows (last visible " + lv.getLastVisiblePosition() + ")",
					() -> rows(lv) > before || noMore.getVisibility() == View.VISIBLE);
		}
	}

	/** Shows the list's last row and reports the scroll as stopped there. */
	static void scrollToEnd(AbsListView lv) throws Exception {
		// setSelection alone does not lay the list out; measuring and laying it out at 480×800
		// makes the last row actually shown.
		lv.setSelection(lv.getAdapter().getCount() - 1);
		lv.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		// The list's scroll listener is kept in a private field of AbsListView, so it is read by
		// reflection and told the scroll has stopped, as a real scroll ends.
		Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
		f.setAccessible(true);
		((AbsListView.OnScrollListener) f.get(lv)).onScrollStateChanged(lv,
				AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

}
