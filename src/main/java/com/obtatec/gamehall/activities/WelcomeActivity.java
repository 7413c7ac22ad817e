/*
 * Splash screen that shows a cached welcome picture, or a built-in one, while startup work runs. A
 * background thread calls initTips and, after 500 ms, posts one of two messages to mHandler. The
 * no-tips route opens TipsActivity, and this screen closes on its next onResume. The data route
 * fills the databases on the main thread, starts a price-fetching thread, then opens the guide on
 * first entry or MainActivity otherwise. mSharePreference is a single field that checkVersionInit,
 * initGuideView, initUpdateData, the handler and the charge thread each repoint at a different
 * preferences file.
 */
package com.obtatec.gamehall.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.obtatec.gamehall.R;
import com.obtatec.gamehall.common.entity.ChargeDataEntity;
import com.obtatec.gamehall.common.entity.ChargeIDEntity;
import com.obtatec.gamehall.common.utils.PullBookParser;
import com.obtatec.gamehall.common.utils.Utils;
import com.obtatec.gamehall.logic.AllGameInfoManager;
import com.obtatec.gamehall.logic.AllGameManager;
import com.obtatec.gamehall.logic.ChargeManager;
import com.obtatec.gamehall.logic.LocalGameInfoManager;
import com.obtatec.gamehall.logic.WelcomeManager;
import com.obtatec.gamehall.logic.download.FileService;
import com.obtatec.gamehall.logic.statistic.StatisticFactory;
import com.obtatec.gamehall.logic.statistic.StatisticInterface;
import com.obtatec.gamehall.logic.statistic.StatisticUtils;
import com.obtatec.gamehall.logic.statistic.TimeStatistic;
import com.obtatec.gamehall.logic.statistic.UserAccessStatistic;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class WelcomeActivity extends Activity {
	
	/**
	 * Message codes handled by mHandler; the initTips result chooses between codes 1 and 3, and
	 * code 2 is posted by the handling of code 1.
	 */
	private static final int MESSAGE_INIT_DATA_TO_DB = 1;
	private static final int MESSAGE_INIT_DATA_TO_DB_FINISH = 2;
	WelcomeManager mWelcomeManager;
	private SharedPreferences mSharePreference;
	WifiManager wifiManager;
	FileService mFileService;
	AllGameInfoManager mAllgameinfoManager;
	AllGameManager mAllGameManager;
	private static final String LOCAL_VERSION = "localVersion";
	private static final String VERSION = "version";
    public static final String UPGRADE_PREFERENCES = "upgrade_preferences";
    private static final String UPGRADE_RELEASE_NOTE = "upgrade_releaseNote";
    private static final String UPGRADE_DISPLAY_VERSION = "upgrade_displayVersion";
    private static final String UPGRADE_DL_URL = "upgrade_downloadURL";
    private static final String UPGRADE_STATE = "upgrade_state";
    private static final int MESSAGE_INIT_TIPS_FINISH = 3;
    /**
     * Set to false once TipsActivity is started; onResume then resets it to true and finishes this
     * activity.
     */
    boolean isfisrt = true;
    ChargeManager mChargeManager;
    PullBookParser mParser;  
    private ChargeDataEntity mCharge;
    /**
     * Only getChargeDataThread locks on this, so if several charge threads ran, they would take
     * turns rather than overlap.
     */
    Object mLock = new Object();
    public ArrayList<ChargeIDEntity> mIDList = new ArrayList<ChargeIDEntity>();
    public ArrayList<ChargeDataEntity> mChargeList = new ArrayList<ChargeDataEntity>();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Setting the same flag in both arguments turns on hardware acceleration for this window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);  
        setContentView(R.layout.main);
        this.mChargeManager = ChargeManager.getInstance(this);
        this.mWelcomeManager = WelcomeManager.getInstance(this);
        mFileService = FileService.getInstance(this);
        wifiManager =  (WifiManager)getSystemService(WIFI_SERVICE);
        ImageView imageview = (ImageView)findViewById(R.id.welcomeImage);
        mSharePreference = getSharedPreferences("WelcomePic",Context.MODE_PRIVATE);
        // A null default means no picture URL has been saved. gn_startpage is used both then and
        // when getIpPic returns null.
        String WelcomePicUrl = mSharePreference.getString("WelcomePicUrl", null);
        if(WelcomePicUrl != null){
        	Bitmap bm = mWelcomeManager.getIpPic(WelcomePicUrl);
        	if(bm != null){
        		imageview.setImageBitmap(bm);
        	}else{
        		imageview.setBackgroundResource(R.drawable.gn_startpage);
        	}	
        }else{
        	imageview.setBackgroundResource(R.drawable.gn_startpage);
        }
        mAllgameinfoManager = AllGameInfoManager.getInstance(this);
        // Runs before the threads start, so after a version change firstEntry is already reset to
        // true when the handler reads it.
        checkVersionInit();
        new Thread(){
			public void run() {
				boolean connect = mWelcomeManager.initTips();
				if(!connect){
					Message targetMsg = new Message();
					targetMsg.what = MESSAGE_INIT_TIPS_FINISH;
					// The 500 ms delay keeps the splash image on screen for at least that long
					// before either route runs.
					mHandler.sendMessageDelayed(targetMsg, 500);
				}else{
					Message targetMsg = new Message();
					targetMsg.what = MESSAGE_INIT_DATA_TO_DB;
					mHandler.sendMessageDelayed(targetMsg, 500);
				}
			
				// Thread.run on a thread built with no Runnable does nothing, so this call has no
				// effect.
				super.run();
			}       
        }.start();    
      
        statsticApp();
        new Thread(){
			public void run() {		
				// Runs in its own thread, so it does not hold up the tips check or the UI.
				mFileService.changeStatusAfterexit();
				super.run();
			}       
        }.start();
        Utils.clearPicFile();

		// 启动推送服务
		Intent push_intent = new Intent("com.push.message.START_PUSH");
		sendBroadcast(push_intent);
    }
    
    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper and its messages run on the UI thread.
     */
    Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_INIT_DATA_TO_DB:
				mSharePreference = getSharedPreferences("init", Context.MODE_PRIVATE);
				// Defaults to true, so the first launch does the full initAllGameInfoToDB. That
				// method then stores false, and later launches take the sleep branch.
				boolean isInit = mSharePreference.getBoolean("init", true);
				if(isInit){
					WelcomeActivity.this.initAllGameInfoToDB();
				}else{
					try {
						// Blocks the main thread for 500 ms in place of the full game-info load.
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				WelcomeActivity.this.initWelcomeToDB();
				mAllgameinfoManager.updateDatebase();
				WelcomeActivity.this.initLocalGameToDB();
				// The thread is not awaited; the FINISH message is posted right away, so
				// navigation never waits for prices.
				new getChargeDataThread().start();
				Message targetMsg = new Message();
				targetMsg.what = MESSAGE_INIT_DATA_TO_DB_FINISH;
				mHandler.sendMessage(targetMsg);
				break;		
			case  MESSAGE_INIT_DATA_TO_DB_FINISH:	
				// A local, as the charge thread started above points mSharePreference at the prices.
				SharedPreferences firstEntryPreference = getSharedPreferences("firstEntry", Context.MODE_PRIVATE);
				// Defaults to true, so the guide shows on first install. initGuideView sets it
				// true again after each version change, and it is cleared here before the guide
				// opens.
				boolean isFirst = firstEntryPreference.getBoolean("firstEntry", true);
				if(isFirst){  //如果为第一次启动，则跳转到引导页面
					Editor mFirstEntry = firstEntryPreference.edit();
					mFirstEntry.putBoolean("firstEntry", false);
					mFirstEntry.commit();			
					Intent intent = new Intent();		          
			        intent.setClass(WelcomeActivity.this, GuidePagerActivity.class);		
			        startActivity(intent);
					WelcomeActivity.this.finish();
				}else{  //跳转到主页
					Intent intent = new Intent();
			        intent.setClass(WelcomeActivity.this, MainActivity.class);	
			        startActivity(intent);
					WelcomeActivity.this.finish();
				}
				break;
		    case  MESSAGE_INIT_TIPS_FINISH:	
		    	Intent intent = new Intent();		          
		        intent.setClass(WelcomeActivity.this, TipsActivity.class);		
		        startActivity(intent);
		        // The tips route does not finish here; finishing is deferred to onResume when the
		        // user comes back.
		        isfisrt = false;
				break;
			}
		}   	
    };

    
    /**
     * Marks the guide as unseen so the next MESSAGE_INIT_DATA_TO_DB_FINISH opens
     * GuidePagerActivity.
     */
    public void initGuideView(){
    	mSharePreference = getSharedPreferences("firstEntry", Context.MODE_PRIVATE);
		Editor mFirstEntry = mSharePreference.edit();
		mFirstEntry.putBoolean("firstEntry", true);
		mFirstEntry.commit();		    
    }
    
    /**
     * Clears any stored release note, display version and download URL, and sets the upgrade state
     * to 1.
     */
    public void initUpdateData(){
    	mSharePreference = getSharedPreferences(UPGRADE_PREFERENCES, Context.MODE_PRIVATE);
    	Editor mUpdateEntry = mSharePreference.edit();
    	mUpdateEntry.putString(UPGRADE_RELEASE_NOTE, "");
    	mUpdateEntry.putString(UPGRADE_DISPLAY_VERSION,"");
    	mUpdateEntry.putString(UPGRADE_DL_URL,"");
    	mUpdateEntry.putInt(UPGRADE_STATE, 1);
    	mUpdateEntry.commit();
    }
    
    public void checkVersionInit(){
    	String curVersion = StatisticUtils.getAppVersion(this);
    	mSharePreference = getSharedPreferences(LOCAL_VERSION, Context.MODE_PRIVATE);
    	String localVersion = mSharePreference.getString(VERSION, null);
    	// localVersion is null on a first install, so that case also counts as a version change
    	// and runs both resets.
    	if(!curVersion.equals(localVersion)){
    		mSharePreference.edit().putString(VERSION, curVersion).commit();
    		this.initGuideView();
    		this.initUpdateData();
    		
    	}
    }
    
    /**
     * Loads all game info, then stores init=false so the handler skips this load on later
     * launches.
     */
    public void initAllGameInfoToDB(){ 	
    	mAllgameinfoManager.init();  	   	
    	SharedPreferences sp = getSharedPreferences("init", Context.MODE_PRIVATE);
		Editor e = sp.edit();
		e.putBoolean("init", false);
		e.commit();

    }
    
    public void initLocalGameToDB(){
    	
    	LocalGameInfoManager mLocalmanager = LocalGameInfoManager.getInstance(this);
    	mLocalmanager.init();

    }
    
	public void statsticApp(){
	
		StatisticInterface mUserAccessStatistic = StatisticFactory.getInstance(this,UserAccessStatistic.sName);
		// Statistics are sent only when Utils reports a network. A saved "timespace" value is sent
		// only when it is non-empty.
		if(Utils.checkNetworkState(this)){
			mUserAccessStatistic.statistic("start");
			StatisticUtils.saveCurrentTime(this,"timestart", StatisticUtils.getCurrentTime());
			SharedPreferences preferences = getSharedPreferences("timespace",Context.MODE_PRIVATE);
			String spaceTime = preferences.getString("timespace", "");
			TimeStatistic timestatistic = new TimeStatistic(this);
			if(spaceTime!=null&&!spaceTime.equals("")){
				timestatistic.statistic(spaceTime);			
			}		

		}

	}
	public void initWelcomeToDB(){
		mWelcomeManager.initByIp();
	}
	
	/**
	 * Fetches the AllGameManager singleton into mAllGameManager and initializes it.
	 */
	public void initAllGameTab(){
    	mAllGameManager = AllGameManager.getInstance(this);
    	mAllGameManager.init();
	}
   
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Returning from the tips screen closes the welcome screen
		if(!isfisrt){
			isfisrt = true;
			this.finish();
		}
	}
	/**
	 * For each charge ID from ChargeManager, caches its in-app secret under "PriceId" and fetches
	 * its price XML. A non-empty price is stored under "GamePrice", keyed by service ID.
	 */
	private class getChargeDataThread extends Thread{
		@Override
		public void run() {
			synchronized (mLock) {
				
			
			try {
			mIDList = mChargeManager.getChargeID();
			SharedPreferences modepre = WelcomeActivity.this.getSharedPreferences("PriceId",Context.MODE_PRIVATE);
			// Skips the loop when there are no IDs; mIDList is replaced by each fetch.
			if(mIDList.size() != 0){
				for(int i = 0;i<mIDList.size();i++){
					String serviceid = mIDList.get(i).getId();
					String inappsecret = mIDList.get(i).getAppID();
					String appId = modepre.getString(serviceid, "");
					// Writes only when the stored secret differs; a missing key reads as "" and so
					// is always written.
					if(!appId.equals(inappsecret)){
						Editor ed = modepre.edit();
						ed.putString(serviceid, inappsecret);
						ed.commit();
					}
					String md5Code = mIDList.get(i).getMd5code();
					// The request URL is built from the service ID and the MD5 code, as
					// service.md5.xml under the fixed path.
					String url = "https://api.fortumo.com/api/services/8/"+serviceid+"." + md5Code+".xml";
					mParser = new PullBookParser();
					mCharge = null;
					// Any exception thrown in the loop skips the remaining IDs, and the empty
					// catch below drops it without logging.
					mCharge = mParser.parse(WelcomeActivity.this,url);			
					mCharge.setServiceID(serviceid);
					// A null or empty price leaves any earlier cached price in place.
					if(((mCharge.getPrice() != null) && !"".equals(mCharge.getPrice()))){
						mSharePreference = getSharedPreferences("GamePrice",Context.MODE_PRIVATE);
						String price = mSharePreference.getString(mCharge.getServiceID(), "");
						if(!price.equals(mCharge.getPrice())){
							Editor ed = mSharePreference.edit();
							ed.putString(mCharge.getServiceID(), mCharge.getPrice());
							ed.commit();
						}			
					}
				}
		}
		
			} catch (Exception e) {
			}
		}
		

		}
			
		
	} 
	
    
}
