/*
 * Reports which platform something was shared to. A single shared instance gathers app version,
 * device identifiers, country, channel and model names, builds the share link and requests it on a
 * background thread.
 */
package com.obtatec.gamehall.logic.statistic;

import android.content.Context;

public class ShareAboutStatistic extends StatisticDefaultAdapter {

    public static String sName = "ShareAboutStatistic";
    private static ShareAboutStatistic sInstance = null;
    public Context mContext;

    private ShareAboutStatistic(Context context) {
        mContext = context;
    }

    /**
     * Creates the one instance on the first call; the context passed then is kept, and contexts
     * passed later are ignored.
     */
    public static ShareAboutStatistic getInstance(Context context) {
        if(sInstance == null) {
            sInstance = new ShareAboutStatistic(context);
        }
        return sInstance;
    }

    @Override
    public void statistic(String platform) {
        sendData(platform);
    }

    private void sendData(String platform) {
        String strVersion = StatisticUtils.getAppVersion(mContext);
        String imei = StatisticUtils.getIMEI(mContext);
        String imsi = StatisticUtils.getIMSI(mContext);
        String channelId = StatisticUtils.getAppChannel();
        String country = StatisticUtils.getCountry(mContext);
        String model = StatisticUtils.getExternalModel();
        String interModel = StatisticUtils.getInterModel();
        String url = StatisticUtils.getShareAboutLink(strVersion, imei, imsi, country, channelId,
                model, interModel, platform);

        // A new thread is started for each event, so the caller returns before the request
        // completes.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                StatisticUtils.connectServer(url);
            }
        });
        thread.start();
    }
}
