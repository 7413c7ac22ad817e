/*
 * Binds TableProvider to the installed-games table with its four columns after _id. Everything
 * else is inherited.
 */
package com.obtatec.gamehall.logic.provider;

/**
 * content://com.obtatec.gamehall.provider.localgame/localgame: the installed games (columns name,
 * package_name, icon, version), filled at start and on installs, emptied row by row on uninstalls.
 */
public class LocalGameProvider extends TableProvider {

	public LocalGameProvider() {
		super("com.obtatec.gamehall.provider.localgame", GameHallDBOpenHelper.TABLE_LOCAL_GAME,
				"name varchar(100), package_name varchar(100), icon text, version varchar(50)");
	}
}
