package com.obtatec.gamehall.logic.appupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.StubServer;

/** The patch an upgrade check offers for a known older APK, checked by md5 and applied natively. */
@RunWith(RobolectricTestRunner.class)
public class UpdatePatchTest {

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
		assertEquals(model.getString("md5"), MD5.md5sum(patch.getPath()).toLowerCase());

		File out = new File(mTmp.getRoot(), "GameZone.apk");
		assertEquals(0, PatchUtils.patch(oldApk, out.getPath(), patch.getPath()));
		byte[] expected = Files.readAllBytes(new File(StubServer.upgradeApk("1.1.0")).toPath());
		assertArrayEquals(expected, Files.readAllBytes(out.toPath()));
	}

	@Test
	public void notABsdiffPatchIsRefusedAndWritesNothing() throws Exception {
		File bad = mTmp.newFile("bad.patch");
		Files.write(bad.toPath(), "not a patch at all, just text".getBytes(StandardCharsets.UTF_8));
		File out = new File(mTmp.getRoot(), "out.apk");
		assertNotEquals(0, PatchUtils.patch(StubServer.upgradeApk("0.9.0"), out.getPath(), bad.getPath()));
		assertFalse(out.exists());
	}

	@Test
	public void md5IsTheFilesHexDigestAndEmptyForAMissingFile() throws Exception {
		File abc = mTmp.newFile("abc.txt");
		Files.write(abc.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.md5sum(abc.getPath()));
		assertEquals("", MD5.md5sum(new File(mTmp.getRoot(), "missing").getPath()));
	}

	private static String read(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
