/*
 * Exercises the game detail page against the stub server's catalogue. open() and load() build a
 * DetailAssessActivity and wait until both its detail block and its comment summary are filled, so
 * every test starts from a fully loaded page. Navigation to the pager, the comment screen or
 * another detail page is followed through the intent the page started. Comment rows are read
 * through the list's HeaderViewListAdapter, and get() seeds comments with plain HTTP requests to
 * the server before the page is opened.
 */
package com.obtatec.gamehall.activities;

import static com.obtatec.gamehall.AppHost.waitUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obtatec.gamehall.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The game detail page: info, screenshots, recommendations, the screenshot pager and comments. */
@RunWith(RobolectricTestRunner.class)
public class DetailPageTest {

	@Before
	public void setUp() {
		stub.server.StubServer.start();
	}

	@Test
	public void detailShowsInfoScreenshotsAndThreeRecommendationsThatOpenTheirOwnPage() throws Exception {
		// Game 1001 has three screenshots and three recommendations. The first recommendation's
		// title must be non-empty and differ from "Shadow Blade".
		DetailAssessActivity page = open("1001").get();
		assertEquals("Nightfall Studio", text(page, R.id.app_company_ds));
		assertEquals(3, ((LinearLayout) page.findViewById(R.id.app_imgs_ds)).getChildCount());
		String rec = text(page, R.id.gamename1);
		assertTrue(rec.length() > 0);
		assertNotEquals("Shadow Blade", rec);
		assertTrue(text(page, R.id.gamename3).length() > 0);

		page.findViewById(R.id.reclayout_1).performClick();
		Intent next = shadowOf(page).getNextStartedActivity();
		assertEquals(DetailAssessActivity.class.getName(), next.getComponent().getClassName());
		// The recommended page is loaded through load() as well, and its title must be the name
		// that was shown on the first page.
		DetailAssessActivity other = load(Robolectric.buildActivity(DetailAssessActivity.class, next)).get();
		assertEquals(rec, text(other, R.id.app_name));
	}

	@Test
	public void screenshotOpensThePagerAtThatPicture() throws Exception {
		DetailAssessActivity page = open("1007").get();
		((LinearLayout) page.findViewById(R.id.app_imgs_ds)).getChildAt(1).performClick();
		Intent next = shadowOf(page).getNextStartedActivity();
		assertEquals(DetailPagerActivity.class.getName(), next.getComponent().getClassName());
		final String[] urls = next.getStringArrayExtra("url");
		assertEquals(3, urls.length);

		final DetailPagerActivity pager = Robolectric.buildActivity(DetailPagerActivity.class, next).setup().get();
		final ViewPager vp = (ViewPager) pager.findViewById(R.id.contentPager);
		assertEquals(1, vp.getCurrentItem());
		assertEquals(3, ((LinearLayout) pager.findViewById(R.id.dot_contain)).getChildCount());
		View dot = pager.findViewById(R.id.cur_dot);
		// Opened at index 1, the current dot is shifted by one step. At index 2 it must be shifted
		// by exactly twice that step.
		float step = dot.getTranslationX();
		assertTrue(step > 0);
		// The picture at the open index is looked up by its URL tag. The test waits until it is a
		// BitmapDrawable, that is, until the full picture has loaded.
		waitUntil("original picture", () -> vp.findViewWithTag(urls[1]) != null
				&& ((ImageView) vp.findViewWithTag(urls[1])).getDrawable() instanceof BitmapDrawable);
		vp.setCurrentItem(2);
		assertEquals(2 * step, dot.getTranslationX(), 0.01f);
	}

	@Test
	public void postedCommentIsListedWithTheSummaryChangedAndScreenshotsNotDoubled() throws Exception {
		ActivityController<DetailAssessActivity> c = open("1018");
		final DetailAssessActivity page = c.get();
		final int total = Integer.parseInt(text(page, R.id.assess_total));
		final LinearLayout imgs = (LinearLayout) page.findViewById(R.id.app_imgs_ds);
		// The first screenshot view is kept so that, after resuming, a rebuilt screenshot strip
		// can be told apart from the old one.
		final View firstShot = imgs.getChildAt(0);

		page.findViewById(R.id.assess_text).performClick();
		Intent next = shadowOf(page).getNextStartedActivity();
		assertEquals(CommentActivity.class.getName(), next.getComponent().getClassName());
		// The detail page is paused while the comment screen runs, as in real navigation; resuming
		// it later is what reloads the comments and the detail.
		c.pause();
		final CommentActivity comment = Robolectric.buildActivity(CommentActivity.class, next).setup().get();
		((RatingBar) comment.findViewById(R.id.ratingBarIndicator)).setRating(4);
		((EditText) comment.findViewById(R.id.etTitle)).setText("Great trucks");
		((EditText) comment.findViewById(R.id.etComment)).setText("Long roads, heavy loads & fun");
		comment.findViewById(R.id.btn_submit).performClick();
		waitUntil("posted", () -> comment.isFinishing());

		c.resume();
		waitUntil("comments reloaded", () -> text(page, R.id.assess_total).equals(String.valueOf(total + 1)));
		// The strip counts as rebuilt once its size or first child changes. It must then hold
		// exactly 3 views again, not 6 from screenshots added twice.
		waitUntil("detail reloaded", () -> imgs.getChildCount() != 3 || imgs.getChildAt(0) != firstShot);
		assertEquals(3, imgs.getChildCount());
		List<String> titles = rowTexts(page, R.id.assess_title);
		assertEquals("Great trucks", titles.get(0));
		assertEquals("Long roads, heavy loads & fun", rowTexts(page, R.id.assess_comment).get(0));
		// The rating of 4 must be counted in the four-star bar of the summary, and the new comment
		// must be listed first.
		assertTrue(Integer.parseInt(text(page, R.id.assess_counts4)) >= 1);
	}

