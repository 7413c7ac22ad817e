/*
 * Fetches a list of ad banners from a configured server address and keeps them in the public list
 * mAdBanner of one shared instance. init empties the list and, only when the network check passes,
 * builds the request address from the configured base plus the helper's static query info. It then
 * downloads the text on the calling thread and hands it to parseAdBannerJson. The parser appends
 * one entity per element of the "data" array and never clears the list itself, so calling it twice
 * without init accumulates entries.
 */
package com.obtatec.gamehall.logic;

import android.content.Context;

import com.obtatec.gamehall.common.entity.AdBannerEntity;
import com.obtatec.gamehall.common.utils.GNNetDataHelper;
import com.obtatec.gamehall.common.utils.GNReadPropertyFile;
import com.obtatec.gamehall.common.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdInfoManager {

    /**
     * Created lazily by getInstance and kept for the process, together with the Context of the
     * first caller.
     */
    private static AdInfoManager sInstance = null;

    private GNNetDataHelper mGNNetDataHelper;
    private Context mContext;
    /**
     * Public and changed in place: readers see it emptied by init and refilled while parsing
     * proceeds.
     */
    public List<AdBannerEntity> mAdBanner = new ArrayList<AdBannerEntity>();

    private AdInfoManager(Context context) {
        mContext = context;
        mGNNetDataHelper = new GNNetDataHelper();
    }

   /**
    * Returns the single instance; every call after the first ignores its context argument.
    */
   public static AdInfoManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AdInfoManager(context);
        }
        return sInstance;
    }

    public void parseAdBannerJson(String json) {
        // The string "ERROR_EXCEPTION" is treated as a failed download and leaves the list
        // untouched.
        if (!"ERROR_EXCEPTION".equals(json)) {
            try {
                JSONArray jsonObjs = new JSONObject(json).getJSONArray("data");
                for (int i = 0; i < jsonObjs.length(); i++) {
                    JSONObject person = jsonObjs.getJSONObject(i);
                    AdBannerEntity ad = new AdBannerEntity(null, "", "", "", 0, 0, "","","");
                    // id and gameid are parsed only when non-empty, otherwise the constructor
                    // default 0 stays; "id":"12" gives 12, "id":"" gives 0. A non-numeric value or
                    // a missing key throws and ends the loop, keeping the banners added so far.
                    if(person.getString("id") != null && !"".equals(person.getString("id"))) {
                        ad.mBannerId = Integer.parseInt(person.getString("id"));
                    }
                    if(person.getString("gameid") != null && !"".equals(person.getString("gameid"))) {
                        ad.mGameid = Integer.parseInt(person.getString("gameid"));
                    }
                    ad.mImgUrl = person.getString("img");
                    ad.mLink = person.getString("link");
                    ad.mTitle = person.getString("title");
                    ad.mPtype = person.getString("ptype");
                    ad.mJump = person.getString("jump");
                    ad.mPackageName = person.getString("package");

                    mAdBanner.add(ad);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    public void init(){
        // 清空数据
        mAdBanner.clear();

        if (Utils.checkNetworkState(mContext)) {
        	String url = GNReadPropertyFile.getPropertyUrl("URL_ADS_BANNER_ADDR");
        	url += mGNNetDataHelper.getStaticInfo(mContext,false);
            String json = mGNNetDataHelper.getDownLoadGameInfo(url);
            parseAdBannerJson(json);
        }
    }

}
