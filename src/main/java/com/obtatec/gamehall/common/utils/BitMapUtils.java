/*
 * Turns images between their network, resource, Drawable, Bitmap and Base64 String forms. Fetching
 * goes through returnFeaturedBitMap, and icons are stored with changeDrawableToByte and read back
 * with StringtoBitmap, which pair through bytesToString's Base64 encoding.
 */
package com.obtatec.gamehall.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Bitmap helpers: fetching images, and the String form (Base64 of the image bytes) in which icons
 * are kept in the content providers. Every method returns null when it fails.
 */
public class BitMapUtils {
	/**
	 * Connect and read timeout in milliseconds, ten seconds each.
	 */
	private static final int TIMEOUT = 10000;

	public static Bitmap returnBitMap(String url) {
		return returnFeaturedBitMap(url, 1);
	}

	/** The image at url, decoded with the given sample size (2 = half width and height). */
	public static Bitmap returnFeaturedBitMap(String url, int sampleSize) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A sample size of 2 keeps every second pixel in each direction, so a 400×300
				// image decodes as 200×150, a quarter of the memory.
				options.inSampleSize = sampleSize;
				// decodeStream returns null when the body is not a decodable image, and an HTTP
				// error makes getInputStream throw, which ends in the catch below.
				return BitmapFactory.decodeStream(conn.getInputStream(), null, options);
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Bitmap intToBitmap(int resId, Context context) {
		return BitmapFactory.decodeResource(context.getResources(), resId);
	}

	public static String changeDrawableToByte(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			// Drawables without an intrinsic size, such as a plain color, report -1, so the size
			// is raised to at least 1×1 for createBitmap, which rejects zero or negative sizes.
			int w = Math.max(drawable.getIntrinsicWidth(), 1);
			int h = Math.max(drawable.getIntrinsicHeight(), 1);
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, w, h);
			drawable.draw(canvas);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality of 100 has no effect and the stored form keeps every
		// pixel, transparency included.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return bytesToString(out.toByteArray());
	}

	public static Bitmap StringtoBitmap(String string) {
		if (string == null || string.length() == 0) {
			return null;
		}
		try {
			byte[] bytes = Base64.decode(string, Base64.DEFAULT);
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		}
	}

	static String bytesToString(byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.DEFAULT);
	}
}
