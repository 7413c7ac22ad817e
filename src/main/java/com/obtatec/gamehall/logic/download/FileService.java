/*
 * Keeps a game download queue in the SQLite table filedownlog. Each row is one download, keyed by
 * downpath (the URL) and gn_id, with a status from Status and progress in downlength and filesize.
 * Every query and update goes through the shared database of the single instance that getInstance
 * returns. Rows enter as WAITTING through saveWait, or as DWONLOADING through saveLoading and
 * updateWait. getNext and startOneWaitting promote the oldest waiting row by _id, while checkData,
 * changeAllStatus and changeStatusAfterexit move running rows to PAUSE. getAllDownLoadInfo
 * rebuilds mManagerLoadInfo for display, merging each row with the icon, name and size that
 * PageInterface gives for its gn_id.
 */
package com.obtatec.gamehall.logic.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.obtatec.gamehall.common.entity.ManagerLoadInfo;
import com.obtatec.gamehall.common.inter.PageInterface;
import com.obtatec.gamehall.common.inter.PageInterfaceImpl;
import com.obtatec.gamehall.common.utils.GNReadPropertyFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 文件下载的数据操作类
 */
public class FileService {
    /**
     * Lazily created singleton; only the Context passed on the first getInstance call is used to
     * build the helper and the page interface.
     */
    private static FileService sInstance = null;
    private DownloadDBOpenHelper mOpenHelper;
    /**
     * Display list refilled by getAllDownLoadInfo; it is cleared first on each call, so callers
     * see only the latest snapshot.
     */
    public List<ManagerLoadInfo> mManagerLoadInfo = new ArrayList<ManagerLoadInfo>();
    /**
     * Source of the icon, name and size shown for each gn_id in getAllDownLoadInfo.
     */
    private PageInterface mPageInterface;
    /**
     * Cached writable database shared by every method; getDataBase reopens it after closeDataBase
     * has closed it.
     */
    private SQLiteDatabase mDataBase;
    /**
     * Base folder for downloaded packages, built from the external storage path, a folder name
     * read from the property file and the fixed "/.games/" subfolder; isFileExit and deleteByName
     * append a file name to it.
     */
    public String mRootpath = Environment.getExternalStorageDirectory().getPath()
            + "/" + GNReadPropertyFile.getPropertyDecodeValue("download.game.folder") + "/.games/";

    private FileService(Context context) {
        mOpenHelper = new DownloadDBOpenHelper(context);
        mPageInterface = new PageInterfaceImpl(context);
    }

    /**
     * Returns the cached connection while it is open, otherwise asks the helper for a new writable
     * one, so callers never need to check whether the database is open.
     */
    private SQLiteDatabase getDataBase() {
        if (mDataBase != null) {
            if (mDataBase.isOpen()) {
                return mDataBase;
            } else {
                mDataBase = null;
                mDataBase = mOpenHelper.getWritableDatabase();
                return mDataBase;
            }
        } else {
            mDataBase = mOpenHelper.getWritableDatabase();
            return mDataBase;
        }
    }

    /**
     * Closing leaves the reference set but no longer open, so the next getDataBase call reopens
     * the database instead of failing.
     */
    public void closeDataBase() {
        if (mDataBase != null) {
            if (mDataBase.isOpen()) {
                mDataBase.close();
            } else {
                mDataBase = null;
            }
        }
    }

