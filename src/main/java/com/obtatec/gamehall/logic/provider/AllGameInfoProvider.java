/*
 * Binds the generic TableProvider to one authority and a single-column table. All querying,
 * inserting and deleting is inherited unchanged.
 */
package com.obtatec.gamehall.logic.provider;

/**
 * content://com.obtatec.gamehall.provider.allgameinfo/info: the package names of the catalogue's
 * games (column package_name), added by insert (to /info or /info/n) and bulkInsert, read by query.
 */
public class AllGameInfoProvider extends TableProvider {

	public AllGameInfoProvider() {
		super("com.obtatec.gamehall.provider.allgameinfo", GameHallDBOpenHelper.TABLE_ALL_GAME,
				"package_name varchar(100)");
	}
}
