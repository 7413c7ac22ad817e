/*
 * Carries one game entry for a listing: id, name, size, summary, image, links, score, download
 * count, package name, price id and a jump flag. Values arrive either through the full constructor
 * or through the empty constructor followed by setters. mImgUrl can only be set by its setter.
 * Most fields are private, but mDownloadLink is also public.
 */
package com.obtatec.gamehall.common.entity;

import android.graphics.Bitmap;

public class AllGameEntity {

    private String mId;

    private String mName;

    private Bitmap mImg;

    private String mSize;

    private String mResume;

    private String mLink;

    public String mDownloadLink;

    private String mAvgscore;

    private String mDownloads;

    private String mPackageName;
    private String mImgUrl;
    private boolean mIsJump;
    private String mPriceId;
    
    /**
     * Leaves every String and the Bitmap null and mIsJump false until setters fill them.
     */
    public AllGameEntity(){
        
    }

    /**
     * Order is id, name, size, resume, then img, while GameInfoEntity puts resume right after
     * name. These are all Strings, so a swapped pair compiles. priceId comes before isJump, and
     * mImgUrl stays null.
     */
    public AllGameEntity(String id, String name, String size, String resume, Bitmap img, String link, String downloadLink, String avgscore, String downloads, String packageName,
            String priceId, boolean isJump) {
        super();
        mId = id;
        mName = name;
        mImg = img;
        mResume = resume;
        mSize = size;
        mLink = link;
        mDownloadLink = downloadLink;
        mAvgscore = avgscore;
        mDownloads = downloads;
        mPackageName = packageName;
        mIsJump = isJump;
        mPriceId = priceId;
    }

    public String getmPriceId() {
        return mPriceId;
    }

    public void setmPriceId(String mPriceId) {
        this.mPriceId = mPriceId;
    }
    
    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getSize() {
        return mSize;
    }

    public void setSize(String size) {
        mSize = size;
    }

    public String getResume() {
        return mResume;
    }

    public void setResume(String resume) {
        mResume = resume;
    }

    public Bitmap getImg() {
        return mImg;
    }

    public void setImg(Bitmap img) {
        mImg = img;
    }

    public String getLink() {
        return mLink;
    }

    public void setLink(String link) {
        mLink = link;
    }

    public void setDownloadLink(String link) {
        mDownloadLink = link;
    }

    public String getDownloadLink() {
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

    /**
     * Prints only name, size, resume, image, link, score and downloads under the prefix GameInfo,
     * so id, package, price id, image URL and jump flag never show in the output.
     */
    @Override
    public String toString() {
        return "GameInfo [mName=" + mName + ", mSize=" + mSize + ", mResume=" + mResume + ", mImg=" + mImg + ", mLink=" + mLink + ", mAvgscore=" + mAvgscore + ", mDownloads=" + mDownloads
                + "]";
    }

    public String getmImgUrl() {
        return mImgUrl;
    }

    public void setmImgUrl(String mImgUrl) {
        this.mImgUrl = mImgUrl;
    }

    /**
     * Reads mPackageName; the accessor name drops the Name suffix.
     */
    public String getmPackage() {
        return mPackageName;
    }

    public void setmPackage(String mPackage) {
        this.mPackageName = mPackage;
    }

    public boolean getmIsJump() {
        return mIsJump;
    }

    public void setmIsJump(boolean isJump) {
        mIsJump = isJump;
    }

}
