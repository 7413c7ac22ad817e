/*
 * Keeps a content-provider table of game package names, filled from two sources. init bulk-inserts
 * every line of the bundled asset data.txt as one row. updateDatebase, when the network is up,
 * downloads a package list on a background thread, and parseAllGameJson inserts each package that
 * query reports as not yet present. All methods use the same provider URI and the single column
 * "package_name". The shared instance keeps the Context of its first caller.
 */
package com.obtatec.gamehall.logic;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.obtatec.gamehall.common.utils.GNNetDataHelper;
import com.obtatec.gamehall.common.utils.GNReadPropertyFile;
import com.obtatec.gamehall.common.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AllGameInfoManager {

    private static AllGameInfoManager mInstance = null;
    private ContentResolver contentResolver;
    private Context mContext;
    private GNNetDataHelper mGNNetDataHelper;
    /**
     * Replaced with a fresh ContentValues for each parsed element, so after parsing it holds only
     * the last row built.
     */
    ContentValues allGameValues;

    public static AllGameInfoManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AllGameInfoManager(context);
        }
        return mInstance;
    }

    private AllGameInfoManager(Context context) {
        mContext = context;
        contentResolver = mContext.getContentResolver();
        mGNNetDataHelper = new GNNetDataHelper();
    }

    public void parseAllGameJson(String json) {
        // A result of "ERROR_EXCEPTION" is skipped. Otherwise each element costs one query before
        // its insert, so a package already in the table is not written again. A parse error stops
        // the loop but keeps rows already inserted, and the elapsed time is logged either way.
        if (!"ERROR_EXCEPTION".equals(json)) {
            long load_start = System.currentTimeMillis();
            try {
                JSONArray jsonObjs = new JSONObject(json).getJSONArray("data");
                for (int i = 0; i < jsonObjs.length(); i++) {
                    Uri uri = Uri
                            .parse("content://com.obtatec.gamehall.provider.allgameinfo/info");
                    // Appends the 1-based element position as an id to the insert URI, e.g. the
                    // third element is inserted at .../info/3.
                    uri = ContentUris.withAppendedId(uri, i + 1);
                    allGameValues = new ContentValues();
                    JSONObject person = jsonObjs.getJSONObject(i);
                    allGameValues.put("package_name",
                            person.getString("package"));
                    if (!query(person.getString("package"))) {
                        contentResolver.insert(uri, allGameValues);
                    }

                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.i("hallDb:", " parse json to writ in DB error");
            }
            long load_end = System.currentTimeMillis();
            long load_time = load_end - load_start;
            Log.i("hallDb:", "Write net data to DB [" + load_time + "]");
        }
    }

    /**
     * Every line of the asset becomes one row, empty lines included, with no duplicate check, and
     * all rows go in one bulkInsert. i counts lines read and j is the array size, equal here; i is
     * logged with the elapsed time.
     */
    public void init() {
        long s = System.currentTimeMillis();
        InputStream inputStream = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        int i = 0, j = 0;
        ArrayList<ContentValues> mAllGameInfo = new ArrayList<ContentValues>();

        try {
            inputStream = mContext.getAssets().open("data.txt");
            isr = new InputStreamReader(inputStream, "UTF-8");
            br = new BufferedReader(isr);

            ContentValues mContentValues = null;
            String lineTXT = null;

            while ((lineTXT = br.readLine()) != null) {
                i++;
                mContentValues = new ContentValues();
                mContentValues.put("package_name", lineTXT);
                mAllGameInfo.add(mContentValues);
            }

            // An empty asset file inserts nothing.
            if (i != 0) {
                ContentResolver cr = mContext.getContentResolver();
                Uri uri = Uri
                        .parse("content://com.obtatec.gamehall.provider.allgameinfo/info");
                j = mAllGameInfo.size();
                cr.bulkInsert(uri, mAllGameInfo.toArray(new ContentValues[j]));
            }
            isr.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each close has its own try, so a failing close does not skip closing the others.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        long e = System.currentTimeMillis();
        long time = e - s;

        Log.i("gameHall", "init all game info Time[：" + time +
                "], data["+ i +"]");
    }

    /**
     * Returns at once; the download and insert run on a new thread, so the caller cannot tell when
     * the table is updated. With no network nothing happens.
     */
    public void updateDatebase() {
        if (Utils.checkNetworkState(mContext)) {
            new Thread() {
                public void run() {
                    String url = GNReadPropertyFile
                            .getPropertyUrl("URL_GAMEALL_PACKAGE");
                    url += mGNNetDataHelper.getStaticInfo(mContext, false);
                    String json = mGNNetDataHelper.getDownLoadGameInfo(url);
                    parseAllGameJson(json);
                    super.run();
                };
            }.start();
        }
    }

    /**
     * True when at least one row has exactly this package name; the cursor is closed on both
     * branches.
     */
    public boolean query(String s) {
        Uri uri = Uri
                .parse("content://com.obtatec.gamehall.provider.allgameinfo/info");
        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = resolver.query(uri, null, "package_name"
                + " = ?", new String[] {
            s
        }, null);
        if (cursor.getCount() > 0) {
            cursor.close();
            return true;
        } else {
            cursor.close();
            return false;
        }
    }

}
