/*
 * Declares the statistic overloads that callers reach through StatisticFactory; they differ only
 * by argument count and types, so parameter names carry no meaning at call sites.
 */
package com.obtatec.gamehall.logic.statistic;

public interface StatisticInterface {
    void statistic(String contentName);
    void statistic(String contentName, int time);
    void statistic(String gameId, String gamePosition, String gamePlay, String pktype, String num);
    void statistic(String gameId, String time, String expoEventType, String gamePosition,
                   String downloadStatus,String installStatus);
}
