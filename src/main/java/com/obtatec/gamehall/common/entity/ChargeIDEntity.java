/*
 * Plain holder for one charge-list entry; the constructor sets all three strings at once and the
 * setters replace them one by one, with no checks, so any of them may be null.
 */
package com.obtatec.gamehall.common.entity;

/**
 * One paid service of the charge list: its Fortumo service id, the in-app secret that goes with
 * it, and the md5 code that names its price document.
 */
public class ChargeIDEntity {

	private String mId;
	private String mAppID;
	private String mMd5code;

	public ChargeIDEntity(String id, String appID, String md5code) {
		this.mId = id;
		this.mAppID = appID;
		this.mMd5code = md5code;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public String getAppID() {
		return mAppID;
	}

	public void setAppID(String appID) {
		this.mAppID = appID;
	}

	public String getMd5code() {
		return mMd5code;
	}

	public void setMd5code(String md5code) {
		this.mMd5code = md5code;
	}
}
