/*
 * Reports one search event to a statistics server. statistic replaces every empty string argument
 * and every zero int argument with the word "default". sendData then gathers app and device
 * details, URL-encodes some values, builds the search link and requests it on a new thread.
 * Instances are created directly and keep no state beyond the context.
 */
package com.obtatec.gamehall.logic.statistic;

import android.content.Context;

import com.obtatec.gamehall.common.utils.Utils;

public class SerachStatistic {

    /**
     * Name string exposed to callers; its text does not match the class name.
     */
    public static String sName = "GetMoreGamesStatistic";
    public Context mContext;

    public SerachStatistic(Context context) {
        mContext = context;
    }

    public void statistic(String linkterm, int searchtype, String inputkey, int lenovolocation,
                          String submitlocation, String searchresult, String searchtag, int searchretlocation) {
        String sType;
        // Only the empty string is replaced; a null argument passes through unchanged, since
        // "".equals(null) is false.
        if("".equals(linkterm)) {
            linkterm = "default";
        }
        // Zero means no value, so a searchtype of 0 is sent as "default" while 3 becomes "3"; the
        // two other int arguments follow the same rule.
        if(searchtype == 0) {
            sType = "default";
        } else {
            sType = Integer.toString(searchtype);
        }
        if("".equals(inputkey)) {
            inputkey = "default";
        }
        String sLenovoLocation;
        if(lenovolocation == 0) {
            sLenovoLocation = "default";
        } else {
            sLenovoLocation = Integer.toString(lenovolocation);
        }
        if("".equals(submitlocation)) {
            submitlocation = "default";
        }
        if("".equals(searchresult)) {
            searchresult = "default";
        }
        if("".equals(searchtag)) {
            searchtag = "default";
        }
        String sSearchRet;
        if(searchretlocation == 0) {
            sSearchRet = "default";
        } else {
            sSearchRet = Integer.toString(searchretlocation);
        }
        sendData(linkterm, sType, inputkey, sLenovoLocation, submitlocation, searchresult,
                searchtag, sSearchRet);
    }

    private void sendData (final String linkterm, final String searchtype, final String inputkey, final String lenovolocation,
                           final String submitlocation, final String searchresult, final String searchtag, final String searchretlocation) {
        String strVersion = StatisticUtils.getAppVersion(mContext);
        String imei = StatisticUtils.getIMEI(mContext);
        String imsi = StatisticUtils.getIMSI(mContext);
        String strCountry = StatisticUtils.getCountry(mContext);
        String model = StatisticUtils.getExternalModel();
        String interModel = StatisticUtils.getInterModel();
        String channelId = StatisticUtils.getAppChannel();
        String timestamp = StatisticUtils.getCurrentTime();
        // Only the timestamp, link term, search result and input key are URL-encoded; the other
        // values go to the link builder as given.
        timestamp = Utils.getUTFUrlLink(timestamp);
        String keyword = Utils.getUTFUrlLink(linkterm);
        String encodedResult = Utils.getUTFUrlLink(searchresult);
        String encodedInputkey = Utils.getUTFUrlLink(inputkey);
        String url = StatisticUtils.getSearchStatisticLink(strVersion, imei, imsi, channelId,model, interModel,
                strCountry, timestamp, keyword, searchtype, encodedInputkey, lenovolocation, submitlocation,
                encodedResult, searchtag, searchretlocation);

        // The request runs on its own thread so this method returns at once; nothing reports back
        // whether the request succeeded.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                StatisticUtils.connectServer(url);
            }
        });
        thread.start();
    }
}
