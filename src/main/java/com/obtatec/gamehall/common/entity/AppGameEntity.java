/*
 * Pairs a game id with its package name, both Strings set in the only constructor and replaceable
 * through setters.
 */
package com.obtatec.gamehall.common.entity;

public class AppGameEntity {

    private String mId;
    private String mPackage;

    public AppGameEntity(String id, String packagename) {
        super();
        mId = id;
        mPackage = packagename;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getPackageName() {
        return mPackage;
    }

    public void setPackageName(String mPackage) {
        this.mPackage = mPackage;
    }
    
}
