/*
 * Stand-in for the game store's backend (see StubServer): the files it serves. Placeholder PNG
 * pictures drawn in memory, and small real APKs that Debian's aapt packs from a minimal manifest
 * (the catalogue's package names; the app's own package for the self-update), with bsdiff patches
 * between versions of the app. Everything is made on first use into a temporary directory.
 */
package stub.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Blobs {

	static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";

	private final File mDir;
	private final Map<String, byte[]> mPictures = new HashMap<String, byte[]>();

	Blobs() throws IOException {
		mDir = Files.createTempDirectory("stub-server").toFile();
		mDir.deleteOnExit();
	}

	// ---------------------------------------------------------------- pictures

	/**
	 * A placeholder picture for the digits of its URL. The first digit tells the kind, and so the
	 * size: 1 game icon, 2 screenshot, 3 full-size screenshot, 4 banner, 5 featured tile,
	 * 6 category icon, 7 splash, 8 new-version screenshot, 9 tips picture.
	 */
	synchronized byte[] picture(String digits) {
		byte[] png = mPictures.get(digits);
		if (png == null) {
			int w;
			int h;
			switch (digits.charAt(0)) {
			case '1':
			case '6':
				w = 96;
				h = 96;
				break;
			case '2':
				w = 120;
				h = 200;
				break;
			case '3':
				w = 360;
				h = 600;
				break;
			case '4':
				w = 480;
				h = 200;
				break;
			case '5':
				w = 480;
				h = 240;
				break;
			case '8':
				w = 180;
				h = 300;
				break;
			default:
				w = 360;
				h = 640;
			}
			png = png(w, h, digits.hashCode());
			mPictures.put(digits, png);
		}
		return png;
	}

	/** A w x h RGB PNG: a background colour from the seed, a darker frame and a light diagonal band. */
	static byte[] png(int w, int h, int seed) {
		Random random = new Random(seed);
		int r = 60 + random.nextInt(160);
		int g = 60 + random.nextInt(160);
		int b = 60 + random.nextInt(160);
		byte[] raw = new byte[h * (1 + 3 * w)];
		int border = Math.max(2, Math.min(w, h) / 16);
		int p = 0;
		for (int y = 0; y < h; y++) {
			raw[p++] = 0;
			for (int x = 0; x < w; x++) {
				int cr = r;
				int cg = g;
				int cb = b;
				if (x < border || y < border || x >= w - border || y >= h - border) {
					cr /= 2;
					cg /= 2;
					cb /= 2;
				} else if (Math.abs(x * h / w - y) < h / 10) {
					cr = (cr + 255) / 2;
					cg = (cg + 255) / 2;
					cb = (cb + 255) / 2;
				}
				raw[p++] = (byte) cr;
				raw[p++] = (byte) cg;
				raw[p++] = (byte) cb;
			}
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(ihdr);
			d.writeInt(w);
			d.writeInt(h);
			d.write(new byte[] { 8, 2, 0, 0, 0 });
			chunk(out, "IHDR", ihdr.toByteArray());
			Deflater deflater = new Deflater();
			deflater.setInput(raw);
			deflater.finish();
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			while (!deflater.finished()) {
				z.write(buf, 0, deflater.deflate(buf));
			}
			deflater.end();
			chunk(out, "IDAT", z.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(data.length);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		d.write(t);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt((int) crc.getValue());
	}

	// ---------------------------------------------------------------- APKs and patches

	/** The APK of a catalogue game: its package, version and label, with padding bytes of filler. */
	synchronized File gameApk(Catalogue.Game game, int padding) throws IOException {
		File apk = new File(mDir, "game-" + game.id + ".apk");
		if (!apk.exists()) {
			aapt(apk, game.pkg, versionCode(game.version), game.version, game.name, padding,
					game.pkg.hashCode());
		}
		return apk;
	}

	/** The app's own APK (com.obtatec.gamehall) at a version, for the self-update. */
	synchronized File appApk(String version) throws IOException {
		File apk = new File(mDir, "GameZone-" + version + ".apk");
		if (!apk.exists()) {
			aapt(apk, "com.obtatec.gamehall", versionCode(version), version, "GameZone", 65536, 7);
		}
		return apk;
	}

	/** A bsdiff patch turning the app's APK at version from into the one at version to; null without bsdiff. */
	synchronized File appPatch(String from, String to) throws IOException {
		File patch = new File(mDir, "GameZone-" + from + "-" + to + ".patch");
		if (!patch.exists()) {
			File oldApk = appApk(from);
			File newApk = appApk(to);
			if (run(new String[] { "bsdiff", oldApk.getPath(), newApk.getPath(), patch.getPath() }) != 0) {
				patch.delete();
				return null;
			}
		}
		return patch;
	}

	private void aapt(File apk, String pkg, int versionCode, String versionName, String label,
			int padding, int seed) throws IOException {
		File work = Files.createTempDirectory(mDir.toPath(), "aapt").toFile();
		File manifest = new File(work, "AndroidManifest.xml");
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\"\n"
				+ "    package=\"" + pkg + "\" android:versionCode=\"" + versionCode + "\"\n"
				+ "    android:versionName=\"" + versionName + "\">\n"
				+ "  <uses-sdk android:minSdkVersion=\"8\" android:targetSdkVersion=\"19\" />\n"
				+ "  <application android:label=\"" + escapeXml(label) + "\" />\n"
				+ "</manifest>\n";
		Files.write(manifest.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		File assets = new File(work, "assets");
		assets.mkdirs();
		// Filler that differs a little from one version to the next, so patches stay small.
		byte[] filler = new byte[padding];
		new Random(seed).nextBytes(filler);
		byte[] stamp = (pkg + " " + versionName + "\n").getBytes(StandardCharsets.UTF_8);
		System.arraycopy(stamp, 0, filler, 0, Math.min(stamp.length, filler.length));
		Files.write(new File(assets, "filler.bin").toPath(), filler);
		File tmp = new File(work, "out.apk");
		int rc = run(new String[] { "aapt", "package", "-f", "-0", "bin", "-M", manifest.getPath(),
				"-I", FRAMEWORK_RES, "-A", assets.getPath(), "-F", tmp.getPath() });
		if (rc != 0 || !tmp.exists()) {
			throw new IOException("aapt failed (" + rc + ") for " + pkg);
		}
		Files.move(tmp.toPath(), apk.toPath());
		manifest.delete();
		new File(assets, "filler.bin").delete();
		assets.delete();
		work.delete();
		apk.deleteOnExit();
	}

	private static int run(String[] command) throws IOException {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		try (InputStream in = process.getInputStream()) {
			in.readAllBytes();
		}
		try {
			return process.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return -1;
		}
	}

	static int versionCode(String version) {
		int code = 0;
		String[] parts = version.split("\\.");
		for (int i = 0; i < 3; i++) {
			code *= 100;
			if (i < parts.length) {
				try {
					code += Integer.parseInt(parts[i].replaceAll("\\D", ""));
				} catch (NumberFormatException e) {
					// a part with no digits counts as 0
				}
			}
		}
		return code;
	}

	static String md5(File file) throws IOException {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(Files.readAllBytes(file.toPath()));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	static String escapeXml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "\\'");
	}
}
