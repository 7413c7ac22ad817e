/*
 * Gathers everything shown for one game's detail view: identity, descriptive text, device
 * requirements, pricing, screenshots and ratings. It has no declared constructor, so a new
 * instance starts with null references, 0 for mSort and mGnid, and false for mIsJump, and callers
 * fill it field by field. Most fields are public and can be set directly or through setters.
 * mPriceId, mIsJump and mDetailImgsJS are private and reachable only through their accessors.
 * Every accessor is a plain read or write with no validation.
 */
package com.obtatec.gamehall.common.entity;

import org.json.JSONArray;

public class DetailPageEntity {

    public String mPackage;
    
    /**
     * An int, so an unset sort value reads as 0 and cannot be told apart from an explicit 0.
     */
    public int mSort;
    
    public String mName;
    
    public int mGnid;
    
    public String mResume;
    
    public String mLink;
    
    /**
     * A String here, while the other game entities hold their image as a Bitmap.
     */
    public String mImg;
    
    public String mLanguage;
    
    public String mPrice;
    
    public String mCompany;
    
    public String mVersion;
    
    public String mSysVersion;
    
    public String mMinResolution;
    
    public String mMaxResolution;
    
    public String mSize;
    
    public String mUpdateTime;
    
    public String mDescrip;
    
    public String mPayType;
    
    /**
     * Screenshots appear twice, as this String array and as mDetailImgsJS, and nothing in this
     * class keeps the two in step.
     */
    public String[] mImgs;
    
    public String mDownloadNum;
    
    public String mAvgscore;
    
    private String mPriceId;
    
    private boolean mIsJump;
    
    public String mTheme;
    
    public String mNewsubject;
    
    /**
     * Set only through setmDetailImgsJS. The JSONArray reference is stored and returned as is, so
     * changes made through either side are visible to the other.
     */
    private JSONArray mDetailImgsJS;
    
    /**
     * Has no accessors, so only direct field access reads or writes it.
     */
    public String mPtype;
    
    public JSONArray getmDetailImgsJS() {
        return mDetailImgsJS;
    }

    public void setmDetailImgsJS(JSONArray imgsJS) {
        this.mDetailImgsJS = imgsJS;
    }

    public String getmPriceId() {
        return mPriceId;
    }

    public void setmPriceId(String priceId) {
        this.mPriceId = priceId;
    }

    /**
     * Named GnId rather than mGnid, unlike the m-prefix pattern the other accessors follow.
     */
    public int getGnId() {
        return mGnid;
    }

    public void setGnId(int gnid) {
        this.mGnid = gnid;
    }

    public int getmSort() {
        return mSort;
    }

    public void setmSort(int sort) {
        this.mSort = sort;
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

    public String getmImg() {
        return mImg;
    }

    public void setmImg(String img) {
        this.mImg = img;
    }

    public String getmLanguage() {
        return mLanguage;
    }

    public void setmLanguage(String language) {
        this.mLanguage = language;
    }

    public String getmPackage() {
        return mPackage;
    }

    public void setmPackage(String packagePara) {
        this.mPackage = packagePara;
    }

    public String getmPrice() {
        return mPrice;
    }

    public void setmPrice(String price) {
        this.mPrice = price;
    }

    public String getmCompany() {
        return mCompany;
    }

    public void setmCompany(String company) {
        this.mCompany = company;
    }

    public String getmVersion() {
        return mVersion;
    }

    public void setmVersion(String version) {
        this.mVersion = version;
    }

    public String getmSysVersion() {
        return mSysVersion;
    }

    public void setmSysVersion(String sysVersion) {
        this.mSysVersion = sysVersion;
    }

    public String getmMinResolution() {
        return mMinResolution;
    }

    public void setmMinResolution(String minResolution) {
        this.mMinResolution = minResolution;
    }

    public String getmMaxResolution() {
        return mMaxResolution;
    }

    public void setmMaxResolution(String maxResolution) {
        this.mMaxResolution = maxResolution;
    }

    public String getmSize() {
        return mSize;
    }

    public void setmSize(String size) {
        this.mSize = size;
    }

    public String getmUpdateTime() {
        return mUpdateTime;
    }

    public void setmUpdateTime(String updateTime) {
        this.mUpdateTime = updateTime;
    }

    public String getmDescrip() {
        return mDescrip;
    }

    public void setmDescrip(String descrip) {
        this.mDescrip = descrip;
    }

    public String getmPayType() {
        return mPayType;
    }

    public void setmPayType(String payType) {
        this.mPayType = payType;
    }

    /**
     * Returns the stored array itself, so writing into it changes this entity's screenshot list.
     */
    public String[] getmImgs() {
        return mImgs;
    }

    /**
     * Keeps the caller's array without copying, so later changes the caller makes to that array
     * show up here too.
     */
    public void setmImgs(String[] imgs) {
        this.mImgs = imgs;
    }

    public String getmDownloadNum() {
        return mDownloadNum;
    }

    public void setmDownloadNum(String downloadNum) {
        this.mDownloadNum = downloadNum;
    }

    public String getmAvgscore() {
        return mAvgscore;
    }

    public void setmAvgscore(String avgscore) {
        this.mAvgscore = avgscore;
    }

    /**
     * False until setmIsJump is called, because nothing else in this class sets it.
     */
    public boolean getmIsJump() {
        return mIsJump;
    }

    public void setmIsJump(boolean isJump) {
        mIsJump = isJump;
    }

    public String getmTheme() {
        return mTheme;
    }

    public void setmTheme(String theme) {
        mTheme = theme;
    }

    public String getmNewsubject() {
        return mNewsubject;
    }

    public void setmNewsubject(String newsubject) {
        mNewsubject = newsubject;
    }
    
}
