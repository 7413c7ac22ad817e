/*
 * Checks that opening a paid game's detail page, visiting a recommended game and coming back, then
 * tapping Download starts the billing activity with the game's stored in-app secret. It also
 * checks that no download follows the billing result. The test first writes the "PriceId"
 * preferences from ChargeManager's charge list, in the form the welcome screen would leave them.
 * It then drives two detail activity controllers through pause, stop, restart and resume, as Back
 * would. Both a looper idle and a real sleep pass before the record and the file are checked.
 */
package com.obtatec.gamehall.activities;

import static com.obtatec.gamehall.logic.download.DownloadsQueueTest.freshDownloads;
import static com.obtatec.gamehall.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.obtatec.gamehall.R;
import com.obtatec.gamehall.common.entity.ChargeIDEntity;
import com.obtatec.gamehall.logic.ChargeManager;
import com.obtatec.gamehall.logic.download.FileService;
import com.obtatec.gamehall.logic.download.Status;

import java.io.File;
import java.time.Duration;

import mp.MpActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A paid game's Download asks the billing screen for payment; unpaid, nothing downloads. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsPaidGameTest {

	@Before
	public void setUp() throws Exception {
		freshDownloads();
	}

	@Test
	public void paidGameAsksForPaymentAfterARecommendationWasOpenedAndUnpaidDownloadsNothing() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// what the welcome screen keeps of the server's charge list: service id -> in-app secret
		SharedPreferences.Editor prices = app.getSharedPreferences("PriceId", Context.MODE_PRIVATE).edit();
		// Each charge's id maps to its app id, which the billing intent later carries as
		// "mp.app_secret".
		for (ChargeIDEntity charge : ChargeManager.getInstance(app).getChargeID()) {
			prices.putString(charge.getId(), charge.getAppID());
		}
		prices.commit();

		// The gnid and type extras choose which game the detail page shows and the list it was
		// opened from.
		Intent open = new Intent().putExtra("gnid", "1004").putExtra("type", "FEATURED");
		ActivityController<DetailAssessActivity> page = Robolectric.buildActivity(DetailAssessActivity.class, open).setup();
		DetailAssessActivity detail = page.get();
		waitUntil("detail page", () -> ((TextView) detail.findViewById(R.id.app_name)).getText().length() > 0);
		// The free game recommended first opens on top; Back comes to the paid game again.
		waitUntil("recommendations", () -> detail.findViewById(R.id.reclayout_1).hasOnClickListeners());
		detail.findViewById(R.id.reclayout_1).performClick();
		Intent rec = shadowOf(detail).getNextStartedActivity();
		// The first page is paused and stopped as if the recommended page had covered it, and it
		// is resumed after that page is destroyed.
		page.pause().stop();
		ActivityController<DetailAssessActivity> other = Robolectric.buildActivity(DetailAssessActivity.class, rec).setup();
		waitUntil("recommended page", () -> "Zombie Siege".equals(
				((TextView) other.get().findViewById(R.id.app_name)).getText().toString()));
		other.pause().stop().destroy();
		page.restart().resume();
		detail.findViewById(R.id.btnDownload_ds).performClick();

		// Download must start billing for a result, not a download. The intent's extra holds the
		// secret stored for this game.
		Intent pay = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(MpActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals("secret-sky-7f3a", pay.getStringExtra("mp.app_secret"));
		ActivityController<MpActivity> billing = Robolectric.buildActivity(MpActivity.class, pay).setup();
		// Billing's result code and intent are handed back to the detail page as its activity
		// result.
		shadowOf(detail).receiveResult(pay, shadowOf(billing.get()).getResultCode(),
				shadowOf(billing.get()).getResultIntent());
		assertEquals(Activity.RESULT_OK, shadowOf(billing.get()).getResultCode());

		// Looper time, real time and another idle give any download the result might start the
		// chance to run before the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		FileService files = FileService.getInstance(app);
		// Game 1004 has no download record and no APK after the billing round.
		assertEquals(Status.IDLE, files.selectStatus("1004"));
		assertFalse(new File(files.mRootpath + "g1004.apk").exists());
	}
}
