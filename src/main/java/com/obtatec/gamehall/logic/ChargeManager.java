/*
 * Fetches the list of charge ids from a configured URL and parses each entry of the response's
 * "data" array into a ChargeIDEntity. A single lazily created instance keeps the first Context it
 * was given and reuses one result list across calls.
 */
package com.obtatec.gamehall.logic;

import android.content.Context;
import android.widget.Toast;

import com.obtatec.gamehall.R;
import com.obtatec.gamehall.common.entity.ChargeIDEntity;
import com.obtatec.gamehall.common.utils.GNNetDataHelper;
import com.obtatec.gamehall.common.utils.GNReadPropertyFile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChargeManager {
	
	private Context mContext;
	private static ChargeManager mInstance = null;
	/**
	 * Later calls ignore their context; the first one given is kept for toasts and requests.
	 */
	public static ChargeManager getInstance(Context context){
		if(mInstance ==null){
			mInstance = new ChargeManager(context);
		}
		return mInstance;
	}

	GNNetDataHelper mGNNetDataHelper = new GNNetDataHelper();
	/**
	 * The same list object is returned by every successful call and cleared at the start of the
	 * next, so a caller's earlier reference changes too.
	 */
	public ArrayList<ChargeIDEntity> mIDList = new ArrayList<ChargeIDEntity>();

	private ChargeManager(Context context){
		this.mContext = context;
	}
	
	public ArrayList<ChargeIDEntity> getChargeID() {
		mIDList.clear();
		String url = GNReadPropertyFile.getPropertyUrl("URL_CHARGE_ADDR");
		url += mGNNetDataHelper.getStaticInfo(mContext, false);
		String jsonStr = mGNNetDataHelper.getDownLoadGameInfo(url);
		// On the helper's error marker the user sees a network toast and the caller gets null, not
		// an empty list.
		if ("ERROR_EXCEPTION".equals(jsonStr)) {
			Toast.makeText(mContext, mContext.getString(R.string.network_error), 3000).show();
			return null;
		} else {
			try {
				JSONObject jsObject = new JSONObject(jsonStr);
				JSONArray jsObjtypes = jsObject.getJSONArray("data");
				
		        // Each entry must carry serviceid, inappsecret and md5code. A missing key stops
		        // parsing, and the entries read so far are still returned.
		        for(int m=0;m<jsObjtypes.length();m++){
		        	ChargeIDEntity id = new ChargeIDEntity(null,null,null);
		        	JSONObject jsItem = (JSONObject) jsObjtypes.opt(m);
		        	id.setId(jsItem.getString("serviceid"));
		        	id.setAppID(jsItem.getString("inappsecret"));
		        	id.setMd5code(jsItem.getString("md5code"));
		        	mIDList.add(id);
		        }
			}catch(Exception e){
				e.printStackTrace();
			}	
			return mIDList;
		}
	}

}
