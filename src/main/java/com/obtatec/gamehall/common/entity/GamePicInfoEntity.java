/*
 * Holds one picture entry of a subject: an icon bitmap, a larger image bitmap, title, type, link
 * and subject id, plus an ImageView it can be paired with. The six-argument constructor fills
 * everything but the view, which is attached only with setmListimageview. The no-argument
 * constructor leaves references null and mSubjectId 0.
 */
package com.obtatec.gamehall.common.entity;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class GamePicInfoEntity {

    /**
     * Private, unlike the public data fields, and absent from both constructors.
     */
    private ImageView mListimageview;

    public Bitmap mIcon;
    
    public String mTitle;

    public Bitmap mImg;

    public String mLink;

    public String mPtype;
    
    public int mSubjectId;

    public GamePicInfoEntity(Bitmap icon, Bitmap img, String title, String ptype, String link, int subjectId) {
        super();
        mSubjectId = subjectId;
        mIcon = icon;
        mImg = img;
        mLink = link;
        mPtype = ptype;
        mTitle = title;
    }

    public GamePicInfoEntity() {
        super();
    }

    public int getmSubjectId() {
        return mSubjectId;
    }

    public void setmSubjectId(int mSubjectId) {
        this.mSubjectId = mSubjectId;
    }

    public Bitmap getmImg() {
        return mImg;
    }

    public void setmImg(Bitmap img) {
        mImg = img;
    }

    public Bitmap getmIcon() {
        return mIcon;
    }

    public void setmIcon(Bitmap icon) {
        mIcon = icon;
    }
    
    public String getmTitle() {
        return mTitle;
    }

    public void setmTitle(String title) {
        mTitle = title;
    }

    public String getmLink() {
        return mLink;
    }

    public void setmLink(String link) {
        mLink = link;
    }

    public String getmPtype() {
        return mPtype;
    }

    public void setmPtype(String ptype) {
        this.mPtype = ptype;
    }

    public ImageView getmListimageview() {
        return mListimageview;
    }

    public void setmListimageview(ImageView view) {
        this.mListimageview = view;
    }

    /**
     * Prints under the prefix SubjectEntity and includes the ImageView's own toString, so the
     * output depends on the view's class.
     */
    @Override
    public String toString() {
        return "SubjectEntity [mSubjectId=" + mSubjectId + ", mIcon=" + mIcon + ", mImg=" + mImg + ", mLink=" + mLink + ", mPtype=" + mPtype + ", mTitle=" + mTitle + ", mListimageview="
                + mListimageview + "]";
    }


}
