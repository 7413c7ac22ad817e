/*
 * Keeps a local-game table filled through PageInterface and answers whether a package is listed by
 * querying the local game content provider. init rebuilds the table and logs how long that took,
 * and hasPackage reads the table back by package name.
 */
package com.obtatec.gamehall.logic;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.obtatec.gamehall.common.inter.PageInterface;
import com.obtatec.gamehall.common.inter.PageInterfaceImpl;

public class LocalGameInfoManager {

    private static LocalGameInfoManager sInstance = null;

    private Context mContext;
    private PageInterface mPageInterface;

    /**
     * Keeps the context of the first call; the constructor is public, so other instances can still
     * be made directly.
     */
    public static LocalGameInfoManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LocalGameInfoManager(context);
        }
        return sInstance;
    }

    public LocalGameInfoManager(Context context) {
        mContext = context;
        mPageInterface = new PageInterfaceImpl(mContext);
    }

    public void savaLocalGameToDataBase() {
        // clear data base before save new data.
        mPageInterface.deleteLocalAppFromDataBase();
        if (mPageInterface.canSave()) {
            mPageInterface.saveDataToDataBase();
        }
    }

    public boolean hasPackage(String packageNameSearch) {
        Uri uri = Uri.parse("content://com.obtatec.gamehall.provider.localgame/localgame");

        boolean hasPackage;
        ContentResolver resoler = mContext.getContentResolver();

        final Cursor serachCursor = resoler.query(uri, null, "package_name=?",
                new String[] {packageNameSearch}, null);
        // Any nonzero count means present, duplicates included; the cursor is closed on both
        // branches.
        if (0 == serachCursor.getCount()) {
            hasPackage = false;
            serachCursor.close();
        } else {
            hasPackage = true;
            serachCursor.close();
        }

        return hasPackage;
    }

    public void init() {
        // Wall-clock milliseconds around the rebuild, written to the log.
        long startTime = System.currentTimeMillis();
        savaLocalGameToDataBase();
        long endTime = System.currentTimeMillis();

        long spentTime = endTime - startTime;
        Log.i("gameHall", "init local game info Time[：" + spentTime + "][");
    }
}
