/*
 * Gives every statistic overload an empty body, so a reporter can extend this class and override
 * only the overload it uses; calls to the rest do nothing.
 */
package com.obtatec.gamehall.logic.statistic;

public class StatisticDefaultAdapter implements StatisticInterface {

    public void statistic() {

    }

    @Override
    public void statistic(String positionid) {

    }

    @Override
    public void statistic(String pktype, int time) {

    }

    @Override
    public void statistic(String gamePage, String gameName, String preLink, String langtype, String position) {

    }

    /**
     * Not declared in StatisticInterface; SigninoutStatistic overrides it through its four-string
     * signature.
     */
    public void statistic(String newversion, String pktype, String gamePage, String gameName) {

    }

    public void statistic(String isUpdate, String screen, String newVersion) {

    }

    @Override
    public void statistic(String gameId, String time, String expoEventType,
                          String gamePosition, String downloadStatus, String installStatus) {

    }
}
