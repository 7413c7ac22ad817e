/*
 * Downloads the list of theme subjects and keeps it as GamePicInfoEntity objects in a shared
 * public list. init fetches the configured address and parses only a reply that is non-null,
 * non-empty and not the error marker. The parser clears the list, reads the data array and skips
 * the entry titled "ALL game". Callers that go through getInstance share this one list.
 */
package com.obtatec.gamehall.logic;

import android.content.Context;
import android.util.Log;

import com.obtatec.gamehall.common.entity.GamePicInfoEntity;
import com.obtatec.gamehall.common.utils.GNNetDataHelper;
import com.obtatec.gamehall.common.utils.GNReadPropertyFile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThemeGameManager {

    private static ThemeGameManager sInstance = null;

    public List<GamePicInfoEntity> mThemePicList;
    private GNNetDataHelper mGNNetDataHelper;
    private Context mContext;

    private ThemeGameManager(Context context) {
        mThemePicList = new ArrayList<GamePicInfoEntity>();
        mGNNetDataHelper = new GNNetDataHelper();
        mContext = context;
    }

    public static ThemeGameManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ThemeGameManager(context);
        }
        return sInstance;
    }

    public void parseSubjectJson(String json) {
        // Cleared first, so an error reply leaves the list empty and a failure partway keeps only
        // the entries before it.
        mThemePicList.clear();
        if (!("ERROR_EXCEPTION".equals(json))) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                JSONArray jsonObjs = jsonObject.getJSONArray("data");

                for (int i = 0; i < jsonObjs.length(); i++) {
                    Log.i("magh",
                            "xxxxxxxxparseSubjectJson(String json)xxfor:i=" + i + "xxxxxx"
                                    + Thread.currentThread().getId());
                    JSONObject person = jsonObjs.getJSONObject(i);
                    GamePicInfoEntity themegame = new GamePicInfoEntity(null, null, "", "", "", 0);
                    // The icon address is stored in the link field.
                    themegame.setmLink(person.getString("icon"));
                    // The id must be integer text; anything else throws, is caught below, and
                    // stops the remaining entries.
                    themegame.setmSubjectId(Integer.parseInt(person.getString("id")));
                    themegame.setmTitle(person.getString("title"));
                    // Exact, case-sensitive match against the title.
                    if (!"ALL game".equals(themegame.getmTitle())) {
                        mThemePicList.add(themegame);
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

    }

    /**
     * Synchronized, so concurrent calls download and parse one at a time.
     */
    public synchronized void init() {

        String url = GNReadPropertyFile.getPropertyUrl("URL_THEMEGAME_ADDR");
        String currentUrl = url + mGNNetDataHelper.getStaticInfo(mContext, false);
        String json = mGNNetDataHelper.getDownLoadGameInfo(currentUrl);
        if ((!("ERROR_EXCEPTION".equals(json))) && (!("".equals(json)))
                && (!(null == json))) {
            parseSubjectJson(json);
        }

    }
}
