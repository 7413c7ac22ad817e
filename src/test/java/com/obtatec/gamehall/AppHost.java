/*
 * Drives the app under Robolectric. The constructor ends earlier services and fakes the network
 * and storage, launch opens the launcher activity, and step, waitFor and settle let time pass.
 * Every step calls follow, which starts the activities, services and downloads the app asked for
 * and unwinds the activities that have finished. Activity controllers belong to each host, while
 * service controllers sit in a static map so that the next host's constructor can destroy them.
 * newProcess clears self-typed statics between tests.
 */
package com.obtatec.gamehall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The part of the device that Robolectric leaves to the test: a connected Wi-Fi network and a
 * mounted SD card with free space; starts the app as the launcher does, starts each activity and
 * service the app asks for, keeps the back stack (the one below resumes when the top one
 * finishes), carries out the app's DownloadManager requests, and lets time pass on the main
 * looper while the app's threads work.
 */
public class AppHost {

	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * The back stack, top last. Only the top entry is resumed and visible.
	 */
	private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
	/** The services the latest host runs: a new host, as a new process, ends them. */
	private static final Map<String, ServiceController<? extends Service>> sServices = new HashMap<>();
	/**
	 * Start ids handed to onStartCommand. They count up from 1 for each host, across all services.
	 */
	private int mStartId;
	/**
	 * The next download id to look for. runDownloads takes ids in order from 0 and stops at the
	 * first id with no request.
	 */
	private long mNextDownload;
	/** What the app started outside itself (settings, market, installer...), oldest first. */
	public final List<Intent> external = new ArrayList<>();

	public AppHost() {
		// The previous host's services are ended first, so their threads don't keep running into
		// this test.
		endServices();
		network(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 1,048,576 blocks in all, 524,288 of them free and available: half the card is free.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
	}

	/**
	 * Ends the services the latest host runs, as the end of its process would. Called after the
	 * test that started them, since a later test can't: their receivers are gone with its app, so
	 * onDestroy fails at its unregisterReceiver and leaves their threads (a push client) running.
	 */
	public static void endServices() {
		// A destroy that throws is ignored, so one failing service doesn't keep the others from
		// ending.
		for (ServiceController<? extends Service> earlier : sServices.values()) {
			try {
				earlier.destroy();
			} catch (RuntimeException e) {
				// its app is gone with the earlier test
			}
		}
		sServices.clear();
	}

	/** Wi-Fi connected or not, the mobile network idle, each with its type name (Robolectric's have none). */
	public static void network(boolean wifiConnected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = networkInfo(ConnectivityManager.TYPE_WIFI, "WIFI", wifiConnected);
		NetworkInfo mobile = networkInfo(ConnectivityManager.TYPE_MOBILE, "MOBILE", false);
		shadowOf(cm).clearAllNetworks();
		// (a null active network also empties the by-type table, so it goes first)
		shadowOf(cm).setActiveNetworkInfo(wifiConnected ? wifi : null);
		// Both types are registered as networks and also in the by-type table, so a lookup by type
		// and the list of all networks agree.
		shadowOf(cm).addNetwork(ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI), wifi);
		shadowOf(cm).addNetwork(ShadowNetwork.newInstance(ConnectivityManager.TYPE_MOBILE), mobile);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
	}

