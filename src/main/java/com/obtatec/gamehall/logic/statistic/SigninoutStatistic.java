/*
 * Reports a sign-in or sign-out event through a single shared instance. It passes type, link, way
 * and user name, along with app and device details, into the link that a background thread
 * requests.
 */
package com.obtatec.gamehall.logic.statistic;

import android.content.Context;

public class SigninoutStatistic extends StatisticDefaultAdapter {

    private static SigninoutStatistic sInstance = null;
    public Context mContext;

    private SigninoutStatistic(Context context) {
        mContext = context;
    }

    /**
     * The first caller's context is stored in the static instance; contexts passed later are
     * ignored.
     */
    public static SigninoutStatistic getInstance(Context context) {
        if(sInstance == null) {
            sInstance = new SigninoutStatistic(context);
        }
        return sInstance;
    }

    /**
     * Overrides the four-string method of StatisticDefaultAdapter, which StatisticInterface does
     * not declare. Callers holding only a StatisticInterface reference cannot reach it and need
     * this class or the adapter type.
     */
    @Override
    public void statistic(String type, String link, String way, String userName) {
        sendData(type, link, way, userName);
    }

    private void sendData(String type, String link, String way, String userName) {
        String strVersion = StatisticUtils.getAppVersion(mContext);
        String imei = StatisticUtils.getIMEI(mContext);
        String imsi = StatisticUtils.getIMSI(mContext);
        String channelId = StatisticUtils.getAppChannel();
        String country = StatisticUtils.getCountry(mContext);
        String model = StatisticUtils.getExternalModel();
        String interModel = StatisticUtils.getInterModel();
        String url = StatisticUtils.getSignInOutUrlLink(strVersion, imei, imsi, country, channelId,
                model, interModel, type, link, way, userName);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                StatisticUtils.connectServer(url);
            }
        });
        thread.start();
    }
}
