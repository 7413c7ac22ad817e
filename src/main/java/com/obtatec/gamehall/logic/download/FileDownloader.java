/*
 * A FileDownloader is built once per download: the constructor asks the server for the size,
 * checks the saved progress and splits the file into parts. download then starts a PartThread for
 * each unfinished part and polls the threads, saving progress to the preferences and the
 * FileService row and reporting it to the listener. pause may be called from another thread: it
 * sets a shared flag, drops each part's connection and saves the progress, and download then
 * returns early. Each part thread writes only its own byte range and its own byte count, which the
 * other threads read.
 */
package com.obtatec.gamehall.logic.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obtatec.gamehall.common.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Downloads one file in parts, each part fetched with an HTTP Range request on its own thread,
 * into saveDir under the last path segment of the url. The download's filedownlog row (thread id
 * 1, the row FileService.saveLoading writes, which the download list shows) keeps the bytes
 * written in all; each part's bytes are kept under its own thread id (1 to the number of parts)
 * in the PARTS preferences, so a paused or broken download resumes each part where it stopped.
 * The parts are found again from the file size and the number of threads. Other rows in
 * filedownlog would count as downloads (FileService.getDownLoadCount) and show in the list.
 */
public class FileDownloader {

	private static final String TAG = "FileDownloader";
	/** The row FileService keeps for a download. */
	private static final int RECORD_THREAD_ID = 1;
	/** Preferences holding each part's bytes, by url + "#" + thread id. */
	private static final String PARTS = "download_parts";
	/**
	 * Connect and read timeout in milliseconds; it is also the longest time pause waits for each
	 * part to stop.
	 */
	private static final int TIMEOUT = 10000;
	/** Time between two progress reports to the listener. */
	private static final long REPORT_INTERVAL = 200;

	private FileService mFileService;
	private String mDownloadUrl;
	private File mSaveFile;
	private int mFileSize = 0;
	private SharedPreferences mPartsDone;
	private PartThread[] mParts;
	private volatile boolean mPaused = false;
	private volatile boolean mFinished = false;

	/**
	 * Reads the file size from the server and the saved progress of this url.
	 * 
	 * @param context
	 *            context
	 * @param downloadUrl
	 *            file url
	 * @param saveDir
	 *            folder of the file
	 * @param threadNum
	 *            number of parts downloaded at the same time
	 */
	public FileDownloader(Context context, String downloadUrl, File saveDir,
			int threadNum) throws IOException {
		mFileService = FileService.getInstance(context);
		mPartsDone = context.getSharedPreferences(PARTS, Context.MODE_PRIVATE);
		mDownloadUrl = downloadUrl;
		if (!saveDir.exists()) {
			saveDir.mkdirs();
		}
		mSaveFile = new File(saveDir,
				downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1));

		HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl)
				.openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("server answered " + code + " for "
						+ downloadUrl);
			}
			// getContentLength gives -1 when the server sends no length or when the length exceeds
			// an int, and the check below turns that into an IOException.
			mFileSize = conn.getContentLength();
		} finally {
			conn.disconnect();
		}
		if (mFileSize <= 0) {
			throw new IOException("unknown file size of " + downloadUrl);
		}

		Map<Integer, Integer> data = mFileService.getData(downloadUrl);
		Integer saved = data.get(RECORD_THREAD_ID);
		boolean resume = saved != null && saved > 0;
		// Resuming needs the saved total to be within the file size and the file to be at full
		// length, which download sets before any part writes.
		if (resume && (saved > mFileSize || mSaveFile.length() != mFileSize)) {
			// the file was removed or the server's file changed: start again
			mFileService.delete(downloadUrl);
			resume = false;
		}
		int threads = threadNum < 1 ? 1 : threadNum;
		// Ceiling division makes equal blocks with a shorter last one, and the part count is
		// computed again because it can be less than threads. Example: 5 bytes on 4 threads gives
		// blocks of 2 and only 3 parts, 0-1, 2-3 and 4-4.
		int block = (mFileSize + threads - 1) / threads;
		mParts = new PartThread[(mFileSize + block - 1) / block];
		for (int i = 0; i < mParts.length; i++) {
			int start = i * block;
			mParts[i] = new PartThread(i + 1, start, Math.min(start + block, mFileSize) - 1);
			// Part ranges come from the size and threadNum alone, so saved part counts match only
			// when threadNum is the same as in the run that saved them.
			int done = resume ? mPartsDone.getInt(partKey(i + 1), 0) : 0;
			// Clamping keeps a stale or out-of-range saved count between 0 and the part's length.
			mParts[i].mDone = Math.max(0, Math.min(done, mParts[i].mEnd - mParts[i].mStart + 1));
		}
	}

	private String partKey(int threadId) {
		return mDownloadUrl + "#" + threadId;
	}

	public int getFileSize() {
		return mFileSize;
	}

	/**
	 * Downloads the rest of the file; returns when it is complete, paused or failed.
	 * 
	 * @param listener
	 *            told the number of bytes done, the last time with the file size
	 * @param nameShare
	 *            game names by game id
	 * @param readyId
	 *            game id
	 * @return bytes done
	 */
	public int download(DownloadProgressListener listener,
			SharedPreferences nameShare, String readyId) throws Exception {
		RandomAccessFile file = new RandomAccessFile(mSaveFile, "rw");
		// Sizing the file up front lets each part seek to its own offset and write, and it leaves
		// the full length that the constructor checks when resuming.
		file.setLength(mFileSize);
		file.close();

		PartThread[] parts = mParts;
		// Starting the threads under the lock pairs with pause: either pause runs first and
		// nothing starts, or it runs after and cancels the threads started here. Thread.start
		// works only once, so download can run only once per instance.
		synchronized (this) {
			if (mPaused) {
				return downloadedSize();
			}
			for (PartThread part : parts) {
				if (!part.isComplete()) {
					part.start();
				}
			}
		}

		int reported = -1;
		boolean running = true;
		while (running) {
			running = false;
			for (PartThread part : parts) {
				if (part.isAlive()) {
					// Waiting on the first live part for at most REPORT_INTERVAL paces the loop;
					// the wait ends early when that part finishes.
					part.join(REPORT_INTERVAL);
					break;
				}
			}
			for (PartThread part : parts) {
				running |= part.isAlive();
			}
			if (mPaused) {
				return downloadedSize();
			}
			int done = downloadedSize();
			// Progress is saved and reported only when it has changed and is short of the file
			// size; the full size is reported once, after all parts succeed.
			if (running && done != reported && done < mFileSize) {
				saveProgress();
				listener.onDownloadSize(done);
				reported = done;
			}
		}

		// The first failed part in order decides the exception, and the progress of all parts is
		// saved first so that a later run can resume.
		for (PartThread part : parts) {
			if (part.mError != null) {
				saveProgress();
				Log.i(TAG, "download of " + Utils.getGameName(nameShare, readyId)
						+ " failed: " + part.mError);
				throw part.mError;
			}
		}
		synchronized (this) {
			if (mPaused) {
				return downloadedSize();
			}
			mFinished = true;
		}
		saveProgress();
		listener.onDownloadSize(mFileSize);
		return mFileSize;
	}

	/**
	 * Stops the parts, keeps the progress and marks the download paused. Does nothing once the
	 * download is complete.
	 */
	public void pause() {
		PartThread[] parts;
		synchronized (this) {
			if (mFinished) {
				return;
			}
			mPaused = true;
			parts = mParts;
		}
		for (PartThread part : parts) {
			// Disconnecting breaks a blocked read; the part then sees mPaused in its catch and
			// leaves mError null.
			part.cancel();
		}
		for (PartThread part : parts) {
			try {
				part.join(TIMEOUT);
			} catch (InterruptedException e) {
				// Setting the interrupt flag again makes the remaining joins throw at once, so
				// pause stops waiting and goes on to save.
				Thread.currentThread().interrupt();
			}
		}
		saveProgress();
		mFileService.update(mDownloadUrl, mFileService.getData(mDownloadUrl), true);
	}

	private int downloadedSize() {
		int size = 0;
		for (PartThread part : mParts) {
			size += part.mDone;
		}
		return size;
	}

	/**
	 * Stores each part's bytes under its thread id, and the bytes written in all in the row.
	 */
	private void saveProgress() {
		SharedPreferences.Editor editor = mPartsDone.edit();
		int size = 0;
		for (PartThread part : mParts) {
			int done = part.mDone;
			editor.putInt(partKey(part.mThreadId), done);
			size += done;
		}
		editor.commit();
		mFileService.update(mDownloadUrl, RECORD_THREAD_ID, size);
	}

	private final class PartThread extends Thread {

		private final int mThreadId;
		private final int mStart;
		private final int mEnd;
		/** Bytes of this part on disk, those of an earlier run included. */
		volatile int mDone = 0;
		volatile Exception mError = null;
		/**
		 * Volatile so that cancel, called from the pausing thread, sees the connection set in run.
		 */
		private volatile HttpURLConnection mConn;

		/**
		 * @param threadId
		 *            the id its bytes are kept under
		 * @param start
		 *            first byte
		 * @param end
		 *            last byte
		 */
		PartThread(int threadId, int start, int end) {
			mThreadId = threadId;
			mStart = start;
			mEnd = end;
		}

		boolean isComplete() {
			return mDone == mEnd - mStart + 1;
		}

		void cancel() {
			HttpURLConnection conn = mConn;
			if (conn != null) {
				conn.disconnect();
			}
		}

		@Override
		public void run() {
			int length = mEnd - mStart + 1;
			int from = mStart + mDone;
			HttpURLConnection conn = null;
			RandomAccessFile out = null;
			try {
				conn = (HttpURLConnection) new URL(mDownloadUrl).openConnection();
				mConn = conn;
				conn.setConnectTimeout(TIMEOUT);
				conn.setReadTimeout(TIMEOUT);
				// The range is inclusive and starts after the bytes already on disk. Example: a
				// part 4-7 with 2 bytes done asks for bytes=6-7 and reads at most 2 more bytes.
				conn.setRequestProperty("Range", "bytes=" + from + "-" + mEnd);
				int code = conn.getResponseCode();
				// a server without ranges sends the whole file, usable only from byte 0
				if (code != HttpURLConnection.HTTP_PARTIAL
						&& !(code == HttpURLConnection.HTTP_OK && from == 0)) {
					throw new IOException("server answered " + code
							+ " to bytes " + from + "-" + mEnd);
				}
				InputStream in = conn.getInputStream();
				out = new RandomAccessFile(mSaveFile, "rw");
				out.seek(from);
				byte[] buffer = new byte[8192];
				while (!mPaused && mDone < length) {
					// Reading at most length - mDone bytes stops at the part's end, even when a
					// 200 answer sends the whole file.
					int len = in.read(buffer, 0, Math.min(buffer.length, length - mDone));
					if (len == -1) {
						throw new IOException("connection closed at byte "
								+ (mStart + mDone));
					}
					out.write(buffer, 0, len);
					mDone += len;
				}
				in.close();
			} catch (Exception e) {
				if (!mPaused) {
					mError = e;
				}
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						Log.i(TAG, "" + e);
					}
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}
}
