/*
 * Holds one row of a points ranking: a user name and that user's points. Both are kept as Strings,
 * set by the constructor and replaceable through setters.
 */
package com.obtatec.gamehall.common.entity;

public class PointStandingsEntity {
    
    private String mUserName;
    
    private String mPoints;
    
    public PointStandingsEntity(String userName, String points) {
        super();
        mUserName = userName;
        mPoints = points;
    }

    public String getmUserName() {
        return mUserName;
    }

    public void setmUserName(String mUserName) {
        this.mUserName = mUserName;
    }

    public String getmPoints() {
        return mPoints;
    }

    public void setmPoints(String mPoints) {
        this.mPoints = mPoints;
    }
    
}
