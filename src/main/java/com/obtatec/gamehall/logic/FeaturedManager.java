/*
 * Downloads the featured home layout and flattens it into FeaturedEntity objects placed by row and
 * column. init fetches the configured address and parses the reply only when it is non-null,
 * non-empty and not the error marker. The reply's data.list is an array of rows. Row i is an
 * object whose cells sit under its 1-based index as key. The parser records the row count, the
 * cell count of each row, the raw rows array and a flat entity list in row-major order, each
 * entity tagged with its 1-based row and column.
 */
package com.obtatec.gamehall.logic;

import android.content.Context;

import com.obtatec.gamehall.common.entity.FeaturedEntity;
import com.obtatec.gamehall.common.utils.GNNetDataHelper;
import com.obtatec.gamehall.common.utils.GNReadPropertyFile;
import com.obtatec.gamehall.logic.statistic.StatisticUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeaturedManager {

    private static FeaturedManager sInstance = null;
    private GNNetDataHelper mGNNetDataHelper;
    private Context mContext;
    public ArrayList<FeaturedEntity> mGameList;
    /**
     * mColumn[i] is the number of cells in row i+1; it stays null until a reply's list has been
     * read.
     */
    public int[] mColumn;

    public int mRownumber;
    /**
     * Raw rows array from the last parse, handed out by getjsonObjs.
     */
    public JSONArray jsonObjs;
    private boolean isLoading;


    private FeaturedManager(Context context) {
        mRownumber = 0;
        mColumn = null;
        isLoading = false;

        mGameList = new ArrayList<FeaturedEntity>();
        mGNNetDataHelper = new GNNetDataHelper();

        mContext = context;
    }

    public static FeaturedManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FeaturedManager(context);
        }
        return sInstance;
    }

    public JSONArray getjsonObjs() {
        return jsonObjs;
    }

    public void parseSubjectJson(String json) {
        // Cleared before the error-marker check, so an error reply leaves the list empty.
        mGameList.clear();
        if (!("ERROR_EXCEPTION".equals(json))) {
            try {

                JSONObject jsonObject = new JSONObject(json);
                jsonObject = jsonObject.getJSONObject("data");

                jsonObjs = jsonObject.getJSONArray("list");

                mRownumber = jsonObjs.length();
                // Sized before any row is read; if a row fails to parse, the counts for later rows
                // stay 0.
                mColumn = new int[mRownumber];

                for (int i = 0; i < jsonObjs.length(); i++) {

                    JSONObject jsonObjs1 = (JSONObject) jsonObjs.opt(i);
                    // Example: the row at index 0 must look like {"1":[...]} and the row at index
                    // 1 like {"2":[...]}.
                    JSONArray jsonObjs2 = jsonObjs1.getJSONArray(String.valueOf(i + 1));
                    mColumn[i] = jsonObjs2.length();
                    for (int j = 0; j < jsonObjs2.length(); j++) {
                        JSONObject person = (JSONObject) jsonObjs2.opt(j);

                        FeaturedEntity featuredgame = new FeaturedEntity("", "", "", null, "", "",
                                "", "", false);
                        featuredgame.setmImgUrl(person.getString("img"));

                        featuredgame.setGameId(person.getString("gameid"));
                        featuredgame.setLink(person.getString("link"));
                        featuredgame.setmSubject(person.getString("subject"));
                        featuredgame.setpptye(person.getString("ptype"));
                        featuredgame.setRow(String.valueOf(i + 1));
                        featuredgame.setColumn(String.valueOf(j + 1));
                        featuredgame.setTitle(person.getString("title"));

                        String isJump = person.getString("jump");
                        String channelType = StatisticUtils.getAppChannel();
                        // Only "1" on one of the three listed channels yields true; every other
                        // case yields false.
                        if ("0".equals(isJump)) {
                            featuredgame.setmIsJump(false);
                        } else if ("1".equals(isJump)) {
                            if (("googleplay".equals(channelType))
                                    || ("nqsecurity".equals(channelType))
                                    || ("nqbrowser".equals(channelType))) {
                                featuredgame.setmIsJump(true);
                            } else {
                                featuredgame.setmIsJump(false);
                            }
                        } else {
                            featuredgame.setmIsJump(false);
                        }
                        featuredgame.setmPackage(person.getString("package"));
                        mGameList.add(featuredgame);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // Cleared after a failed parse too, so the next init parses again.
                this.isLoading = false;
            }

        }

    }

    /**
     * Synchronized, so concurrent calls download and parse one at a time; each call downloads anew
     * before the isLoading check.
     */
    public synchronized void init() {

        String url = GNReadPropertyFile.getPropertyUrl("URL_FEATURED_ADDR");
        String currentUrl = url + mGNNetDataHelper.getStaticInfo(mContext, false);
        String json = mGNNetDataHelper.getDownLoadGameInfo(currentUrl);
        if ((!("ERROR_EXCEPTION".equals(json))) && (!("".equals(json)))
                && (!(null == json))) {

            if (!isLoading) {
                isLoading = true;
                parseSubjectJson(json);
            }

        }

    }

}
