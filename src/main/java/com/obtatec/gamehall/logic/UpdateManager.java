/*
 * Fetches update information for a given version and keeps the image addresses listed under
 * data.otaimgs in mUpdateList. getUpdateInfo builds the request from the property-file address,
 * the version and the device parameters from getUpdateStaticInfo, then passes the reply to
 * parseUpdateJson. getUpdateList exposes that same list object, which each successful parse clears
 * and refills.
 */
package com.obtatec.gamehall.logic;

import android.content.Context;

import com.obtatec.gamehall.common.entity.UpdateInfoEntity;
import com.obtatec.gamehall.common.utils.GNNetDataHelper;
import com.obtatec.gamehall.common.utils.GNReadPropertyFile;
import com.obtatec.gamehall.logic.statistic.StatisticUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateManager {
    GNNetDataHelper mGNNetDataHelper = new GNNetDataHelper();
    public List<UpdateInfoEntity> mUpdateList = new ArrayList<UpdateInfoEntity>();
    private static UpdateManager sInstance = null;
    private Context mContext;

    private UpdateManager(Context context) {
        mGNNetDataHelper = new GNNetDataHelper();
        mContext = context;
    }

    public static UpdateManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UpdateManager(context);
        }
        return sInstance;
    }

    public List<UpdateInfoEntity> getUpdateList(){
        return mUpdateList;
    }
    
    /**
     * Synchronized on the shared instance, so concurrent getUpdateInfo calls run one at a time; a
     * failed download returns early and keeps the previous list.
     */
    public synchronized void getUpdateInfo(String version) {
        String mUpdateAddr = GNReadPropertyFile.getPropertyUrl("URL_UPDATE_ADDR");
        // The version is appended directly after the address with no separator; for example,
        // version 2 gives the address, then 2, then &imei= and the other parameters.
        String mUpdateUrl = mUpdateAddr + version + getUpdateStaticInfo(mContext);
        String mUpdateInfo = mGNNetDataHelper.getDownLoadGameInfo(mUpdateUrl);

        if ("ERROR_EXCEPTION".equals(mUpdateInfo)) {
            return;
        }

        parseUpdateJson(mUpdateInfo);
    }

    public void parseUpdateJson(String jsonStr) {
        // The marker test is repeated here, so direct callers also keep the old list when a
        // download has failed.
        if ("ERROR_EXCEPTION".equals(jsonStr)) {
            return;
        }

        mUpdateList.clear();
        // A missing data or otaimgs key, or an entry without img, stops parsing and keeps the
        // entries added so far.
        try {
            JSONObject jsonObjectSet = new JSONObject(jsonStr);
            JSONObject jsonObjectData = jsonObjectSet.getJSONObject("data");
            JSONArray otaimgsArray = jsonObjectData.getJSONArray("otaimgs");
            for (int i = 0; i < otaimgsArray.length(); i++) {
                JSONObject jsonObjectItem = (JSONObject) otaimgsArray.opt(i);
                UpdateInfoEntity update = new UpdateInfoEntity("");
                update.setImgUrl(jsonObjectItem.getString("img"));
                mUpdateList.add(update);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds its own query suffix instead of using GNNetDataHelper.getStaticInfo; each value is
     * appended as returned, so the suffix always begins with &imei=.
     */
    public String getUpdateStaticInfo(Context context) {
        String imei = StatisticUtils.getIMEI(context);
        String imsi = StatisticUtils.getIMSI(context);
        String country = StatisticUtils.getCountry(context);
        String model = StatisticUtils.getExternalModel();
        String intetmodel = StatisticUtils.getInterModel();
        String chanelCode = StatisticUtils.getAppChannel();
        return "&imei=" + imei + "&imsi=" + imsi + "&country=" + country + "&model=" + model + "&intetmodel=" + intetmodel + "&channel=" + chanelCode;
    }
}
