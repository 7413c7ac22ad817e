/*
 * Holds shared int codes for download row states and related results; getAllDownLoadInfo filters
 * status > IDLE + 1.
 */
package com.obtatec.gamehall.logic.download;

public class Status {
    public static final int ERROR = -1;
    public static final int WAITTING = 0;
    public static final int DWONLOADING = 1;
    public static final int PAUSE = 2;
    public static final int COMPLETE = 3;
    public static final int READYLOAD = 4;
    public static final int CANCEL = 5;
    /**
     * The only String constant here; all the others are int codes.
     */
    public static final String GN_ERROR = "ERROR_EXCEPTION";
    public static final int IDLE = -2;
    public static final int GET_TABINFO_SUCCESS = 22201;
    public static final int GET_TABINFO_FAILED = 22202;


}
