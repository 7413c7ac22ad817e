/*
 * Wraps a native socket handle. open gets the handle, and sendLine writes one whole encoded line.
 * readLine adds received bytes to pending until a newline splits off a line. shutdown and close
 * may be called from other threads while readLine is blocked.
 */
package com.syvodor.push.tool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * One connection to the push server through the native transport (liblptcpjin). Lines of UTF-8
 * text end with '\n'.
 */
public class Client {
	private static final String CHARSET = "UTF-8";

	/**
	 * -1 means there is no open connection.
	 */
	private int fd = -1;
	private final byte[] buffer = new byte[4096];
	/**
	 * Holds the bytes received after the last newline, kept for the next readLine.
	 */
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

	/**
	 * Loads the native transport; false when the library can't be found or loaded.
	 */
	public static boolean loadNativeLibrary() {
		try {
			System.loadLibrary("lptcpjin");
			return true;
		} catch (UnsatisfiedLinkError e) {
			return false;
		} catch (SecurityException e) {
			return false;
		}
	}

	public boolean open(String host, int port, int timeoutMillis) {
		fd = nativeOpen(host, port, timeoutMillis);
		return fd >= 0;
	}

	/**
	 * Synchronized with shutdown and close. readLine is not synchronized, so those two can run
	 * while it waits.
	 */
	public synchronized boolean sendLine(String line) {
		if (fd < 0) {
			return false;
		}
		try {
			byte[] data = (line + "\n").getBytes(CHARSET);
			// Succeeds only if the native send reports every byte as written.
			return nativeSend(fd, data, data.length) == data.length;
		} catch (UnsupportedEncodingException e) {
			return false;
		}
	}

	/**
	 * The next line, or null when none came within timeoutMillis.
	 * 
	 * @throws IOException when the connection is closed
	 */
	public String readLine(int timeoutMillis) throws IOException {
		// A line that is already buffered is returned without reading the socket.
		String line = takeLine();
		if (line != null) {
			return line;
		}
		if (fd < 0) {
			throw new IOException("closed");
		}
		int n = nativeRecv(fd, buffer, timeoutMillis);
		if (n < 0) {
			throw new IOException("connection closed");
		}
		pending.write(buffer, 0, n);
		// Returns null when the bytes received so far hold no newline; those bytes stay in
		// pending.
		return takeLine();
	}

	/**
	 * Example: pending "A\nB" returns "A" and keeps "B".
	 */
	private String takeLine() throws UnsupportedEncodingException {
		byte[] bytes = pending.toByteArray();
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] == '\n') {
				pending.reset();
				pending.write(bytes, i + 1, bytes.length - i - 1);
				return new String(bytes, 0, i, CHARSET);
			}
		}
		return null;
	}

	/**
	 * Ends the connection from any thread; a readLine waiting on it throws.
	 */
	public synchronized void shutdown() {
		// Leaves fd set, so close must still follow to release the handle.
		if (fd >= 0) {
			nativeShutdown(fd);
		}
	}

	public synchronized void close() {
		if (fd >= 0) {
			nativeClose(fd);
			fd = -1;
		}
	}

	private static native int nativeOpen(String host, int port, int timeoutMillis);

	private static native int nativeSend(int fd, byte[] data, int len);

	private static native int nativeRecv(int fd, byte[] buffer, int timeoutMillis);

	private static native void nativeShutdown(int fd);

	private static native void nativeClose(int fd);
}
