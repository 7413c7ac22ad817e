/*
 * Describes one featured tile: the game it points to, its grid position, image, link, type,
 * subject, package name and jump flag. The constructor fills most of it. title and mImgUrl start
 * null and are set only through setTitle and setmImgUrl.
 */
package com.obtatec.gamehall.common.entity;

import android.graphics.Bitmap;

public class FeaturedEntity {

    private String mGameId;

    // 行坐标
    private String mRow;

    // 列坐标
    private String mColumn;

    private Bitmap mImg;

    private String mLink;

    /**
     * Read and written through setpptye and getpptye, spelled that way.
     */
    private String mpptype;
    
    private String title;
    
    private String mImgUrl;
    
    private String mSubject;
    
    private String mPackageName;
    
    private boolean mIsJump;

    /**
     * Argument order is gameId, row, column, img, link, subject, pptype, packagename, isJump,
     * which differs from the field order. subject sits before pptype, and both are Strings, so
     * swapping them compiles.
     */
    public FeaturedEntity(String gameId, String row, String column, Bitmap img, String link, String subject, String pptype, String packagename, boolean isJump) {
        super();
        mGameId = gameId;
        mImg = img;
        mRow = row;
        mColumn = column;
        mLink = link;
        mpptype = pptype;
        mPackageName = packagename;
        mIsJump = isJump;
        mSubject = subject;
    }
    
    public String getmSubject() {
        return mSubject;
    }

    public void setmSubject(String subject) {
        mSubject = subject;
    }
    
    public String getGameId() {
        return mGameId;
    }

    public void setGameId(String gameId) {
        mGameId = gameId;
    }

    /**
     * Returns the row exactly as given, a String, so callers needing a number must parse it.
     */
    public String getRow() {
        return mRow;
    }

    public void setRow(String row) {
        mRow = row;
    }

    public String getColumn() {
        return mColumn;
    }

    public void setColumn(String column) {
        mColumn = column;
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

    public void setpptye(String pptype) {
        mpptype = pptype;
    }

    public String getpptye() {
        return mpptype;
    }

    public String getmImgUrl() {
        return mImgUrl;
    }

    public void setmImgUrl(String mImgUrl) {
        this.mImgUrl = mImgUrl;
    }

    
    public String getTitle() {
        return title;
    }

    
    public void setTitle(String title) {
        this.title = title;
    }
    
    public boolean getmIsJump() {
        return mIsJump;
    }

    public void setmIsJump(boolean isJump) {
        mIsJump = isJump;
    }

    public String getmPackage() {
        return mPackageName;
    }

    public void setmPackage(String mPackage) {
        this.mPackageName = mPackage;
    }

    /**
     * Omits mSubject, mPackageName and mIsJump, so those values never appear in the printed form.
     */
    @Override
    public String toString() {
        return "FeaturedEntity [mGameId=" + mGameId + ", mRow=" + mRow + ", mColumn=" + mColumn + ", mImg=" + mImg + ", mLink=" + mLink + ", mpptype=" + mpptype + ", mImgUrl=" + mImgUrl
                + ", title=" + title + "]";
    }

}
