/*
 * Holds one rating entry for a game: score, comment text, update time, user name, title and a
 * need-open value, all kept as Strings exactly as given. The seven-argument constructor is the
 * only way to create one, and setters replace fields one at a time.
 */
package com.obtatec.gamehall.common.entity;

public class AssessListEntity {
    
    private String mGameId;
    
    private String mScore;
    
    private String mComment;
    
    private String mUpdateTime;
    
    private String mUserName;
    
    private String mTitle;
    
    /**
     * Stored as a String, not a boolean, and no parsing happens here.
     */
    private String mNeedOpen;
    
    /**
     * Arguments are stored in the order gameId, score, comment, updateTime, userName, title,
     * needOpen. All are Strings, so a misordered call still compiles.
     */
    public AssessListEntity(String gameId, String score, String comment, String updateTime, String userName, String title, String needOpen){
        super();
        this.mGameId = gameId;
        this.mScore = score;
        this.mComment = comment;
        this.mUpdateTime = updateTime;
        this.mUserName = userName;
        this.mTitle = title;
        this.mNeedOpen = needOpen;
    }
    
    public String getGameId() {
        return mGameId;
    }
    
    public void setGameId(String gameId) {
        this.mGameId = gameId;
    }
    
    public String getScore() {
        return mScore;
    }
    
    public void setScore(String score) {
        this.mScore = score;
    }
    
    public String getComment() {
        return mComment;
    }
    
    public void setComment(String comment) {
        this.mComment = comment;
    }
    
    public String getUpdateTime() {
        return mUpdateTime;
    }
    
    public void setUpdateTime(String updateTime) {
        this.mUpdateTime = updateTime;
    }
    
    public String getUserName() {
        return mUserName;
    }
    
    public void setUserName(String userName) {
        this.mUserName = userName;
    }
    
    public String getTitle() {
        return mTitle;
    }
    
    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getNeedOpen() {
        return mNeedOpen;
    }

    public void setNeedOpen(String needOpen) {
        this.mNeedOpen = needOpen;
    }

    /**
     * Omits mNeedOpen and prints under the prefix AssessInfoEntity, so that value is absent from
     * any logged text.
     */
    @Override
    public String toString() {
        return "AssessInfoEntity [mGameId=" + mGameId + ", mScore=" + mScore + ", mComment=" + mComment + ", mUpdateTime=" + mUpdateTime + ", mUserName=" + mUserName + ", mTitle=" + mTitle + "]";
    }
    
    

}
