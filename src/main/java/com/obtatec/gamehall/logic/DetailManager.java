/*
 * Loads a game's detail page and its recommended games from configured URLs and parses them into
 * shared fields. The recommendation request uses the id of the last parsed detail, so
 * getDetailInfo must run before getRecGameInfo. Without a network both fetches return the data
 * left by the previous fetch. On a parse error they return whatever was filled before the error.
 */
package com.obtatec.gamehall.logic;

import android.content.Context;
import android.graphics.Bitmap;

import com.obtatec.gamehall.R;
import com.obtatec.gamehall.common.entity.AllGameEntity;
import com.obtatec.gamehall.common.entity.DetailPageEntity;
import com.obtatec.gamehall.common.utils.GNNetDataHelper;
import com.obtatec.gamehall.common.utils.GNReadPropertyFile;
import com.obtatec.gamehall.common.utils.Utils;
import com.obtatec.gamehall.logic.statistic.StatisticUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton holding the last fetched detail and recommendations. Each fetch overwrites these
 * shared fields; the detail entity is a new one each time.
 */
public class DetailManager {
	private static DetailManager sInstance = null;
	private Context mContext;
	private GNNetDataHelper mGNNetDataHelper;
	public DetailPageEntity mDetailEntity = new DetailPageEntity();
	public ArrayList<AllGameEntity> mGameList = new ArrayList<AllGameEntity>();
	/**
	 * Raw text of the last detail response, including the error marker when the request failed.
	 */
	public String mStrJson;
	public String mRecGameJson;
	public Bitmap mBitmap,mRecBitmap;
	public JSONObject mJsObjData,mJsObjInfo,mJsObjtypes;
	public JSONArray mJsObjimgs;
	
	private DetailManager(Context context){
		this.mContext = context;
		mGNNetDataHelper = new GNNetDataHelper();
	}
	
	public static DetailManager getInstance(Context context){
		if(sInstance == null){
			sInstance = new DetailManager(context);
		}
		return sInstance;
	}
	
	/**
	 * Maps "1", "2" and "3" to the free, prop and level pay strings; any other id gives "". The id
	 * must not be null.
	 */
	public String getPayType(String id) {
		String payTypeStr = "";
		if(id.equals("1")){
			payTypeStr = mContext.getString(R.string.pay_free);
		}else if (id.equals("2")){
			payTypeStr =mContext.getString(R.string.pay_Prop);
		}
		else if (id.equals("3")){
			payTypeStr = mContext.getString(R.string.pay_Level);
			}
		return payTypeStr;
	}
	
	public DetailPageEntity getDetailPageEntity(){
		return mDetailEntity;
	}

	public ArrayList<AllGameEntity> getRecGameEntity(){
		return mGameList;
	}
	
	public JSONObject getJsObjInfo(){
		return mJsObjInfo;
	}
	
	public JSONArray getJsObjimgs(){
		return mJsObjimgs;
	}
	
	public JSONObject getJsObjtypes(){
		return mJsObjtypes;
	}
	
	public DetailPageEntity getDetailInfo(String gnid){
		String id = gnid;
		if (Utils.checkNetworkState(mContext)) {
			String url = GNReadPropertyFile.getPropertyUrl("URL_DETAIL_ADDR") + "?id="
						+ id;
			url += mGNNetDataHelper.getStaticInfo(mContext, true);
			mStrJson = mGNNetDataHelper.getDownLoadGameInfo(url);
			if ("ERROR_EXCEPTION".equals(mStrJson)) {
				return null;
			} else {
				parseDetailJson(mStrJson);
			}	
		}
		// Reached without a network too, in which case this is the previous game's entity or the
		// initial empty one.
		return mDetailEntity;
	}
	
	public ArrayList<AllGameEntity> getRecGameInfo(String gnid){
		if (Utils.checkNetworkState(mContext)) {
			// The game id is taken from mDetailEntity, which is set only by parseDetailJson, so
			// the detail for the same game must already be parsed.
			String url = GNReadPropertyFile.getPropertyUrl("URL_DETAIL_REC_ADDR")
							+ "gameid=" + mDetailEntity.getGnId();
			url += mGNNetDataHelper.getStaticInfo(mContext, true);
			mRecGameJson = mGNNetDataHelper.getDownLoadGameInfo(url);
			if ("ERROR_EXCEPTION".equals(mRecGameJson)) {
				return null;
			} else {
				parseRecGamesJson(mRecGameJson);
			}
		}
		return mGameList;
	}
	
