/*
 * Reports a slide event for a named content item. Unlike the other reporters, it sends no model
 * names, only version, device identifiers, channel and country. Instances are created directly.
 */
package com.obtatec.gamehall.logic.statistic;

import android.content.Context;

public class SlideStatistic {

    public static String sName = "SlideStatistic";
    public Context mContext;

    public SlideStatistic(Context context) {
        mContext = context;
    }

    public void statistic(String contentName) {
         sendData(contentName);
    }

    private void sendData(final String contentName) {
        String strVersion = StatisticUtils.getAppVersion(mContext);
        String imei = StatisticUtils.getIMEI(mContext);
        String imsi = StatisticUtils.getIMSI(mContext);
        String strCountry = StatisticUtils.getCountry(mContext);
        String channelId = StatisticUtils.getAppChannel();
        String url = StatisticUtils.getSlideLink(strVersion, contentName, imei, imsi, channelId, strCountry);

        // Each call starts a new thread and returns at once; the outcome of the request is not
        // reported back.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                StatisticUtils.connectServer(url);
            }
        });
        thread.start();
    }
}
