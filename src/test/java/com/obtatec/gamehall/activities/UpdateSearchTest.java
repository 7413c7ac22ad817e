/*
 * Drives SearchActivity against the StubServer. setUp starts the server, builds the activity and
 * waits until its recommendation list has an adapter; each test then types into the search box and
 * either clicks the search button or takes a suggestion. Results are read back from the views'
 * visibility and adapters. Search statistics are read from the query strings StubServer recorded
 * for /stat/search. The page fetches in the background, so every check of a result waits through
 * waitUntil instead of asserting right after the click.
 */
package com.obtatec.gamehall.activities;

import static com.obtatec.gamehall.AppHost.waitUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obtatec.gamehall.R;
import com.obtatec.gamehall.common.entity.AllGameEntity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;

/** The search page: recommendations, results, no result, empty search, suggestions, detail. */
@RunWith(RobolectricTestRunner.class)
public class UpdateSearchTest {

	/**
	 * Built fresh for each test; list() and the tests look up every view in it.
	 */
	private SearchActivity mPage;
	/**
	 * Setting this box's text is how the tests type, and its adapter holds the suggestions.
	 */
	private AutoCompleteTextView mEdit;

	@Before
	public void setUp() throws Exception {
		// The server must be up before the activity is built, because building it starts the fetch
		// of recommendations.
		StubServer.start();
		mPage = Robolectric.buildActivity(SearchActivity.class).setup().get();
		mEdit = (AutoCompleteTextView) mPage.findViewById(R.id.edit_search);
		// Waiting here means every test starts with recommendations shown, which the first test
		// relies on when it counts them.
		waitUntil("recommendations", () -> list(R.id.facebooklist).getAdapter() != null);
	}

	@Test
	public void wordMatchingSeveralGamesListsThemAndAResultOpensItsDetailPage() throws Exception {
		assertTrue(list(R.id.facebooklist).getAdapter().getCount() > 0);
		// Counts the /stat/search reports received so far, so the later wait can tell this
		// search's report from earlier ones.
		int reports = StubServer.received("/stat/search").size();
		mEdit.setText("BL");
		mPage.findViewById(R.id.btn_search).performClick();
		waitUntil("results", () -> list(R.id.searchlist).getVisibility() == View.VISIBLE);

		// Shown results replace the recommendations rather than sitting beside them.
		assertEquals(View.GONE, list(R.id.facebooklist).getVisibility());
		List<String> names = names(list(R.id.searchlist).getAdapter());
		assertEquals(3, names.size());
		assertTrue(names.contains("Shadow Blade") && names.contains("Block Builder") && names.contains("Bubble Pop"));
		// The report arrives after the results are shown, so it is waited for rather than asserted
		// at once.
		waitUntil("search reported", () -> StubServer.received("/stat/search").size() > reports);
		assertTrue(last("/stat/search").contains("searchkey=BL"));
		assertTrue(last("/stat/search").contains("gamesnum=3"));

		ListView results = list(R.id.searchlist);
		AllGameEntity first = (AllGameEntity) results.getAdapter().getItem(0);
		// performItemClick needs a row view; a fresh view from the adapter serves as the first
		// row, at position 0 with id 0.
		results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
		Intent next = shadowOf(mPage).getNextStartedActivity();
		assertEquals(DetailAssessActivity.class.getName(), next.getComponent().getClassName());
		// The detail page gets the clicked game's id under "gnid" and the origin "SEARCH" under
		// "type".
		assertEquals(first.getId(), next.getStringExtra("gnid"));
		assertEquals("SEARCH", next.getStringExtra("type"));
	}

	@Test
	public void noMatchShowsTheNoResultTextAndEmptySearchIsRefused() throws Exception {
		mEdit.setText("zzqx");
		mPage.findViewById(R.id.btn_search).performClick();
		final TextView none = (TextView) mPage.findViewById(R.id.tv_no_result);
		waitUntil("no result", () -> none.getVisibility() == View.VISIBLE);
		assertEquals(mPage.getString(R.string.no_result_found), none.getText().toString());
		assertEquals(View.GONE, list(R.id.searchlist).getVisibility());

		// Counts /api/search requests before the blank search, so the test can show that none was
		// added.
		int searches = StubServer.received("/api/search").size();
		mEdit.setText("   ");
		mPage.findViewById(R.id.btn_search).performClick();
		// Runs the main looper so the toast posted by the click exists before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(mPage.getString(R.string.keywords_empty), ShadowToast.getTextOfLatestToast());
		// The count is unchanged: a query of spaces only is refused without any request.
		assertEquals(searches, StubServer.received("/api/search").size());
	}

	@Test
	public void typingOffersSuggestionsAndATakenOneIsSearched() throws Exception {
		mEdit.setText("tur");
		// Suggestions arrive asynchronously, so both an adapter and a showing popup are needed
		// before item 0 can be read.
		waitUntil("suggestions", () -> mEdit.getAdapter() != null && mEdit.isPopupShowing());
		assertEquals("Turbo Drift", mEdit.getAdapter().getItem(0));

		// Selecting row 0 and then completing acts like tapping the suggestion: it replaces the
		// box's text and starts a search.
		mEdit.setListSelection(0);
		mEdit.performCompletion();
		assertEquals("Turbo Drift", mEdit.getText().toString());
		waitUntil("results", () -> list(R.id.searchlist).getVisibility() == View.VISIBLE);
		assertEquals(1, list(R.id.searchlist).getAdapter().getCount());
		waitUntil("search reported", () -> last("/stat/search").contains("searchkey=Turbo Drift"));
		assertTrue(last("/stat/search").contains("inputkey=tur"));
	}

	private ListView list(int id) {
		return (ListView) mPage.findViewById(id);
	}

	private static List<String> names(ListAdapter adapter) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			out.add(((AllGameEntity) adapter.getItem(i)).getName());
		}
		return out;
	}

	/**
	 * Returns the last query string received on the path, or "" when none came, so the contains()
	 * checks fail instead of throwing.
	 */
	private static String last(String path) {
		List<String> got = StubServer.received(path);
		return got.isEmpty() ? "" : got.get(got.size() - 1);
	}

}
