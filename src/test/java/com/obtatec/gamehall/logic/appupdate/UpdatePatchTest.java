/*
 * Tests the upgrade path. Given the md5 of a known older APK, the stub server's /api/upgrade
 * offers a .patch. PatchUtils.patch rebuilds the newer APK from that patch, and Upgrade drives the
 * check, the download and the patching while reporting to a Handler. MD5.md5sum ties these
 * together: it identifies the old APK to the server and checks the downloaded patch. setUp sets
 * the server's newest version to 1.1.0 before each test, and tearDown clears it.
 */
package com.obtatec.gamehall.logic.appupdate;

import static com.obtatec.gamehall.AppHost.waitUntil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obtatec.gamehall.AppHost;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stub.server.StubServer;

/** The patch an upgrade check offers for a known older APK, checked by md5 and applied natively. */
@RunWith(RobolectricTestRunner.class)
public class UpdatePatchTest {

	/**
	 * Holds the patch and rebuilt APK files; JUnit removes the folder after each test.
	 */
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	@Before
	public void setUp() {
		StubServer.start();
		StubServer.setNewestVersion("1.1.0");
		new Upgrade(RuntimeEnvironment.getApplication()); // its class loads libApkPatchLibrary
	}

	@After
	public void tearDown() {
		StubServer.setNewestVersion(null);
	}

	@Test
	public void patchFromAKnownOlderApkRebuildsTheNewApkByteForByte() throws Exception {
		String oldApk = StubServer.upgradeApk("0.9.0");
		// The old APK's md5 is what lets the server answer with a patch instead of a full APK.
		String md5 = MD5.md5sum(oldApk);
		JSONObject model = new JSONObject(read(StubServer.baseUrl()
				+ "/api/upgrade?product=GameZone&version=1.0.0&patch=true&md5=" + md5 + "&diffVer=1"))
				.getJSONArray("models").getJSONObject(0);
		String path = model.getString("path");
		assertTrue(path, path.endsWith(".patch"));

		File patch = mTmp.newFile("update.patch");
		try (InputStream in = new URL(path).openStream()) {
			Files.copy(in, patch.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// The downloaded patch must match the md5 given in the same answer.
		assertEquals(model.getString("md5"), MD5.md5sum(patch.getPath()).toLowerCase());

		File out = new File(mTmp.getRoot(), "GameZone.apk");
		// A result of 0 means the patch was applied.
		assertEquals(0, PatchUtils.patch(oldApk, out.getPath(), patch.getPath()));
		byte[] expected = Files.readAllBytes(new File(StubServer.upgradeApk("1.1.0")).toPath());
		// The rebuilt file must equal the server's 1.1.0 APK byte for byte.
		assertArrayEquals(expected, Files.readAllBytes(out.toPath()));
	}

	@Test
	public void aDownloadedPatchIsAppliedBeforeItIsReportedDoneEvenInANewProcess() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppHost device = new AppHost(); // Wi-Fi, an SD card
		// the installed APK is the older 0.9.0, so the check offers a patch
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.sourceDir = StubServer.upgradeApk("0.9.0");
		final File apk = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/GameZone.apk");
		final List<String> sent = new CopyOnWriteArrayList<String>();
		// Records each message's what, and whether the APK file existed at that moment, instead of
		// delivering it. This shows whether patching had finished when the done message was sent.
		Handler screen = new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				sent.add(msg.what + (apk.exists() ? " with the APK" : ""));
				return true;
			}
		};
		Upgrade upgrade = new Upgrade(app, screen);
		upgrade.startCheckUpdate(false);
		waitUntil("check", () -> sent.contains(String.valueOf(Upgrade.MSG_CHECK_RESULT_OK)));
		upgrade.startDownload();
		ReflectionHelpers.setStaticField(Upgrade.class, "downloadFileName", null); // as a new process has it
		device.follow(); // the download system fetches the patch and reports it done
		waitUntil("done", () -> sent.stream().anyMatch(m -> m.startsWith(Upgrade.MESSAGE_DOWNLOAD_COMPLETE + "")));
		// "with the APK" on the done message shows the patch was applied before completion was
		// reported.
		assertTrue(sent.toString(), sent.contains(Upgrade.MESSAGE_DOWNLOAD_COMPLETE + " with the APK"));
		assertArrayEquals(Files.readAllBytes(new File(StubServer.upgradeApk("1.1.0")).toPath()), Files.readAllBytes(apk.toPath()));
		// The polling thread must end by itself after the download completes; the test waits up to
		// 10 s for it.
		Thread poll = ReflectionHelpers.getField(upgrade, "downloadPollThread");
		poll.join(10000);
		assertFalse("still polling", poll.isAlive());
	}

	@Test
	public void anUpgradeAnswerLongerThan1024BytesIsReadWhole() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Calls the private getJSONStringFromURLGET by reflection. The category answer is used
		// because it is longer than 1024 bytes, which the next line asserts.
		String got = ReflectionHelpers.callInstanceMethod(new Upgrade(app), "getJSONStringFromURLGET",
				ClassParameter.from(Context.class, app), ClassParameter.from(String.class, StubServer.baseUrl() + "/api/category?id=1&v="),
				ClassParameter.from(int.class, 3));
		assertTrue(got.length() > 1024);
		new JSONObject(got); // whole, it parses
	}

	@Test
	public void notABsdiffPatchIsRefusedAndWritesNothing() throws Exception {
		File bad = mTmp.newFile("bad.patch");
		Files.write(bad.toPath(), "not a patch at all, just text".getBytes(StandardCharsets.UTF_8));
		File out = new File(mTmp.getRoot(), "out.apk");
		// A file that is not a bsdiff patch gives a non-zero result and leaves no output file.
		assertNotEquals(0, PatchUtils.patch(StubServer.upgradeApk("0.9.0"), out.getPath(), bad.getPath()));
		assertFalse(out.exists());
	}

	@Test
	public void md5IsTheFilesHexDigestAndEmptyForAMissingFile() throws Exception {
		File abc = mTmp.newFile("abc.txt");
		Files.write(abc.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.md5sum(abc.getPath()));
		// A missing file gives "" rather than an exception.
		assertEquals("", MD5.md5sum(new File(mTmp.getRoot(), "missing").getPath()));
	}

	private static String read(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// readAllBytes takes the whole answer, whatever its length.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
