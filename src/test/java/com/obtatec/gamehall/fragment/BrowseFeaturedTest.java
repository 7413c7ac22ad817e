package com.obtatec.gamehall.fragment;

import static com.obtatec.gamehall.AppHost.waitUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obtatec.gamehall.R;
import com.obtatec.gamehall.activities.FeaturedGameListActivity;
import com.obtatec.gamehall.activities.MainActivity;
import com.obtatec.gamehall.common.entity.FeaturedEntity;
import com.obtatec.gamehall.common.utils.GNReadPropertyFile;
import com.obtatec.gamehall.view.BannerLayout;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Featured page inside the main screen: tiles, banner, a subject's list, the follow block. */
@RunWith(RobolectricTestRunner.class)
public class BrowseFeaturedTest {

	private MainActivity mMain;

	@Before
	public void setUp() throws Exception {
		stub.server.StubServer.start();
	}

	@Test
	public void featuredPageShowsTilesAndASlidingBanner() throws Exception {
		FeaturedFragment f = openFeatured();
		int tiles = 0;
		for (int r = 0; r < f.mFeaturedManager.mRownumber; r++) {
			tiles += ((LinearLayout) f.layout.getChildAt(r)).getChildCount();
		}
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
		for (int i = 0; i < 3 && focusedDot(dots) == 0; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		}
		assertTrue("banner never slid", focusedDot(dots) > 0);
	}

	@Test
	public void subjectTileOpensItsListUnderItsTitleAndPagesToItsEnd() throws Exception {
		FeaturedFragment f = openFeatured();
		FeaturedEntity subject = null;
		for (FeaturedEntity e : f.mFeaturedManager.mGameList) {
			if ("2".equals(e.getpptye())) {
				subject = e;
				break;
			}
		}
		assertNotNull(subject);
		tile(f, subject).performClick();
		Intent next = shadowOf(mMain).getNextStartedActivity();
		assertEquals(FeaturedGameListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(subject.getmSubject(), next.getStringExtra("mId"));

		final FeaturedGameListActivity list = Robolectric.buildActivity(FeaturedGameListActivity.class, next)
				.setup().get();
		final ListView lv = (ListView) list.findViewById(R.id.listview);
		waitUntil("first page", () -> lv.getAdapter() != null && rows(lv) > 0);
		assertEquals(subject.getTitle(), ((TextView) list.findViewById(R.id.app_text)).getText().toString());
		final TextView noMore = noMore(lv);
		pageToEnd(lv, noMore);
		// The stand-in's subject of the first subject tile holds more than one page.
		assertTrue(rows(lv) > 10);
		assertEquals(View.VISIBLE, noMore.getVisibility());
	}

	@Test
	public void followBlockOpensItsLink() throws Exception {
		FeaturedFragment f = openFeatured();
		assertEquals(View.GONE, f.mTotallayout.getVisibility());
		// The follow block sits right after the tile rows.
		LinearLayout follow = (LinearLayout) f.layout.getChildAt(f.mFeaturedManager.mRownumber);
		follow.getChildAt(0).performClick();
		assertEquals(View.VISIBLE, f.mTotallayout.getVisibility());
		f.downloadlinklayout.findViewById(2).performClick();
		Intent web = shadowOf(mMain).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(GNReadPropertyFile.getPropertyUrl("URL_CONTACTS_FACEBOOK_ADDR"), web.getDataString());
	}

	private FeaturedFragment openFeatured() throws Exception {
		mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ViewPager pager = (ViewPager) mMain.findViewById(R.id.viewPager);
		waitUntil("tabs", () -> pager.getAdapter() != null && pager.getAdapter().getCount() > 2);
		final FeaturedFragment f = (FeaturedFragment) ((FragmentPagerAdapter) pager.getAdapter())
				.getItem(pager.getCurrentItem());
		waitUntil("featured tiles", () -> f.layout != null && f.layout.getParent() != null);
		return f;
	}

	private static View tile(FeaturedFragment f, FeaturedEntity e) {
		LinearLayout row = (LinearLayout) f.layout.getChildAt(Integer.parseInt(e.getRow()) - 1);
		return row.getChildAt(Integer.parseInt(e.getColumn()) - 1);
	}

	private static int focusedDot(LinearLayout dots) {
		Drawable.ConstantState focused = dots.getContext().getResources()
				.getDrawable(R.drawable.dot_focused).getConstantState();
		for (int i = 0; i < dots.getChildCount(); i++) {
			if (dots.getChildAt(i).getBackground().getConstantState() == focused) {
				return i;
			}
		}
		return -1;
	}

	static int rows(ListView lv) {
		return lv.getAdapter().getCount() - lv.getFooterViewsCount();
	}

	/** The "no more games" text of the list's footer. */
	static TextView noMore(ListView lv) {
		View footer = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
		return (TextView) footer.findViewById(R.id.no_game);
	}

	/** Scrolls to the footer again and again, as a user would, until "no more games" shows. */
	static void pageToEnd(final ListView lv, final TextView noMore) throws Exception {
		for (int i = 0; i < 10 && noMore.getVisibility() != View.VISIBLE; i++) {
			final int before = rows(lv);
			scrollToEnd(lv);
			waitUntil("next page after " + before + " rows (last visible " + lv.getLastVisiblePosition() + ")",
					() -> rows(lv) > before || noMore.getVisibility() == View.VISIBLE);
		}
	}

	/** Shows the list's last row and reports the scroll as stopped there. */
	static void scrollToEnd(AbsListView lv) throws Exception {
		lv.setSelection(lv.getAdapter().getCount() - 1);
		lv.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
		f.setAccessible(true);
		((AbsListView.OnScrollListener) f.get(lv)).onScrollStateChanged(lv,
				AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

}
