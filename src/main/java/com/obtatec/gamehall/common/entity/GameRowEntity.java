/*
 * Generic holder for a list row, shared by the subject, category and tab lists through its two
 * subclasses, which fix T to the game type each list shows.
 */
package com.obtatec.gamehall.common.entity;

/**
 * One row of a game list: the game (of type T) and its download state (status and percent).
 * A row without a download record keeps status 0 and percent 0.
 */
public class GameRowEntity<T> {

    /**
     * Null until setGameinfo is called.
     */
    private T mGameinfo;

    private int mDownloadStatus = 0;

    private int mPercent = 0;

    public T getGameinfo() {
        return mGameinfo;
    }

    public void setGameinfo(T gameinfo) {
        this.mGameinfo = gameinfo;
    }

    public int getDownloadStatus() {
        return mDownloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.mDownloadStatus = downloadStatus;
    }

    public int getPercent() {
        return mPercent;
    }

    public void setPercent(int percent) {
        this.mPercent = percent;
    }
}
