/*
 * Holds an image URL set at construction and a Bitmap for it; the Bitmap stays null until setImg
 * is called, and either can be replaced.
 */
package com.obtatec.gamehall.common.entity;

import android.graphics.Bitmap;

/**
 * 应用更新界面信息
 * @hide
 *
 */
public class UpdateInfoEntity {

	private String mImgUrl; // 应用更新界面图片地址
	private Bitmap mImg;// 应用更新界面图片

	public UpdateInfoEntity(String imgUrl) {
		mImgUrl = imgUrl;

	}

	public String getImgUrl() {
		return mImgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.mImgUrl = imgUrl;
	}

	public Bitmap getImg() {
		return mImg;
	}

	public void setImg(Bitmap mImg) {
		this.mImg = mImg;
	}

}
