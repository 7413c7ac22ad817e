/*
 * Reports a sign-up attempt through a single shared instance. It sends entrance, user name,
 * security question, error and time, together with app and device details, in a link that a new
 * thread requests.
 */
package com.obtatec.gamehall.logic.statistic;

import android.content.Context;

public class SignupStatistic extends StatisticDefaultAdapter {

    private static SignupStatistic sInstance = null;
    public Context mContext;

    private SignupStatistic(Context context) {
        mContext = context;
    }

    public static SignupStatistic getInstance(Context context) {
        if(sInstance == null) {
            sInstance = new SignupStatistic(context);
        }
        return sInstance;
    }

    /**
     * The six strings match the interface's six-string signature, so a StatisticInterface
     * reference reaches this method, even though the interface names those slots gameId, time and
     * so on.
     */
    @Override
    public void statistic(String entrance, String userName, String userPassword, String userQuestion,
                          String error, String time) {
        sendData(entrance, userName, userPassword, userQuestion, error, time);
    }

    private void sendData(String entrance, String userName, String userPassword, String userQuestion,
                          String error, String time) {
        String strVersion = StatisticUtils.getAppVersion(mContext);
        String imei = StatisticUtils.getIMEI(mContext);
        String imsi = StatisticUtils.getIMSI(mContext);
        String channelId = StatisticUtils.getAppChannel();
        String country = StatisticUtils.getCountry(mContext);
        String model = StatisticUtils.getExternalModel();
        String interModel = StatisticUtils.getInterModel();
        // The password argument is not placed in the link; an empty string fills its slot.
        String url = StatisticUtils.getSignUpUrlLink(strVersion, imei, imsi, country, channelId,
                model, interModel, entrance, userName, "", userQuestion, error, time);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                StatisticUtils.connectServer(url);
            }
        });
        thread.start();
    }
}