    /**
     * Not synchronized, and later calls ignore their context argument.
     */
    public static FileService getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FileService(context);
        }
        return sInstance;
    }

    /**
     * Maps each thread id to the length it has downloaded for one URL; an unknown path gives an
     * empty map.
     */
    public Map<Integer, Integer> getData(String path) {
        SQLiteDatabase db = getDataBase();
        Cursor cursor = db.rawQuery("select threadid, downlength from filedownlog where downpath=?",
                new String[] {
                    path
                });
        Map<Integer, Integer> data = new HashMap<Integer, Integer>();
        while (cursor.moveToNext()) {
            // Rows written by saveWait and saveLoading always use thread id 1, so for those rows
            // the map holds at most that one key.
            data.put(cursor.getInt(0), cursor.getInt(1));
        }
        cursor.close();
        return data;
    }


    /**
     * Sets every row with this downpath to PAUSE inside a transaction; endTransaction in finally
     * commits only if setTransactionSuccessful was reached.
     */
    public void update(String path, Map<Integer, Integer> map, boolean pause) {
        SQLiteDatabase db = getDataBase();
        db.beginTransaction();
        try {
            db.execSQL("update filedownlog set status = ? where downpath = ?", new Object[] {
                Status.PAUSE, path
            });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores the current download position for one thread row of a URL, for later reading by
     * getData, getProgress and getPercent.
     */
    public void update(String path, int threadId, int pos) {
        SQLiteDatabase db = getDataBase();
        db.execSQL("update filedownlog set downlength=? where downpath=? and threadid=?",
                new Object[] {
                        pos, path, threadId
                });

    }

    public void delete(String path) {
        SQLiteDatabase db = getDataBase();
        db.execSQL("delete from filedownlog where downpath=?", new Object[] {
            path
        });
    }

    // 保存到等待队列
    public void saveWait(String path, String gnId) {
        SQLiteDatabase db = getDataBase();
        // A waiting row has no filesize or savepath yet; those are filled when updateWait replaces
        // it with a downloading row.
        db.execSQL("insert into filedownlog(downpath, threadid, gn_id,status) values(?,?,?,?)",
                new Object[] {
                        path, 1, gnId, Status.WAITTING
                });
    }

    // 保存到正在下载
    public void saveLoading(String path, int maxSize, File saveDir, String gnId) {
        SQLiteDatabase db = getDataBase();
        // Inserts a row that is already DWONLOADING, with the total size and the save folder, as
        // thread 1.
        db.execSQL(
                "insert into filedownlog(downpath, threadid, filesize,savepath,gn_id,status) values(?,?,?,?,?,?)",
                new Object[] {
                        path, 1, maxSize, saveDir, gnId, Status.DWONLOADING
                });
    }

    // 更新到正在下载
    public void updateWait(String path, int maxSize, File saveDir, String gnId) {
        // Replaces any row for this URL with a fresh DWONLOADING row, so a waiting entry is not
        // left behind as a duplicate.
        Map<Integer, Integer> data = new HashMap<Integer, Integer>();
        data = getData(path);
        if (data.size() > 0) {
            delete(path);
        }
        saveLoading(path, maxSize, saveDir, gnId);
    }

    /**
     * 获取下一个要下载文件
     */
    public String getNext() {
        // Picks the oldest WAITTING row by _id, marks every row with its gn_id DWONLOADING, and
        // returns the URL with the id attached, for example downpath "x/a.apk" and gn_id "12" give
        // "x/a.apk?gn_id=12"; it returns null when nothing is waiting.
        SQLiteDatabase db = getDataBase();
        Cursor cursor = db.rawQuery(
                "select downpath ,gn_id from filedownlog where status = ? order by _id",
                new String[] {
                    Status.WAITTING + ""
                });
        String url = null;
        if (cursor.moveToFirst()) {
            url = cursor.getString(cursor.getColumnIndex("downpath"));
            String gnId = cursor.getString(cursor.getColumnIndex("gn_id"));
            url = url + "?" + "gn_id=" + gnId;
            changeByGnid(gnId, Status.DWONLOADING);
        }
        cursor.close();
        return url;
    }

    /**
     * 获取下次正在下载得得url
     * 
     * @param id
     */
    public String getGoloadingpath(String id) {
        // Builds the same "downpath?gn_id=…" URL as getNext for a given gn_id, without changing
        // its status; it returns null when there is no row.
        SQLiteDatabase db = getDataBase();
        Cursor cursor = db.rawQuery("select downpath ,gn_id from filedownlog where gn_id = ?",
                new String[] {
                    "" + id
                });
        String url = null;
        if (cursor.moveToFirst()) {
            url = cursor.getString(cursor.getColumnIndex("downpath"));
            String gnId = cursor.getString(cursor.getColumnIndex("gn_id"));
            url = url + "?" + "gn_id=" + gnId;
        }
        cursor.close();
        return url;
    }

    /**
     * 获取所有下载信息
     * 
     * @return
     */
    public boolean getAllDownLoadInfo() {
        // Pauses extra DWONLOADING rows first, so the list shows at most one running download.
        checkData();
        mManagerLoadInfo.clear();
        SQLiteDatabase db = getDataBase();
        // The bound value is IDLE + 1, which is -1, so the list covers WAITTING through CANCEL and
        // leaves out ERROR and IDLE rows.
        Cursor cursor =
                db.rawQuery(
                        "select _id,downpath,downlength, filesize,gn_id,status from filedownlog where status > ?",
                        new String[] {
                            (Status.IDLE + 1) + ""
                        });
        while (cursor.moveToNext()) {
            ManagerLoadInfo managerValue = new ManagerLoadInfo("", "", 0, "", "", "", "", 0);
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            String downpath = cursor.getString(cursor.getColumnIndex("downpath"));
            String downlength = cursor.getString(cursor.getColumnIndex("downlength"));
            String fileSize = cursor.getString(cursor.getColumnIndex("filesize"));
            int status = cursor.getInt(cursor.getColumnIndex("status"));
            String appid = cursor.getString(cursor.getColumnIndex("gn_id"));
            String restext = "0%";
            if (downlength != null && fileSize != null) {
                int size = Integer.parseInt(downlength);
                int total = Integer.parseInt(fileSize);
                // Progress shown to the user is stretched: below 45% it is doubled, from 45% to
                // 90% it shows 90%, and above 90% it shows the real value. For example, 30 of 100
                // shows 60%, 50 of 100 shows 90%, and 95 of 100 shows 95%.
                float num = (float) size / total;
                int result = (int) (num * 100);
                float f = total / (1024 * 1024.f);
                if (result < 45) {
                    result = result * 2;
                } else if (result >= 45 && result <= 90) {
                    result = 90;
                }
                restext = result + "%";
            }

            // 图标、名称和大小从mPageInterface获取
            String loadIcon = mPageInterface.getIconByGnid(appid);
            String loadName = mPageInterface.getNameByGnid(appid);
            String size = mPageInterface.getSizeByGnid(appid);
            // Strips the unit letter from sizes such as "12M", giving "12"; a one-character value
            // is left as it is.
            if (size.length() > 1) {
                size = size.replace("m", "");
                size = size.replace("M", "");
            }
            if (loadIcon == null) {
                loadIcon = "";
            }
            if (loadIcon != null) {
                // Drops the last character of the icon string when it is longer than one
                // character; an empty icon stays empty.
                int end = loadIcon.length() - 1;
                if (end > 0) {
                    loadIcon = loadIcon.substring(0, end);
                }
            }
            managerValue.setmImg(loadIcon);
            managerValue.setmGameName(loadName);
            managerValue.setmGameSize(size);
            managerValue.setmProgress(restext);
            managerValue.setmStatus(status);
            managerValue.setmGameNum(id);
            managerValue.setmGameId(appid);
            managerValue.setmDownloadLink(downpath);
            mManagerLoadInfo.add(managerValue);
        }
        cursor.close();
        return true;
    }

    /**
     * When more than one row is DWONLOADING, changePauseStatus pauses all of them but one.
     */
    private void checkData() {
        SQLiteDatabase db = getDataBase();
        Cursor cursor = db
                .rawQuery("select _id,status from filedownlog where status = ?", new String[] {
                    Status.DWONLOADING + ""
                });
        int count = cursor.getCount();
        cursor.close();
        if (count > 1) {
            changePauseStatus();
        }
    }

    private void changePauseStatus() {
        SQLiteDatabase db = getDataBase();
        Cursor cursor = db.rawQuery("select _id,status from filedownlog where status = ? order by _id",
                new String[] { Status.DWONLOADING + "" });
        // Pauses the first count-1 rows in _id order and leaves the newest running. For example,
        // downloading ids 4, 7 and 9 give count 2, so 4 and 7 become PAUSE and 9 stays
        // DWONLOADING.
        int count = cursor.getCount() - 1;
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                if (cursor.moveToNext()) {
                    int curId = cursor.getInt(cursor.getColumnIndex("_id"));
                    changePause(curId, Status.PAUSE);
                }
            }
        }
        cursor.close();
    }

    /**
     * 查看某个游戏的下载状态
     * 
     * @return
     */
    public int selectStatus(String gnid) {
        SQLiteDatabase db = getDataBase();
        Cursor cursor = db.rawQuery("select status from filedownlog where gn_id = ?", new String[] {
            gnid + ""
        });
        int count = cursor.getCount();
        int status = Status.IDLE;
        if (count > 0 && cursor.moveToNext()) {
            status = cursor.getInt(cursor.getColumnIndex("status"));
        }
        cursor.close();
        return status;
    }

    /**
     * 查看现在是否有正在下载的游戏
     * 
     * @return
     */
    public synchronized boolean canStart() {
        boolean canStart = false;
        SQLiteDatabase db = getDataBase();
        Cursor cursor = db.rawQuery(
                "select _id,downpath,downlength, filesize,gn_id,status from filedownlog where status = ?",
                new String[] {
                    Status.DWONLOADING + ""
                });
        int count = cursor.getCount();
        if (count > 0) {
            canStart = false;
            cursor.close();
        } else {
            cursor.close();
            canStart = true;
        }
        return canStart;
    }

    /**
     * 获取下载记录的总数
     * 
     * @return
     */
    public synchronized int getDownLoadCount() {
        // Counts every row in the table, whatever its status.
        SQLiteDatabase db = getDataBase();
        Cursor cursor = db.rawQuery("select _id,status from filedownlog", null);
        int downloadCount = cursor.getCount();
        cursor.close();
        return downloadCount;
    }


    /**
     * 获取已下载完成的个数
     * 
     * @return
     */
    public synchronized int getCompleteCount() {
        SQLiteDatabase db = getDataBase();
        Cursor cursor = db.rawQuery("select gn_id from filedownlog where status = ?", new String[] {
            Status.COMPLETE + ""
        });
        int completeCount = cursor.getCount();
        cursor.close();
        return completeCount;
    }

    /**
     * 查看是否需要弹出流量提示框
     * 
     * @param gnId
     * @return
     */
    public boolean isShowTip(String gnId) {
        boolean noExit = false;
        SQLiteDatabase db = getDataBase();
        Cursor cursor =
                db.rawQuery(
                        "select _id,downpath,downlength, filesize,status from filedownlog where gn_id = ?",
                        new String[] {
                            gnId
                        });
        if (cursor.moveToNext()) {
            noExit = false;
            cursor.close();
        } else {
            cursor.close();
            noExit = true;
        }
        return noExit;
    }

    /**
     * 修改状态
     * 
     * @param sloadUrl
     */
    public void changeStatus(String sloadUrl) {
        SQLiteDatabase db = getDataBase();
        db.execSQL("update filedownlog set status =? where downpath=?", new Object[] {
                Status.PAUSE, sloadUrl
        });
    }

    /**
     * 获取正在下载的Id
     * 
     * @return
     */
    public String getLoadingId() {
        SQLiteDatabase db = getDataBase();
        Cursor cursor = db
                .rawQuery("select gn_id from filedownlog where status = ?", new String[] {
                    Status.DWONLOADING + ""
                });
        int nid = 0;
        if (cursor.moveToNext()) {
            nid = cursor.getInt(cursor.getColumnIndex("gn_id"));
            cursor.close();
            return "" + nid;
        } else {
            cursor.close();
            return "" + nid;
        }
    }

    /**
     * 获取游戏的下载状态
     * 
     * @param gameId
     * @return
     */
    public String getDownloadStatus(String gameId) {
        String downloadStatus = null;
        SQLiteDatabase db = getDataBase();
        Cursor cursor =
                db.rawQuery("select status from filedownlog where gn_id = ?", new String[] {
                    gameId
                });
        if (cursor.moveToNext()) {
            downloadStatus = cursor.getString(cursor.getColumnIndex("status"));
        }
        cursor.close();
        return downloadStatus;
    }

    /**
     * Returns the stored URL for a game, or null when it has no row.
     */
    public String getDownloadLink(String gameId) {
        String downloadLink = null;
        SQLiteDatabase db = getDataBase();
        Cursor cursor =
                db.rawQuery("select downpath from filedownlog where gn_id = ?", new String[] {
                    gameId
                });
        if (cursor.moveToNext()) {
            downloadLink = cursor.getString(cursor.getColumnIndex("downpath"));
            cursor.close();
        } else {
            cursor.close();
        }
        return downloadLink;
    }

    /**
     * Sets the given status on every row of a game.
     */
    public void changeStatusByGnid(String gnId, int status) {
        SQLiteDatabase db = getDataBase();
        db.execSQL("update filedownlog set status =? where gn_id=?", new Object[] {
                status, gnId
        });
    }

    /**
     * 根据id获取url
     * 
     * @param id
     * @return
     */
    public String getUrl(String id) {
        SQLiteDatabase db = getDataBase();
        Cursor cursor = db.rawQuery("select downpath from filedownlog where _id = ?", new String[] {
            id
        });
        String url = "";
        if (cursor.moveToNext()) {
            url = cursor.getString(cursor.getColumnIndex("downpath"));
        }
        cursor.close();
        return url;
    }

    /**
     * 通过gnid获取url
     * 
     * @param gnid
     * @return
     */
    public String getUrlbygnid(String gnid) {
        SQLiteDatabase db = getDataBase();
        Cursor cursor = db.rawQuery("select downpath from filedownlog where gn_id = ?",
                new String[] {
                    gnid
                });
        String url = "";
        if (cursor.moveToNext()) {
            url = cursor.getString(cursor.getColumnIndex("downpath"));
        }
        cursor.close();
        return url;
    }
    
    
    /**
     * Only a COMPLETE row yields a package name; otherwise the result is "".
     */
    public String getLaunchPackage(String gnid) {
        SQLiteDatabase db = getDataBase();
        Cursor cursor = db.rawQuery("select package_name from filedownlog where gn_id = ? and status = ?",
                new String[] {
                    gnid, String.valueOf(Status.COMPLETE)
                });
        String packageName = "";
        if (cursor.moveToNext()) {
            packageName = cursor.getString(cursor.getColumnIndex("package_name"));
        }
        cursor.close();
        return packageName;
    }
    
    /**
     * Reverse of getLaunchPackage: finds the gn_id of a completed download by its package name, or
     * "" when there is none.
     */
    public String getIdByPackageName(String packagename) {
        SQLiteDatabase db = getDataBase();
        Cursor cursor = db.rawQuery("select gn_id from filedownlog where package_name = ? and status = ?",
                new String[] {
                    packagename, String.valueOf(Status.COMPLETE)
                });
        String gnId = "";
        if (cursor.moveToNext()) {
            gnId = cursor.getString(cursor.getColumnIndex("gn_id"));
        }
        cursor.close();
        return gnId;
    }

    /**
     * Returns the _id of a game's row as text, or "" when it has none.
     */
    public String getId(String gnid) {
        SQLiteDatabase db = getDataBase();
        Cursor cursor = db.rawQuery("select _id from filedownlog where gn_id = ?", new String[] {
            gnid
        });
        String id = "";
        if (cursor.moveToNext()) {
            id = cursor.getString(cursor.getColumnIndex("_id"));
        }
        cursor.close();
        return id;
    }

    /**
     * 通过gnId获取下载状态
     * 
     * @param gnid
     * @return
     */
    public int getStatusFromGnid(String gnid) {
        SQLiteDatabase db = getDataBase();
        Cursor cursor =
                db.rawQuery("select status from filedownlog where gn_id = ?", new String[] {
                    gnid
                });
        int status = Status.IDLE;
        if (cursor.moveToNext()) {
            status = cursor.getInt(cursor.getColumnIndex("status"));
        }
        cursor.close();
        return status;
    }

    /**
     * 通过_id删除
     */
    public void deleteDataById(String id) {
        // Removes one row by _id.
        SQLiteDatabase db = getDataBase();
        db.execSQL("delete from filedownlog where _id=?", new Object[] {
            id
        });
    }

    /**
     * 通过gnId删除
     */
    public void deleteDataByGnId(String gnid) {
        // Removes every row of a game, whatever its status.
        SQLiteDatabase db = getDataBase();
        db.execSQL("delete from filedownlog where gn_id=?", new Object[] {
            gnid
        });
    }

    /**
     * 通过gameId查询数据库中是否存在未下载完成的该游戏
     * 
     * @param gameId
     * @return isGameExist 游戏是否存在
     */
    public boolean getGameByGameId(String gameId) {
        // True when the game has a row in any status other than COMPLETE, so it is queued,
        // running, paused or failed.
        boolean isGameExist = false;
        SQLiteDatabase db = getDataBase();
        Cursor cursor = db.rawQuery(
                "select downpath from filedownlog where gn_id = ? and status !=?", new String[] {
                        gameId, Status.COMPLETE + ""
                });
        if (cursor.moveToNext()) {
            isGameExist = true;
            cursor.close();
        } else {
            cursor.close();
            isGameExist = false;
        }
        return isGameExist;

    }

    /**
     * 获取正在下载的游戏Id
     * 
     * @return
     */
    public int getNowLoading() {
        // Same lookup as getLoadingId but returns an int; 0 when nothing is DWONLOADING.
        SQLiteDatabase db = getDataBase();
        Cursor cursor = db
                .rawQuery("select gn_id from filedownlog where status = ?", new String[] {
                    Status.DWONLOADING + ""
                });
        int nid = 0;
        if (cursor.getCount() > 0 && cursor.moveToNext()) {
            nid = cursor.getInt(cursor.getColumnIndex("gn_id"));
            cursor.close();
        } else {
            cursor.close();
        }
        return nid;
    }

    // 等待下载开始下载

    public void startOneWaitting() {
        SQLiteDatabase db = getDataBase();
        Cursor cursor = db.rawQuery(
                "select _id from filedownlog where status = ? order by _id",
                new String[] {
                    Status.WAITTING + ""
                });
        if (cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            change(id, Status.DWONLOADING);
        }
        cursor.close();
    }

    /**
     * Writes DWONLOADING to the row with this _id.
     */
    private void change(int id, int dwonloading) {
        SQLiteDatabase db = getDataBase();
        db.execSQL("update filedownlog set status =? where _id=?", new Object[] {
                Status.DWONLOADING, id
        });
    }

    // 关闭其他正在下载的线程
    private void changePause(int id, int status) {
        // Writes the given status to one row; changePauseStatus uses it with PAUSE.
        SQLiteDatabase db = getDataBase();
        db.execSQL("update filedownlog set status =? where _id=?", new Object[] {
                status, id
        });
    }

    /**
     * Writes DWONLOADING to every row of the game; getNext uses it to claim the row it returns.
     */
    private void changeByGnid(String gnId, int dwonloading) {
        SQLiteDatabase db = getDataBase();
        db.execSQL("update filedownlog set status =? where gn_id=?", new Object[] {
                Status.DWONLOADING, gnId
        });
    }

    /**
     * 根据id获取gnid
     * 
     * @param id
     * @return
     */
    public String getGnId(String id) {
        // Returns a row's gn_id by its _id, or "" when there is no such row.
        SQLiteDatabase db = getDataBase();
        Cursor cursor = db.rawQuery("select gn_id from filedownlog where _id = ?", new String[] {
            id
        });
        String gnid = "";
        if (cursor.moveToNext()) {
            gnid = cursor.getString(cursor.getColumnIndex("gn_id"));
        }
        cursor.close();
        return gnid;
    }

    /**
     * Stores the total file size for every row of a game.
     */
    public void updataSize(String gnId, int maxSize) {
        SQLiteDatabase db = getDataBase();
        db.execSQL("update filedownlog set filesize =? where gn_id=?", new Object[] {
                maxSize, gnId
        });

    }



    /**
     * Returns the stored downloaded length as an int, not a percentage; it returns 0 when the game
     * has no row or either column is null.
     */
    public int getProgress(String goonId) {
        SQLiteDatabase db = getDataBase();
        Cursor cursor = db.rawQuery(
                "select downlength,filesize from filedownlog where gn_id = ?", new String[] {
                    goonId
                });
        if (cursor.moveToFirst()) {
            String downlength = cursor.getString(cursor.getColumnIndex("downlength"));
            String fileSize = cursor.getString(cursor.getColumnIndex("filesize"));
            String restext = "0%";
            int size = 0;
            if (downlength != null && fileSize != null) {
                size = Integer.parseInt(downlength);
                int total = Integer.parseInt(fileSize);
                float num = (float) size / total;
                int result = (int) (num * 100);
                restext = result + "%";
            }
            cursor.close();
            return size;
        } else {
            cursor.close();
            return 0;
        }
    }

    /**
     * Returns the real truncated percentage, without the display stretching used in
     * getAllDownLoadInfo. For example, 512 of 1024 gives 50; no row or a null column gives 0.
     */
    public int getPercent(String goonId) {
        SQLiteDatabase db = getDataBase();
        Cursor cursor = db.rawQuery(
                "select downlength,filesize from filedownlog where gn_id = ?", new String[] {
                    goonId
                });
        Log.i("FileService", "getPercent: goonId = " + goonId);
        if (cursor.moveToFirst()) {
            String downlength = cursor.getString(cursor.getColumnIndex("downlength"));
            String fileSize = cursor.getString(cursor.getColumnIndex("filesize"));

            Log.i("FileService", "downlength:" + downlength + "fileSize:" + fileSize);
            int result = 0;
            if (downlength != null && fileSize != null) {
                int size = Integer.parseInt(downlength);
                int total = Integer.parseInt(fileSize);
                float num = (float) size / total;
                result = (int) (num * 100);
            }
            cursor.close();
            return result;
        } else {
            cursor.close();
            return 0;
        }
    }

    /**
     * Same lookup as getUrlbygnid but takes the gn_id as an int.
     */
    public String getUrlByGnId(int nid) {
        SQLiteDatabase db = getDataBase();
        Cursor cursor = db.rawQuery("select downpath from filedownlog where gn_id = ?",
                new String[] {
                    nid + ""
                });
        String url = "";
        if (cursor.moveToNext()) {
            url = cursor.getString(cursor.getColumnIndex("downpath"));
        }
        cursor.close();
        return url;
    } 

    /**
     * Writes the package name onto every row of the game, so later package-name lookups can find
     * the game.
     */
    public void savePackageName(String gnId, String packageName) {
        SQLiteDatabase db = getDataBase();
        ContentValues values = new ContentValues();
        values.put("package_name", packageName);
        db.update("filedownlog", values, "gn_id = ? ", new String[] {
            gnId
        });
    }

    /**
     * 等待添加队列的id
     * 
     * @return
     */
    public List<String> isWaittingId() {
        // Collects the gn_id of every WAITTING row; the list is empty, never null, when nothing is
        // waiting.
        List<String> list = new ArrayList<String>();
        SQLiteDatabase db = getDataBase();
        Cursor cursor = db.rawQuery("select gn_id from filedownlog where status = ?", new String[] {
            String.valueOf(Status.WAITTING)
        });
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String id = cursor.getString(cursor.getColumnIndex("gn_id"));
                list.add(id);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    /**
     * 通过包名删除某个文件
     * 
     * @param realPackageName
     */
    public void deleteByPackageName(String realPackageName) {
        // Removes every row with this package name.
        SQLiteDatabase db = getDataBase();
        db.execSQL("delete from filedownlog where package_name = ?", new String[] {
            realPackageName
        });
    }

    /**
     * Returns the stored filesize for a game, or 0 when it has no row.
     */
    public int getTotalSizeByGameId(String gnId) {
        SQLiteDatabase db = getDataBase();
        Cursor cursor = db.rawQuery("select filesize from filedownlog where gn_id = ?",
                new String[] {
                    gnId + ""
                });
        int totalSize = 0;
        if (cursor.moveToNext()) {
            totalSize = cursor.getInt(cursor.getColumnIndex("filesize"));
        }
        cursor.close();
        return totalSize;
    }

    /**
     * Returns the last path segment of the URL, for example "dir/game.apk" gives "game.apk", which
     * is used as the local file name. It returns null when there is no row or the URL is shorter
     * than two characters.
     */
    public String getLocalName(String realPackageName) {
        SQLiteDatabase db = getDataBase();
        Cursor cursor = db.rawQuery("select downpath from filedownlog where package_name = ?",
                new String[] {
                    realPackageName
                });
        int count = cursor.getCount();
        if (count > 0) {
            cursor.moveToNext();
            String url = cursor.getString(cursor.getColumnIndex("downpath"));
            if (url != null && url.length() > 1) {
                String s = url.substring(url.lastIndexOf("/") + 1);
                cursor.close();
                return s;
            }
        }
        cursor.close();
        return null;
    }

    /**
     * Pauses every running download and leaves waiting rows queued.
     */
    public void changeAllStatus() {
        SQLiteDatabase db = getDataBase();
        db.execSQL("update filedownlog set status =? where status = ?", new Object[] {
                Status.PAUSE, Status.DWONLOADING
        });
    }

    /**
     * True when any row already uses this URL.
     */
    public boolean isExitThisGame(String surl) {
        SQLiteDatabase db = getDataBase();
        Cursor cursor = db.rawQuery("select _id from filedownlog where downpath = ?", new String[] {
            surl
        });
        boolean isExit = false;
        if (cursor.moveToNext()) {
            isExit = true;
            cursor.close();
        }
        cursor.close();
        return isExit;
    }

    /**
     * A null id returns false without querying the database.
     */
    public boolean isComplete(String gnId) {
        if (gnId == null) {
            return false;
        }
        SQLiteDatabase db = getDataBase();
        Cursor cursor = db
                .rawQuery("select _id from filedownlog where gn_id = ? and status = ?", new String[] {
                        gnId, String.valueOf(Status.COMPLETE)
                });
        boolean isComplete = false;
        if (cursor.moveToNext()) {
            isComplete = true;
            cursor.close();
        }
        cursor.close();
        return isComplete;
    }

    /**
     * Checks for a file named subName directly under mRootpath.
     */
    public boolean isFileExit(String subName) {
        File file = new File(mRootpath + subName);
        return file.exists();

    }

    /**
     * Takes a full path rather than a name under mRootpath.
     */
    public void deletePackage(String path) {
        File file = new File(path);
        file.delete();

    }

    /**
     * Returns the gn_id stored for a URL, or null when there is none.
     */
    public String getIdByUrl(String sloadUrl) {
        SQLiteDatabase db = getDataBase();
        Cursor cursor = db.rawQuery("select gn_id from filedownlog where downpath = ?",
                new String[] {
                    sloadUrl
                });
        String gnId = null;
        if (cursor.moveToNext()) {
            gnId = cursor.getString(cursor.getColumnIndex("gn_id"));
            cursor.close();
        } else {
            cursor.close();
        }
        return gnId;
    }

    /**
     * Returns the gn_id stored for a package name, in any status, or null when there is none.
     */
    public String getGnidByPackage(String realPackageName) {
        SQLiteDatabase db = getDataBase();
        Cursor cursor = db.rawQuery("select gn_id from filedownlog where package_name = ?",
                new String[] {
                    realPackageName
                });
        String gnId = null;
        if (cursor.moveToNext()) {
            gnId = cursor.getString(cursor.getColumnIndex("gn_id"));
            cursor.close();
        } else {
            cursor.close();
        }
        return gnId;
    }

    /**
     * Deletes the named file under mRootpath only if it exists.
     */
    public void deleteByName(String filename) {
        File file = new File(mRootpath + filename);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Unlike changeAllStatus, this also pauses WAITTING rows, so no row is left running or queued.
     */
    public void changeStatusAfterexit() {
        SQLiteDatabase db = getDataBase();
        db.execSQL("update filedownlog set status =? where status = ? or status = ?", new Object[] {
                Status.PAUSE, Status.DWONLOADING, Status.WAITTING
        });
    }

}
