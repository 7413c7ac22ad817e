/*
 * Fetches paged game lists and the list of game-list tabs from configured server addresses,
 * turning them into entities kept in public lists of one shared instance. getAllGames requests one
 * page of a given list address and rebuilds mGameList, updating the paging state and keeping the
 * raw games array for getjsonObjs. getTabList and indexGetTabList send the same tab request but
 * fill separate lists, so two screens can hold their results independently. init runs getTabList
 * on a background thread under mLock and stores the result in mGetTabList. Every request appends
 * the helper's static query info to its address.
 */
package com.obtatec.gamehall.logic;

import android.content.Context;
import android.util.Log;

import com.obtatec.gamehall.common.entity.AllGameEntity;
import com.obtatec.gamehall.common.entity.GameListTabEntity;
import com.obtatec.gamehall.common.utils.GNNetDataHelper;
import com.obtatec.gamehall.common.utils.GNReadPropertyFile;
import com.obtatec.gamehall.common.utils.Utils;
import com.obtatec.gamehall.logic.statistic.StatisticUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AllGameManager {

    private static AllGameManager sInstance = null;
    private Context mContext;
    /**
     * Read once, when the instance is built.
     */
    private String mTablisturl = GNReadPropertyFile.getPropertyUrl("URL_GAMELIST_TAB_ADDR");
    GNNetDataHelper mGNNetDataHelper = new GNNetDataHelper();
    /**
     * Held only around the tab fetch in init's thread.
     */
    Object mLock = new Object();

    public ArrayList<AllGameEntity> mGameList = new ArrayList<AllGameEntity>();
    public ArrayList<GameListTabEntity> mGetTabList = new ArrayList<GameListTabEntity>();
    public ArrayList<GameListTabEntity> mTabList = new ArrayList<GameListTabEntity>();
    public ArrayList<GameListTabEntity> mIndexTabList = new ArrayList<GameListTabEntity>();
    /**
     * "yes" until a page is parsed, then the server's "hasnext" string; sCurpage, unlike this
     * field, is static and shared by all callers.
     */
    public String sHasnext = "yes";
    public static String sCurpage;
    /**
     * The games array of the last page parsed, returned by getjsonObjs; null before the first
     * successful page.
     */
    JSONArray jsonArray;

    private AllGameManager(Context context) {
        mContext = context;
        mGNNetDataHelper = new GNNetDataHelper();
    }

    public static AllGameManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AllGameManager(context);
        }
        return sInstance;
    }

    public JSONArray getjsonObjs() {
        return jsonArray;
    }

    /**
     * For list address L and page 2 the request is L?page=2 followed by the static info. mGameList
     * is cleared before the error check, so on "ERROR_EXCEPTION" the method returns null and the
     * list is empty. Otherwise it returns the same list object every time, which the next call
     * changes in place.
     */
    public ArrayList<AllGameEntity> getAllGames(String shortUrl, int page) {
        // 组url
        String url = shortUrl + "?" + "page=" + page;
        url += mGNNetDataHelper.getStaticInfo(mContext, true);

        String json = mGNNetDataHelper.getDownLoadGameInfo(url);
        Log.i("hallList", "++++++++++getAllGames().json="+ json);

        mGameList.clear();

        if ("ERROR_EXCEPTION".equals(json)) {
            return null;
        }
        
        try {
            // A parse error ends the loop; games built before it stay in the list and are
            // returned.
            JSONObject jsonObject = new JSONObject(json).getJSONObject("data");
            sHasnext = jsonObject.getString("hasnext");
            sCurpage = jsonObject.getString("curpage");
            jsonArray = jsonObject.getJSONArray("games");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject2 = (JSONObject) jsonArray.opt(i);
                AllGameEntity gn = new AllGameEntity("", "", "", "", null, "",
                        "", "", "", "", "", false);
                gn.setId(jsonObject2.getString("id"));
                gn.setName(jsonObject2.getString("name"));
                gn.setSize(jsonObject2.getString("size"));
                gn.setResume(null);
                gn.setmImgUrl(jsonObject2.getString("img"));
                gn.setLink(jsonObject2.getString("link"));
                gn.setmPriceId(jsonObject2.getString("price"));
                
                // org.json's getString gives the text "null" for a JSON null, which is stored as
                // score "0".
                if ("null".equals(jsonObject2
                        .getString("avgscore"))) {
                    gn.setAvgscore("0");
                } else {
                    gn.setAvgscore(jsonObject2
                            .getString("avgscore"));
                }
                gn.setDownloads(jsonObject2.getString("downloads"));
                gn.setmPackage(jsonObject2.getString("package"));


                // Jump is enabled only when the value is "1" and the app channel is one of three
                // named channels; "0", any other value, and "1" on other channels all give false.
                String isJump = jsonObject2.getString("jump");
                String channel = StatisticUtils.getAppChannel();
                if ("0".equals(isJump)) {
                    gn.setmIsJump(false);
                } else if ("1".equals(isJump)) {
                    if ("googleplay".equals(channel) || "nqsecurity".equals(channel)
                            || "nqbrowser".equals(channel)) {
                        gn.setmIsJump(true);
                    } else {
                        gn.setmIsJump(false);
                    }
                } else {
                    gn.setmIsJump(false);
                }

                String sMinResolution = jsonObject2.getString("min_resolution");
                String sMaxResolution = jsonObject2.getString("max_resolution");
                String mSysVersion = jsonObject2.getString("sys_version");
                // e.g. link L, id 7, sys_version 4.0 and resolutions 480 and 1080 give
                // L?gn_id=7&sys_version=4.0&min_resolution=480&max_resolution=1080.
                String loadurl = gn.getLink() + "?gn_id=" + gn.getId()
                        + "&sys_version=" + mSysVersion + "&min_resolution="
                        + sMinResolution + "&max_resolution=" + sMaxResolution;
                gn.setDownloadLink(loadurl);
                mGameList.add(gn);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Log.i("hallList", "++++++++++getAllGames().json="+ mGameList);
        return mGameList;
    }

    /**
     * Clears mTabList first; returns null on "ERROR_EXCEPTION", otherwise the tabs with link,
     * title and layout, partial if parsing fails midway.
     */
    public ArrayList<GameListTabEntity> getTabList() {
        mTabList.clear();

        try {
            String url = mTablisturl
                    + mGNNetDataHelper.getStaticInfo(mContext, false);
            String json = mGNNetDataHelper.getDownLoadGameInfo(url);
            if ("ERROR_EXCEPTION".equals(json)) {
                return null;
            }
            JSONArray jsonObjs = new JSONObject(json).getJSONArray("data");
            for (int i = 0; i < jsonObjs.length(); i++) {
                JSONObject person = jsonObjs.getJSONObject(i);
                GameListTabEntity gn = new GameListTabEntity();
                gn.setmLink(person.getString("link"));
                gn.setmTitle(person.getString("title"));
                gn.setmLayout(person.getString("layout"));
                mTabList.add(gn);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mTabList;
    }

    /**
     * Same request and parsing as getTabList, but into mIndexTabList, so the two results do not
     * overwrite each other.
     */
    public ArrayList<GameListTabEntity> indexGetTabList() {
        mIndexTabList.clear();

        try {
            String url = mTablisturl
                    + mGNNetDataHelper.getStaticInfo(mContext, false);
            String json = mGNNetDataHelper.getDownLoadGameInfo(url);
            if ("ERROR_EXCEPTION".equals(json)) {
                return null;
            }
            JSONArray jsonObjs = new JSONObject(json).getJSONArray("data");
            for (int i = 0; i < jsonObjs.length(); i++) {
                JSONObject person = jsonObjs.getJSONObject(i);
                GameListTabEntity gn = new GameListTabEntity();
                gn.setmLink(person.getString("link"));
                gn.setmTitle(person.getString("title"));
                gn.setmLayout(person.getString("layout"));
                mIndexTabList.add(gn);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mIndexTabList;
    }

    public void init() {
        // With no network nothing happens and mGetTabList keeps its previous content; a failed
        // download stores null in it.
        if (Utils.checkNetworkState(mContext)) {
            new Thread() {
                public void run() {
                    synchronized (mLock) {
                        mGetTabList = getTabList();
                    }
                    super.run();
                };
            }.start();
        }

    }

}
