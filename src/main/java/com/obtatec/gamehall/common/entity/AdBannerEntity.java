/*
 * Holds one advertising banner's data: a decoded image and its source URL, title, link, type
 * strings, game id, banner id and package name. Every field is public, so callers may read and
 * write them directly or through the getter and setter pairs, which add no checks and accept null.
 */
package com.obtatec.gamehall.common.entity;

import android.graphics.Bitmap;

public class AdBannerEntity {

    public Bitmap mImg;

    //标题
    public String mTitle;

    //页面地址
    public String mLink;

    //接口类型
    public String mPtype;

    //ajax接口地址类型
    public String mJump;

    //游戏包名
    public String mPackageName;

    //广告会所对应的游戏id
    public int mGameid;

    public int mBannerId;
    
    public String mImgUrl;


    /**
     * Takes gameid before bannerid, and both are ints, so swapping the arguments compiles and
     * stores each id in the other field. The Bitmap is kept by reference, not copied.
     */
    public AdBannerEntity(Bitmap img, String title, String link, String ptype, int gameid, int bannerid, String jump, String packageName, String imgUrl) {
        mBannerId = bannerid;
        mGameid = gameid;
        mImg = img;
        mTitle = title;
        mLink = link;
        mPtype = ptype;
        mJump = jump;
        mPackageName = packageName;
        mImgUrl = imgUrl;
    }

    
    public String getmImgUrl() {
        return mImgUrl;
    }

    public void setmImgUrl(String mImgUrl) {
        this.mImgUrl = mImgUrl;
    }

    public int getmBannerId() {
        return mBannerId;
    }

    /**
     * Overwrites the id with no range check, so 0 or negative values are accepted as is.
     */
    public void setmBannerId(int mBannerId) {
        this.mBannerId = mBannerId;
    }

    public int getmGameid() {
        return mGameid;
    }

    public void setmGameid(int mGameid) {
        this.mGameid = mGameid;
    }

    public Bitmap getmImg() {
        return mImg;
    }

    public void setmImg(Bitmap mImg) {
        this.mImg = mImg;
    }

    public String getmTitle() {
        return mTitle;
    }

    public void setmTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public String getmLink() {
        return mLink;
    }

    public void setmLink(String mLink) {
        this.mLink = mLink;
    }

    public String getmPtype() {
        return mPtype;
    }

    public void setmPtype(String mPtype) {
        this.mPtype = mPtype;
    }

    public String getmJump() {
        return mJump;
    }

    public void setmJump(String mJump) {
        this.mJump = mJump;
    }

    public String getmPackageName() {
        return mPackageName;
    }

    public void setmPackageName(String mPackageName) {
        this.mPackageName = mPackageName;
    }




}
