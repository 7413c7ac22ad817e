/*
 * Checks a remote server for a newer build of this app, downloads either a full APK or a binary
 * patch through the system DownloadManager, and hands the resulting package to the installer. The
 * State machine and every check result are kept in a private SharedPreferences file, so a later
 * instance picks up where an earlier one stopped; the two-argument constructor reloads the saved
 * status. startCheck and startCheckUpdate run a background thread that fetches JSON through
 * getClientUpgradeInfo, stores the version, notes, URL, size and md5, and answers the Handler with
 * MESSAGE_* codes. startDownload enqueues the file and starts a poller that calls
 * queryDownloadStatus every 5 seconds while the status is DOWNLOADING. On success, a patch is
 * MD5-checked and applied before MESSAGE_DOWNLOAD_COMPLETE is sent.
 */
package com.obtatec.gamehall.logic.appupdate;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.obtatec.gamehall.R;
import com.obtatec.gamehall.common.utils.GNReadPropertyFile;
import com.obtatec.gamehall.logic.statistic.StatisticUtils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance has its own threads and its own copy of the status, but all instances share the
 * preferences file and the static downloadFileName.
 */
public class Upgrade {
    private static final String TAG = "GnUpgrade";
    private static final String PATCH_MD5 = "md5";
    //强制更新
    private static final int FORCE_UPDATE = 1;
    /**
     * Static and shared by all instances: startDownload sets it, queryDownloadStatus restores it
     * from the download's local URI when a fresh process starts with it null, and install builds
     * its file path from it.
     */
    private static String downloadFileName;
    public static final String AUTOOPENACTION = "gionee.intent.action.updateAutoOpen";

    /**
     * Name of the preferences file that holds every key below, so the status and check results
     * outlive the process.
     */
    public static final String UPGRADE_PREFERENCES = "upgrade_preferences";
    /**
     * Written only by installLater (true) and installNow (false); nothing in this class acts on
     * it.
     */
    public static final String UPGRADE_NEED_INSTALL_BACKGROUND =
            "upgrade_needInstall";
    /**
     * Read by isActive with a default of false; this class never writes it.
     */
    public static final String UPGRADE_BROWSER_IS_ACTIVE =
            "upgrade_browserIsActive";
    public static final String UPGRADE_SHOW_TIP = "upgrade_showTip";

    /**
     * Stores State.getValue(), not the enum ordinal, so the numbers in State must stay stable.
     */
    private static final String UPGRADE_STATE = "upgrade_state";
    private static final String UPGRADE_RELEASE_NOTE = "upgrade_releaseNote";
    /**
     * Backs isNotify and setNotify and reads as true when absent. An automatic check that finds
     * the already stored version stays silent only when this is false.
     */
    private static final String UPGRADE_DONOT_DISPLAY_THIS_VERSION =
            "upgrade_donotDisplayThisVersion";
    private static final String UPGRADE_DISPLAY_VERSION =
            "upgrade_displayVersion";
    /**
     * Compared with each checked displayVersion so that UPGRADE_SHOW_TIP is raised once for each
     * new version, not on every check.
     */
    private static final String UPGRADE_REC_VERSION = "upgrade_recVersion";// 更新提示栏显示的版本
    /**
     * Download URL and size are copied from the last entry of the response's models array.
     */
    private static final String UPGRADE_DL_URL = "upgrade_downloadURL";
    private static final String UPGRADE_DL_FILE_SIZE =
            "upgrade_downloadFileSize";

    /**
     * Results of getConnectType; only CONNECTION_TYPE_CMWAP changes how getJSONStringFromURLGET
     * builds its request.
     */
    private static final int CONNECTION_TYPE_IDLE = 0;
    private static final String HOST = "update.vendor.example:8080";
    private static final int CONNECTION_TYPE_CMWAP = 1;
    private static final int CONNECTION_TYPE_CMNET = 2;
    private static final int CONNECTION_TYPE_WIFI = 3;
    /**
     * Mutable statics that getConnectType overwrites from the preferred APN row when it reports a
     * WAP connection.
     */
    private static String CONNECTION_MOBILE_DEFAULT_HOST = "10.0.0.172";
    private static int CONNECTION_MOBILE_DEFAULT_PORT = 80;

    /**
     * Used as both the connect timeout and the read timeout, in milliseconds.
     */
    private static final int GIONEE_CONNECT_TIMEOUT = 30 * 1000;

    /**
     * The DownloadManager id is persisted, so polling, failure cleanup and onDestroy can find the
     * download even after a restart; 0 is the default when none was saved.
     */
    public static final String UPGRADE_DL_ID = "upgrade_downloadId";

    /**
     * "what" codes posted to mHandler. startCheck answers with 230–232 or 236; startDownload and
     * the poller use 233 and 236–238.
     */
    public static final int MESSAGE_CHECK_RESULT_OK = 230;
    public static final int MESSAGE_CHECK_RESULT_NETWORK_ERROR = 231;
    public static final int MESSAGE_CHECK_RESULT_NO_UPDATE = 232;
    public static final int MESSAGE_START_DOWNLOAD = 233;
    public static final int MESSAGE_ERROR_NO_SPACE = 234;
    public static final int MESSAGE_ERROR_NO_CARD = 235;
    public static final int MESSAGE_DOWNLOAD_COMPLETE = 236;
    public static final int MESSAGE_NO_ENOUGH_SPACE = 237;
    public static final int MESSAGE_NO_SDCARD = 238;
    