	@Test
	public void ratingWithoutTitleOrCommentIsRefusedAndNothingIsSent() {
		// The count of comment requests is taken before anything happens, so the check at the end
		// shows that no request was sent.
		int sent = stub.server.StubServer.received("/api/comment/add").size();
		CommentActivity comment = Robolectric.buildActivity(CommentActivity.class,
				new Intent().putExtra("gnid", "1003")).setup().get();
		((RatingBar) comment.findViewById(R.id.ratingBarIndicator)).setRating(3);
		comment.findViewById(R.id.btn_submit).performClick();
		// Running the main looper until it is idle carries out any work the click posted, so the
		// toast and the request count are final.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(comment.getString(R.string.evaluation_title_tip), ShadowToast.getTextOfLatestToast());
		assertFalse(comment.isFinishing());
		assertEquals(sent, stub.server.StubServer.received("/api/comment/add").size());
	}

	@Test
	public void moreLoadsTheNextPageOfComments() throws Exception {
		// Twelve comments titled "Dune 1" to "Dune 12" are posted straight to the server, each
		// with an empty comment body.
		for (int i = 1; i <= 12; i++) {
			get(stub.server.StubServer.baseUrl() + "/api/comment/add?gameid=1014&score=3&username=rally"
					+ "&title=" + URLEncoder.encode("Dune " + i, "UTF-8") + "&comment=");
		}
		final DetailAssessActivity page = open("1014").get();
		final TextView more = (TextView) page.findViewById(R.id.txt_load);
		// The first page lists 10 rows, newest first, so "Dune 12" heads the list and the "more"
		// link shows.
		waitUntil("first page", () -> rows(page) == 10);
		assertEquals("Dune 12", rowTexts(page, R.id.assess_title).get(0));
		assertEquals(View.VISIBLE, more.getVisibility());

		more.performClick();
		waitUntil("second page", () -> rows(page) == 12);
		// After "more", all 12 rows are listed with the oldest last, at index 11, and the link
		// hides because nothing is left to load.
		assertEquals("Dune 1", rowTexts(page, R.id.assess_title).get(11));
		assertEquals(View.GONE, more.getVisibility());
	}

	private static ActivityController<DetailAssessActivity> open(String gnid) throws Exception {
		// Every page these tests open carries the type extra "test" next to the game id.
		Intent intent = new Intent().putExtra("gnid", gnid).putExtra("type", "test");
		return load(Robolectric.buildActivity(DetailAssessActivity.class, intent));
	}

	/** Starts the page and waits until its detail block and its comment summary are filled. */
	private static ActivityController<DetailAssessActivity> load(ActivityController<DetailAssessActivity> c)
			throws Exception {
		final DetailAssessActivity page = c.setup().get();
		waitUntil("detail", () -> page.findViewById(R.id.layout_ds).getVisibility() == View.VISIBLE);
		waitUntil("comments", () -> text(page, R.id.assess_total).length() > 0);
		return c;
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The comment rows of the list (without its header and footer). */
	private static int rows(DetailAssessActivity page) {
		ListView list = (ListView) page.findViewById(R.id.assess_list);
		// Before the list has its header or footer, its adapter is not a HeaderViewListAdapter, so
		// it counts as having no rows yet.
		if (!(list.getAdapter() instanceof HeaderViewListAdapter)) {
			return 0;
		}
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/** The text of one view in each comment row, top to bottom. */
	private static List<String> rowTexts(DetailAssessActivity page, int id) {
		ListView list = (ListView) page.findViewById(R.id.assess_list);
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < adapter.getWrappedAdapter().getCount(); i++) {
			// A row is built fresh for each index, with no view to reuse, so every comment is read
			// even when it is not on screen.
			View row = adapter.getWrappedAdapter().getView(i, null, list);
			out.add(((TextView) row.findViewById(id)).getText().toString());
		}
		return out;
	}

	private static void get(String url) throws Exception {
		// The stub server's URL is called directly, outside the app. getInputStream throws on an
		// HTTP error status, so a failed seed request fails the test.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = conn.getInputStream()) {
			// The body is read to its end so each request has fully finished before the next one
			// is sent; the response itself is ignored.
			while (in.read() != -1) {
			}
		}
	}

}
