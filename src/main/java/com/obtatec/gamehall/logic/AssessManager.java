/*
 * Downloads one page of user reviews for a game and keeps the results in one shared instance.
 * Reviews go to mAssessList, per-score counts to mStars, and page-wide figures (hasnext, current
 * page, average score, total) to static strings. getAssessInfo requests, parses and updates all of
 * this in one call on the calling thread. Both collections are cleared first, so each call
 * replaces the previous page rather than appending to it.
 */
package com.obtatec.gamehall.logic;

import android.content.Context;
import android.util.Log;

import com.obtatec.gamehall.common.entity.AssessListEntity;
import com.obtatec.gamehall.common.utils.GNNetDataHelper;
import com.obtatec.gamehall.common.utils.GNReadPropertyFile;
import com.obtatec.gamehall.common.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 评价信息管理类
 */
public class AssessManager {
    private static AssessManager sInstance = null;
    /**
     * Static, so shared by all callers; "yes" until a page is parsed.
     */
    public static String sHasnext = "yes";
    public static String sCurpage;
    public static String sAvgScore;
    public static String sTotal;
    /**
     * Score string mapped to count string, taken from the "counts" array.
     */
    public Map<String, String> mStars = new HashMap<String, String>();
    private GNNetDataHelper mGNNetDataHelper = new GNNetDataHelper();
    private String mAssessListUrl = GNReadPropertyFile.getPropertyUrl("URL_ASSESS_ADDR");
    public ArrayList<AssessListEntity> mAssessList = new ArrayList<AssessListEntity>();

    private Context mContext;

    private AssessManager(Context context) {
        mGNNetDataHelper = new GNNetDataHelper();
        mContext = context;
    }

    public static AssessManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AssessManager(context);
        }
        return sInstance;
    }

    /**
     * 读取评价信息url
     */
    public ArrayList<AssessListEntity> getAssessInfo(String gameid, int curpage) {
        // The base is followed directly by the query; gameid 12 and page 1 give base +
        // "gameid=12&page=1", then the static info.
        String url = mAssessListUrl + "gameid=" + gameid + "&page=" + curpage;
        Log.i("hallAssess", "======>>getAssessInfo().url=" + (url));
        
        url += mGNNetDataHelper.getStaticInfo(mContext,true);

        String json = mGNNetDataHelper.getDownLoadGameInfo(url);
        Log.i("hallAssess", "======>>getAssessInfo().json=" + (json));
        mStars.clear();
        mAssessList.clear();
        try {
            // A download result that is not JSON, "ERROR_EXCEPTION" included, throws here and is
            // caught below, leaving both collections empty and the statics at their previous
            // values.
            JSONObject jsonObject = new JSONObject(json).getJSONObject("data");
            sHasnext = jsonObject.getString("hasnext");
            sCurpage = jsonObject.getString("curpage");
            sAvgScore = jsonObject.getString("avgscore");
                // A JSON null average arrives as the text "null" and is stored as "0".
                if ("null".equals(sAvgScore)) {
                    sAvgScore = "0";
                }
                sTotal = jsonObject.getString("total");
            Log.i("hallAssess", "======>>getAssessInfo(): sHasnext = " + sHasnext + "; sCurpage = " + sCurpage
                        + "; sAvgScore = " + sAvgScore + "; sTotal = " + sTotal);
            JSONArray jsonArray = jsonObject.getJSONArray("list");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject2 = (JSONObject) jsonArray.opt(i);
                AssessListEntity item = new AssessListEntity("", "", "", "",
                        "", "", "");
                item.setGameId(jsonObject2.getString("gameid"));
                item.setScore(jsonObject2.getString("score"));
                item.setComment(jsonObject2.getString("comment"));

                // Comments longer than 110 characters get needOpen "true"; shorter ones keep the
                // constructor default.
                if(jsonObject2.getString("comment").length()>110){
                    item.setNeedOpen("true");
                }
                item.setUpdateTime(jsonObject2.getString("update_time"));
                item.setUserName(Utils.replaceUserName((jsonObject2.getString("username"))));
                item.setTitle(jsonObject2.getString("title"));
                // A review is kept only when its comment or title is non-empty, so entries with
                // only a score are left out of the list.
                if ((jsonObject2.getString("comment") != null && jsonObject2
                        .getString("comment").length() != 0)
                        || (jsonObject2.getString("title") != null && jsonObject2
                                .getString("title").length() != 0)) {
                    mAssessList.add(item);
                }
            }
            // Parsed after the review list, so an error while reading reviews leaves mStars empty.
            JSONArray jsonArray2 = jsonObject.getJSONArray("counts");
            for (int i = 0; i < jsonArray2.length(); i++) {
                JSONObject jsonObject2 = (JSONObject) jsonArray2.opt(i);
                mStars.put(jsonObject2.getString("score"), jsonObject2.getString("count"));
                Log.i("hallAssess", "======>>getAssessInfo() count = " + jsonObject2.getString("count"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mAssessList;
    }

}
