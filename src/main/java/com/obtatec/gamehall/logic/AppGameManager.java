/*
 * Looks up a game's id by its package name in a list downloaded from a configured address.
 * getAppGameId calls getAllGames on every lookup, which rebuilds mGameList of id and package pairs
 * on the calling thread, and then scans that list.
 */
package com.obtatec.gamehall.logic;

import android.content.ContentValues;
import android.content.Context;

import com.obtatec.gamehall.common.entity.AppGameEntity;
import com.obtatec.gamehall.common.utils.GNNetDataHelper;
import com.obtatec.gamehall.common.utils.GNReadPropertyFile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppGameManager {
    private static AppGameManager mInstance = null;

    ContentValues allGameValues;

    public ArrayList<AppGameEntity> mGameList = new ArrayList<AppGameEntity>();

    String mPackagename;

    private Context mContext;

    private GNNetDataHelper mGNNetDataHelper;
    
    public static String sHasnext = "true";

    private String mAppGameUrl = GNReadPropertyFile
            .getPropertyUrl("URL_APP_GAME_ADDR");

    private AppGameManager(Context context) {
        mContext = context;
        mGNNetDataHelper = new GNNetDataHelper();
    }

    public static AppGameManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AppGameManager(context);
        }
        return mInstance;
    }

    /**
     * On "ERROR_EXCEPTION" it returns before clearing, so mGameList keeps the previous result; a
     * parse error keeps the entries built before it.
     */
    public void getAllGames() {
        // 组url
        String url = mAppGameUrl
                + mGNNetDataHelper.getStaticInfo(mContext, false);

        String json = mGNNetDataHelper.getDownLoadGameInfo(url);
        if ("ERROR_EXCEPTION".equals(json)) {
            return;
        }
        mGameList.clear();
        try {
            JSONArray jsonArray = new JSONObject(json).getJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject2 = (JSONObject) jsonArray.opt(i);
                AppGameEntity gn = new AppGameEntity("", "");
                gn.setId(jsonObject2.getString("id"));
                gn.setPackageName(jsonObject2.getString("package"));
                mGameList.add(gn);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public String getAppGameId(String packagename) {
        mPackagename = packagename;

        AppGameEntity mGames;
        String id = null;

        // packagename must be non-null, since equals is called on it. The loop does not stop at a
        // match, so if several entries share the package the last one's id wins; null when none
        // match.
        getAllGames();
        for (int i = 0; i < mGameList.size(); i++) {
            mGames = mGameList.get(i);
            if (packagename.equals(mGames.getPackageName())) {
                id = mGames.getId();
            }
        }
        return id;
    }
}
