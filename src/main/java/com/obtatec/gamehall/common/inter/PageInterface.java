/*
 * Declares operations for recording installed games, storing and reading game details keyed by id,
 * parsing download JSON, and launching an installed app.
 */
package com.obtatec.gamehall.common.inter;

public interface PageInterface {

	void saveDataToDataBase();

	void deleteLocalAppFromDataBase();

	boolean canSave();

	boolean isExit(String gamepackage);

	void saveNoNetData(String gnid, String image, String name, String size);

	String getIconByGnid(String appid);

	String getNameByGnid(String appid);

	void startApp(String packagename) throws Exception;

	String getSizeByGnid(String appid);
	
	void parseDownLoadJson(String content);

}
