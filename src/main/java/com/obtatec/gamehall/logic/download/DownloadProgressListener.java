/*
 * Single-method callback through which a download reports a size as an int.
 */
package com.obtatec.gamehall.logic.download;

public interface DownloadProgressListener {

	public void onDownloadSize(int size);
}