    public void parseRecGamesJson(String js) {
    	try {
    		// The list is cleared before parsing, so a JSONException mid-array leaves only the
    		// games before the failing entry.
    		mGameList.clear();
    		JSONObject jsObj = new JSONObject(js);
			JSONArray jsArr = jsObj.getJSONArray("data");						
			for (int m = 0; m < jsArr.length(); m++) {
				JSONObject job = (JSONObject) jsArr.opt(m);
				final AllGameEntity gn = new AllGameEntity("","","","",null,"","","","","","",false);
				gn.setId(job.getString("id"));
				gn.setName(job.getString("name"));
				gn.setmImgUrl(job.getString("img"));
				gn.setmPriceId(job.getString("price"));
				// The literal text "null" becomes "0", so the score always parses as a number in
				// the adapter.
				if("null".equals(job.getString("avgscore"))){
					gn.setAvgscore("0");
				}else{
					gn.setAvgscore(job.getString("avgscore"));
				}
				String isJump = job.getString("jump");
				String channel = StatisticUtils.getAppChannel();
				// Only "1" on one of the three channels sets the jump flag. For example, "1" on
				// another channel, or any value besides "0" and "1", gives false.
				if ("0".equals(isJump)) {
					gn.setmIsJump(false);
				} else if ("1".equals(isJump) 
						&& ("googleplay".equals(channel) || "nqsecurity".equals(channel) || "nqbrowser".equals(channel))) {
					gn.setmIsJump(true);
				} else {
					gn.setmIsJump(false);
				}
				
				gn.setmPackage(job.getString("package"));
				mGameList.add(gn);
		    }						
		} catch (JSONException e) {		
			e.printStackTrace();
		}
    }
    
    public void parseDetailJson(String js) {
    	try {       		
			JSONObject jsObjData = new JSONObject(js);

			// Each answer fills a new entity, so a page keeps its own game after another page
			// is parsed.
			mDetailEntity = new DetailPageEntity();
			mJsObjData = jsObjData.getJSONObject("data");
			mJsObjInfo = mJsObjData.getJSONObject("info");
			// 单独取出info的信息
			mJsObjimgs = mJsObjData.getJSONArray("gimgs");
			// 单独取出gimgs的信息,需转为JSONArray
			mDetailEntity.setmDetailImgsJS(mJsObjimgs);
			
			
			mDetailEntity.setGnId(mJsObjInfo.getInt("id"));
			mDetailEntity.setmSort(mJsObjInfo.getInt("sort"));
			mDetailEntity.setmName(mJsObjInfo.getString("name"));
			mDetailEntity.setmResume(mJsObjInfo.getString("resume"));
			mDetailEntity.setmLink(mJsObjInfo.getString("link"));
			mDetailEntity.setmImg(mJsObjInfo.getString("img"));
			mDetailEntity.setmLanguage(mJsObjInfo.getString("language"));
			mDetailEntity.setmPackage(mJsObjInfo.getString("package"));
			mDetailEntity.setmCompany(mJsObjInfo.getString("company"));
			mDetailEntity.setmVersion(mJsObjInfo.getString("version"));
			mDetailEntity.setmSysVersion(mJsObjInfo.getString("sys_version"));
			mDetailEntity.setmMinResolution(mJsObjInfo.getString("min_resolution"));
			mDetailEntity.setmMaxResolution(mJsObjInfo.getString("max_resolution"));
			mDetailEntity.setmSize(mJsObjInfo.getString("size"));
			mDetailEntity.setmUpdateTime(mJsObjInfo.getString("update_time"));
			mDetailEntity.setmDescrip(mJsObjInfo.getString("descrip"));
			mDetailEntity.setmAvgscore(mJsObjInfo.getString("avgscore"));
			mDetailEntity.setmDownloadNum(mJsObjInfo.getString("downloads"));
			mDetailEntity.setmTheme(mJsObjInfo.getString("type"));
			mDetailEntity.setmNewsubject(mJsObjInfo.getString("subject"));
			String isJump = mJsObjInfo.getString("jump");
			mDetailEntity.setmPriceId(mJsObjInfo.getString("price"));
			// Only the exact id "free" gives "Free"; anything else, including "" or "Free", gives
			// "Charge".
			if("free".equals(mDetailEntity.getmPriceId())){
				mDetailEntity.setmPayType("Free");
			}else{
				mDetailEntity.setmPayType("Charge");
			}
			String channel = StatisticUtils.getAppChannel();
			// The jump rule is the same as for recommended games: "1" plus one of the three
			// channels sets the flag, and anything else clears it.
			if ("0".equals(isJump)) {
				mDetailEntity.setmIsJump(false);
			} else if ("1".equals(isJump)
					&& ("googleplay".equals(channel)
							|| "nqsecurity".equals(channel) || "nqbrowser"
								.equals(channel))) {
				mDetailEntity.setmIsJump(true);
			} else {
				mDetailEntity.setmIsJump(false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
}
