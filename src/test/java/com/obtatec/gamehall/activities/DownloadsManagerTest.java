/*
 * Drives the download manager screen against downloads started through DownloadInfoManager and
 * checks its two list tabs, the row buttons and what package install and uninstall broadcasts do
 * to the rows and records. Every test starts from freshDownloads(), so records and files from
 * earlier tests are gone. Work runs on background threads, so each step polls with waitUntil until
 * the effect shows. The rows, row and rowButton helpers read rows from the list adapter, not from
 * laid-out children. The pause test raises the stub server's APK rate so a download can be caught
 * midway, and tearDown puts the rate back to 0.
 */
package com.obtatec.gamehall.activities;

import static com.obtatec.gamehall.logic.download.DownloadsQueueTest.apkLink;
import static com.obtatec.gamehall.logic.download.DownloadsQueueTest.freshDownloads;
import static com.obtatec.gamehall.logic.download.DownloadsQueueTest.serverFile;
import static com.obtatec.gamehall.AppHost.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obtatec.gamehall.R;
import com.obtatec.gamehall.logic.AllGameInfoManager;
import com.obtatec.gamehall.logic.download.DownloadInfoManager;
import com.obtatec.gamehall.logic.download.FileService;
import com.obtatec.gamehall.logic.download.Status;
import com.obtatec.gamehall.logic.receive.GameBroadcastReceiver;
import com.obtatec.gamehall.view.DefinedProgressBar;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The download manager: its two tabs, the row buttons, and what installs and uninstalls do to it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsManagerTest {

	/**
	 * Package the stub catalogue knows for game 1001; installPackage registers it and the
	 * broadcasts name it.
	 */
	private static final String PACKAGE = "com.gamezone.demo.shadowblade";

	private Application mApp;
	private FileService mFiles;
	private DownloadInfoManager mDownloads;

	@Before
	public void setUp() throws Exception {
		// Clears download records and files left by earlier tests, so each row list starts empty.
		freshDownloads();
		mApp = RuntimeEnvironment.getApplication();
		mFiles = FileService.getInstance(mApp);
		mDownloads = DownloadInfoManager.getInstance(mApp);
	}

	@After
	public void tearDown() {
		// A rate left raised by the pause test would slow every later download, so it is reset to
		// 0 after each test.
		stub.server.StubServer.setApkRate(0);
	}

	@Test
	public void installedGameTurnsItsRowToLaunchAndShowsOnTheInstalledTab() throws Exception {
		// The catalogue must know PACKAGE before the install broadcast, so that the installed tab
		// can match the package to a game.
		final AllGameInfoManager catalogue = AllGameInfoManager.getInstance(mApp);
		catalogue.updateDatebase();
		waitUntil("catalogue packages", () -> catalogue.query(PACKAGE));
		mDownloads.downloading("1001");
		// A finished download opens the installer, so a started activity is the sign that the APK
		// is fully written.
		waitUntil("installer", () -> shadowOf(mApp).getNextStartedActivity() != null);
		// Downloaded APKs are stored as mRootpath + "g" + game id + ".apk", here g1001.apk.
		final File apk = new File(mFiles.mRootpath + "g1001.apk");
		assertTrue(apk.exists());

		ManagerViewPagerActivity manager = Robolectric.buildActivity(ManagerViewPagerActivity.class).setup().get();
		ViewPager pager = (ViewPager) manager.findViewById(R.id.vPager);
		final ListView installed = manager.installedlist;
		final ListView loads = manager.downloadlist;
		// Polls until the adapter has a first data row, because the screen fills its list
		// asynchronously.
		waitUntil("download row", () -> rowButton(loads, 0) != null);
		assertEquals(mApp.getString(R.string.Install), rowButton(loads, 0).getText().toString());
		assertEquals(mApp.getString(R.string.Download_Complete),
				((TextView) row(loads, 0).findViewById(R.id.progress)).getText().toString());
		// Each list lays out a footer of its own, and a tap on the one under the rows opens nothing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The last child of each list is its footer, and its parent must be that list and not the
		// other one.
		assertSame(installed, installed.getChildAt(installed.getChildCount() - 1).getParent());
		View footer = loads.getChildAt(loads.getChildCount() - 1);
		assertSame(loads, footer.getParent());
		// The touch lands one pixel below the footer's top edge, in the middle of the list.
		float x = loads.getWidth() / 2f, y = footer.getTop() + 1;
		loads.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		loads.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Nothing may start from the tap, on the manager or on the application.
		assertEquals(null, shadowOf(manager).getNextStartedActivity());

		// Install again: the engine's message (action "11") shows, and the installer opens
		rowButton(loads, 0).performClick();
		waitUntil("message", () -> mApp.getString(R.string.loadcomplete).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Intent.ACTION_VIEW, shadowOf(mApp).getNextStartedActivity().getAction());

		// A launcher activity is also registered, so the Launch button later resolves to PACKAGE's
		// MainActivity.
		installPackage();
		mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PACKAGE)));
		// The package-added broadcast makes the app delete the downloaded APK. Once the file is
		// gone, the row has switched to Launch.
		waitUntil("APK deleted", () -> !apk.exists());
		assertEquals(mApp.getString(R.string.Launch), rowButton(loads, 0).getText().toString());
		waitUntil("installed row", () -> rowButton(installed, 0) != null);
		// The installed row shows the label that installPackage gave as nonLocalizedLabel.
		assertEquals("Shadow Blade", ((TextView) row(installed, 0).findViewById(R.id.GameInfo)).getText().toString());

		manager.findViewById(R.id.tvDownload).performClick();
		// The Download tab is page 1 of the pager. The Installed tab, clicked below, is page 0.
		assertEquals(1, pager.getCurrentItem());
		rowButton(loads, 0).performClick();
		// Launch starts the activity through the application, so it is read from shadowOf(mApp).
		Intent game = shadowOf(mApp).getNextStartedActivity();
		assertEquals(new ComponentName(PACKAGE, PACKAGE + ".MainActivity"), game.getComponent());

		manager.findViewById(R.id.tvInstalled).performClick();
		assertEquals(0, pager.getCurrentItem());
		rowButton(installed, 0).performClick();
		// Uninstall starts ACTION_DELETE from the activity itself, so it is read from the
		// manager's shadow.
		Intent uninstall = shadowOf(manager).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:" + PACKAGE, uninstall.getDataString());

		shadowOf(mApp.getPackageManager()).deletePackage(PACKAGE);
		Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + PACKAGE));
		mApp.sendBroadcast(removed);
		// Robolectric registers manifest receivers without their <data> scheme, so the system's
		// delivery to GameBroadcastReceiver is made here.
		new GameBroadcastReceiver().onReceive(mApp, removed);
		waitUntil("installed row gone", () -> rows(installed) == 0);
		// After the removal, the download record of 1001 is reset to IDLE as well as the installed
		// row being dropped.
		waitUntil("download record gone", () -> mFiles.selectStatus("1001") == Status.IDLE);
	}

	@Test
	public void pauseContinueAndCancelFromTheRows() throws Exception {
		// A nonzero rate slows the stub server's APK so that the download is still running when
		// the row is paused.
		stub.server.StubServer.setApkRate(8000);
		mDownloads.downloading("1005");
		waitUntil("download running", () -> mFiles.getProgress("1005") > 0);
		ManagerViewPagerActivity manager = Robolectric.buildActivity(ManagerViewPagerActivity.class).setup().get();
		ViewPager pager = (ViewPager) manager.findViewById(R.id.vPager);
		final ListView loads = manager.downloadlist;
		waitUntil("row shows progress", () -> rowButton(loads, 0) != null
				&& ((TextView) row(loads, 0).findViewById(R.id.progress)).getText().toString().endsWith("%"));
		assertEquals(mApp.getString(R.string.Pause), rowButton(loads, 0).getText().toString());
		final List<Integer> sizes = new ArrayList<Integer>();
		// Progress is broadcast with action "1" and its byte count in the "size" extra. A missing
		// extra is recorded as -1.
		mApp.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sizes.add(intent.getIntExtra("size", -1));
			}
		}, new IntentFilter("1"));
		// At least one report is needed before pausing, so the kept progress has something to be
		// compared with.
		waitUntil("progress reported", () -> !sizes.isEmpty());

		// Paused, the row keeps what all the parts had written; Continue goes on from there.
		rowButton(loads, 0).performClick();
		waitUntil("paused", () -> mFiles.selectStatus("1005") == Status.PAUSE
				&& mApp.getString(R.string.Continue).equals(rowButton(loads, 0).getText().toString()));
		int kept = mFiles.getProgress("1005");
		// What is kept on pause is no less than the last reported size, so no written part is
		// lost.
		assertTrue(kept >= sizes.get(sizes.size() - 1));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Real time passes as well as looper time, so a background writer that had not stopped
		// would move the progress.
		Thread.sleep(500);
		assertEquals(kept, mFiles.getProgress("1005"));
		stub.server.StubServer.setApkRate(0);
		byte[] apk = serverFile(apkLink("1005"));
		// The kept progress lies strictly between 0 and the file length, so Continue really
		// resumes from the middle.
		assertTrue(kept > 0 && kept < apk.length);
		sizes.clear();
		rowButton(loads, 0).performClick();
		waitUntil("continued to the end", () -> shadowOf(mApp).getNextStartedActivity() != null);
		// The first report after Continue is at least the kept amount, so the download resumed and
		// did not restart from zero.
		assertTrue(sizes.get(0) >= kept);
		// The resumed file must equal the server's APK byte for byte, so parts written before and
		// after the pause line up.
		assertArrayEquals(apk, Files.readAllBytes(new File(mFiles.mRootpath + "g1005.apk").toPath()));

		stub.server.StubServer.setApkRate(8000);
		mDownloads.downloading("1006");
		// The second download must show as row 1 while it is still running, so that cancel hits a
		// live download.
		waitUntil("second row running", () -> mFiles.getProgress("1006") > 0 && rows(loads) == 2);
		// The long-click listener is called directly for position 1, and its confirm dialog's
		// positive button cancels.
		loads.getOnItemLongClickListener().onItemLongClick(loads, row(loads, 1), 1, 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("cancelled", () -> rows(loads) == 1 && mFiles.selectStatus("1006") == Status.IDLE);
		// Cancelling deletes the partial APK as well as the row and the record.
		assertFalse(new File(mFiles.mRootpath + "g1006.apk").exists());
	}

	@Test
	public void detailProgressBarDrawsItsPercentage() {
		// Built with no attribute set and the horizontal progress style, as a layout would not
		// supply.
		DefinedProgressBar bar = new DefinedProgressBar(mApp, null, android.R.attr.progressBarStyleHorizontal);
		bar.setMax(200);
		bar.setProgress(37);
		bar.layout(0, 0, 300, 30);
		final List<String> drawn = new ArrayList<String>();
		// The canvas override records each drawn text instead of painting it, so the percentage
		// label can be read back.
		bar.draw(new Canvas(Bitmap.createBitmap(300, 30, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.add(text);
			}
		});
		// 37 of 200 is 18.5 percent, and the drawn text is "18%", so the fraction is dropped
		// rather than rounded up.
		assertEquals(Arrays.asList("18%"), drawn);
	}

	/**
	 * Registers PACKAGE with the shadow package manager under version "1.2.0", with label "Shadow
	 * Blade" and a MAIN/LAUNCHER MainActivity.
	 */
	private void installPackage() {
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.versionName = "1.2.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PACKAGE;
		info.applicationInfo.nonLocalizedLabel = "Shadow Blade";
		shadowOf(mApp.getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName(PACKAGE, PACKAGE + ".MainActivity");
		shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(main, launcher);
	}

	/** Data rows the list shows (its footer left out). */
	static int rows(ListView list) {
		// The adapter's count includes footer views, so they are subtracted. Before an adapter is
		// set, the count is 0.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	/** The row view the list's adapter makes for a position, or null past the data rows. */
	static View row(ListView list, int position) {
		// getView is passed no view to reuse, so a fresh row shows what the adapter holds now,
		// whether or not it is on screen.
		return position < rows(list) ? list.getAdapter().getView(position, null, list) : null;
	}

	/**
	 * Returns the row's Operation button, or null while the row does not exist yet, which lets
	 * waitUntil poll for rows.
	 */
	static Button rowButton(ListView list, int position) {
		View row = row(list, position);
		return row == null ? null : (Button) row.findViewById(R.id.Operation);
	}
}