    /**
     * Success code used only by startCheckUpdate, so the receiver can tell which entry point
     * answered.
     */
    public static final int MSG_CHECK_RESULT_OK = 330;

    /**
     * Replaced on every startCheck/startCheckUpdate call; onDestroy interrupts only the latest
     * one.
     */
    private Thread checkThread = null;
    private Context mContext;
    /**
     * Replaced by every checkDownloadStatus call, so several pollers can exist while only the last
     * is reachable here.
     */
    private Thread downloadPollThread = null;
    private DownloadManager mDM = null;
    /**
     * -1 means nothing has been enqueued by this instance; setInitial resets it.
     */
    private long mLastDownload = -1;
    private Uri mUri = null;
    private Handler mHandler;
    private SharedPreferences mPrefs;
    /**
     * In-memory copy of the status; setStatus is the only method that updates both this field and
     * the stored value.
     */
    private State mStatus = State.INITIAL;
    /**
     * True while an automatic startup check is in flight; the check paths read and write it under
     * mSyncObject.
     */
    private Boolean mIsAuto = false;
    private Object mSyncObject = new Object();
    /**
     * Set by the check thread from upgrademode and read through isForceUpdate with no lock, so it
     * is meaningful only after a check result message has arrived.
     */
    private boolean mIsForceUpdate = false;// 是否强制更新, ture为强制更新
    /**
     * Key for the installed APK's path, recorded on every check; the patch step uses it as the old
     * APK.
     */
    private static final String APK_PATH = "apkPath";
    private static final String FULLMD5 = "fullMd5";

    static {
        // Runs once, when the class loads; if the native library is missing, class initialisation
        // fails with UnsatisfiedLinkError.
        System.loadLibrary("ApkPatchLibrary");
    }

    /**
     * The numeric values are what gets persisted, and the constructor maps them back by value, so
     * existing numbers must not change. The code here only ever sets INITIAL, READY_TO_DOWNLOAD,
     * DOWNLOADING, DOWNLOADCOMPLETE and INSTALLING.
     */
    public enum State {
        INITIAL(1), CHECKING(2), READY_TO_DOWNLOAD(3), DOWNLOADING(4), DOWNLOAD_WAITING(
                5), DOWNLOAD_PAUSE(6), DOWNLOADCOMPLETE(7), BACKUP(8), BACKUPING(
                9), BACKUPCOMPLETE(10), INSTALLING(11), INSTALLCOMPLETE(12);

        private int mValue;

        State(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Opens only the preferences. mHandler and mDM stay null and the status stays INITIAL, so this
     * instance suits the preference getters and setters but not checks or downloads.
     */
    public Upgrade(Context context) {
        mContext = context;
        mPrefs = mContext.getSharedPreferences(Upgrade.UPGRADE_PREFERENCES, Context.MODE_PRIVATE);
    }

    public Upgrade(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;

        mDM = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);

        mPrefs = mContext.getSharedPreferences(Upgrade.UPGRADE_PREFERENCES, Context.MODE_PRIVATE);
        // Maps the stored number back to a State by its value; for example, a stored 7 becomes
        // DOWNLOADCOMPLETE. An unknown number leaves the initial INITIAL.
        int nStatus = mPrefs.getInt(UPGRADE_STATE, State.INITIAL.getValue());
        for (State temp : State.values()) {
            if (temp.getValue() == nStatus) {
                mStatus = temp;
                break;
            }
        }

    }

