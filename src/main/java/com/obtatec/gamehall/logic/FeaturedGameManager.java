/*
 * Fetches one page of a featured subject's games from a configured server address and turns the
 * JSON reply into GameInfoEntity objects held in a shared public list. getSujectInfo builds the
 * request from the subject id and page number, downloads it through GNNetDataHelper, and passes
 * any reply other than the error marker to parseSubPageJson. The parser replaces the list contents
 * and records the subject title, the current page and the has-next flag, which callers read from
 * public fields. Callers that go through getInstance all share this one instance and its state.
 */
package com.obtatec.gamehall.logic;

import android.content.Context;
import android.util.Log;

import com.obtatec.gamehall.common.entity.GameInfoEntity;
import com.obtatec.gamehall.common.utils.GNNetDataHelper;
import com.obtatec.gamehall.common.utils.GNReadPropertyFile;
import com.obtatec.gamehall.logic.statistic.StatisticUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @ClassName: FeaturedGameManager
 */
public class FeaturedGameManager {

    GNNetDataHelper mGNNetDataHelper = new GNNetDataHelper();
    /**
     * Created lazily on the first getInstance call; the context from that first call is kept and
     * later contexts are ignored.
     */
    private static FeaturedGameManager sInstance = null;
    private Context mContext;
    private String mDownloadurl;
    public String mResume;
    public String mtitle;
    public List<GameInfoEntity> mFeaturedGameList;
    /**
     * Static, unlike the other parsed fields; holds the curpage text from the last reply that got
     * that far in parsing.
     */
    public static String sCurpage;
    /**
     * Starts as "yes", so callers see a next page before any parse; afterwards it holds the
     * server's hasnext text.
     */
    public String sHasnext = "yes";


    private FeaturedGameManager(Context context) {
        // The subject id is appended directly to this address, so the property value must end
        // ready to take an id.
        mDownloadurl = GNReadPropertyFile.getPropertyUrl("URL_FEATUREDGAME_ADDR");
        mFeaturedGameList = new ArrayList<GameInfoEntity>();
        mGNNetDataHelper = new GNNetDataHelper();
        mContext = context;
    }

    public static FeaturedGameManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FeaturedGameManager(context);
        }
        return sInstance;
    }

    /**
     * Example: gnID "12" and page 3 give base + "12&page=3", then the static device info is
     * appended.
     */
    public void getSujectInfo(String gnID, int page) {
        String mPage = Integer.toString(page);
        String url = mDownloadurl + gnID + "&page=" + mPage;
        Log.i("mawei", "gnID" + gnID);
        String currentUrl = url + mGNNetDataHelper.getStaticInfo(mContext, true);
        String json = mGNNetDataHelper.getDownLoadGameInfo(currentUrl);

        // The error marker is the only failure checked here; any other reply goes to the parser,
        // which catches its own exceptions.
        if (!("ERROR_EXCEPTION".equals(json))) {
            parseSubPageJson(json); 

            Log.i("mawei", "gnID" + json);
        }
    }

    public void parseSubPageJson(String json) {
        if (!("ERROR_EXCEPTION".equals(json))) {
            // The list is cleared before parsing, so a reply that fails partway leaves only the
            // entries read before the failure.
            mFeaturedGameList.clear();
            try {
                JSONObject jsonObject = new JSONObject(json);
                jsonObject = jsonObject.getJSONObject("data");

                // getString throws on a missing key, which ends the parse in the catch below.
                sHasnext = jsonObject.getString("hasnext");
                sCurpage = jsonObject.getString("curpage");

                mtitle = jsonObject.getJSONObject("subject").getString("title");

                JSONArray mJsObjInfo = jsonObject.getJSONArray("list");

                for (int i = 0; i < mJsObjInfo.length(); i++) {
                    JSONObject person = (JSONObject) mJsObjInfo.opt(i);

                    GameInfoEntity subgames = new GameInfoEntity("", "", "", null, "", "", "", "",
                            "", "", "", false);
                    subgames.mGameId = person.getString("id");
                    subgames.mName = person.getString("name");
                    subgames.mResume = person.getString("resume");
                    subgames.setmPriceId(person.getString("price"));
                    String avgscore = person.getString("avgscore");
                    // A JSON null read through getString comes back as the text "null", and it is
                    // stored as a score of "0".
                    if ("null".equals(avgscore)) {
                        subgames.setAvgscore("0");
                    } else {
                        subgames.setAvgscore(person.getString("avgscore"));
                    }
                    subgames.setDownloads(person.getString("downloads"));

                    String isJump = person.getString("jump");
                    String channelType = StatisticUtils.getAppChannel();
                    // The jump flag is true only for "1" on one of three channels; "0", any other
                    // value, or "1" on another channel all give false.
                    if ("0".equals(isJump)) {

                        subgames.setmIsJump(false);
                    } else if ("1".equals(isJump)) {
                        if (("googleplay".equals(channelType))
                                || ("nqsecurity".equals(channelType))
                                || ("nqbrowser".equals(channelType))) {
                            subgames.setmIsJump(true);
                        } else {
                            subgames.setmIsJump(false);
                        }
                    } else {
                        subgames.setmIsJump(false);
                    }
                    subgames.setmPackage(person.getString("package"));

                    String min_resolution = person.getString("min_resolution");
                    String max_resolution = person.getString("max_resolution");
                    String sys_version = person.getString("sys_version");
                    subgames.setmImgUrl(person.getString("img"));
                    subgames.mLink = person.getString("link");
                    subgames.mSize = person.getString("size");
                    // Example: link L, id 7, sys_version 4 and resolutions a and b give
                    // "L?gn_id=7&sys_version=4&min_resolution=a&max_resolution=b"; the raw link
                    // stays in mLink.
                    String loadurl = subgames.mLink + "?gn_id=" + subgames.mGameId
                            + "&sys_version=" + sys_version + "&min_resolution=" + min_resolution
                            + "&max_resolution=" + max_resolution;
                    subgames.mDownloadLink = loadurl;
                    mFeaturedGameList.add(subgames);
                }
            } catch (Exception ex) {
                // Errors are logged and swallowed, so the caller gets no signal beyond a shorter
                // list.
                ex.printStackTrace();
                Log.i("PageInterfaceImpl", "parseDownLoadJson error:" + ex);
            }

        }
    }

}
