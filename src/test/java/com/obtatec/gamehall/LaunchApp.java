/*
 * Runs the app once under Robolectric as a hand-driven launcher rather than a test: launch() sets
 * up the stub server from system properties, starts the app through AppHost, waits for it to go
 * quiet, then reports. It then taps each requested view in turn, reporting again after every tap.
 * report() prints the screen and any new requests to other apps, then saves a screenshot drawn by
 * screenshot(). The same nativeGraphics() check decides both Runner's graphics mode and whether
 * report() tries to draw, so a screenshot is only attempted when the native mode was switched on.
 */
package com.obtatec.gamehall;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command, not a test (surefire's default patterns don't pick it up):
 *
 *   mvn -q -B test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 *
 * Starts the stand-in server, launches the app as the launcher intent does, lets the splash route
 * on by itself, then prints the screen reached (its activity, visible texts, dialogs and last
 * toast) and saves a screenshot to target/screen.png. -Dlaunch.press=id1,id2 taps those views
 * (by id name, else by
 * the text shown, on the top dialog if there is one) in turn, printing the screen after each, e.g.
 * -Dlaunch.press=BtnStart to leave the first-run guide. -Dlaunch.newestVersion=1.1.0 has the
 * server offer that version of the app.
 * -Dlaunch.refuseArea=* has the server refuse the device's area (the tips route);
 * -Dlaunch.offline=true starts the device without a network. What the app asks of other apps
 * (installer, uninstaller, browser, market) is printed after each screen.
 * Screens are drawn with Robolectric's native graphics where its native runtime exists (Linux
 * x86_64, macOS, Windows x86_64); elsewhere the screen is printed but not saved.
 */
@RunWith(LaunchApp.Runner.class)
public class LaunchApp {

