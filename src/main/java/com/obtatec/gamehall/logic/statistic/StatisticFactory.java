/*
 * Maps a reporter name to the shared instance of the download, user access or module click
 * reporter. Any other name prints an error and returns null.
 */
package com.obtatec.gamehall.logic.statistic;

import android.content.Context;

public class StatisticFactory {

    public static StatisticInterface getInstance(Context context, String name) {
        StatisticDefaultAdapter statistic = null;
        // A null name throws NullPointerException here, because equals is called on it.
        if(name.equals(DownloadStatistic.sName)) {
            statistic = DownloadStatistic.getInstance(context);
        } else if(name.equals(UserAccessStatistic.sName)) {
            statistic = UserAccessStatistic.getInstance(context);
        } else if(name.equals(ModuleClickStatistic.sName)) {
            statistic = ModuleClickStatistic.getInstance(context);
        } else {
            System.out.println("[ERROR] statistic name doesn't exist!");
        }
        return statistic;
    }
}
