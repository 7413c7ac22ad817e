/*
 * Plain holder for one tab's settings; the getters and setters keep the m prefix of the fields in
 * their names, and the layout is kept as text, not as a number.
 */
package com.obtatec.gamehall.common.entity;

/**
 * One tab of the main screen, from the tab list: its title, the URL of its game list, and its
 * layout ("1" list, "2" grid).
 */
public class GameListTabEntity {

	private String mLink;
	private String mTitle;
	private String mLayout;

	public String getmLink() {
		return mLink;
	}

	public void setmLink(String mLink) {
		this.mLink = mLink;
	}

	public String getmTitle() {
		return mTitle;
	}

	public void setmTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	public String getmLayout() {
		return mLayout;
	}

	public void setmLayout(String mLayout) {
		this.mLayout = mLayout;
	}
}
