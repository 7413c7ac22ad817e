/*
 * Requests check-in state, the points leaderboard and a check-in result from server addresses in
 * the property file. Each request appends static device info to the URL, downloads it, and reads
 * the data object of the JSON reply. getInstance keeps one shared instance but replaces its
 * context on every call, so later requests use the latest caller's context. Failures are printed
 * and swallowed, and each method returns whatever it had filled before the failure.
 */
package com.obtatec.gamehall.logic;

import android.content.Context;

import com.obtatec.gamehall.common.entity.PointStandingsEntity;
import com.obtatec.gamehall.common.entity.UserInfoEntity;
import com.obtatec.gamehall.common.utils.GNNetDataHelper;
import com.obtatec.gamehall.common.utils.GNReadPropertyFile;
import com.obtatec.gamehall.common.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyInfoManager {


    private Context mContext;
    /**
     * The constructor replaces this initial helper with a new one.
     */
    GNNetDataHelper mGNNetDataHelper = new GNNetDataHelper();


    private static MyInfoManager sInstance = null;

    /** 构造函数 */
    public MyInfoManager(Context context) {
        mGNNetDataHelper = new GNNetDataHelper();
        mContext = context;
    }

    /**
     * @param context 上下文
     * @return MyInfoManager 返回MyInfoManager的实例
     */
    public static MyInfoManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MyInfoManager(context);
        }
        // The context is replaced on every call, not just the first.
        sInstance.mContext = context;
        return sInstance;
    }

    /**
     * 从服务器获取签到的信息
     * 
     * @param uname 用户名
     * @param localuser 用户本地区别
     * @return
     * @throws JSONException
     */
    public UserInfoEntity getCheckInfo(String uname, String localuser) throws JSONException {
        String url = GNReadPropertyFile.getPropertyUrl("URL_CHECKININFO_ADDR");
        // The name and local flag are appended as given, so the property address must end ready to
        // take "username=".
        url += "username=" + uname;
        url += "&localuser=" + localuser;

        String currentUrl = url + mGNNetDataHelper.getStaticInfo(mContext, true);

        String json = mGNNetDataHelper.getDownLoadGameInfo(currentUrl);

        // These defaults are returned unchanged if the download or the parse fails before any
        // field is set.
        UserInfoEntity userInfo = new UserInfoEntity("", "", "", "", "", "", 0, "");

        try {
            JSONObject jsonObject = new JSONObject(json);

            jsonObject = jsonObject.getJSONObject("data");

            JSONArray mJsObjInfo = jsonObject.getJSONArray("list");
            // Every list entry writes the same fields, so the last entry wins; an empty list
            // leaves the defaults.
            for (int i = 0; i < mJsObjInfo.length(); i++) {

                JSONObject jsonObject2 = (JSONObject) mJsObjInfo.opt(i);
                userInfo.setmUsername(jsonObject2.getString("username"));
                userInfo.setmCount(jsonObject2.getString("count"));
                userInfo.setmPoint(jsonObject2.getString("point"));
                userInfo.setmResult(jsonObject2.getString("result"));
                userInfo.setmTotal(jsonObject2.getString("total"));


                String last_time = jsonObject2.getString("last_time");
                last_time = Utils.converTime(last_time);
                String current_time = jsonObject2.getString("current_time");
                current_time = Utils.converTime(current_time);

                // A result of "0" blanks the last check-in time, while the interval below still
                // uses the converted time.
                if ("0".equals(jsonObject2.getString("result"))) {
                    userInfo.setmLast_time("");
                } else {
                    userInfo.setmLast_time(last_time);
                }
                // Only a leading yyyy-MM-dd date is read from each string, so the gap is whole
                // days: one day gives 1, two or more give 2 and reset the count to "0", and a
                // same-day or negative gap gives 0.
                SimpleDateFormat myFmt2 = new SimpleDateFormat("yyyy-MM-dd");
                // Midnights in UTC are whole days apart, even across a daylight-saving change.
                myFmt2.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    Date dt1 = myFmt2.parse(last_time);
                    Date dt2 = myFmt2.parse(current_time);
                    if ((dt2.getTime() - dt1.getTime()) >= 24 * 60 * 60 * 1000
                            && dt2.getTime() - dt1.getTime() < 48 * 60 * 60 * 1000) {
                        userInfo.setmInterval(1);

                    } else if (dt2.getTime() - dt1.getTime() >= 48 * 60 * 60 * 1000) {
                        userInfo.setmInterval(2);
                        userInfo.setmCount("0");
                    } else {
                        userInfo.setmInterval(0);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();

        }
        return userInfo;
    }

    /**
     * 获取排行榜,积分前六
     * 
     * @return
     */
    public ArrayList<PointStandingsEntity> getPointStandings() {

        ArrayList<PointStandingsEntity> gnArrayList = new ArrayList<PointStandingsEntity>();
        String url = GNReadPropertyFile.getPropertyUrl("URL_POINTSTANDINGS_ADDR");
        // Asks the server for six entries only.
        url += "?count=6";
        url += mGNNetDataHelper.getStaticInfo(mContext, true);
        try {
            String json = mGNNetDataHelper.getDownLoadGameInfo(url);
            if ("ERROR_EXCEPTION".equals(json)) {
                // A null return marks the error reply; any other failure returns the entries
                // parsed so far.
                gnArrayList = null;
            } else {
                JSONObject jsonObject = new JSONObject(json);
                jsonObject = jsonObject.getJSONObject("data");

                JSONArray jsarry = jsonObject.getJSONArray("list");
                for (int i = 0; i < jsarry.length(); i++) {

                    PointStandingsEntity gn = new PointStandingsEntity("", "");
                    JSONObject person = jsarry.getJSONObject(i);
                    String isLocal = person.getString("localuser");
                    // Local users show their username through Utils.replaceUserName; all others
                    // show the account field.
                    if ("1".equals(isLocal)) {
                        gn.setmUserName(Utils.replaceUserName(person.getString("username")));
                    } else {
                        gn.setmUserName(person.getString("account"));
                    }
                    gn.setmPoints((person.getString("point")));
                    gnArrayList.add(gn);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return gnArrayList;
    }

    /**
     * 获得签到结果
     * 
     * @param url 服务器下载连接
     * @return 服务器返回的result字段
     */
    public String getServerResult(String url) {
        // Stays null when the download or parse fails, so callers must handle null.
        String result = null;
        String currentUrl = url + mGNNetDataHelper.getStaticInfo(mContext, true);
        String json = mGNNetDataHelper.getDownLoadGameInfo(currentUrl);

        try {
            JSONObject jsonObject = new JSONObject(json);
            jsonObject = jsonObject.getJSONObject("data");
            result = jsonObject.getString("result");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

}