	/** Robolectric's runner, with native graphics where the machine has its native runtime. */
	public static class Runner extends RobolectricTestRunner {
		static {
			// This runs in the static initializer, so the property is set when the Runner class
			// loads, before any Runner is constructed and before Robolectric builds its sandbox
			// from its configuration.
			if (nativeGraphics()) {
				System.setProperty("robolectric.graphicsMode", "NATIVE");
			}
		}

		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}
	}

	/**
	 * Lower-cased os.name is matched by prefix: "Mac OS X" gives true on any architecture, while
	 * "Linux" gives true only when os.arch is amd64 or x86_64, so Linux on aarch64 gives false.
	 */
	static boolean nativeGraphics() {
		String os = System.getProperty("os.name", "").toLowerCase();
		String arch = System.getProperty("os.arch", "");
		boolean x86 = arch.equals("amd64") || arch.equals("x86_64");
		return os.startsWith("mac") || (x86 && (os.startsWith("linux") || os.startsWith("windows")));
	}

	@Test
	public void launch() throws Exception {
		// The server is started and configured before AppHost exists, so the app's very first
		// requests already see the offered version and the refused area.
		stub.server.StubServer.start();
		if (System.getProperty("launch.newestVersion") != null) {
			stub.server.StubServer.setNewestVersion(System.getProperty("launch.newestVersion"));
		}
		String refused = System.getProperty("launch.refuseArea", "");
		if (refused.length() > 0) {
			stub.server.StubServer.refuseArea(refused);
		}
		AppHost host = new AppHost();
		// Boolean.getBoolean is true only when the property's text is "true", ignoring case. The
		// network is switched off before host.launch(), so the app starts offline rather than
		// losing the network later.
		if (Boolean.getBoolean("launch.offline")) {
			AppHost.network(false);
		}
		host.launch();
		host.settle(6000, 40000); // quiet longer than the app's 5 s download poll
		report(host);
		// The refusal lasts only for the first screen; every tap that follows runs against a
		// server that accepts the area.
		if (refused.length() > 0) {
			stub.server.StubServer.clearRefusedAreas();
		}
		String press = System.getProperty("launch.press", "");
		// Splitting an empty property gives one empty name, which the length check skips. For
		// example, "BtnStart, OK" yields "BtnStart" and then "OK" after trimming.
		for (String name : press.split(",")) {
			name = name.trim();
			if (name.length() == 0) {
				continue;
			}
			// The top activity is read again on each pass because the previous tap may have
			// started a new screen.
			Activity top = host.top();
			// getIdentifier returns 0 when no id resource has that name. The view is then looked
			// up by its shown text instead, and the same fallback applies when the id exists but
			// its view is hidden.
			int id = top.getResources().getIdentifier(name, "id", top.getPackageName());
			View view = id == 0 ? null : top.findViewById(id);
			if (view == null || !view.isShown()) {
				// When dialogs are open, only the last one in the list is searched, which is taken
				// as the one on top. The activity's own window is searched only when no dialog is
				// shown.
				view = shownText(AppHost.shownDialogs().isEmpty() ? top.getWindow().getDecorView()
						: AppHost.shownDialogs().get(AppHost.shownDialogs().size() - 1).getWindow().getDecorView(), name);
			}
			// The first name that matches nothing ends the loop, so no later names are tried on a
			// screen that didn't change as expected.
			if (view == null || !view.isShown()) {
				System.out.println("launch: no view '" + name + "' shown on this screen");
				break;
			}
			System.out.println("launch: tapping " + name);
			view.performClick();
			host.settle(6000, 40000); // quiet longer than the app's 5 s download poll
			report(host);
		}
	}

	/** The first shown view with that text, or its nearest clickable parent. */
	private static View shownText(View root, String text) {
		// The search is depth-first in child order and skips any hidden subtree. The trimmed text
		// must equal the name exactly, so "OK " matches "OK" but "OK!" does not.
		if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString().trim())) {
			View v = root;
			// The climb stops at the view hierarchy's root, whose parent is not a View. If no
			// clickable ancestor exists, the TextView itself is returned.
			while (!v.isClickable() && v.getParent() instanceof View) {
				v = (View) v.getParent();
			}
			return v.isClickable() ? v : root;
		}
		if (root instanceof ViewGroup && root.isShown()) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = shownText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** How many of the intents to other apps have been printed. */
	private int mExternalShown;

	private void report(AppHost host) {
		System.out.println("launch: screen reached: " + host.describe());
		// mExternalShown persists across report calls, so each call prints only the requests added
		// since the last one. If two were printed before and the list now holds three, only index
		// 2 is printed.
		for (; mExternalShown < host.external.size(); mExternalShown++) {
			System.out.println("launch: the app asked another app for " + host.external.get(mExternalShown));
		}
		Activity top = host.top();
		if (top == null) {
			return;
		}
		if (!nativeGraphics()) {
			System.out.println("launch: no screenshot: Robolectric draws nothing on this machine");
			return;
		}
		try {
			// The launch.screenshot property can replace the default path. Parent directories are
			// made from the absolute file, so a bare relative name still has a parent to create.
			File out = new File(System.getProperty("launch.screenshot", "target/screen.png"));
			out.getAbsoluteFile().getParentFile().mkdirs();
			try (FileOutputStream stream = new FileOutputStream(out)) {
				screenshot(top).compress(Bitmap.CompressFormat.PNG, 100, stream);
			}
			System.out.println("launch: screenshot saved to " + out.getAbsolutePath());
		} catch (Throwable e) {
			System.out.println("launch: no screenshot on this machine: " + e);
		}
	}

	/** The activity's window, with the dialogs on screen drawn centred over it on a dimmed screen. */
	private Bitmap screenshot(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		// Each size is raised to at least 1 because createBitmap rejects a zero width or height,
		// which a decor view has before it is laid out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The white fill comes first, so any part of the window that draws nothing shows white
		// rather than transparent pixels in the PNG.
		canvas.drawColor(Color.WHITE);
		decor.draw(canvas);
		for (Dialog dialog : AppHost.shownDialogs()) {
			View dialogDecor = dialog.getWindow().getDecorView();
			// A semi-transparent black wash goes over everything drawn so far before each dialog.
			// With two dialogs, the lower one therefore ends up dimmed by the second wash.
			canvas.drawColor(0x99000000);
			int save = canvas.save();
			// The translation centres the dialog on the bitmap: a 1080-pixel-wide bitmap with an
			// 800-pixel-wide dialog gives an x offset of 140.
			canvas.translate((bitmap.getWidth() - dialogDecor.getWidth()) / 2f,
					(bitmap.getHeight() - dialogDecor.getHeight()) / 2f);
			dialogDecor.draw(canvas);
			// Restoring to the saved count undoes the translation, so the next dialog is centred
			// from the canvas origin again.
			canvas.restoreToCount(save);
		}
		return bitmap;
	}
}