    /**
     * Builds the check thread first, then lets the current status decide whether to start it.
     * Returns true only when the thread was started. bAuto marks the automatic startup check,
     * which never reports failures.
     */
    public Boolean startCheck(Boolean bAuto) {
        checkThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Update UI with the result
                String currentVersionInfo = getClientUpgradeInfo();
                Log.i("info", "" + currentVersionInfo);
                // null means a network or HTTP failure. A response that parses but lacks
                // releaseNote, displayVersion or models throws JSONException and is treated as no
                // update.
                if (currentVersionInfo != null) {
                    try {
                        String releaseNote = "";
                        String displayVersion = "";
                        String strUrl = "";
                        String fileSize = "";
                        String md5 = "";

                        JSONObject jsonObj = new JSONObject(currentVersionInfo);
                        releaseNote = jsonObj.getString("releaseNote");
                        displayVersion = jsonObj.getString("displayVersion");
                        JSONArray jsonObjs = jsonObj.getJSONArray("models");
                        // 强制更新
                        
                        try {
                            // A missing or non-integer upgrademode lands in the catch and clears
                            // the flag. The separate "force" preferences file records the flag and
                            // the forced version for other readers.
                            int type=jsonObj.getInt("upgrademode");
                            SharedPreferences sp = mContext.getSharedPreferences("force", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            if (type==FORCE_UPDATE) {
                                editor.putString("version", displayVersion);
                                editor.putBoolean("upgrademode", true);
                                editor.commit();
                                mIsForceUpdate = true;
                            }else {
                                editor.putBoolean("upgrademode", false);
                                editor.commit();
                                mIsForceUpdate = false;
                            }
                        } catch (Exception e) {
                            mIsForceUpdate = false;
                            e.printStackTrace();
                        }
                        // Only the last entry's path, size and md5 survive the loop. An empty
                        // models array leaves all three as "", so an empty URL gets stored.
                        for (int i = 0; i < jsonObjs.length(); i++) {
                            JSONObject jsonObj1 = (JSONObject) jsonObjs.get(i);
                            strUrl = jsonObj1.getString("path");
                            fileSize = jsonObj1.getString("size");
                            md5 = jsonObj1.getString("md5");
                        }

                        synchronized (mSyncObject) {
                            // Three outcomes. An auto check that finds the stored version while
                            // the key read by isNotify is false stays silent. A manual or
                            // notify-enabled check for the stored version reports from the current
                            // status. A new version is stored and reported.
                            if (mIsAuto && !isNotify()
                                    && displayVersion.equals(mPrefs.getString(
                                            Upgrade.UPGRADE_DISPLAY_VERSION, ""))) {
                                Log.d("BrowserUpgrade",
                                        "mIsAuto && !isNotify()");
                            } else if (displayVersion
                                    .equals(mPrefs.getString(
                                            Upgrade.UPGRADE_DISPLAY_VERSION, ""))) {
                                // This early return skips the mIsAuto reset below, so the flag
                                // keeps its value.
                                if (mStatus == State.DOWNLOADCOMPLETE) {
                                    mHandler.sendMessage(mHandler
                                            .obtainMessage(MESSAGE_DOWNLOAD_COMPLETE));
                                    return;
                                } else {
                                    setStatus(State.READY_TO_DOWNLOAD);
                                    String strRecVersion = getRecVersion();
                                    // Raises the tip once per version. With a stored rec version
                                    // "2.1" and a displayVersion "2.2", the key becomes "2.2" and
                                    // the tip is set; a later check of "2.2" leaves the tip as the
                                    // UI last set it.
                                    if (!displayVersion.equals(strRecVersion)) {
                                        mPrefs.edit()
                                                .putString(
                                                        UPGRADE_REC_VERSION,
                                                        displayVersion)
                                                .commit();
                                        mPrefs.edit()
                                                .putBoolean(UPGRADE_SHOW_TIP,
                                                        true).commit();
                                    }
                                    mHandler.sendMessage(mHandler
                                            .obtainMessage(MESSAGE_CHECK_RESULT_OK));
                                }

                            } else {
                                Log.d("BrowserUpgrade",
                                        "sendMessage MESSAGE_CHECK_RESULT_OK");
                                // Persists everything startDownload and queryDownloadStatus need
                                // later: release note, version, URL, size and patch md5, each
                                // committed on its own.
                                mPrefs.edit()
                                        .putString(Upgrade.UPGRADE_RELEASE_NOTE,
                                                releaseNote).commit();
                                mPrefs.edit()
                                        .putString(
                                                Upgrade.UPGRADE_DISPLAY_VERSION,
                                                displayVersion).commit();
                                mPrefs.edit()
                                        .putString(Upgrade.UPGRADE_DL_URL,
                                                strUrl).commit();
                                mPrefs.edit()
                                        .putString(
                                                Upgrade.UPGRADE_DL_FILE_SIZE,
                                                fileSize).commit();
                                 mPrefs.edit()
                                                 .putString(Upgrade.PATCH_MD5,
                                                        md5).commit();

                                // Moving on from an older build that was ready or already
                                // downloaded sets the isNotify key back to true.
                                if (mStatus == State.DOWNLOADCOMPLETE
                                        || mStatus == State.READY_TO_DOWNLOAD) {
                                    setNotify(true);
                                }
                                String strRecVersion = getRecVersion();
                                if (!displayVersion.equals(strRecVersion)) {
                                    mPrefs.edit()
                                            .putString(UPGRADE_REC_VERSION,
                                                    displayVersion).commit();
                                    mPrefs.edit()
                                            .putBoolean(UPGRADE_SHOW_TIP, true)
                                            .commit();
                                }
                                setStatus(State.READY_TO_DOWNLOAD);
                                mHandler.sendMessage(mHandler
                                        .obtainMessage(MESSAGE_CHECK_RESULT_OK));
                            }
                            // Cleared after every successful parse except the DOWNLOADCOMPLETE
                            // return above.
                            mIsAuto = false;
                        }
                    } catch (JSONException e) {
                        // Auto checks fail silently and only drop the flag. A manual request made
                        // during an auto check has already cleared the flag, so this thread then
                        // reports to the UI.
                        synchronized (mSyncObject) {
                            if (mIsAuto) {
                                mIsAuto = false;
                            } else {
                                mHandler.sendMessage(mHandler
                                        .obtainMessage(MESSAGE_CHECK_RESULT_NO_UPDATE));
                            }
                        }
                    }
                } else {
                    synchronized (mSyncObject) {
                        if (mIsAuto) {
                            mIsAuto = false;
                        } else {
                            mHandler.sendMessage(mHandler
                                    .obtainMessage(MESSAGE_CHECK_RESULT_NETWORK_ERROR));
                        }
                    }
                }
            }
        });
        // Minimum priority so the network call yields to UI work.
        checkThread.setPriority(Thread.MIN_PRIORITY);

