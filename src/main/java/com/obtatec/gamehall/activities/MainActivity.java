/*
 * Runs the app's home screen: a custom title bar with search, manager and menu buttons, a left
 * sliding menu for account and app actions, and a looping ViewPager of category, featured and
 * server-defined tab pages. In onCreate, mThreadLoadTabInfo fetches the tab list through
 * AllGameManager on a worker thread and posts the outcome to mUpdateALlgameHandler. On the UI
 * thread, freshViewPager then rebuilds mFragmentList, mTitleList and mHashMap, which
 * MyPageChangeListener relies on staying in step. Upgrade reports its check and download results
 * to mHandler, which drives the update, forced-update and install dialogs. Each confirming button
 * in showCloseSelectionDialog pauses downloads, closes the FileService database and stops services
 * before statsticApp("exit"), which can end the process.
 */
package com.obtatec.gamehall.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.obtatec.gamehall.R;
import com.obtatec.gamehall.common.entity.ChargeDataEntity;
import com.obtatec.gamehall.common.entity.GameListTabEntity;
import com.obtatec.gamehall.common.utils.GNDialogHelper;
import com.obtatec.gamehall.common.utils.GNReadPropertyFile;
import com.obtatec.gamehall.common.utils.PullBookParser;
import com.obtatec.gamehall.common.utils.Utils;
import com.obtatec.gamehall.fragment.FeaturedFragment;
import com.obtatec.gamehall.fragment.GameListFragment;
import com.obtatec.gamehall.fragment.GridViewFragment;
import com.obtatec.gamehall.fragment.ThemeFragment;
import com.obtatec.gamehall.logic.AllGameManager;
import com.obtatec.gamehall.logic.appupdate.Upgrade;
import com.obtatec.gamehall.logic.download.DownloadInfoManager;
import com.obtatec.gamehall.logic.download.DownloadService;
import com.obtatec.gamehall.logic.download.FileService;
import com.obtatec.gamehall.logic.download.Status;
import com.obtatec.gamehall.logic.download.PackageInstallService;
import com.obtatec.gamehall.logic.statistic.LocationClickStatistic;
import com.obtatec.gamehall.logic.statistic.QuitStatistic;
import com.obtatec.gamehall.logic.statistic.ShareAboutStatistic;
import com.obtatec.gamehall.logic.statistic.StatisticFactory;
import com.obtatec.gamehall.logic.statistic.StatisticInterface;
import com.obtatec.gamehall.logic.statistic.StatisticUtils;
import com.obtatec.gamehall.logic.statistic.UpgradeClickStatistic;
import com.obtatec.gamehall.logic.statistic.UserAccessStatistic;
import com.obtatec.gamehall.onekeyshare.OnekeyShare;
import com.obtatec.gamehall.view.SelectPicPopupWindow;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends BaseActivity{   
	/**
	 * After a successful load this refers to the same list object as mIndexTabList, so clearing
	 * one empties the other.
	 */
	public ArrayList<GameListTabEntity> mTabList;
	 PullBookParser mParser;
	 private ChargeDataEntity books;
	 private GNDialogHelper mGnDialog;
	 private AllGameManager mAllGameManager;
	 /**
	  * What-codes posted by mThreadLoadTabInfo to mUpdateALlgameHandler: success for a non-empty
	  * tab list, failed for an empty list or an exception, network exception for a null list.
	  */
	 public static final int GET_TABINFO_SUCCESS = 22201;
     public static final int GET_TABINFO_FAILED = 22202;
     public static final int NETWORK_EXCEPTION = 22203;
	 SelectPicPopupWindow mMenuWindow;
	 ImageView mImageSearch;
	 ImageView mImageManage;
	 DownloadInfoManager mDownloadMgr;
	 Button mCancel;
	 Button mLogin;
	 private SlidingMenu mSlidingMenu;
	 private Upgrade mGnUpgrade;
	 private ProgressDialog mCheckPogressDialog = null;
	 private AlertDialog mShowNewVersionDialog = null;
	 QuitStatistic mQuitStatistic;
	 private SharedPreferences mSharePreference;
	 /**
	  * Screen size as "width,height" in pixels, written by getResolution during onCreate; static
	  * so it can be read without an instance.
	  */
	 public static String sShowSize;
	 ViewPager mViewPager;
	 /**
	  * mFragmentList and mTitleList stay index-aligned: entry i of each is page i and its title.
	  * Only freshViewPager clears and refills them, and the adapter holds these same list objects.
	  */
	 List<Fragment> mFragmentList = new ArrayList<Fragment>();
	 List<String> mTitleList = new ArrayList<String>();
	 /**
	  * The page list is [Theme, Featured, tab pages..., Theme, Featured]. ALLGAME_START_POSITION
	  * is both the index of the first tab page and the count of trailing copies;
	  * FEATURE_START_POSITION is the start page; THEME_FIRST_POSITION is the leading Theme copy.
	  */
	 final private int ALLGAME_START_POSITION = 2;
	 final private int FEATURE_START_POSITION = 1;
	 final private int THEME_FIRST_POSITION = 0;
	 private ProgressDialog mProgressDialog=null;
	 /**
	  * Static and set in onCreate together with sFileService; freshDownCount needs both.
	  */
	 private static TextView sDownCount;
	 /**
	  * Filled by mThreadLoadTabInfo on a worker thread and read by freshViewPager on the UI
	  * thread; null until the first load finishes.
	  */
	 public ArrayList<GameListTabEntity> mIndexTabList = null;
     LayoutInflater mInflater ;
     private Button mMenu;
     private String mStrUserInfo="";
     private String mStrUserPic="";
     private String mStrUserStyle="";
     private String mStrUserId="";
     private final String ACTION_NAME="IsNeedShowUpdateTip";
     UpgradeClickStatistic mUpgradeClickStatistic;
     ShareAboutStatistic mShareAboutStatistic;
     LocationClickStatistic mLocationClickStatistic;
     /**
      * Position of the last selected list or grid page. It is -1 until onCreate sets the Featured
      * page (1), and MyPageChangeListener updates it after that.
      */
     int mFragmentPosition=-1;
     private static final int REQUEST_CODE = 1234;
     private static FileService sFileService ;
     ImageView  userPic = null;
     Button loginBT = null;
     TextView userName = null;
     ImageView updateTip = null;
     ImageView menuUpdateTip = null;
     /**
      * Reloads the name, picture and style from the USER_INFO preferences each time the screen
      * becomes visible; onResume repeats this, also reads USERID, and redraws the user panel.
      */
     public void onStart(){
			super.onStart();
			mSharePreference = this.getSharedPreferences("USER_INFO", Context.MODE_PRIVATE);
			mStrUserInfo = mSharePreference.getString("USER_NAME", null);
			mStrUserPic = mSharePreference.getString("PICURL", null);
			mStrUserStyle = mSharePreference.getString("USERSTYLE", null);
		}
    
    /**
     * Passes a string resource id to BaseActivity's constructor.
     */
    public MainActivity() {
        super(R.string.aboutstring);
    }

    /**
     * Shows the number of unfinished downloads on the title-bar badge: total downloads minus
     * completed ones, e.g. 5 total and 3 completed shows "2"; zero or less hides the badge. It is
     * static so other code can refresh it, but only after onCreate has assigned sFileService and
     * sDownCount.
     */
    public static void freshDownCount(){
    	int downloadCount = (sFileService.getDownLoadCount()-sFileService.getCompleteCount()); 
    	Log.i("jdoe", "freshDownCount: "+downloadCount);
    	if(downloadCount>0){
    		sDownCount.setText(""+downloadCount);
    		sDownCount.setVisibility(View.VISIBLE);
    		sDownCount.invalidate();
    	}else{
    		sDownCount.setVisibility(View.GONE);
    	}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A custom title must be requested before setContentView, and its layout can only be set
        // with setFeatureInt after the content view exists, so these three calls keep this order.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
        setContentView(R.layout.index_viewpager);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.manager_titlebar);
        mImageManage=(ImageView)findViewById(R.id.img_manager);
        mImageSearch=(ImageView)findViewById(R.id.img_search);
        sDownCount = (TextView)findViewById(R.id.down_count);
        mMenu=(Button) findViewById(R.id.img_logo);
        // Binds the user panel and the sliding-menu rows. The statistic helpers their click
        // handlers use are created a few lines below, before any click can arrive.
        initViewInfo();
        SlidingMenu sm = getSlidingMenu();
        sm.setMode(SlidingMenu.LEFT);
        sm.setShadowDrawable(R.drawable.shadows);
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        setSlidingActionBarEnabled(true);
        mUpgradeClickStatistic = new UpgradeClickStatistic(this);
        mLocationClickStatistic = new LocationClickStatistic(this);
        mShareAboutStatistic = ShareAboutStatistic.getInstance(this);
        // The menu-open event is logged only when the menu is closed at click time, so closing the
        // menu is not counted.
        mMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!MainActivity.this.isShowingMenu()){
					mLocationClickStatistic.statistic("VisualMenu");
				}
				toggle();
			}
		});
       
        mImageSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLocationClickStatistic.statistic("SEARCH");
				startSearchActivity();
			}
		});
        // Redraws the icon on press and release. Returning false leaves the event unconsumed, so
        // the view's pressed state and the click listener above still run.
        mImageSearch.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					mImageSearch.invalidate();
				}else if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL){
					mImageSearch.invalidate();
				}
				return false;
			}
		});
        mImageManage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLocationClickStatistic.statistic("MANAGER");
				startManagerActivity();
			}
		});
        // Same as the search icon: redraw on press and release, and return false so the click
        // still fires.
        mImageManage.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					mImageManage.invalidate();
				}else if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL){
					mImageManage.invalidate();
				}
				return false;
			}
		});
        // Must be set before initIndexViewpager, because its worker thread calls
        // mAllGameManager.indexGetTabList.
        mAllGameManager = AllGameManager.getInstance(MainActivity.this);
        initIndexViewpager();
       mGnDialog = new GNDialogHelper(this);
       // Upgrade reports to mHandler; startCheck begins the version check as soon as the screen is
       // created.
       mGnUpgrade =  new Upgrade(this,mHandler);
       mGnUpgrade.startCheck(true);
       // Assigned before freshDownCount below, which reads it.
       sFileService = FileService.getInstance(this);
       mDownloadMgr = DownloadInfoManager.getInstance(MainActivity.this);
       getResolution();
       // Matches the Featured page the pager starts on.
       mFragmentPosition = 1;
       freshDownCount(); 
       mQuitStatistic = new QuitStatistic(this);
    }
    
    /**
     * The panel shows the logged-in state when USERID is non-empty. With USERSTYLE "1" it shows
     * the user id and the default picture; otherwise it shows the saved name and either the cached
     * picture for PICURL or the default one. Without a USERID the login button is shown instead.
     */
    private void initViewInfo() {
    	userPic = (ImageView) findViewById(R.id.pic);
		loginBT = (Button) findViewById(R.id.btn_login);
		userName=(TextView) findViewById(R.id.name);
		updateTip = (ImageView) findViewById(R.id.img_update_tip);
		menuUpdateTip = (ImageView) findViewById(R.id.img_tip);
		mSharePreference = this.getSharedPreferences("USER_INFO", Context.MODE_PRIVATE);
		mStrUserInfo = mSharePreference.getString("USER_NAME", null);
		mStrUserPic = mSharePreference.getString("PICURL", null);
		mStrUserStyle = mSharePreference.getString("USERSTYLE", null);
		mStrUserId = mSharePreference.getString("USERID", null);
		if((mStrUserId!=null)&&(mStrUserId.length()>0)){
			loginBT.setVisibility(View.GONE);
			userName.setVisibility(View.VISIBLE);
			Bitmap bm;
			if((mStrUserStyle!=null)&&("1".equals(mStrUserStyle))){
				userName.setText(mStrUserId);
				userPic.setImageBitmap(null);
				userPic.setBackgroundResource(R.drawable.default_user);
			}else{
				if(mStrUserPic==null){
				   userPic.setImageBitmap(null);
				   userPic.setBackgroundResource(R.drawable.default_user);
				}else{
				   // Null when no cached file exists or it fails to decode, which leaves the
				   // picture empty.
				   bm = getImageFromLocal(mStrUserPic);
				   userPic.setImageBitmap(bm);
			    }
				userName.setText(mStrUserInfo);
			}
		}else{
			loginBT.setVisibility(View.VISIBLE);
			userName.setVisibility(View.GONE);
			userPic.setImageBitmap(null);
			userPic.setBackgroundResource(R.drawable.default_user);
		}
		// Opens the user info screen or the login screen; startUserActivity decides from the saved
		// user name.
		userPic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startUserActivity();
			}
		});
		loginBT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLocationClickStatistic.statistic("Signin");
				Intent intent = new Intent();
				// Tells the login screen which screen opened it.
				intent.putExtra("from", "Menu");
				intent.setClass(MainActivity.this,LogInActivity.class);
				startActivity(intent);
			}
		});
		
		// Each menu row logs its own location name, then opens its screen or dialog; the exit row
		// opens the quit dialog.
		RelativeLayout myActivity = (RelativeLayout) findViewById(R.id.activity);
		myActivity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLocationClickStatistic.statistic("MyActivity");
				Intent intent = new Intent();
				intent.setClass(MainActivity.this,MyActivity.class);
				startActivity(intent);
			}
		});
		
    	RelativeLayout updateActivity = (RelativeLayout) findViewById(R.id.update);
		updateActivity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first visit clears the new-version tip: both tip icons are hidden and
				// upgrade_showTip is stored as false in upgrade_preferences.
				if(updateTip.getVisibility()==View.VISIBLE){
					updateTip.setVisibility(View.GONE);
					menuUpdateTip.setVisibility(View.GONE);
					SharedPreferences sp = getSharedPreferences("upgrade_preferences", Context.MODE_PRIVATE); 
					SharedPreferences.Editor editor = sp.edit();
					editor.putBoolean("upgrade_showTip", false).commit();
				}
				mLocationClickStatistic.statistic("Update");
				Intent intent = new Intent();
				intent.setClass(MainActivity.this,UpdateActivity.class);
				startActivity(intent);
			}
		});
		RelativeLayout fdbActivity = (RelativeLayout) findViewById(R.id.feedback);
		fdbActivity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLocationClickStatistic.statistic("Feedbak");
				Intent intent = new Intent();
				intent.setClass(MainActivity.this,FdbActivity.class);
				startActivity(intent);
			}
		});
		RelativeLayout share = (RelativeLayout) findViewById(R.id.share);
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLocationClickStatistic.statistic("Share");
				showShare();
			}
		});
		RelativeLayout about = (RelativeLayout) findViewById(R.id.about);
		about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLocationClickStatistic.statistic("About");
				Intent intent = new Intent();
				intent.setClass(MainActivity.this,AboutActivity.class);
				startActivity(intent);
			}
		});
		RelativeLayout exit = (RelativeLayout) findViewById(R.id.exit);
		exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLocationClickStatistic.statistic("Exit");
				showCloseSelectionDialog();
			}
		});
    }
    
    /**
     * Initializes ShareSDK and shows a dialog with two platform buttons. Each button calls share
     * with silent false and its platform name, then logs a share statistic. ShareSDK is stopped
     * again in onDestroy.
     */
    private void showShare(){ 
    	ShareSDK.initSDK(this);
		View myLoginView = LayoutInflater.from(this).inflate(R.layout.shareshow, null);
		Button share_facebook = (Button) myLoginView.findViewById(R.id.share_facebook);
		Button share_twitter = (Button) myLoginView.findViewById(R.id.share_twitter);
		share_facebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share(false, "Facebook");
				mShareAboutStatistic.statistic("ShareFB");
			}
		});
		share_twitter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share(false, "Twitter");
				mShareAboutStatistic.statistic("ShareTW");
			}
		});
		Dialog alertDialog = new Dialog(this,R.style.dialog);
		alertDialog.setContentView(myLoginView);
		alertDialog.show();
    }
    
    /**
     * Styles the tab strip. With a network, it shows a progress dialog and starts
     * mThreadLoadTabInfo; without one, only the network settings prompt appears and no adapter is
     * set. The page listener is attached in both cases.
     */
    @SuppressLint("ResourceAsColor")
    private void initIndexViewpager() {
    	
			mViewPager = (ViewPager) findViewById(R.id.viewPager);
			PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.pagertabstrip);
			pagerTabStrip.setTextColor(R.color.classify_text_clor);
			pagerTabStrip.setClickable(false);
			pagerTabStrip.setTextSpacing(0);
			pagerTabStrip.setBackgroundColor(Color.WHITE);
			pagerTabStrip.setDrawFullUnderline(false);
			pagerTabStrip.setTabIndicatorColorResource(R.color.azure);
			pagerTabStrip.setGravity(Gravity.BOTTOM);
			if (!Utils.checkNetworkState(this)) {
				GNDialogHelper.showSetNetDialog(MainActivity.this);
			}else{
				mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Initializing), true, false);
				// The back key can cancel the dialog but a touch outside cannot; cancelling opens
				// the quit dialog while the load thread keeps running.
				mProgressDialog.setCancelable(true);
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

					@Override
					public void onCancel(DialogInterface dialog) {
						showCloseSelectionDialog();
					}
				});
				new Thread(mThreadLoadTabInfo).start();
			}
			mViewPager.setOnPageChangeListener(new MyPageChangeListener());

    }
    
    /**
     * Keeps mFragmentPosition on the current list or grid page and makes the duplicated first and
     * last pages behave as a loop.
     */
    private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
         public void onPageSelected(int position) {
           // Only tab pages are checked, positions 2 through size-3. position-2 is the tab page's
           // index and its key in mHashMap, so with size 7 positions 2, 3 and 4 read keys "0", "1"
           // and "2".
           if (position>=ALLGAME_START_POSITION && position<mFragmentList.size()-ALLGAME_START_POSITION) {
        	   // A page with no mHashMap entry leaves mFragmentPosition unchanged.
        	   if(mHashMap.get(""+(position-ALLGAME_START_POSITION))!=null){
    		      // The stored layout value picks the getter, so its cast matches the fragment
    		      // type freshViewPager created for that page: "1" is a GameListFragment, "2" a
    		      // GridViewFragment.
    		      if (mHashMap.get(""+(position-ALLGAME_START_POSITION)).equals("1")&&getAllGameFragment(position)!=null) {
    			    mFragmentPosition = position;
    		      }else if (mHashMap.get(""+(position-ALLGAME_START_POSITION)).equals("2")&&getGridViewFragment(position)!=null) {
    			    mFragmentPosition = position;
    		      }
        	   }
		   } 
        }

        public void onPageScrollStateChanged(int state) {
             // wrap around: the list starts and ends with copies of the first two pages
             if (state == ViewPager.SCROLL_STATE_IDLE) {
            	  // Example with size 7 (three tab pages): settling on 6, the trailing Featured
            	  // copy, jumps to 1; settling on 0, the leading Theme copy, jumps to 5, the
            	  // trailing Theme. Jumps pass false so the switch is not animated.
            	  if(mViewPager.getCurrentItem()==mFragmentList.size()-FEATURE_START_POSITION){
            		    mViewPager.setCurrentItem(FEATURE_START_POSITION,false);
            	  }else if(mViewPager.getCurrentItem()==THEME_FIRST_POSITION){
            		  mViewPager.setCurrentItem(mFragmentList.size()-ALLGAME_START_POSITION,false);
            	  }
                  
             }
        }

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
    }
    
    
    /**
	 * 加载首页标签列表的线程
	 */
     Object mLock = new Object();
     /**
      * Maps a tab page's index among the tab pages, as a string, to its layout value "1" or "2";
      * freshViewPager rebuilds it.
      */
     private Map<String, Object> mHashMap = new HashMap<String, Object>();
	 /**
	  * Runs on its own thread. indexGetTabList is called under mLock, and the outcome goes back
	  * only as a message, so all view changes happen in the handler on the UI thread.
	  */
	 Runnable mThreadLoadTabInfo = new Runnable() {
		@Override
		public void run() {
			// Empties the previous list before it is replaced; mTabList refers to the same object,
			// so it is emptied too.
			if (mIndexTabList != null) {
				mIndexTabList.clear();
			}
			try {
				synchronized (mLock) {
					mIndexTabList = mAllGameManager.indexGetTabList();
					if (mIndexTabList == null) {
						Message msg = new Message();
						msg.what = NETWORK_EXCEPTION;
						mUpdateALlgameHandler.sendMessage(msg);
					} else if (mIndexTabList.size() != 0) {
						Message msg = new Message();
						msg.what = GET_TABINFO_SUCCESS;
						mUpdateALlgameHandler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.what = GET_TABINFO_FAILED;
						mUpdateALlgameHandler.sendMessage(msg);
					}
				}
			} catch (Exception e) {
				Message msg = new Message();
				msg.what = GET_TABINFO_FAILED;
				mUpdateALlgameHandler.sendMessage(msg);
				e.printStackTrace();
			}

		}
    };

    /**
	 * 用于更新界面的Handler
	 */
	Handler mUpdateALlgameHandler = new Handler() {
		// Built while the activity is constructed on the main thread, so this runs on the UI
		// thread. Success dismisses the progress dialog and rebuilds the pager. A network
		// exception dismisses it and shows a toast. GET_TABINFO_FAILED reaches the default case
		// and changes nothing.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_TABINFO_SUCCESS:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}

				freshViewPager();

				break;

			case NETWORK_EXCEPTION:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(MainActivity.this, getString(R.string.network_error), 1000).show();
				break;

			default:
				break;
			}

		}
	};
    
	/**
	 * These four getters return the page at position cast to the named fragment type, or null
	 * while mFragmentList is empty. The position must hold that type, or the cast throws
	 * ClassCastException.
	 */
	public GameListFragment getAllGameFragment(int position) {
		
		GameListFragment fragment = null;
		if (mFragmentList.size() != 0) {
			fragment = (GameListFragment) mFragmentList.get(position);
		}

		return fragment;
	}
	
	public GridViewFragment getGridViewFragment(int position) {
		
		GridViewFragment fragment = null;
		if (mFragmentList.size() != 0) {
			fragment = (GridViewFragment) mFragmentList.get(position);
		}

		return fragment;
	}
	
	public FeaturedFragment getIndexFragment(int position) {
		
		FeaturedFragment fragment = null;
		if (mFragmentList.size() != 0) {
			fragment = (FeaturedFragment) mFragmentList.get(position);
		}

		return fragment;
	}
	
	public ThemeFragment getThemeFragment(int position) {
		
		ThemeFragment fragment = null;
		if (mFragmentList.size() != 0) {
			fragment = (ThemeFragment) mFragmentList.get(position);
		}

		return fragment;
	}
	
	/**
	 * Receives Upgrade's results. A found update shows the version dialog and a finished download
	 * offers installation. The other cases dismiss the check progress dialog where one is set, or
	 * only show a toast.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Upgrade.MESSAGE_CHECK_RESULT_OK:
				if (mCheckPogressDialog != null) {
					mCheckPogressDialog.dismiss();
					mCheckPogressDialog = null;
				}
				if (mShowNewVersionDialog != null) {
					mShowNewVersionDialog.dismiss();
				}
				// The tip icons in the title bar and menu are shown when Upgrade asks for a tip;
				// clicking the update row hides them again.
				if((mGnUpgrade.getIsNeedShowTip())){
					updateTip.setVisibility(View.VISIBLE);
					menuUpdateTip.setVisibility(View.VISIBLE);
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle(R.string.upgrade_title);
				View myView = LayoutInflater.from(MainActivity.this).inflate(R.layout.gn_havenewversiondialog, null);
				builder.setView(myView);
				TextView nowVersionView = (TextView) myView.findViewById(R.id.now_version);
				// getFileSize is parsed as a byte count and shown in megabytes with two decimals,
				// e.g. "5242880" gives 5.00 MB. A non-numeric value would throw
				// NumberFormatException.
				float size = Float.parseFloat(mGnUpgrade.getFileSize());
				DecimalFormat df = new DecimalFormat("0.00");
				String fileSize = df.format(size / (1024 * 1024));
				StringBuilder sb = new StringBuilder();
				sb.append(getString(R.string.now_version)).append(Upgrade.getVersion(MainActivity.this, "")).append("\n")
				        .append(getString(R.string.new_version)).append(mGnUpgrade.getNewVersion()).
				        append(" (" + getString(R.string.file_size) + " " + fileSize + "MB)").append("\n")
				        .append(getString(R.string.new_feature_desc)).append("\n")
						.append(mGnUpgrade.getNewVersionDesc()).append("\n");
				nowVersionView.setText(sb.toString());
				TextView tv = (TextView) myView.findViewById(R.id.nodisplay);
				final CheckBox checkbox = (CheckBox) myView.findViewById(R.id.CheckBox);
				// The box means do not prompt again, so it is the inverse of isNotify. Tapping the
				// row flips both: an unchecked box becomes checked and setNotify(false) is stored.
				checkbox.setChecked(!mGnUpgrade.isNotify());
				RelativeLayout rlCheckBox=(RelativeLayout)myView.findViewById(R.id.rlCheckBox);
				rlCheckBox.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						statsticApp("noprompted");
						 if(checkbox.isChecked()){
							 checkbox.setChecked(false);
							 mGnUpgrade.setNotify(true);
						 }else{
							 checkbox.setChecked(true);
							 mGnUpgrade.setNotify(false); 
						 }
						 
					}
				});
				// A forced update hides the opt-out box and its label and, further down, makes the
				// dialog non-cancelable.
				if (mGnUpgrade.isForceUpdate()) {
					checkbox.setVisibility(View.GONE);
					tv.setVisibility(View.GONE);
				}
				builder.setPositiveButton(R.string.download_now,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Starts the download and logs it. For a forced update without
								// mounted external storage, a non-cancelable alert follows; its OK
								// finishes the activity and kills the process.
								statsticApp("update");
								mGnUpgrade.startDownload();
								mUpgradeClickStatistic.statistic(mGnUpgrade.getNewVersion(), "download1", "0", "0");
								dialog.dismiss();
								if (mGnUpgrade.isForceUpdate()) {
									if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
										new AlertDialog.Builder(MainActivity.this)
												.setIcon(android.R.drawable.ic_dialog_alert)
												.setTitle(R.string.tip)
												.setMessage(R.string.checksdcard)
												.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														finish();
														android.os.Process.killProcess(android.os.Process.myPid());
													}
												}).setCancelable(false).show();
										
									}
								}
							}
						});

				// Declining a normal update only logs the choice. Declining a forced one opens a
				// second, non-cancelable dialog: downloading re-checks the network and storage,
				// and declining again finishes the activity.
				builder.setNegativeButton(R.string.donot_download,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								statsticApp("noupdate");
								mUpgradeClickStatistic.statistic(mGnUpgrade.getNewVersion(), "not1", "0", "0");
								if (mGnUpgrade.isForceUpdate()) {
									AlertDialog.Builder forcebuilder = new AlertDialog.Builder(MainActivity.this);
									forcebuilder.setCancelable(false);
									forcebuilder.setTitle(R.string.upgrade_title);
									forcebuilder.setMessage(R.string.force);
									forcebuilder.setPositiveButton(R.string.download_now,new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog, int which) {
											mGnUpgrade.startDownload();
											mUpgradeClickStatistic.statistic(mGnUpgrade.getNewVersion(), "download2", "0", "0");
											dialog.dismiss();
											if (Utils.checkNetworkState(MainActivity.this)) {
											     if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
													View view = getLayoutInflater().inflate(R.layout.gn_dialog_message,null);
													((TextView)view.findViewById(R.id.tv_message)).setText(R.string.checksdcard);
													new AlertDialog.Builder(MainActivity.this)
															.setIcon(android.R.drawable.ic_dialog_alert)
															.setTitle(R.string.tip)
															.setView(view)
															.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
																public void onClick(DialogInterface dialog,int which) {
																	finish();// 关闭主界面
																	android.os.Process.killProcess(android.os.Process.myPid());
																}
															}).setCancelable(false).show();
												} else {
													// forceShow puts up a non-cancelable dialog with no
													// buttons while the forced download runs.
													forceShow();
												}
											 }else{
												 GNDialogHelper.showSetNetDialog(MainActivity.this);
											}
										}
									});

									forcebuilder.setNegativeButton(R.string.donot_download,
											new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											mUpgradeClickStatistic.statistic(mGnUpgrade.getNewVersion(), "not2", "0", "0");
											finish();
										}
									});
									forcebuilder.create().show();
								}
							}
						});
				builder.setCancelable(true);
				mShowNewVersionDialog = builder.create();
				if (mGnUpgrade.isForceUpdate()) {
					mShowNewVersionDialog.setCancelable(false);
				}
				mShowNewVersionDialog.show();
				break;
			// No update and a network error close the check progress dialog and show a toast. Start
			// of download, too little space and no SD card show toasts only.
			case Upgrade.MESSAGE_CHECK_RESULT_NO_UPDATE:
				if (mCheckPogressDialog != null) {
					mCheckPogressDialog.dismiss();
					mCheckPogressDialog = null;
				}
				Toast.makeText(MainActivity.this, R.string.no_update,Toast.LENGTH_LONG).show();
				break;

			case Upgrade.MESSAGE_CHECK_RESULT_NETWORK_ERROR:
				if (mCheckPogressDialog != null) {
					mCheckPogressDialog.dismiss();
					mCheckPogressDialog = null;
				}
				Toast.makeText(MainActivity.this,R.string.network_error, Toast.LENGTH_LONG).show();
				break;

			case Upgrade.MESSAGE_START_DOWNLOAD:
				Toast.makeText(MainActivity.this, R.string.start_download,Toast.LENGTH_LONG).show();
				break;

			// When the download finishes, the user can install now or later. Choosing later still
			// finishes the activity for a forced update. The dialog is skipped if the activity is
			// already finishing.
			case Upgrade.MESSAGE_DOWNLOAD_COMPLETE:
				if (mCheckPogressDialog != null) {
					mCheckPogressDialog.dismiss();
					mCheckPogressDialog = null;
				}
				mUpgradeClickStatistic.statistic();
				AlertDialog.Builder builderDownComplete = new AlertDialog.Builder(
						MainActivity.this);
				builderDownComplete.setCancelable(true);
				builderDownComplete
						.setTitle(R.string.download_complete_title);
				builderDownComplete
						.setMessage(R.string.download_complete_message);
				builderDownComplete.setPositiveButton(R.string.upgrade_now,
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								mGnUpgrade.installNow();
								mUpgradeClickStatistic.statistic(mGnUpgrade.getNewVersion(), "", "1", "1");
								dialog.dismiss();
							}
						});
				builderDownComplete
				.setNegativeButton(R.string.donot_upgrade,
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								mUpgradeClickStatistic.statistic(mGnUpgrade.getNewVersion(), "", "1", "0");
								mGnUpgrade.installLater();
								dialog.dismiss();
								if (mGnUpgrade.isForceUpdate()) {
									finish();
							    }
						}
						});
				if (!isFinishing()) {
					builderDownComplete.create().show();
				}

				break;

			case Upgrade.MESSAGE_NO_SDCARD:
				Toast.makeText(MainActivity.this, R.string.no_sdcard,Toast.LENGTH_LONG).show();
				break;

			case Upgrade.MESSAGE_NO_ENOUGH_SPACE:
				Toast.makeText(MainActivity.this,R.string.no_enough_space, Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	/**
	 * Adapter over the lists it is given, which are mFragmentList and mTitleList themselves; it
	 * stores the references, so changes to those lists show through it.
	 */
	class MainViewpager extends FragmentPagerAdapter {

		 private List<Fragment> fragmentList;
		 private List<String> titleList;

		  public MainViewpager(FragmentManager fm, List<Fragment> fragmentList,List<String> titleList) {
	           super(fm);
	           this.fragmentList = fragmentList;
	           this.titleList = titleList;
		 }
		 
		 @Override  
		 public int getItemPosition(Object object) {  
			 // POSITION_NONE: pages are recreated whenever the data set changes
			 return POSITION_NONE;
		 }
		 
		 @Override
		 public Fragment getItem(int position) {
			   // Returns null for an empty list; getCount is 0 then, so the pager does not request
			   // items.
			   Fragment fragment = null;
			   if (fragmentList != null) 
				   if (fragmentList.size() != 0) {
					   fragment = fragmentList.get(position);
				   }
		       return fragment;
		 }
		 
		  @Override
		  public CharSequence getPageTitle(int position) {
				 // Positions beyond the title list get an empty title.
				 return titleList.size() > position ? titleList.get(position) : "";
		  }
		  @Override
		  public int getCount() {
				 return fragmentList == null ? 0 : fragmentList.size();
		  }
    }

	/**
	 * Stores the time elapsed since the saved "timestart" under "timespace", then sends an access
	 * event of the given type when the network is up. Offline, an "exit" event kills the process
	 * at once, so nothing after this call in an exit path runs.
	 */
	public void statsticApp(String type) {
		StatisticInterface mUserAccessStatistic = StatisticFactory.getInstance(
				MainActivity.this, UserAccessStatistic.sName);

		SharedPreferences sp = getSharedPreferences("timespace",Context.MODE_PRIVATE);
		String preTime = sp.getString("timestart", "");
		String sufTime = StatisticUtils.getCurrentTime();
		StatisticUtils.saveCurrentTime(this, "timespace", StatisticUtils.getDistanceTime(preTime, sufTime));

		if (Utils.checkNetworkState(MainActivity.this)) {
				mUserAccessStatistic.statistic(type);
		} else {
			if ("exit".equals(type)) {
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
	}
	
    /**
     * Rebuilds the page and title lists from mIndexTabList and installs a new adapter that opens
     * on Featured. Only the GET_TABINFO_SUCCESS case calls it, when the list is non-null and
     * non-empty; the size() calls below need it non-null.
     */
    private void freshViewPager() {
    	mFragmentList.clear();
    	mTitleList.clear();
    	mHashMap.clear();
        String[] ss = new String[mIndexTabList.size()];
        String[] ss1 = new String[mIndexTabList.size()];
        String[] ss2 = new String[mIndexTabList.size()];
    	if (mIndexTabList.size() != 0) {
			// From here mTabList is the same list object as mIndexTabList.
			mTabList = mIndexTabList;
			String[] mLayout = new String[mTabList.size()];
			String[] mTitle = new String[mTabList.size()];
			String[] mLink = new String[mTabList.size()];
			
			for (int i = 0; i < mTabList.size(); i++) {
				mLayout[i] = mTabList.get(i).getmLayout();
				mLink[i] = mTabList.get(i).getmLink();
				mTitle[i] = mTabList.get(i).getmTitle();
			}

			// Example: tabs with layouts "1", "3", "2" give pages 0 Theme, 1 Featured, 2 game list
			// (key "0" to "1"), 3 grid (key "1" to "2"), 4 Theme and 5 Featured; the "3" tab gets
			// no page and no title.
			mTitleList.add(getString(R.string.CATEGORIES));
			mFragmentList.add(new ThemeFragment(MainActivity.this));
			mTitleList.add(getString(R.string.FEATURED));
			mFragmentList.add(new FeaturedFragment(MainActivity.this));
			for (int i = 0; i < mTabList.size(); i++) {
				// Only a tab whose layout is "1" or "2" gets a page. Its title and its mHashMap entry,
				// keyed by its page's index among the tab pages, go with that page.
				if (!"1".equals(mLayout[i]) && !"2".equals(mLayout[i])) {
					continue;
				}
				mTitleList.add(mTitle[i]);
				// The key is taken before the fragment is added, so it equals this page's index
				// among the tab pages.
				mHashMap.put(""+(mFragmentList.size()-ALLGAME_START_POSITION), mLayout[i]);
				if ("1".equals(mLayout[i])) {
					mFragmentList.add(new GameListFragment(MainActivity.this, mLayout[i], mTitle[i], mLink[i]));
				    
				} else if ("2".equals(mLayout[i])) {
					mFragmentList.add(new GridViewFragment(MainActivity.this, mLayout[i], mTitle[i], mLink[i]));
				}
			}
			mTitleList.add(getString(R.string.CATEGORIES));
			mFragmentList.add(new ThemeFragment(MainActivity.this));
			mTitleList.add(getString(R.string.FEATURED));
			mFragmentList.add(new FeaturedFragment(MainActivity.this));
		}

    	// A fresh adapter over the refilled lists; the pager then opens on the first Featured
    	// page.
    	MainViewpager adapter = new MainViewpager(getSupportFragmentManager(), mFragmentList,mTitleList);
		mViewPager.setAdapter(adapter);
		mViewPager.setCurrentItem(FEATURE_START_POSITION);
    }
    
    public void startManagerActivity(){
		Intent intent = new Intent();
		intent.setClass(this, ManagerViewPagerActivity.class);
		startActivity(intent);
	}

	public void startSearchActivity(){
		Intent intent = new Intent();
		intent.setClass(this, SearchActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Chooses by the saved user name: a non-empty name opens the user info screen, and null or
	 * empty opens login.
	 */
	public void startUserActivity(){
		Intent intent = new Intent();
		if(mStrUserInfo!=null&&mStrUserInfo.length()>0){
			intent.setClass(this, UserInfoActivity.class);
		}else{
		    intent.setClass(this, LogInActivity.class);
		}
		startActivity(intent);
	}

	/**
	 * Counts each call in "showtime" and reads "hasquit". The rate dialog appears while hasquit is
	 * below 2 on the "googleplay" channel with the store app installed; otherwise a plain confirm
	 * dialog is shown. This also reassigns the shared mSharePreference field to the quitnumber
	 * file; onStart and onResume set it back before reading user data.
	 */
	public void showCloseSelectionDialog() {
		mSharePreference = getSharedPreferences("quitnumber", Context.MODE_PRIVATE);
		final int qiutNum = mSharePreference.getInt("hasquit", 0);
		int showDialogNum = mSharePreference.getInt("showtime", 0);
		// The count is stored before any button is pressed, so a dismissed dialog still counts as
		// shown.
		final int showDialogNumber = showDialogNum + 1;
		SharedPreferences.Editor editor = mSharePreference.edit();
		editor.putInt("showtime", showDialogNumber);
		editor.commit();
		
		String channel = StatisticUtils.getAppChannel();
		if (qiutNum < 2 && "googleplay".equals(channel) && Utils.checkApkExist(this, "com.android.vending")) {
			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.tip);
			builder.setMessage(R.string.rate_Quit);
			builder.setNegativeButton(R.string.quitcomment,
					new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (Utils.checkApkExist(MainActivity.this,
									"com.android.vending")) {
								// Opens this package's page in the store app through an explicit
								// component.
								String pkg = "com.android.vending";
								String cls = "com.google.android.finsky.activities.MainActivity";
								ComponentName componet = new ComponentName(
										pkg, cls);
								Intent intent = new Intent(
										"android.intent.action.VIEW");
								intent.setData(Uri
										.parse("market://details?id="
												+ getPackageName()));
								intent.setComponent(componet);
								startActivity(intent);
							}
							// 9 is at least 2, so choosing to rate stops the rate dialog from
							// appearing again.
							int qiutNumber = 9;
							SharedPreferences.Editor editor = mSharePreference.edit();
							editor.putInt("hasquit", qiutNumber);
							editor.commit();
							mQuitStatistic.statistic(showDialogNumber,qiutNumber);
							if (Utils.isServiceRunning(MainActivity.this,
									"com.obtatec.gamehall.logic.download.PackageInstallService")) {
								Intent intent1 = new Intent(MainActivity.this,
										PackageInstallService.class);
								stopService(intent1);
							}
							// Download statuses are saved and the database closed before
							// statsticApp("exit"), which kills the process at once when offline.
							changeDownloadStatus();
							sFileService.closeDataBase();
							stopService();
							statsticApp("exit");
							finish();
						}
					});
			builder.setPositiveButton(R.string.quit,
					new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// A plain quit counts up: 0 becomes 1 and the rate dialog still shows
							// next time; once the count reaches 2 it no longer shows.
							int qiutNumber = qiutNum + 1;
							SharedPreferences.Editor editor = mSharePreference
									.edit();
							editor.putInt("hasquit", qiutNumber);
							editor.commit();
							mQuitStatistic.statistic(showDialogNumber,qiutNumber);
							if (Utils.isServiceRunning(MainActivity.this,
									"com.obtatec.gamehall.logic.download.PackageInstallService")) {
								Intent intent1 = new Intent(MainActivity.this,
										PackageInstallService.class);
								stopService(intent1);
							}
							// Same order as above: the cleanup steps run before the process can
							// end in statsticApp("exit").
							changeDownloadStatus();
							sFileService.closeDataBase();
							stopService();
							statsticApp("exit");
							finish();
						}
					});

			builder.create().show();
		} else {
			// Confirming here does the same cleanup, then ends by killing the process instead of
			// calling finish.
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.tip)
					.setMessage(R.string.OkQuit)
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (Utils
											.isServiceRunning(
													MainActivity.this,
													"com.obtatec.gamehall.logic.download.PackageInstallService")) {
										Intent intent1 = new Intent(
												MainActivity.this,
												PackageInstallService.class);
										stopService(intent1);
									}
									changeDownloadStatus();
									sFileService.closeDataBase();
									stopService();
									statsticApp("exit");
									Log.i("rsmith",
											"onclik:"
													+ System.currentTimeMillis());
									// Blocks the UI thread for one second before the kill.
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									android.os.Process
											.killProcess(android.os.Process
													.myPid());
								}
							}).show();
		}

	}

	/**
	 * Stops DownloadService through the application context.
	 */
	private void stopService() {
		Intent intent = new Intent(getApplicationContext(), DownloadService.class);
		getApplicationContext().stopService(intent);
	}

	/**
	 * Saves download state before exit. Every waiting download is set to PAUSE, then
	 * DownloadInfoManager pauses the one loading now. When pauseLoading returns false, the status
	 * is changed by URL instead, with "gn_id" and the character before it cut off, e.g.
	 * "a/b.apk?gn_id=7" becomes "a/b.apk".
	 */
	private void changeDownloadStatus() {
		List<String> list = sFileService.isWaittingId();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				sFileService.changeStatusByGnid(list.get(i), Status.PAUSE);
			}
		}
		int pauseId = sFileService.getNowLoading();
		String sloadurl = sFileService.getUrlByGnId(pauseId);
		if (!mDownloadMgr.pauseLoading(true, false)) {
			if (sloadurl.contains("gn_id")) {
				sloadurl = sloadurl.substring(0, sloadurl.indexOf("gn_id") - 1);
			}
			sFileService.changeStatus(sloadurl);
		}
	}

    /**
     * Menu toggles the sliding menu, logs only when it opens, and consumes the key. Back closes an
     * open menu, or shows the quit dialog when the menu is closed; in both cases it returns false.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_MENU:
    	    if(!isShowingMenu()){
    	    	mLocationClickStatistic.statistic("Menu");
    	    }
            toggle();
            return true;
        case KeyEvent.KEYCODE_BACK:
            if (isShowingMenu()) {
            	mLocationClickStatistic.statistic("MenuBack");
                toggle();
            } else {
                showCloseSelectionDialog();
            }
            return false;
        default:
            break;
    	}
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Swallows menu-key auto-repeats once the repeat count exceeds 1, so holding the key does not
     * keep toggling the menu; the first press and the first repeat still go through.
     */
    public boolean dispatchKeyEvent(KeyEvent event){
		if (event.getRepeatCount() > 1 && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}
    
    /**
     * Non-cancelable dialog with no buttons: it shows a loading message when external storage is
     * mounted, and a no-card message otherwise.
     */
    public void forceShow() {
		AlertDialog.Builder shower = new AlertDialog.Builder(this);
		shower.setCancelable(false);
		shower.setTitle(R.string.upgrade_title);
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			shower.setMessage(R.string.loadding);
		} else {
			shower.setMessage(R.string.no_sdcard);
		}
		shower.create().show();
	}
    
    
    /**
     * Reads the default display's pixel size into sShowSize as "width,height", e.g. "720,1280",
     * and returns it.
     */
    public String getResolution() {
	    DisplayMetrics displaysMetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(displaysMetrics);
	    sShowSize = displaysMetrics.widthPixels + "," + displaysMetrics.heightPixels;
	    return sShowSize;
	} 

    /**
     * Refreshes the download badge and redraws the user panel with the same rules as initViewInfo,
     * so a login or logout done on another screen shows on return.
     */
    protected void onResume() {
        super.onResume();
        freshDownCount();
        mSharePreference = this.getSharedPreferences("USER_INFO", Context.MODE_PRIVATE);
	    mStrUserInfo = mSharePreference.getString("USER_NAME", null);
		mStrUserPic = mSharePreference.getString("PICURL", null);
		mStrUserStyle = mSharePreference.getString("USERSTYLE", null);
		mStrUserId = mSharePreference.getString("USERID", null);
		if((mStrUserId!=null)&&(mStrUserId.length()>0)){
			loginBT.setVisibility(View.GONE);
			userName.setVisibility(View.VISIBLE);
			Bitmap bm;
			if((mStrUserStyle!=null)&&("1".equals(mStrUserStyle))){
				userName.setText(mStrUserId);
				userPic.setImageBitmap(null);
				userPic.setBackgroundResource(R.drawable.default_user);
			}else{
				if(mStrUserPic==null){
				   userPic.setImageBitmap(null);
				   userPic.setBackgroundResource(R.drawable.default_user);
				}else{
				   bm = getImageFromLocal(mStrUserPic);
				   userPic.setImageBitmap(bm);
			    }
				userName.setText(mStrUserInfo);
			}
		}else{
			loginBT.setVisibility(View.VISIBLE);
			userName.setVisibility(View.GONE);
			userPic.setImageBitmap(null);
			userPic.setBackgroundResource(R.drawable.default_user);
		}
	
    }

	public void onPause() {
		super.onPause();
	}
	
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the initSDK call in showShare.
		ShareSDK.stopSDK(this);
	}
	
	/**
	 * Builds a one-key share with the app's notification icon and share text. With more than 1 MB
	 * free on external storage, a QR code image is attached: the raw resource is copied to
	 * GameZone/imageCache/qrcode.png only when that file is missing, and later shares reuse it. A
	 * non-null platform sends the share straight to that platform.
	 */
	public void share(boolean silent, String platform) {
		OnekeyShare oks = new OnekeyShare();
		oks.setNotification(R.drawable.ic_launcher_share,this.getString(R.string.app_name));
		
		Log.i("KLEE","--------->" + getAvailaleSize()); 
		//判断SD卡的可用
		if(getAvailaleSize()>1){
		//添加图片
		String imagePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/GameZone/imageCache/qrcode.png";
		Log.i("KLEE","----->"+ imagePath);
		
		// Creates the cache folder when absent so the copy below has somewhere to write.
		File file_dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/GameZone/imageCache");
		if(!file_dir.exists() && !file_dir.isDirectory()){
			file_dir.mkdir();
		}
		
		File file = new File(imagePath);
		if(!file.exists()){
			copyRawFile(imagePath);
		}
		oks.setImagePath(imagePath);
		}
		
		oks.setText(this.getString(R.string.share_text));
		oks.setSilent(silent);
		
		if (platform != null) {
			oks.setPlatform(platform);
		}
		oks.show(this);
	}

	/**
	 * Free space on external storage in whole megabytes, rounded down: 1000 free blocks of 4096
	 * bytes are 4,096,000 bytes, which gives 3.
	 */
	public long getAvailaleSize() {
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks*blockSize/1024/1024;
	}
	
	/**
	 * Copies the raw qrcode resource to imagePath in 1 KB chunks until read returns no more bytes.
	 * An IOException is printed and not rethrown.
	 */
	public void copyRawFile(String imagePath){
		try {
			InputStream inputStream = getResources().openRawResource(R.raw.qrcode);
			FileOutputStream outputStream = new FileOutputStream(imagePath);
			byte[] buffer = new byte[1024];
			int count = 0;
			while((count = inputStream.read(buffer)) > 0){
				outputStream.write(buffer, 0, count);
			}
			outputStream.close();
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		}
	
	/**
	 * Returns the cached user picture for picLink, or null when the file is missing or cannot be
	 * decoded.
	 */
	private Bitmap getImageFromLocal(String picLink) {
		Bitmap bitmap = null;
		String filePath = getLocalImageFilePath(picLink);
		if(isImageFileExit(filePath)) {
			try {
				bitmap = BitmapFactory.decodeFile(filePath);
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		return bitmap;
	}
	
	/**
	 * Creates the folder named by getPropertyDecodeValue("download.game.folder") and the hidden
	 * image cache folder if absent, then returns this picture's cache path, e.g. picLink "42"
	 * gives <storage>/GameZone/.imageCache/42_userpic.png.
	 */
	private String getLocalImageFilePath(String picLink) {
		String rootPath = Environment.getExternalStorageDirectory().getPath() + "/" + GNReadPropertyFile.getPropertyDecodeValue("download.game.folder") + "/";
		String imageCachePath = Environment.getExternalStorageDirectory().getPath() + "/GameZone/.imageCache/";
		File dir = new File(rootPath);
		if(!dir.exists()) {
			dir.mkdirs();
		}
		File imageCacheDir = new File(imageCachePath);
		if(!imageCacheDir.exists()) {
			imageCacheDir.mkdirs();
		}
		
		String filePath = imageCachePath + picLink + "_userpic.png";
		return filePath;
	}
	
	/**
	 * Returns File.exists for the given path as a Boolean.
	 */
	private Boolean isImageFileExit(String filePath) {
		Boolean isImageFileExit;
		File dir = new File(filePath);
		if (!dir.exists()) {
			isImageFileExit = false;
		} else {
			isImageFileExit = true;
		}
		return isImageFileExit;
	}
}
