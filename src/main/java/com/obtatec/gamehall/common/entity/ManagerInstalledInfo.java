/*
 * Describes one installed game for a management screen: name, icon, status code, version, update
 * count and package name. With no declared constructor, an instance starts with null Strings and 0
 * for mStatus and mGameNum, and setters fill it.
 */
package com.obtatec.gamehall.common.entity;

public class ManagerInstalledInfo {

    //游戏名称
    private String mGameName;

    //游戏图标
    private String mIcon;

    //游戏状态
    private int mStatus;

    //版本号
    private String mVersion;

    //游戏更新数--版本更新
    private int mGameNum;

    //游戏包名
    private String mPackageName;

    public int getmStatus() {
        return mStatus;
    }

    /**
     * Any int is accepted; this class defines no set of valid status values.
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

    

    
    public String getmPackageName() {
        return mPackageName;
    }

    public void setmPackageName(String packageName) {
        this.mPackageName = packageName;
    }

    public String getmVersion() {
        return mVersion;
    }

    public void setmVersion(String version) {
        this.mVersion = version;
    }

    

    /**
     * The icon is held as a String, not a Bitmap.
     */
    public String getmIcon() {
        return mIcon;
    }

    public void setmIcon(String icon) {
        this.mIcon = icon;
    }

    public int getmGameNum() {
        return mGameNum;
    }

    public void setmGameNum(int gameNum) {
        this.mGameNum = gameNum;
    }

    

}
