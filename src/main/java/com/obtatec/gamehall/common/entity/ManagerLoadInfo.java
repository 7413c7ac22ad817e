/*
 * Tracks one game in the download list: id, name, icon, size, download link, status code, progress
 * and update count. The only constructor sets all eight values together. Setters can replace each
 * one and store what they are given without checks.
 */
package com.obtatec.gamehall.common.entity;

public class ManagerLoadInfo {

    //游戏id
    private String mGameId;
    
    //游戏名称
    private String mGameName;
    
    //游戏图标
    private String mImg;

    //游戏大小
    private String mGameSize;

    //下载链接
    private String mDownloadLink;

    //游戏状态
    private int mStatus;

    //当前下载进度
    private String mProgress;
    
    //游戏更新数--版本更新
    private int mGameNum;
    
    /**
     * Argument order is gameid, downloadlink, status, gamename, gamesize, progess, img, gamenum,
     * not the field order. gamename, gamesize, progess and img are adjacent Strings, so swapping
     * any of them compiles.
     */
    public ManagerLoadInfo(String gameid, String downloadlink, int status, String gamename, String gamesize,
            String progess, String img, int gamenum){
        super();
        mGameId = gameid;
        mDownloadLink = downloadlink;
        mStatus = status;
        mGameName = gamename;
        mGameSize = gamesize;
        mProgress = progess;
        mImg = img;
        mGameNum = gamenum;
    }

    public String getmImg() {
        return mImg;
    }

    public void setmImg(String Img) {
        this.mImg = Img;
    }

    public String getmGameId() {
        return mGameId;
    }

    public void setmGameId(String mGameId) {
        this.mGameId = mGameId;
    }

    public String getmDownloadLink() {
        return mDownloadLink;
    }

    public void setmDownloadLink(String downloadLink) {
        this.mDownloadLink = downloadLink;
    }

    public int getmStatus() {
        return mStatus;
    }

    /**
     * Status is a plain int with no checks, and its values are not defined in this class.
     */
    public void setmStatus(int status) {
        this.mStatus = status;
    }

    public String getmGameName() {
        return mGameName;
    }

    public void setmGameName(String gameName) {
        this.mGameName = gameName;
    }

    public String getmGameSize() {
        return mGameSize;
    }

    public void setmGameSize(String gameSize) {
        this.mGameSize = gameSize;
    }

    public String getmProgress() {
        return mProgress;
    }

    /**
     * Progress is a String, so any arithmetic on it requires the caller to parse it first.
     */
    public void setmProgress(String progress) {
        this.mProgress = progress;
    }

    public int getmGameNum() {
        return mGameNum;
    }

    public void setmGameNum(int gameNum) {
        this.mGameNum = gameNum;
    }
    
}