        switch (mStatus) {
        case INITIAL:
        case CHECKING:
            synchronized (mSyncObject) {
                if (bAuto) {
                    Log.d("BrowserUpgrade",
                            "browser is starting now, auto check ");
                    mIsAuto = true;
                    // Clearing the stored version first makes the thread always take the
                    // new-version branch and store fresh data.
                    setInitial();
                    checkThread.start();
                } else {
                    // A manual request while an auto check runs starts no second thread; clearing
                    // mIsAuto makes the running thread report its result. The thread built above
                    // is simply dropped.
                    if (mIsAuto) {
                        Log.d("BrowserUpgrade",
                                "auto check is running, no need run the check thread again ");
                        mIsAuto = false;
                    } else {
                        Log.d("BrowserUpgrade",
                                "auto check is not running, start the check thread. ");
                        checkThread.start();
                    }
                }
                return true;
            }
        // Both states re-run the check but keep the stored version. A same-version answer
        // therefore reports MESSAGE_DOWNLOAD_COMPLETE or MESSAGE_CHECK_RESULT_OK from the current
        // status.
        case READY_TO_DOWNLOAD:
            // Check available
        case DOWNLOADCOMPLETE:

            mIsAuto = bAuto;
            checkThread.start();
            return true;
        // No check thread here. An auto call restarts polling, for example after a process
        // restart; a manual call re-announces the running download. Both return false.
        case DOWNLOADING:
            if (bAuto) {
                // poll the download until it completes
                checkDownloadStatus();
            } else {
                mHandler.sendMessage(mHandler
                        .obtainMessage(MESSAGE_START_DOWNLOAD));
            }
            break;
        // Both branches reset to INITIAL without checking, so the next call runs a fresh check.
        case INSTALLING:
            String version = getVersion(mContext, "");
            String nNewVersion = mPrefs.getString(
                    Upgrade.UPGRADE_DISPLAY_VERSION, "");
            if (version.equals(nNewVersion)) {
                setInitial();
            } else {
                setInitial();
            }
            break;
        default:
            break;
        }
        return false;
    }
    // Like startCheck, but without auto-check handling or update tip bookkeeping
    public Boolean startCheckUpdate(Boolean bAuto) {
        checkThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Update UI with the result
                String currentVersionInfo = getClientUpgradeInfo();
                Log.i("info", "" + currentVersionInfo);
                if (currentVersionInfo != null) {
                    try {
                        String releaseNote = "";
                        String displayVersion = "";
                        String strUrl = "";
                        String fileSize = "";
                        String md5 = "";

                        JSONObject jsonObj = new JSONObject(currentVersionInfo);
                        releaseNote = jsonObj.getString("releaseNote");
                        displayVersion = jsonObj.getString("displayVersion");
                        JSONArray jsonObjs = jsonObj.getJSONArray("models");
                        // 强制更新
                        try {
                            int type=jsonObj.getInt("upgrademode");
                            SharedPreferences sp = mContext.getSharedPreferences("force", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            if (type==FORCE_UPDATE) {
                                editor.putString("version", displayVersion);
                                editor.putBoolean("upgrademode", true);
                                editor.commit();
                                mIsForceUpdate = true;
                            }else {
                                editor.putBoolean("upgrademode", false);
                                editor.commit();
                                mIsForceUpdate = false;
                            }
                        } catch (Exception e) {
                            mIsForceUpdate = false;
                            e.printStackTrace();
                        }
                        for (int i = 0; i < jsonObjs.length(); i++) {
                            JSONObject jsonObj1 = (JSONObject) jsonObjs.get(i);
                            strUrl = jsonObj1.getString("path");
                            fileSize = jsonObj1.getString("size");
                            md5 = jsonObj1.getString("md5");
                        }
                        synchronized (mSyncObject) {
                            
                            // Same-version handling without the auto/notify branch and without an
                            // early return; the rec version and tip keys are never touched on this
                            // path.
                            if (displayVersion.equals(mPrefs.getString(
                                    Upgrade.UPGRADE_DISPLAY_VERSION, ""))) {
                                if (mStatus == State.DOWNLOADCOMPLETE) {
                                    mHandler.sendMessage(mHandler
                                            .obtainMessage(MESSAGE_DOWNLOAD_COMPLETE));
                                } else {
                                    setStatus(State.READY_TO_DOWNLOAD);
                                    mHandler.sendMessage(mHandler
                                            .obtainMessage(MSG_CHECK_RESULT_OK));
                                }

                            } else {
                                Log.d("BrowserUpgrade",
                                        "sendMessage MESSAGE_CHECK_RESULT_OK");
                                mPrefs.edit()
                                        .putString(Upgrade.UPGRADE_RELEASE_NOTE,
                                                releaseNote).commit();
                                mPrefs.edit()
                                        .putString(
                                                Upgrade.UPGRADE_DISPLAY_VERSION,
                                                displayVersion).commit();
                                mPrefs.edit()
                                        .putString(Upgrade.UPGRADE_DL_URL,
                                                strUrl).commit();
                                mPrefs.edit()
                                        .putString(
                                                Upgrade.UPGRADE_DL_FILE_SIZE,
                                                fileSize).commit();
                                mPrefs.edit().putString(Upgrade.PATCH_MD5,md5).commit();


                                if (mStatus == State.DOWNLOADCOMPLETE
                                        || mStatus == State.READY_TO_DOWNLOAD) {
                                    setNotify(true);
                                }
                                setStatus(State.READY_TO_DOWNLOAD);
                                mHandler.sendMessage(mHandler
                                        .obtainMessage(MSG_CHECK_RESULT_OK));
                            }
                        }
                    } catch (JSONException e) {
                        // Errors are always reported here, because this entry point has no silent
                        // auto mode.
                        synchronized (mSyncObject) {
                                mHandler.sendMessage(mHandler
                                        .obtainMessage(MESSAGE_CHECK_RESULT_NO_UPDATE));
                            
                        }
                    }
                } else {
                    synchronized (mSyncObject) {
                            mHandler.sendMessage(mHandler
                                    .obtainMessage(MESSAGE_CHECK_RESULT_NETWORK_ERROR));
                        
                    }
                }
            }
        });
        checkThread.setPriority(Thread.MIN_PRIORITY);

        switch (mStatus) {
        case INITIAL:
        case CHECKING:
            synchronized (mSyncObject) {
                        // Clearing the stored version forces the thread's new-version branch.
                        setInitial();
                        checkThread.start();
                return true;
            }
        case READY_TO_DOWNLOAD:
            // Check available
            checkThread.start();
            mHandler.sendMessage(mHandler
                    .obtainMessage(MSG_CHECK_RESULT_OK));
            return true;
        case DOWNLOADCOMPLETE:
            checkThread.start();
            mHandler.sendMessage(mHandler
                    .obtainMessage(MESSAGE_DOWNLOAD_COMPLETE));
            return true;
        // Every call starts another poller; all of them run until the status leaves DOWNLOADING.
        case DOWNLOADING:
            // poll the download until it completes
            checkDownloadStatus();
            mHandler.sendMessage(mHandler
                    .obtainMessage(MESSAGE_START_DOWNLOAD));
            break;
        case INSTALLING:
            String version = getVersion(mContext, "");
            String nNewVersion = mPrefs.getString(
                    Upgrade.UPGRADE_DISPLAY_VERSION, "");
            if (version.equals(nNewVersion)) {
                setInitial();
            } else {
                setInitial();
            }
            break;
        default:
            break;
        }
        return false;
    }
    
    /**
     * Always returns true, whatever the state.
     */
    public boolean needUpdate() {
        return true;
    }

    /**
     * Drops the in-memory download handle and the stored note, version and URL, then sets INITIAL.
     * Size, md5, rec version, tip flag and download id are left as they are, so getRecVersion
     * still compares against the last announced version.
     */
    private void setInitial() {
        mLastDownload = -1;
        mUri = null;
        mPrefs.edit().putString(Upgrade.UPGRADE_RELEASE_NOTE, "").commit();
        mPrefs.edit().putString(Upgrade.UPGRADE_DISPLAY_VERSION, "").commit();
        mPrefs.edit().putString(Upgrade.UPGRADE_DL_URL, "").commit();
        setStatus(State.INITIAL);
    }

    private State getStatus() {
        return mStatus;
    }

    /**
     * commit() writes synchronously, so the stored status is updated before this returns and
     * before any message that follows.
     */
    private void setStatus(State nStatus) {
        mStatus = nStatus;
        mPrefs.edit().putInt(UPGRADE_STATE, nStatus.getValue()).commit();
    }

    /**
     * Defaults to true when the key was never written.
     */
    public Boolean isNotify() {
        return mPrefs.getBoolean(UPGRADE_DONOT_DISPLAY_THIS_VERSION, true);
    }

    public void setNotify(Boolean bNotify) {
        mPrefs.edit().putBoolean(UPGRADE_DONOT_DISPLAY_THIS_VERSION, bNotify)
                .commit();
    }

    public Boolean isActive() {
        return mPrefs.getBoolean(Upgrade.UPGRADE_BROWSER_IS_ACTIVE, false);
    }

    public String getNewVersionDesc() {
        return mPrefs.getString(UPGRADE_RELEASE_NOTE, "");
    }

    public String getNewVersion() {
        return mPrefs.getString(Upgrade.UPGRADE_DISPLAY_VERSION, "");
    }

    public String getRecVersion() {
        return mPrefs.getString(UPGRADE_REC_VERSION, "");
    }

    public Boolean getIsNeedShowTip() {
        return mPrefs.getBoolean(Upgrade.UPGRADE_SHOW_TIP, false);
    }

    public void SetIsNeedShowTip(Boolean bNeedShow) {
        mPrefs.edit().putBoolean(Upgrade.UPGRADE_SHOW_TIP, bNeedShow).commit();
    }

    /**
     * The "0" default keeps Long.parseLong in install from failing before any check. A non-numeric
     * size from the server makes install throw NumberFormatException.
     */
    public String getFileSize() {
        return mPrefs.getString(UPGRADE_DL_FILE_SIZE, "0");
    }

    /**
     * The first query happens only after the first 5-second sleep. Polling stops once
     * queryDownloadStatus moves the status to DOWNLOADCOMPLETE or back to INITIAL, or when the
     * thread is interrupted while sleeping.
     */
    public void checkDownloadStatus() {

        downloadPollThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // ends once the download is done or failed, or when interrupted
                while (State.DOWNLOADING == getStatus()) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    queryDownloadStatus();
                }
            }
        });
        downloadPollThread.setPriority(Thread.MIN_PRIORITY);
        downloadPollThread.start();
    }

    /**
     * Only records the choice; no install starts here.
     */
    public void installLater() {
        mPrefs.edit().putBoolean(UPGRADE_NEED_INSTALL_BACKGROUND, true).commit();
    }

    /**
     * Clears the background-install flag, then opens the fixed GameZone.apk path through install2.
     */
    public void installNow() {
        mPrefs.edit().putBoolean(UPGRADE_NEED_INSTALL_BACKGROUND, false).commit();
        install2();
    }
    /**
     * Sets INSTALLING first, so the next startCheck resets to INITIAL. The installer opens only
     * when checkDownloadApk accepts the file; for example, a stored size of "1048576" needs a file
     * of exactly 1048576 bytes. A null downloadFileName gives a path ending in "null" that does
     * not exist, so nothing opens.
     */
    public void install() {
        setStatus(State.INSTALLING);
        // check file is OK or not.
        String rootpath = Environment.getExternalStorageDirectory().getPath()
                + "/" + Environment.DIRECTORY_DOWNLOADS + "/";
        String serviceApkVersion = getNewVersion();
        long apkSize = Long.parseLong(getFileSize());
        boolean checkResult = checkDownloadApk(serviceApkVersion,rootpath+downloadFileName,apkSize);
        if(checkResult){
            mContext.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(rootpath+downloadFileName)), "application/vnd.android.package-archive"));
        }
    }
    
	/**
	 * Opens the fixed GameZone.apk path, which startDownload uses for full downloads and the patch
	 * step writes. It checks neither version nor size and does not change the status.
	 */
	public void install2() {
		String rootpath = Environment.getExternalStorageDirectory().getPath()
				+ "/" + Environment.DIRECTORY_DOWNLOADS + "/GameZone.apk";
		Uri uri = Uri.fromFile(new File(rootpath));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		mContext.startActivity(intent);
	}

    /**
     * True only when the file exists, its versionName equals the stored displayVersion exactly and
     * its length equals the stored size; otherwise the file is deleted. For example, "2.1.0"
     * against "2.1" fails. An unreadable archive yields version "" and fails too.
     */
    private boolean checkDownloadApk(String serviceApkVersion, String path, long apkSize) {
        boolean checkResult = false;
        // download folder has the apk file
        File file = new File(path);
        if(file.exists()) {
            // check apk version
            String version = getApkVersionByFilePath(mContext, path);
            // check apk file size
            long size = file.length();
            if(version.compareTo(serviceApkVersion) == 0 && apkSize == size) {
                checkResult = true;
            } else {
                file.delete();
                mPrefs.edit().clear();
            }
        }
        return checkResult;
    }
    /**
     * Any exception, including the null PackageInfo returned for an unparsable archive, yields "".
     */
    private String getApkVersionByFilePath(Context context,String archiveFilePath) {
        String retVal = "";
        try {
            PackageInfo pkgInfo = getApkInfo(context, archiveFilePath);
            retVal = pkgInfo.versionName;
        } catch (Exception e) {
        }
        return retVal;
    }
    private PackageInfo getApkInfo(Context context,String archiveFilePath){
        PackageManager pm = context.getPackageManager();
        PackageInfo retPkgInfo = pm.getPackageArchiveInfo(archiveFilePath, PackageManager.GET_META_DATA);
        return retPkgInfo;
    }
	
    /**
     * Needs mounted external storage and reads the URL stored by an earlier check. For example,
     * ".../GameZone_2.1.patch" keeps "GameZone_2.1.patch" as the file name, while a URL without
     * ".patch" saves as GameZone.apk.
     */
    public void startDownload() {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            String downloadAddr = mPrefs.getString(UPGRADE_DL_URL, "");
            mUri = Uri.parse(downloadAddr);
            Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).mkdirs();
            if (downloadAddr.contains(".patch")) {
                downloadFileName = downloadAddr.substring(downloadAddr
                        .lastIndexOf("/") + 1);
            } else {
                downloadFileName = "GameZone.apk";
            }
            String fileName = Environment.getExternalStorageDirectory().getPath()
                    + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + downloadFileName;
            File f = new File(fileName);
            // An old file with the same name is deleted first, so the steps that later rebuild
            // this path find the new download rather than a stale one.
            if(f.exists()){
                f.delete();
            }
            DownloadManager.Request dwreq = new DownloadManager.Request(mUri);
            dwreq.setDescription(mContext.getResources().getString(
                            R.string.upgrade_title));
            //设置保存路径
            dwreq.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS, downloadFileName);
            dwreq.setVisibleInDownloadsUi(false);
            // The id is saved before the status changes, so the poller queries the right download.
            mLastDownload = mDM.enqueue(dwreq);
            mPrefs.edit().putLong(Upgrade.UPGRADE_DL_ID, mLastDownload)
                    .commit();
            // The status must be DOWNLOADING before checkDownloadStatus runs, because its loop
            // ends at once otherwise.
            setStatus(State.DOWNLOADING);
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_START_DOWNLOAD));

            checkDownloadStatus();
        } else {
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_NO_SDCARD));
        }

    }

    /**
     * Looks up the download by its saved id. When no row matches, for example after the entry was
     * removed, nothing changes and a running poller keeps looping.
     */
    private void queryDownloadStatus() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(mPrefs.getLong(UPGRADE_DL_ID, 0));
        Cursor c = mDM.query(query);
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status) {
            // Paused, pending and running all leave the status alone, so polling continues.
            case DownloadManager.STATUS_PAUSED:
                break;
            case DownloadManager.STATUS_PENDING:
                break;
            case DownloadManager.STATUS_RUNNING:
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                // Only a poll that still sees DOWNLOADING does the completion work; setting
                // DOWNLOADCOMPLETE first ends the polling loop.
                if (State.DOWNLOADING == getStatus()) {
                    setStatus(State.DOWNLOADCOMPLETE);
                    if (downloadFileName == null) {
                        // a new process has lost the name; the download still knows its file
                        downloadFileName = Uri.parse(c.getString(c.getColumnIndex(
                                DownloadManager.COLUMN_LOCAL_URI))).getLastPathSegment();
                    }
                    // Patch path: the downloaded patch is checked against the server md5, then
                    // applied to the installed APK path recorded during the check, producing
                    // GameZone.apk for install2.
                    if(downloadFileName.contains(".patch")) {
                        //进行patch处理
                        String old_apk_path=mPrefs.getString(APK_PATH, "");
                        String new_apk_path=Environment.getExternalStorageDirectory()
        					.getPath() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + "GameZone.apk";
        				String patch_path=Environment.getExternalStorageDirectory()
        					.getPath() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + downloadFileName;	 
	                	//对下载的补丁文件进行md5校验
			        	String pathValMD5=MD5.md5sum(patch_path).toLowerCase();
			        	String md5=mPrefs.getString(PATCH_MD5, "");
                		// The patch is applied only when the MD5 matches, because the condition
                		// short-circuits. A mismatch or a nonzero patch result removes the
                		// download and resets to INITIAL.
                		if(!pathValMD5.equals(md5)
                		        || PatchUtils.patch(old_apk_path,new_apk_path,patch_path) != 0){
                		    // no package to install: fail as a failed download does
                		    mDM.remove(mPrefs.getLong(UPGRADE_DL_ID, 0));
                		    setInitial();
                		    // Leaves the switch without sending MESSAGE_DOWNLOAD_COMPLETE, so the
                		    // Handler gets no message on this path.
                		    break;
                		}
                	}
                    // Sent for full-APK downloads and for patches that were applied.
                    mHandler.sendMessage(mHandler
                            .obtainMessage(MESSAGE_DOWNLOAD_COMPLETE));
                    }
                break;
            case DownloadManager.STATUS_FAILED:
            	//中止下载，删除下载文件
            	int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
            	switch(reason){
            	case DownloadManager.ERROR_INSUFFICIENT_SPACE:
            		mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_NO_ENOUGH_SPACE));
            		break;
            	case DownloadManager.ERROR_DEVICE_NOT_FOUND:
            		mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_NO_SDCARD));
            		break;
            	}
                // DownloadManager.remove also deletes any partly written file; setInitial then
                // ends the polling loop.
                mDM.remove(mPrefs.getLong(UPGRADE_DL_ID, 0));
                setInitial();
                break;
            }
        }
        // Reached on every path, including after the patch failure break and when the query
        // returns no row.
        c.close();
    }

    /**
     * Chooses the base URL by region: two region values use a fixed endpoint, and everything else
     * uses the URL_UPGRADE_WIFI property. getJSONStringFromURLGET appends the version and md5
     * parameters.
     */
    private String getClientUpgradeInfo() {
        StringBuffer res = new StringBuffer();
        int connType = getConnectType(mContext);
        String url = "";
        String countrt = StatisticUtils.getCountry(mContext);
        if("HK".equals(countrt) || "Taiwan".equals(countrt)){
            url = "http://ota.vendor.example/synth/open/checkUpgrade.do?product=GameZone_hktw&version=";
        } else {
            url = GNReadPropertyFile.getPropertyUrl("URL_UPGRADE_WIFI");
        }
        res.append(url);
        Log.i("url", res.toString());
        return getJSONStringFromURLGET(mContext, res.toString(), connType);
    }
    /**
     * Extracts the href of the first go element; for example, '<go href="X"></go>' gives "X".
     */
    private String getUrlStringByXML(String xmlString) {
        int begin = xmlString.indexOf("<go href=\"")+"<go href=\"".length();
        int end = xmlString.indexOf("\"></go>", begin);
        return xmlString.substring(begin, end);
    }
    /**
     * Returns the response body only for HTTP 200. A 400 body is read and discarded, and every
     * other code or exception returns null, which callers treat as a network error.
     */
    private String getJSONStringFromURLGET(Context context, String url, int connType){

        try {
        	// The installed package's APK path is stored on every check; the patch step later
        	// reads it as the old APK.
        	String apk_path= context.getPackageManager()
        			.getApplicationInfo("com.obtatec.gamehall",0).sourceDir;
        	
        	mPrefs.edit().putString(APK_PATH, apk_path).commit();
        	
            // Builds the request as base URL plus installed version (getVersion strips a leading
            // "v", with "1.0.0" as fallback), then patch=true, the lowercase md5 of the installed
            // APK, and diffVer=1.
            String checkurl=url+getVersion(context,"1.0.0")+"&patch=true&md5="+
            		MD5.md5sum(apk_path).toLowerCase()+"&diffVer=1";
            URL downUrl = new URL(checkurl);
            HttpURLConnection http = (HttpURLConnection) downUrl.openConnection();
            Log.v(TAG, downUrl+"");
            http.setConnectTimeout(GIONEE_CONNECT_TIMEOUT);
            // A WAP connection sets the Host header to the proxy host and X-Online-Host to HOST;
            // both branches use the same 30-second read timeout.
            if(CONNECTION_TYPE_CMWAP == connType)
            {
                http.setReadTimeout(GIONEE_CONNECT_TIMEOUT);
                http.setRequestProperty("Host", CONNECTION_MOBILE_DEFAULT_HOST);
                http.setRequestProperty("X-Online-Host", HOST);
            }
            else
            {
                http.setReadTimeout(GIONEE_CONNECT_TIMEOUT);
            }
            
            http.connect();
            int code = http.getResponseCode();
            int size;
            byte[] buffer;
            InputStream inStream;
            int totalSize = 0;
            if(code == HttpURLConnection.HTTP_OK) {
                int maxSize = 1024;
                size = maxSize;
                
                buffer = new byte[size];
                inStream = http.getInputStream();
                int rtSize = 0;
                // Each read fills the space left in the buffer, which doubles whenever it is full.
                // For a 3000-byte body the buffer grows from 1024 to 2048 to 4096, and totalSize
                // ends at 3000.
                while ((rtSize = inStream.read(buffer, totalSize, size-totalSize)) != -1)
                {
                    totalSize += rtSize;
                    if (totalSize == size) {
                        // a longer answer (e.g. long release notes) gets a bigger buffer
                        size *= 2;
                        buffer = Arrays.copyOf(buffer, size);
                    }
                }
                inStream.close();
                http.disconnect();
                // Decodes only the totalSize bytes actually read, as UTF-8.
                String s = new String(buffer, 0, totalSize, "UTF-8");
                // a WAP gateway may answer with an XML redirect page
                if(s.indexOf("<?xml version=\"1.0\"?>") != -1){
                    String nurl = getUrlStringByXML(s);
                    s = getJSONStringFromURLGET(context, nurl, connType);
                }
                return s;
            }
            else if(code==HttpURLConnection.HTTP_BAD_REQUEST) {
                size = http.getContentLength();
                buffer = new byte[size];
                inStream = http.getInputStream();
                int rtSize = 0;
                while (totalSize < size && ((rtSize = inStream.read(buffer, totalSize, size-totalSize)) != -1))
                {
                    totalSize += rtSize;
                }
                inStream.close();
                http.disconnect();
            } else{
                Log.d(TAG, "getJSONStringFromURL() result " + http.getResponseCode());
            }
        }catch (Exception e) {
            // Any failure, including a failed MD5 of the APK path, returns null.
            Log.d(TAG, "getJSONStringFromURL() Exception " + e.toString());
        }
        return null;
    }
    /**
     * Get the installed version name, without a leading "v"
     * @param defaultVersion
     * @return versionName
     */
    public static String getVersion(Context context, String defaultVersion){
        Log.v("version", defaultVersion);
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
            // For example, "v2.1.0" becomes "2.1.0".
            if (versionName.startsWith("v")) {
                versionName = versionName.substring(1);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The default is used only when the package itself cannot be found.
            versionName = defaultVersion;
        }

        return versionName;
    }
    /**
     * Wi-Fi wins when it is connected or connecting. Otherwise, an active mobile network reads the
     * preferred APN: known direct APN names give CMNET, and a proxy setting gives CMWAP. No row,
     * or any error, gives CMNET, and no network gives IDLE.
     */
    public static int getConnectType(Context context){
        ConnectivityManager lcm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State lstate = lcm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        if (lstate == NetworkInfo.State.CONNECTED || lstate == NetworkInfo.State.CONNECTING){
            return CONNECTION_TYPE_WIFI;
        }else{
            lstate = lcm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
            if (lstate == NetworkInfo.State.CONNECTED||lstate == NetworkInfo.State.CONNECTING){
                Uri mUri = Uri.parse("content://telephony/carriers/preferapn");
                Cursor mCursor = context.getContentResolver().query(mUri, null, null, null,
                    null);
                try {
                    if (mCursor != null && mCursor.moveToFirst()){
                        String apn = null;
                        int index = mCursor.getColumnIndex("apn");
                        if (index > -1){
                            apn = mCursor.getString(index).toLowerCase();
                        }
                        // The APN name is lowercased above, so for example "CMNET" matches here.
                        if (apn != null&& (apn.equals("3gnet") || apn.equals("cmnet")|| apn.equals("uninet"))){
                            return CONNECTION_TYPE_CMNET;
                        }else{
                            index = mCursor.getColumnIndex("proxy");
                            if (index > -1&&mCursor.getString(index)!=null&&""
                                            .equals(mCursor.getString(index))){
                                apn = mCursor.getString(index).toLowerCase();
                            }
                            // A non-blank apn value becomes the WAP host, and the port column,
                            // when present, the port; these statics then feed the headers in
                            // getJSONStringFromURLGET.
                            if (apn != null&& apn.trim().length() > 0){
                                CONNECTION_MOBILE_DEFAULT_HOST = apn;
                                index = mCursor.getColumnIndex("port");
                                CONNECTION_MOBILE_DEFAULT_PORT = (index > -1) 
                                        ? mCursor.getInt(index)
                                        : CONNECTION_MOBILE_DEFAULT_PORT;
                                return CONNECTION_TYPE_CMWAP;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The cursor is closed on every path, including the early returns inside the
                    // try.
                    if (mCursor != null) {
                        mCursor.close();
                        mCursor = null;
                    }
                }
                // A mobile network with no usable APN row, or an error reading it, is treated as a
                // direct connection.
                return CONNECTION_TYPE_CMNET;
            }else{
                return CONNECTION_TYPE_IDLE;
            }
            
        }        
    }

    /**
     * Reflects the last check that finished in this instance; false after an upgrademode parse
     * error.
     */
    public boolean isForceUpdate() {
        return mIsForceUpdate;
    }

    public void setForceUpdate(boolean isForcedUpdate) {
        this.mIsForceUpdate = isForcedUpdate;
    }
    
    /**
     * Interrupts the latest check and poll threads, so a sleeping poller exits at once, and
     * removes the saved download from DownloadManager. With mContext and mHandler set to null,
     * this instance cannot be used for further checks or downloads.
     */
    public void onDestroy() {
        try {
            checkThread.interrupt();
            downloadPollThread.interrupt();
            mDM.remove(mPrefs.getLong(UPGRADE_DL_ID, 0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        mContext = null;
        mHandler = null;

    }
}