	private static NetworkInfo networkInfo(int type, String name, boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
				type, 0, true, connected);
		ReflectionHelpers.setField(info, "mTypeName", name);
		return info;
	}

	/**
	 * Drops the app's singletons (static fields of a class holding an instance of itself), as a
	 * new process would: Robolectric keeps statics from one test to the next, and those still hold
	 * the previous test's Context and database connections.
	 */
	public static void newProcess() {
		try {
			ClassLoader loader = AppHost.class.getClassLoader();
			// The package root is found from where R.class lives. new File(URI) accepts only file:
			// URIs, so classes inside a jar end in the IllegalStateException below.
			File root = new File(loader.getResource("com/obtatec/gamehall/R.class").toURI()).getParentFile();
			clearSingletons(root, "com.obtatec.gamehall", loader);
		} catch (Exception e) {
			throw new IllegalStateException("could not reset the app's singletons", e);
		}
	}

	private static void clearSingletons(File dir, String pkg, ClassLoader loader) throws Exception {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String name = file.getName();
			if (file.isDirectory()) {
				clearSingletons(file, pkg + "." + name, loader);
			} else if (name.endsWith(".class")) {
				// false loads a class without running its static initializers. The 6 strips
				// ".class", e.g. Foo$Bar.class becomes com.obtatec.gamehall.Foo$Bar.
				Class<?> cls = Class.forName(pkg + "." + name.substring(0, name.length() - 6), false, loader);
				for (Field field : cls.getDeclaredFields()) {
					int mod = field.getModifiers();
					// Only non-final static fields whose type is exactly their own class are
					// cleared. A final field, or one typed as an interface or a superclass, is
					// left as it is.
					if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && field.getType() == cls) {
						field.setAccessible(true);
						field.set(null, null);
					}
				}
			}
		}
	}

	/** Starts the activity the launcher intent resolves to, as a tap on the app's icon does. */
	public Activity launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(mApp.getPackageName());
		// The query is limited to this package. When several activities declare the launcher
		// category, the first match is used.
		List<ResolveInfo> found = mApp.getPackageManager().queryIntentActivities(launcher, 0);
		if (found.isEmpty()) {
			throw new IllegalStateException("no launcher activity in the manifest");
		}
		launcher.setComponent(new ComponentName(mApp.getPackageName(), found.get(0).activityInfo.name));
		// Once the component is set explicitly, the package filter is no longer needed.
		launcher.setPackage(null);
		launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		start(launcher);
		return top();
	}

	/** The activity on top of the back stack, or null when the app has left. */
	public Activity top() {
		return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
	}

	/** Lets about 50 ms pass: the app's threads run, the main looper works through what is due. */
	public void step() {
		// idleFor moves the main looper's clock on 50 ms and runs what falls due. The real sleep
		// gives background threads wall-clock time, and the second idle runs whatever they posted
		// meanwhile.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		shadowOf(Looper.getMainLooper()).idle();
		follow();
	}

	/** Steps until the condition holds; false if it still doesn't after the given time. */
	public boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		// Following once before the first check means an already pending start is counted. The
		// time limit is checked only between steps, so the wait can run up to one step past it.
		follow();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			step();
		}
		return true;
	}

	/** Steps until nothing has changed on screen for quietMillis, at most maxMillis in all. */
	public void settle(long quietMillis, long maxMillis) {
		long end = System.currentTimeMillis() + maxMillis;
		// The screen description detects change: with quietMillis 500, about ten unchanged steps
		// of 50 ms end the wait, and any change starts the quiet period again.
		String last = describe();
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() < end) {
			step();
			String now = describe();
			if (!now.equals(last)) {
				last = now;
				quietSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quietSince >= quietMillis) {
				return;
			}
		}
	}

	/** Starts what the app asked for and takes finished activities off the stack. */
	public void follow() {
		Intent next;
		// An intent for another package, or one without a component, is recorded in external and
		// not started.
		while ((next = shadowOf(mApp).getNextStartedActivity()) != null) {
			ComponentName component = next.getComponent();
			if (component != null && mApp.getPackageName().equals(component.getPackageName())) {
				start(next);
			} else {
				external.add(next);
			}
		}
		runServices();
		runDownloads();
		// Walking down from the top keeps the lower indexes valid while entries are removed. Only
		// the top activity was resumed, so only it is paused and stopped before destroy.
		for (int i = mStack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = mStack.get(i);
			if (controller.get().isFinishing()) {
				boolean wasTop = i == mStack.size() - 1;
				if (wasTop) {
					controller.pause().stop();
				}
				controller.destroy();
				mStack.remove(i);
				if (wasTop && !mStack.isEmpty()) {
					ActivityController<? extends Activity> below = mStack.get(mStack.size() - 1);
					try { // started for a result: the caller gets it before it resumes
						shadowOf(below.get()).receiveResult(controller.getIntent(), shadowOf(controller.get()).getResultCode(),
								shadowOf(controller.get()).getResultIntent());
					} catch (RuntimeException e) {
						// not started for a result
					}
					// The uncovered activity goes through restart, resume and visible, as when a
					// user returns to it.
					below.restart().resume().visible();
				}
			}
		}
	}

	/** Starts (or gives the new start to) each service the app asked for; drops stopped ones. */
	@SuppressWarnings("unchecked")
	private void runServices() {
		Intent next;
		// Stops are handled before starts, so a stop followed by a start in the same batch gives a
		// freshly created service.
		while ((next = shadowOf(mApp).getNextStoppedService()) != null) {
			ServiceController<? extends Service> stopped = sServices.remove(service(next));
			if (stopped != null) {
				stopped.destroy();
			}
		}
		while ((next = shadowOf(mApp).getNextStartedService()) != null) {
			String name = service(next);
			if (name == null) {
				continue;
			}
			ServiceController<? extends Service> controller = sServices.get(name);
			// A service that stopped itself is rebuilt and created again rather than reused.
			if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
				try {
					controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), next).create();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				sServices.put(name, controller);
			}
			// Each start, to a new or an existing service, reaches onStartCommand with flags 0 and
			// the next id.
			controller.withIntent(next).startCommand(0, ++mStartId);
		}
	}

	/** The class of the app's service the intent names or resolves to, or null. */
	private String service(Intent intent) {
		if (intent.getComponent() != null) {
			return intent.getComponent().getClassName();
		}
		ResolveInfo found = mApp.getPackageManager().resolveService(intent, 0);
		// An implicit intent resolves through the package manager. One that matches nothing gives
		// null and is skipped.
		return found == null ? null : found.serviceInfo.name;
	}

	/**
	 * Carries out the app's new DownloadManager requests as the system's download service does:
	 * fetches each URL into its destination (a public Download-folder destination is the external
	 * storage's Download folder), marks it successful and sends ACTION_DOWNLOAD_COMPLETE.
	 */
	private void runDownloads() {
		ShadowDownloadManager dm = shadowOf((DownloadManager) mApp.getSystemService(Context.DOWNLOAD_SERVICE));
		DownloadManager.Request request;
		while ((request = dm.getRequest(mNextDownload)) != null) {
			ShadowDownloadManager.ShadowRequest shadow = shadowOf(request);
			Uri to = shadow.getDestination();
			// Without a destination, the file is named after the URL's last path segment and
			// placed in the cache directory.
			File dest = to == null ? new File(mApp.getCacheDir(), shadow.getUri().getLastPathSegment()) : new File(to.getPath());
			File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			if (dest.getParentFile().equals(downloads)) {
				dest = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/" + dest.getName());
			}
			// Any failure, such as an unreachable URL or an unwritable path, marks the request
			// failed, yet the completion broadcast is still sent.
			try (InputStream in = new URL(shadow.getUri().toString()).openStream()) {
				dest.getParentFile().mkdirs();
				Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
				shadow.setTotalSize(dest.length());
				shadow.setBytesSoFar(dest.length());
				shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
			} catch (Exception e) {
				shadow.setStatus(DownloadManager.STATUS_FAILED);
			}
			mApp.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
					.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, mNextDownload++));
		}
	}

	/** Starts the activity the intent names on top of the stack, as the system would. */
	@SuppressWarnings("unchecked")
	public void start(Intent intent) {
		ActivityController<? extends Activity> below = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
		// A finishing activity below is neither paused nor stopped, since follow destroys it
		// later.
		if (below != null && !below.get().isFinishing()) {
			below.pause();
		}
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
		mStack.add(controller);
		// setup runs create, start, postCreate, resume and visible. The activity below is stopped
		// only after that, so the new top is resumed before the old one stops.
		controller.setup();
		if (below != null && !below.get().isFinishing()) {
			below.stop();
		}
	}

	/** The dialogs on screen. */
	public static List<Dialog> shownDialogs() {
		List<Dialog> shown = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// ShadowDialog lists every dialog ever shown, so only those still showing are kept.
			if (dialog.isShowing()) {
				shown.add(dialog);
			}
		}
		return shown;
	}

	/** The texts a user can see in the view tree: shown, not scrolled or slid out of sight. */
	public static List<String> visibleTexts(View root) {
		List<String> texts = new ArrayList<>();
		collect(root, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		view.computeScroll(); // a scroll in progress moves on as drawing would move it
		// A hidden, zero-width or fully clipped view is skipped together with its whole subtree.
		if (!view.isShown() || view.getWidth() == 0 || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// Texts are trimmed, and blank ones are left out.
			if (text != null && text.toString().trim().length() > 0) {
				texts.add(text.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/** The top activity's name, its visible texts, those of the dialogs over it and the last toast. */
	public String describe() {
		Activity top = top();
		StringBuilder sb = new StringBuilder();
		// Because settle compares these strings, a change the description leaves out, such as view
		// state other than text, doesn't count as activity.
		sb.append(top == null ? "(no activity: the app has left)" : top.getClass().getName());
		if (top != null) {
			sb.append("\n  texts: ").append(visibleTexts(top.getWindow().getDecorView()));
		}
		for (Dialog dialog : shownDialogs()) {
			sb.append("\n  dialog: ").append(visibleTexts(dialog.getWindow().getDecorView()));
		}
		if (ShadowToast.getLatestToast() != null) {
			sb.append("\n  last toast: ").append(ShadowToast.getTextOfLatestToast());
		}
		return sb.toString();
	}

	/** Lets the main looper run while the app's threads work, until done holds (at most 20 s). */
	public static void waitUntil(String what, BooleanSupplier done) {
		// Unlike waitFor, this doesn't move the looper's clock on, so only what is already due
		// runs, and timing out throws an AssertionError.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
