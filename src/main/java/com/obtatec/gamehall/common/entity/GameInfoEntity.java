/*
 * Carries one game's summary for display: id, name, summary text, image, links, size, score,
 * download count, package name, price id and jump flag. Fields up to mDownloads are public; the
 * rest are private behind accessors. The constructor sets everything except mImgUrl, which stays
 * null until setmImgUrl is called.
 */
package com.obtatec.gamehall.common.entity;

import android.graphics.Bitmap;

public class GameInfoEntity {
    //游戏id
    public String mGameId;
    
    public String mName;

    public Bitmap mImg;

    public String mLink;

    public String mSize;

    public String mResume;

    public String mDownloadLink;

    public String mAvgscore;

    public String mDownloads;

    private String mPackageName;
    
    private String mImgUrl;
    /**
     * False unless the constructor or setmIsJump passes true.
     */
    private boolean mIsJump;
    
    private String mPriceId;

    /**
     * Order is gameId, name, resume, img, link, size, then downloadLink, which differs from
     * AllGameEntity's id, name, size, resume, img. These are all Strings, so a call copied from
     * one class to the other compiles but puts values in the wrong fields. priceId precedes
     * isJump.
     */
    public GameInfoEntity(String gameId, String name, String resume, Bitmap img, String link, String size, String downloadLink, String avgscore, String downloads, String packageNmae,
            String priceId, boolean isJump) {
        super();
        mGameId = gameId;
        mName = name;
        mImg = img;
        mLink = link;
        mResume = resume;
        mSize = size;
        mDownloadLink = downloadLink;
        mAvgscore = avgscore;
        mDownloads = downloads;
        mPackageName = packageNmae;
        mIsJump = isJump;
        mPriceId = priceId;
    }
    
    public String getmPriceId() {
        return mPriceId;
    }

    public void setmPriceId(String mPriceId) {
        this.mPriceId = mPriceId;
    }
    
    public String getmGameId() {
        return mGameId;
    }

    /**
     * The setter is named setGameId while the getter is getmGameId.
     */
    public void setGameId(String gameId) {
        mGameId = gameId;
    }

    public Bitmap getmImg() {
        return mImg;
    }

    public void setmImg(Bitmap img) {
        mImg = img;
    }

    public String getmName() {
        return mName;
    }

    public void setmName(String name) {
        this.mName = name;
    }

    public String getmResume() {
        return mResume;
    }

    public void setmResume(String resume) {
        this.mResume = resume;
    }

    public String getmLink() {
        return mLink;
    }

    public void setmLink(String link) {
        this.mLink = link;
    }

    public String getmSize() {
        return mSize;
    }

    public void setmSize(String size) {
        this.mSize = size;
    }

    /**
     * Writes the public mDownloadLink, which can also be assigned directly.
     */
    public void setmDownloadLink(String link) {
        mDownloadLink = link;
    }

    public String getmDownloadLink() {
        return mDownloadLink;
    }

    public void setAvgscore(String avgscore) {
        mAvgscore = avgscore;
    }

    public String getAvgscore() {
        return mAvgscore;
    }

    public void setDownloads(String downloads) {
        mDownloads = downloads;
    }

    public String getDownloads() {
        return mDownloads;
    }

    public String getmImgUrl() {
        return mImgUrl;
    }

    public void setmImgUrl(String mImgUrl) {
        this.mImgUrl = mImgUrl;
    }
    
    public boolean getmIsJump() {
        return mIsJump;
    }

    public void setmIsJump(boolean isJump) {
        mIsJump = isJump;
    }

    /**
     * Reads mPackageName, which the constructor takes from its packageNmae argument.
     */
    public String getmPackage() {
        return mPackageName;
    }

    public void setmPackage(String mPackage) {
        this.mPackageName = mPackage;
    }
}
