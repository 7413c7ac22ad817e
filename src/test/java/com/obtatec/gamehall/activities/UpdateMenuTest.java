/*
 * Checks the upgrade offer that MainActivity shows when the stub server has a newer version, and
 * the menu's About, Share and Feedback pages. Each test sets the server's newest version or state
 * and builds activities with Robolectric. It then checks the dialogs, the intents started, the
 * system DownloadManager and notification requests, and the query strings the stub server
 * received. tearDown clears the newest version so that no later test gets an upgrade dialog.
 */
package com.obtatec.gamehall.activities;

import static com.obtatec.gamehall.AppHost.waitUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.obtatec.gamehall.R;
import com.obtatec.gamehall.logic.appupdate.Upgrade;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stub.server.StubServer;

/** The main screen's upgrade dialog and its menu's About, Share and Feedback. */
@RunWith(RobolectricTestRunner.class)
public class UpdateMenuTest {

	@Before
	public void setUp() {
		StubServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // an SD card is in
	}

	@After
	public void tearDown() {
		StubServer.setNewestVersion(null);
	}

	@Test
	public void startWithANewerVersionOffersItAndItsDownloadGoesToTheDownloadManager() throws Exception {
		// The installed version is 1.0.0, so a newest version of 1.1.0 makes the start offer an
		// upgrade.
		StubServer.setNewestVersion("1.1.0");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Polls for an alert that contains now_version, since other alerts may appear first.
		waitUntil("upgrade dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.now_version) != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String text = ((TextView) dialog.findViewById(R.id.now_version)).getText().toString();
		assertTrue(text, text.contains(main.getString(R.string.now_version) + "1.0.0"));
		assertTrue(text, text.contains(main.getString(R.string.new_version) + "1.1.0"));
		assertTrue(text, text.contains("Faster lists, new categories and fixes."));

		CheckBox box = (CheckBox) dialog.findViewById(R.id.CheckBox);
		assertFalse(box.isChecked());
		// A click on the row around the checkbox toggles the checkbox.
		dialog.findViewById(R.id.rlCheckBox).performClick();
		assertTrue(box.isChecked());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
		// The positive button hands exactly one request to the system download manager, for the
		// 1.1.0 APK.
		assertEquals(1, shadowOf(dm).getRequestCount());
		assertTrue(shadowOf(shadowOf(dm).getRequest(0)).getUri().toString().endsWith("/GameZone-1.1.0.apk"));
		// the screen's end stops its poll, which would otherwise watch the next test's download
		((Upgrade) ReflectionHelpers.getField(main, "mGnUpgrade")).onDestroy();
	}

	@Test
	public void aHongKongSimAsksTheOtherUpdateServer() {
		StubServer.setNewestVersion("1.1.0");
		Context app = RuntimeEnvironment.getApplication();
		// The test sets this subscriber id on the telephony shadow, and it decides which update
		// server is asked.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("454001234567890");
		Robolectric.buildActivity(MainActivity.class).setup();
		waitUntil("upgrade dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.now_version) != null);
		// The check-upgrade query names the GameZone_hktw product with the current version 1.0.0.
		assertTrue(StubServer.received("/synth/open/checkUpgrade.do").stream()
				.anyMatch(q -> q.startsWith("product=GameZone_hktw&version=1.0.0")));
	}

	@Test
	public void aboutShowsTheVersionAndFollowsOnFacebook() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.about).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		// About opens AboutActivity, which is then built from that same intent.
		assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
		assertEquals(about.getString(R.string.about_ver) + "1.0.0",
				((TextView) about.findViewById(R.id.about_version)).getText().toString());
		about.findViewById(R.id.facebook).performClick();
		Intent web = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// The Facebook button opens the stub server's facebook page in a view intent.
		assertEquals(StubServer.baseUrl() + "/web/facebook", web.getDataString());
		// The About click is also reported, with location=About, to the stat endpoint.
		waitUntil("the About click reported", () -> StubServer.received("/stat/locationclick").stream()
				.anyMatch(q -> q.contains("location=About")));
	}

	@Test
	public void shareToTwitterCompletesWithANotification() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The count of reports before the share locates the new one at index reports.
		int reports = StubServer.received("/stat/shareabout").size();
		main.findViewById(R.id.share).performClick();
		Dialog choose = ShadowDialog.getLatestDialog();
		// Twitter opens an edit alert, and its positive button sends the share.
		choose.findViewById(R.id.share_twitter).performClick();
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(edit);
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		final NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// Sending runs in the background, and a completed share ends with a notification.
		waitUntil("share result", () -> !shadowOf(nm).getAllNotifications().isEmpty());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(main.getString(R.string.share_completed),
				n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		waitUntil("share reported", () -> StubServer.received("/stat/shareabout").size() > reports);
		// The new report carries type=ShareTW.
		assertTrue(StubServer.received("/stat/shareabout").get(reports).contains("type=ShareTW"));
	}

	@Test
	public void feedbackIsSentUnderTheAccountAndThankedButEmptyFeedbackIsRefused() throws Exception {
		FdbActivity page = Robolectric.buildActivity(FdbActivity.class).setup().get();
		// The account is stored after the page is built, and the request still names it, so it is
		// read at submit time.
		page.getSharedPreferences("USER_INFO", Context.MODE_PRIVATE).edit().putString("USERSTYLE", "1")
				.putString("USERID", "ann@example.com").putString("USER_NAME", "Ann").commit();
		int sent = StubServer.received("/api/feedback").size();
		// An empty comment shows the tip toast and sends nothing, so the request count stays
		// unchanged.
		page.findViewById(R.id.btn_submit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(page.getString(R.string.evaluation_title_tip), ShadowToast.getTextOfLatestToast());
		assertEquals(sent, StubServer.received("/api/feedback").size());

		EditText comment = (EditText) page.findViewById(R.id.etComment);
		shadowOf(page).setCurrentFocus(comment); // the user is typing in it
		comment.setText("More puzzle games please");
		page.findViewById(R.id.btn_submit).performClick();
		final View thanks = page.findViewById(R.id.feedback);
		waitUntil("thanks", () -> thanks.getVisibility() == View.VISIBLE);
		// After sending, the thanks view replaces the comment box.
		assertEquals(View.GONE, comment.getVisibility());
		List<String> got = StubServer.received("/api/feedback");
		assertEquals(sent + 1, got.size());
		assertTrue(got.get(sent), got.get(sent).contains("username=ann@example.com"));
		assertTrue(got.get(sent), got.get(sent).contains("content=More puzzle games please"));
	}

}
