package com.obtatec.gamehall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The part of the device that Robolectric leaves to the test: starts the app as the launcher does,
 * starts each activity the app asks for, keeps the back stack (the one below resumes when the top
 * one finishes), and lets time pass on the main looper while the app's threads work.
 */
public class AppHost {

	private final Application mApp = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
	/** What the app started outside itself (settings, market, installer...), oldest first. */
	public final List<Intent> external = new ArrayList<>();

	/**
	 * Drops the app's singletons (static fields of a class holding an instance of itself), as a
	 * new process would: Robolectric keeps statics from one test to the next, and those still hold
	 * the previous test's Context and database connections.
	 */
	public static void newProcess() {
		try {
			ClassLoader loader = AppHost.class.getClassLoader();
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
				Class<?> cls = Class.forName(pkg + "." + name.substring(0, name.length() - 6), false, loader);
				for (Field field : cls.getDeclaredFields()) {
					int mod = field.getModifiers();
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
		List<ResolveInfo> found = mApp.getPackageManager().queryIntentActivities(launcher, 0);
		if (found.isEmpty()) {
			throw new IllegalStateException("no launcher activity in the manifest");
		}
		launcher.setComponent(new ComponentName(mApp.getPackageName(), found.get(0).activityInfo.name));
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
		while ((next = shadowOf(mApp).getNextStartedActivity()) != null) {
			ComponentName component = next.getComponent();
			if (component != null && mApp.getPackageName().equals(component.getPackageName())) {
				start(next);
			} else {
				external.add(next);
			}
		}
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
					mStack.get(mStack.size() - 1).restart().resume().visible();
				}
			}
		}
	}

	/** Starts the activity the intent names on top of the stack, as the system would. */
	@SuppressWarnings("unchecked")
	public void start(Intent intent) {
		ActivityController<? extends Activity> below = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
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
		controller.setup();
		if (below != null && !below.get().isFinishing()) {
			below.stop();
		}
	}

	/** The dialogs on screen. */
	public static List<Dialog> shownDialogs() {
		List<Dialog> shown = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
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
		if (!view.isShown() || view.getWidth() == 0 || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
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

	/** The top activity's name, its visible texts and those of the dialogs over it. */
	public String describe() {
		Activity top = top();
		StringBuilder sb = new StringBuilder();
		sb.append(top == null ? "(no activity: the app has left)" : top.getClass().getName());
		if (top != null) {
			sb.append("\n  texts: ").append(visibleTexts(top.getWindow().getDecorView()));
		}
		for (Dialog dialog : shownDialogs()) {
			sb.append("\n  dialog: ").append(visibleTexts(dialog.getWindow().getDecorView()));
		}
		return sb.toString();
	}

	/** Lets the main looper run while the app's threads work, until done holds (at most 20 s). */
	public static void waitUntil(String what, BooleanSupplier done) {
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
