/*
 * Downloads paged game lists for a theme or subject and turns each JSON entry into a
 * GameInfoEntity, using two server addresses read from the property file. getSujectInfo fetches a
 * page and hands the text to parseSubPageJson, which fills mSubGameList. getAllGames fetches from
 * the second address and fills mGameList itself. Both parsers write the shared sHasnext and
 * sCurpage fields, so these describe whichever response was parsed last. One instance is shared
 * through getInstance.
 */
package com.obtatec.gamehall.logic;

import android.content.Context;
import android.text.Html;
import android.util.Log;

import com.obtatec.gamehall.common.entity.GameInfoEntity;
import com.obtatec.gamehall.common.utils.GNNetDataHelper;
import com.obtatec.gamehall.common.utils.GNReadPropertyFile;
import com.obtatec.gamehall.logic.statistic.StatisticUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThemeGamePageManager {
    GNNetDataHelper mGNNetDataHelper = new GNNetDataHelper();
    private Context mContext;
    private static ThemeGamePageManager sInstance = null;
    private String mGamelistUrl;
    public String sCurpage;
    /**
     * Starts as yes and is overwritten with the server's hasnext value by each parse that reaches
     * it; sCurpage stays null until then.
     */
    public String sHasnext = "yes";
    private String mDownloadurl;
    /**
     * Both lists are cleared and refilled in place, so a reference handed out earlier shows the
     * next request's contents.
     */
    public ArrayList<GameInfoEntity> mSubGameList = new ArrayList<GameInfoEntity>();
    public ArrayList<GameInfoEntity> mGameList = new ArrayList<GameInfoEntity>();

    /**
     * Both base addresses are read once; the request methods append type= straight onto them, so
     * each stored address must already end with its query separator.
     */
    private ThemeGamePageManager(Context context) {
        mGamelistUrl = GNReadPropertyFile.getPropertyUrl("URL_THEME_ALLGAME_ADDR");
        mDownloadurl = GNReadPropertyFile.getPropertyUrl("URL_PAGING_THEMEGAME_ADDR");
        mGNNetDataHelper = new GNNetDataHelper();
        mContext = context;
    }

    /**
     * Only the first call's context is kept; contexts passed on later calls are ignored.
     */
    public static ThemeGamePageManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ThemeGamePageManager(context);
        }
        return sInstance;
    }

    public void getSujectInfo(String gnId, int mPage) {
        String curPage = Integer.toString(mPage);
        // For example, gnId 12 and page 3 give the base address followed by type=12&page=3, then
        // the static request parameters.
        String mDownloadUrl = mDownloadurl + "type=" + gnId + "&page=" + curPage;
        mDownloadUrl = mDownloadUrl + mGNNetDataHelper.getStaticInfo(mContext, true);
        // Html.fromHtml turns HTML entities in the reply into plain characters before JSON
        // parsing; the failure-marker test is left to parseSubPageJson.
        String mSubGameInfo = Html.fromHtml(mGNNetDataHelper.getDownLoadGameInfo(mDownloadUrl)).toString();
        parseSubPageJson(mSubGameInfo);
    }

    public void parseSubPageJson(String jsonStr) {
        // The marker is tested before clearing, so a failed download keeps the previous page's
        // games and paging fields.
        if ("ERROR_EXCEPTION".equals(jsonStr)) {
            return;
        }
        mSubGameList.clear();
        // A missing key or malformed entry ends parsing at that point; entries added before it
        // stay in mSubGameList, and the paging fields may already hold the new values.
        try {
            JSONObject jsonObjectData = new JSONObject(jsonStr).getJSONObject("data");
            sHasnext = jsonObjectData.getString("hasnext");
            sCurpage = jsonObjectData.getString("curpage");
            JSONArray jsonArrayList = jsonObjectData.getJSONArray("list");
            for (int i = 0; i < jsonArrayList.length(); i++) {
                JSONObject jsonListItem = (JSONObject) jsonArrayList.opt(i);
                GameInfoEntity gn = new GameInfoEntity("", "", "", null, "", "", "", "", "", "", "", false);
                gn.mGameId = jsonListItem.getString("id");
                gn.mName = jsonListItem.getString("name");
                gn.mResume = jsonListItem.getString("resume");
                // org.json returns the text null for a JSON null, so a missing score is stored as
                // 0 rather than the word null.
                if (("null").equals(jsonListItem.getString("avgscore"))) {
                    gn.setAvgscore("0");
                } else {
                    gn.setAvgscore(jsonListItem.getString("avgscore"));
                }
                gn.setDownloads(jsonListItem.getString("downloads"));
                String mMin_resolution = jsonListItem.getString("min_resolution");
                String mMax_resolution = jsonListItem.getString("max_resolution");
                String mSys_version = jsonListItem.getString("sys_version");
                gn.setmImgUrl(jsonListItem.getString("img"));
                gn.mLink = jsonListItem.getString("link");
                gn.mSize = jsonListItem.getString("size");
                String mIsJump = jsonListItem.getString("jump");
                String appChannel =StatisticUtils.getAppChannel();
                // Jumping is enabled only when jump is 1 and the app channel is one of the three
                // listed values; 0, any other value, or another channel gives false.
                if ("0".equals(mIsJump)) {
                    gn.setmIsJump(false);
                }else if ("1".equals(mIsJump)&&("googleplay".equals(appChannel)||"nqbrowser".equals(appChannel)||"nqsecurity".equals(appChannel))) {
                    gn.setmIsJump(true);
                }else {
                    gn.setmIsJump(false);
                }
                gn.setmPackage(jsonListItem.getString("package"));
                gn.setmPriceId(jsonListItem.getString("price"));
                // For link L, id 7, sys_version 4.0 and resolutions 480x800 and 1080x1920 this
                // yields
                // L?gn_id=7&sys_version=4.0&min_resolution=480x800&max_resolution=1080x1920.
                String mStrDownUrl = gn.mLink + "?gn_id=" + gn.mGameId + "&sys_version=" + mSys_version + "&min_resolution=" + mMin_resolution
                        + "&max_resolution=" + mMax_resolution;
                gn.mDownloadLink = mStrDownUrl;
                mSubGameList.add(gn);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("PageInterfaceImpl", "parseDownLoadJson error:" + e);
        }
    }

    /**
     * Unlike getSujectInfo, this method tests the failure marker itself and returns null on a
     * failed download, leaving mGameList untouched; otherwise it returns the shared mGameList.
     */
    public ArrayList<GameInfoEntity> getAllGames(String type, int num) {
        String mDownloadUrl = mGamelistUrl + "type=" + type + "&page=" + num;
        mDownloadUrl = mDownloadUrl + mGNNetDataHelper.getStaticInfo(mContext, true);
        String mSubGameInfo = Html.fromHtml(mGNNetDataHelper.getDownLoadGameInfo(mDownloadUrl)).toString();
        if ("ERROR_EXCEPTION".equals(mSubGameInfo)) {
            return null;
        }
        Log.i("GameHallTheme", "++++++++++getAllGames().url=" + mDownloadUrl);
        Log.i("GameHallTheme", "++++++++++getAllGames().json=" + mSubGameInfo);

        mGameList.clear();
        try {
            // Entries are mapped the same way as in parseSubPageJson; a failure part way through
            // returns the games parsed before it.
            JSONObject jsonObjectData = new JSONObject(mSubGameInfo).getJSONObject("data");
            sHasnext = jsonObjectData.getString("hasnext");
            sCurpage = jsonObjectData.getString("curpage");
            JSONArray jsonArrayList = jsonObjectData.getJSONArray("list");
            for (int i = 0; i < jsonArrayList.length(); i++) {
                JSONObject jsonListItem = (JSONObject) jsonArrayList.opt(i);
                GameInfoEntity gn = new GameInfoEntity("", "", "", null, "", "", "", "", "", "", "", false);
                gn.mGameId = jsonListItem.getString("id");
                gn.mName = jsonListItem.getString("name");
                gn.mResume = jsonListItem.getString("resume");

                if (("null").equals(jsonListItem.getString("avgscore"))) {
                    gn.setAvgscore("0");
                } else {
                    gn.setAvgscore(jsonListItem.getString("avgscore"));
                }

                gn.setDownloads(jsonListItem.getString("downloads"));
                
                String mIsJump = jsonListItem.getString("jump");
                String appChannel =StatisticUtils.getAppChannel();
                if ("0".equals(mIsJump)) {
                    gn.setmIsJump(false);
                }else if ("1".equals(mIsJump)&&("googleplay".equals(appChannel)||"nqbrowser".equals(appChannel)||"nqsecurity".equals(appChannel))) {
                    gn.setmIsJump(true);
                }else {
                    gn.setmIsJump(false);
                }
                gn.setmPackage(jsonListItem.getString("package")); 
                
                String mMin_resolution = jsonListItem.getString("min_resolution");
                String mMax_resolution = jsonListItem.getString("max_resolution");
                String mSys_version = jsonListItem.getString("sys_version");
                gn.setmImgUrl(jsonListItem.getString("img"));
                gn.mLink = jsonListItem.getString("link");
                gn.mSize = jsonListItem.getString("size");

                String mStrDownUrl = gn.mLink + "?gn_id=" + gn.mGameId + "&sys_version=" + mSys_version + "&min_resolution=" + mMin_resolution
                        + "&max_resolution=" + mMax_resolution;
                gn.mDownloadLink = mStrDownUrl;

                mGameList.add(gn);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mGameList;
    }

}
