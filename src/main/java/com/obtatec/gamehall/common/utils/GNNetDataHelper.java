/*
 * Makes the HTTP GET requests behind the lists and images: getDownLoadGameInfo returns a response
 * body as UTF-8 text, getImage returns image bytes as Base64 text, and getStaticInfo builds the
 * query tail that callers append to their URLs. Both fetches open their connection through open
 * and read the body through readAll, with ten-second timeouts.
 */
package com.obtatec.gamehall.common.utils;

import android.content.Context;
import android.os.Build;

import com.obtatec.gamehall.logic.statistic.StatisticUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the server's answers. getDownLoadGameInfo never returns null: "ERROR_EXCEPTION" when the
 * request fails, "fail" when the server answers with anything but 200.
 */
public class GNNetDataHelper {
	public static final String ERROR_EXCEPTION = "ERROR_EXCEPTION";
	public static final String FAIL = "fail";
	private static final int TIMEOUT = 10000;

	public String getDownLoadGameInfo(String url) {
		try {
			HttpURLConnection conn = open(url);
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			try {
				// Any code other than 200, 204 and 206 included, gives FAIL without reading the
				// body; connection errors land in the catch and give ERROR_EXCEPTION.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return FAIL;
				}
				return new String(readAll(conn.getInputStream()), "UTF-8");
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return ERROR_EXCEPTION;
		}
	}

	/** The device and app parameters every request carries; urlHasQuery picks "&" or "?" to start. */
	public String getStaticInfo(Context context, boolean urlHasQuery) {
		// Only area is URL-encoded; the other values go in as their getters return them. With
		// urlHasQuery true the tail starts &version=..., to follow an existing query; with false
		// it starts the query with ?version=....
		return (urlHasQuery ? "&" : "?") + "version=" + StatisticUtils.getAppVersion(context)
				+ "&imei=" + StatisticUtils.getIMEI(context) + "&imsi=" + StatisticUtils.getIMSI(context)
				+ "&area=" + UserInfo.getURLEncoder(StatisticUtils.getCountry(context))
				+ "&model=" + StatisticUtils.getExternalModel() + "&sdk=" + Build.VERSION.SDK_INT
				+ "&channel=" + StatisticUtils.getAppChannel();
	}

	/** The image at imgUrl, in the form BitMapUtils.StringtoBitmap decodes; null when it can't be had. */
	public static String getImage(String imgUrl) {
		try {
			HttpURLConnection conn = open(imgUrl);
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			try {
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				// Encoded with the same Base64 helper that changeDrawableToByte uses, so stored
				// icons from either source decode alike.
				return BitMapUtils.bytesToString(readAll(conn.getInputStream()));
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Sends a space in the url as %20, as the phone's HTTP stack does; the JVM's would end the request there. */
	private static HttpURLConnection open(String url) throws java.io.IOException {
		return (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
	}

	static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		// Closes the stream once the end is reached; the caller still disconnects.
		in.close();
		return out.toByteArray();
	}
}
