/*
 * Sends account, search, recommendation and input-suggestion requests to URLs supplied by the
 * caller, appending the static parameters from GNNetDataHelper.getStaticInfo to each. The account
 * calls reduce the server reply to one of the RESULT_ constants. getQueryResult also copies the
 * returned account fields into the static strUserName, strUserPass and strUserSecurity. Search and
 * recommendation results go into mSearchList and mRecommendList, and suggestions go into mInputMap
 * with their count in stringLength; the one shared instance reuses these fields on every call.
 */
package com.obtatec.gamehall.logic;

import android.content.Context;
import android.util.Log;

import com.obtatec.gamehall.common.entity.AllGameEntity;
import com.obtatec.gamehall.common.utils.GNNetDataHelper;
import com.obtatec.gamehall.logic.statistic.StatisticUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoManager {
    GNNetDataHelper mGNNetDataHelper = new GNNetDataHelper();
    public ArrayList<AllGameEntity> mSearchList = new ArrayList<AllGameEntity>();
    public ArrayList<AllGameEntity> mRecommendList = new ArrayList<AllGameEntity>();
    public String[] mInputMap = null;
    private static UserInfoManager sInstance = null;
    private Context mContext;
    public int stringLength = 0;
    public static String strUserName;
    public static String strUserPass;
    public static String strUserSecurity;
    /**
     * These codes are returned by the account methods; getServerResult maps the server's numeric
     * result onto them.
     */
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_EXIST = -1;
    public static final int RESULT_FAIL = -2;
    public static final int RESULT_EMPTY = 0;

    private UserInfoManager(Context context) {
        mGNNetDataHelper = new GNNetDataHelper();
        mContext = context;
    }

    public static UserInfoManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UserInfoManager(context);
        }
        return sInstance;
    }

    /**
     * A result of 1 gives RESULT_SUCCESS, -1 gives RESULT_EXIST, 0 gives RESULT_EMPTY, and any
     * other number such as 2 gives RESULT_FAIL; an unparsable reply or a missing or empty result
     * also gives RESULT_FAIL.
     */
    public int getServerResult(String Url) {
        int iResult = RESULT_EXIST;// -1已存在
        String strReault = null;
        Log.i("GameHallLogin", "======>>getServerResult().url=" + Url);
        String mUserUrl = Url + mGNNetDataHelper.getStaticInfo(mContext, true);

        String mLoginInfo = mGNNetDataHelper.getDownLoadGameInfo(mUserUrl);

        Log.i("GameHallLogin", "======>>getServerResult().json=" + mLoginInfo);

        // Parse errors are caught here, so strReault stays null and the null check below turns
        // them into RESULT_FAIL.
        try {
            JSONObject jsonObjectMain = new JSONObject(mLoginInfo);
            JSONObject jsonObjectData = jsonObjectMain.getJSONObject("data");
            strReault = jsonObjectData.getString("result");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if ((strReault == null) || strReault.length() == 0) {
            iResult = RESULT_FAIL;
            return iResult;
        }
        // A result that is not an integer, such as ok, makes parseInt throw NumberFormatException
        // to the caller.
        int iRetult = Integer.parseInt(strReault);
        if (RESULT_EXIST == iRetult) {
            iResult = RESULT_EXIST;
            return iResult;
        } else if (RESULT_EMPTY == iRetult) {// 有数据，但是为空
            iResult = RESULT_EMPTY;
            return iResult;
        } else {
            if (RESULT_SUCCESS == iRetult) {
                iResult = RESULT_SUCCESS;
                return iResult;
            }
        }
        iResult = RESULT_FAIL;// 其他错误
        return iResult;

    }

    /**
     * An unparsable reply or one without data.list gives RESULT_EMPTY, an empty list gives
     * RESULT_FAIL, and at least one entry gives RESULT_SUCCESS; an entry missing username,
     * password or question throws JSONException to the caller.
     */
    public int getQueryResult(String Url) throws JSONException {
        int iRet = RESULT_SUCCESS;// 1成功
        Log.i("GameHallQuery", "======>>getQueryResult().url=" + Url);
        String mUserUrl = Url + mGNNetDataHelper.getStaticInfo(mContext, true);

        String mLoginInfo = mGNNetDataHelper.getDownLoadGameInfo(mUserUrl);

        // The response carries account credentials, so only its arrival is logged
        Log.i("GameHallQuery", "======>>getQueryResult().json received");

        JSONArray jsonArrayList;
        try {
            JSONObject jsonObjctMain = new JSONObject(mLoginInfo);
            JSONObject jsonObjectData = jsonObjctMain.getJSONObject("data");
            jsonArrayList = jsonObjectData.getJSONArray("list");
        } catch (Exception e) {
            e.printStackTrace();
            iRet = RESULT_EMPTY;
            return iRet;
        }
        if (jsonArrayList != null && jsonArrayList.length() != 0) {
            // Each entry overwrites the static fields, so after the loop they hold the last
            // entry's values.
            for (int i = 0; i < jsonArrayList.length(); i++) {
                JSONObject jsonObjectList = (JSONObject) jsonArrayList.opt(i);
                strUserName = jsonObjectList.getString("username");// 用户名
                strUserPass = jsonObjectList.getString("password");// 密码
                strUserSecurity = jsonObjectList.getString("question");// 密保问题
            }
        } else {
            iRet = RESULT_FAIL;
            return iRet;
        }
        return iRet;// 成功
    }

    /**
     * Only the failure marker counts as failure; any other reply, whatever its content, returns
     * RESULT_SUCCESS.
     */
    public int getPostServerResult(String Url) {

        Log.i("GameHallLogin", "======>>getServerResult().url=" + Url);
        String mUserUrl = Url + mGNNetDataHelper.getStaticInfo(mContext, true);

        String mLoginInfo = mGNNetDataHelper.getDownLoadGameInfo(mUserUrl);
        Log.i("GameHallLogin", "======>>getServerResult().json=" + mLoginInfo);
        if (mLoginInfo.equals("ERROR_EXCEPTION")) {
            return RESULT_FAIL;
        }
        return RESULT_SUCCESS;// success
    }


    /**
     * Returns the shared mSearchList itself, which is cleared first; after a parse error it holds
     * the entries read before the error, and the next search refills it.
     */
    public ArrayList<AllGameEntity> getSearchResult(String searchedUrl) {

        String searchAddr = searchedUrl + mGNNetDataHelper.getStaticInfo(mContext, true);
        String allGameInfo = mGNNetDataHelper.getDownLoadGameInfo(searchAddr);

        mSearchList.clear();
        try {
            JSONObject jsonObjectData = new JSONObject(allGameInfo).getJSONObject("data");
            JSONArray jsonArrayList = jsonObjectData.getJSONArray("list");
            for (int i = 0; i < jsonArrayList.length(); i++) {
                JSONObject jsonListItem = (JSONObject) jsonArrayList.opt(i);
                AllGameEntity gn = new AllGameEntity("", "", "", "", null, "", "", "", "", "", "", false);
                gn.setId(jsonListItem.getString("id"));
                gn.setName(jsonListItem.getString("name"));
                gn.setSize(jsonListItem.getString("size"));
                gn.setResume(jsonListItem.getString("resume"));
                gn.setmImgUrl(jsonListItem.getString("img"));
                gn.setLink(jsonListItem.getString("link"));
                String mIsJump = jsonListItem.getString("jump");
                String appChannel =StatisticUtils.getAppChannel();
                // The jump rule matches the other parsers: true only for jump 1 together with one
                // of the three listed channels.
                if ("0".equals(mIsJump)) {
                    gn.setmIsJump(false);
                }else if ("1".equals(mIsJump)&&("googleplay".equals(appChannel)||"nqbrowser".equals(appChannel)||"nqsecurity".equals(appChannel))) {
                    gn.setmIsJump(true);
                }else {
                    gn.setmIsJump(false);
                }
                gn.setmPackage(jsonListItem.getString("package"));
                mSearchList.add(gn);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return mSearchList;
        }
        return mSearchList;
    }

    public ArrayList<AllGameEntity> getRecommendResult(String recomedUrl) {
        // Passes false to getStaticInfo, unlike the other requests here; the item mapping never
        // sets resume or link.
        String recommendAddr = recomedUrl + mGNNetDataHelper.getStaticInfo(mContext, false);
        String allGameInfo = mGNNetDataHelper.getDownLoadGameInfo(recommendAddr);
        mRecommendList.clear();
        try {
            JSONObject jsonObjectData = new JSONObject(allGameInfo).getJSONObject("data");
            JSONArray jsonArrayList = jsonObjectData.getJSONArray("list");
            for (int i = 0; i < jsonArrayList.length(); i++) {
                JSONObject jsonListItem = (JSONObject) jsonArrayList.opt(i);
                AllGameEntity gn = new AllGameEntity("", "", "", "", null, "", "", "", "", "", "", false);
                gn.setId(jsonListItem.getString("id"));
                gn.setName(jsonListItem.getString("name"));

                gn.setmImgUrl(jsonListItem.getString("img"));
                gn.setSize(jsonListItem.getString("size"));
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
                mRecommendList.add(gn);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return mRecommendList;
        }
        return mRecommendList;
    }

    public void getInputWord(String inputword) {
        // Reset first, so a failed request or an unparsable reply leaves mInputMap null.
        mInputMap = null;
        String inputWordAddr = inputword + mGNNetDataHelper.getStaticInfo(mContext, true);
        String inputWordInfo = mGNNetDataHelper.getDownLoadGameInfo(inputWordAddr);

        try {
            JSONObject jsonObjectData = new JSONObject(inputWordInfo).getJSONObject("data");
            JSONArray jsonArrayList = jsonObjectData.getJSONArray("list");
            stringLength = jsonArrayList.length();
            // An empty list gives null rather than a zero-length array; three suggestions, for
            // example, give a three-element array in list order.
            if (stringLength == 0) {
                mInputMap = null;
            } else {
                mInputMap = new String[stringLength];
                for (int i = 0; i < jsonArrayList.length(); i++) {
                    JSONObject jsonObjectList = (JSONObject) jsonArrayList.opt(i);
                    String word = jsonObjectList.getString("name");
                    mInputMap[i] = word;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

}
