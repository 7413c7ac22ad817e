/*
 * Binds TableProvider to the download-queue table and declares four columns after _id. Rows are
 * only ever inserted, read or deleted, because update throws.
 */
package com.obtatec.gamehall.logic.provider;

/**
 * content://com.obtatec.gamehall.provider.gamemanager/gameManagerInfo: icon, name and size of each
 * game put in the download queue (columns gn_id, icon, name, size), so the manager can show them
 * offline. icon is text, the Base64 form of the image; getBlob reads it back ending in the text's
 * terminator.
 */
public class GameManagerProvider extends TableProvider {

	public GameManagerProvider() {
		super("com.obtatec.gamehall.provider.gamemanager", GameHallDBOpenHelper.TABLE_GAME_MANAGER,
				"gn_id varchar(100), icon text, name varchar(100), size varchar(50)");
	}
}
