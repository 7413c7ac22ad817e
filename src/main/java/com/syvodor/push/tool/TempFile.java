/*
 * Reads and writes a whole UTF-8 text file under the app's files directory, reporting failures as
 * null or false rather than throwing.
 */
package com.syvodor.push.tool;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A small text file in the app's private storage (serviceData.temp: the apps that use this
 * service, as JSON).
 */
public class TempFile {
	private final File file;

	public TempFile(Context context, String name) {
		file = new File(context.getFilesDir(), name);
	}

	/**
	 * The file's text; null when it can't be read (no file yet).
	 */
	public String read() {
		if (!file.exists()) {
			return null;
		}
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int n;
				// Reads in 1 KB chunks until read returns -1. The bytes are decoded only at the
				// end, so a multi-byte character split across two chunks stays whole.
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	public boolean write(String content) {
		try {
			// FileOutputStream truncates the file, so each write replaces the whole content.
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(content.getBytes("UTF-8"));
				return true;
			} finally {
				out.close();
			}
		} catch (IOException e) {
			return false;
		}
	}
}
