/*
 * Shows one themed list of games, or every game when the intent's "mId" extra is "all", and lets
 * the user open, buy, download or launch each entry. A background Runnable fetches one page at a
 * time through ThemeGamePageManager and joins each game with its stored download status and
 * percent. It posts the page to mHandler, which appends it to mGameListData on the main thread and
 * advances mPage. GameListViewAdapter renders mGameListData and loads icons with AsyncBitmapLoader
 * through a file cache, while two receivers keep rows current: one for package install and
 * removal, and mReceiver, registered only between onResume and onPause, for download progress and
 * state broadcasts. Paid games go through a PaymentRequest whose result comes back in
 * onActivityResult.
 */
package com.obtatec.gamehall.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.gamehall.Manifest;
import com.obtatec.gamehall.R;
import com.obtatec.gamehall.common.entity.FeaturedGameListEntity;
import com.obtatec.gamehall.common.entity.GameInfoEntity;
import com.obtatec.gamehall.common.entity.GamePicInfoEntity;
import com.obtatec.gamehall.common.inter.PageInterface;
import com.obtatec.gamehall.common.inter.PageInterfaceImpl;
import com.obtatec.gamehall.common.utils.BitMapUtils;
import com.obtatec.gamehall.common.utils.Constant;
import com.obtatec.gamehall.common.utils.GNDialogHelper;
import com.obtatec.gamehall.common.utils.GNReadPropertyFile;
import com.obtatec.gamehall.common.utils.Utils;
import com.obtatec.gamehall.logic.ThemeGameManager;
import com.obtatec.gamehall.logic.ThemeGamePageManager;
import com.obtatec.gamehall.logic.download.DownloadInfoManager;
import com.obtatec.gamehall.logic.download.FileService;
import com.obtatec.gamehall.logic.download.Status;
import com.obtatec.gamehall.logic.statistic.DownloadStatistic;
import com.obtatec.gamehall.logic.statistic.GetMoreGamesStatistic;
import com.obtatec.gamehall.logic.statistic.KeyBehaviorsStatistic;
import com.obtatec.gamehall.logic.statistic.ModuleClickStatistic;
import com.obtatec.gamehall.logic.statistic.StatisticFactory;
import com.obtatec.gamehall.logic.statistic.StatisticInterface;
import com.obtatec.gamehall.logic.statistic.StatisticUtils;
import com.obtatec.gamehall.view.GameListItemView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mp.MpUtils;
import mp.PaymentRequest;
import mp.PaymentResponse;

public class ThemeGameListActivity extends Activity{
	
	/**
	 * Message.what values sent by mRunnable; only COMPLETE appends a page, and mHandler treats the
	 * other two the same way.
	 */
	private static final int MSG_UPDATE_GAMELIST_INFO_COMPLETE = 0;
    private static final int MSG_UPDATE_GAMELIST_INFO_NO_DATA = 1;
    private static final int MSG_UPDATE_GAMELIST_INFO_ERROR = 2;
    private ThemeGamePageManager mThemeGamePageManager = null;
	private ThemeGameManager mThemeGameManager = null;

    private FileService mFileService = null;
	
	private StatisticInterface mDownloadStatistic = null;
	private StatisticInterface mClickStatistic = null;
	private PageInterface mPageInterface = null;
	/**
	 * Registered in onCreate for both package-added and package-removed filters, and unregistered
	 * in onDestroy.
	 */
	private BroadcastReceiver mInstallReceiver = new InstallBroadcaseReceiver();    
	private ListView mGamesListView = null;
	private ImageView mImgBack;  
	private View mMoreView;  
	private ProgressBar mProgressBar;  
	private TextView mLoadText;
	/**
	 * True while a page fetch runs. toGetMoreInfo sets it, and both mRunnable's finally block and
	 * mHandler clear it. The scroll listener checks it so that one idle scroll cannot start a
	 * second fetch.
	 */
	private boolean isLoading = false;
	/**
	 * Backing list of the adapter. Only the main thread appends to it, one page per COMPLETE
	 * message, and rows everywhere in this class are addressed by their index here.
	 */
	private List<FeaturedGameListEntity> mGameListData = new ArrayList<FeaturedGameListEntity>();
	private String mGameListId;
	private String mCurTabName;
	/**
	 * Next page number to request. onCreate sets it to 1 and mHandler increments it after each
	 * page lands, so the first load asks for 1, the first scroll-triggered load for 2, and so on.
	 */
	private int mPage = 0;
	/**
	 * Copied from the manager's sHasnext string after each fetch; only the exact text "true" turns
	 * it on.
	 */
	private boolean isHasNext = false;
	private GameListViewAdapter mGameListViewAdapter = null;
    private DownloadInfoManager mDownloadMgr = null;	
    /**
     * Row index of the paid game whose payment was last started, read back in onActivityResult.
     */
    private int mGamePostion;
    /**
     * Set by action "10" when a game maps to UI status 3, and consumed by the next action "1"
     * broadcast, which then skips its progress update once.
     */
    boolean isPauseStatus = false;
    private ProgressDialog mProgressDialog = null;
     /**
      * Monitor shared by mRunnable and every AsyncBitmapLoader thread, so a page fetch and icon
      * fetches never run at the same time.
      */
     Object mLock = new Object();
    /**
     * Number of extra page loads since the last pause; onPause reports it with mCurTabName and
     * resets it.
     */
    private int mGetMoreGamesStatisticNum = 0;
    /**
     * First visible row saved when scrolling stops, and restored by onResume.
     */
    private int mCurPostion;
    GetMoreGamesStatistic mGetMoreGamesStatistic = null;
  	KeyBehaviorsStatistic mKeyBehaviorsStatistic;
  	GamePicInfoEntity subject;
  	/**
  	 * getView appends every view it hands out, recycled ones included; onActivityResult indexes
  	 * this list with mGamePostion.
  	 */
  	public ArrayList<GameListItemView> mListView = new ArrayList<GameListItemView>();

    @Override  
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, which throws otherwise.
        requestWindowFeature(Window.FEATURE_NO_TITLE);         
        setContentView(R.layout.themegame);
        mDownloadMgr = DownloadInfoManager.getInstance(this);
        mFileService = FileService.getInstance(this);           
        mPageInterface = new PageInterfaceImpl(this);
        mThemeGamePageManager = ThemeGamePageManager.getInstance(this);
        mThemeGameManager = ThemeGameManager.getInstance(this);
        mClickStatistic = StatisticFactory.getInstance(this, ModuleClickStatistic.sName);
        mDownloadStatistic = StatisticFactory.getInstance(this, DownloadStatistic.sName);
        mGetMoreGamesStatistic = new GetMoreGamesStatistic(this);
        mKeyBehaviorsStatistic = new KeyBehaviorsStatistic(this);
        // Turns on the payment library's broadcasts under the app's payment permission; mReceiver
        // registers with the same permission in onResume.
        MpUtils.enablePaymentBroadcast(this, "com.obtatec.gamehall" + ".PAYMENT_BROADCAST_PERMISSION");   

        // Package broadcasts carry a package: URI, so each filter needs the "package" data scheme
        // or it matches nothing.
        IntentFilter intentFilter1 = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);   
        intentFilter1.addDataScheme("package");
        IntentFilter intentFilter2 = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter2.addDataScheme("package");
        registerReceiver(mInstallReceiver, intentFilter1);
        registerReceiver(mInstallReceiver, intentFilter2);

        mGamesListView = (ListView)findViewById(R.id.listview);
        // The footer holds the load-more spinner and the end-of-list text that toGetMoreInfo and
        // mHandler show or hide.
        mMoreView = getLayoutInflater().inflate(R.layout.moredata, null);
        mProgressBar =(ProgressBar) mMoreView.findViewById(R.id.pg);
        mLoadText = (TextView)mMoreView.findViewById(R.id.no_game);
        mGamesListView.addFooterView(mMoreView);
        mGamesListView.setOnScrollListener(new AbsListView.OnScrollListener() {
        	@Override  
            public void onScrollStateChanged(AbsListView view, int scrollState) { 
        		// Saved on every stop so that onResume can return the user to the same place.
        		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
        			mCurPostion = mGamesListView.getFirstVisiblePosition();	
        	}            
    		// mLastVisibleIndex counts the footer row, so it reaches getCount() exactly when the
    		// footer is on screen. With 10 games and rows 5 to 10 visible, 5 + 6 = 11 >= 10, and
    		// the next page is requested.
    		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && mLastVisibleIndex >= mGameListViewAdapter.getCount() && !isLoading){    			
					toGetMoreInfo();
    		}
        }

            @Override  
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) { 
        		// firstVisibleItem + visibleItemCount is one past the last visible row, footer
        		// included.
        		mLastVisibleIndex = firstVisibleItem + visibleItemCount;            } 
        });
           mImgBack = (ImageView)findViewById(R.id.img_subject_back);
           mImgBack.setOnClickListener(new View.OnClickListener(){

               @Override
               public void onClick(View arg0) {
                   finish();
               }
               
           });     
        // Blocking dialog for the first page. Cancelling it closes the activity, and mHandler
        // dismisses it when the page or an error arrives.
        mProgressDialog = ProgressDialog.show(this, null,  
                getString(R.string.Loading),true, false);  
                mProgressDialog.setCancelable(true);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface arg0) {
                finish();
      }
    });
        // The first load asks for page 1 on a background thread.
        mPage = 1;
    	Thread t = new Thread(mRunnable);
    	t.start();

    	// The adapter is built after the thread starts. mHandler only runs on the main thread
    	// after onCreate returns, so the adapter exists before any message uses it.
    	mGameListViewAdapter = new GameListViewAdapter(this);    	
    } 
    
    @Override
    public void onDestroy() {  
        if (mInstallReceiver != null) {
            unregisterReceiver(mInstallReceiver);
        }
        // Frees each cached icon bitmap and clears the reference so no row keeps a recycled
        // bitmap; System.gc() is only a request to the runtime.
        if(mGameListData.size() !=0) {
            for(int i = 0; i < mGameListData.size(); i++) { 
            	if((mGameListData.get(i).getGameinfo().getmImg() !=null) && (!mGameListData.get(i).getGameinfo().getmImg().isRecycled())) {
            		mGameListData.get(i).getGameinfo().getmImg().recycle();
            		mGameListData.get(i).getGameinfo().setmImg(null);
            		System.gc();
        			}
        		} 
        	}        
        super.onDestroy();    
        }
    

    @Override
    public void onPause() {  
    		// Pairs with the registerReceiver in onResume, so download broadcasts are not handled
    		// while the activity is paused.
    		unregisterReceiver(mReceiver);
    		// Reports how many extra pages were loaded during this visit, then resets the counter.
    		if(mGetMoreGamesStatisticNum != 0) {
    			String number = Integer.toString(mGetMoreGamesStatisticNum);
    			mGetMoreGamesStatistic.statistic(mCurTabName, number);
    			Log.i("mawei","mGetMoreGamesStatisticNum" + mCurTabName + mGetMoreGamesStatisticNum);
    			mGetMoreGamesStatisticNum = 0;
        }
        super.onPause();  
        MobclickAgent.onPause(this);
      }
    
    @Override
    public void onResume() {  
    	// mReceiver listens for these action strings, and only from senders holding the payment
    	// permission.
    	IntentFilter filter = new IntentFilter();
    	filter.addAction("1");
    	filter.addAction("-1");
    	filter.addAction("9");
    	filter.addAction("4");
    	filter.addAction("3");
    	filter.addAction("10");
    	filter.addAction("2");
    	filter.addAction("12");
    	filter.addAction("14");
    	registerReceiver(mReceiver,filter, Manifest.permission.PAYMENT_BROADCAST_PERMISSION, null);
    	// Re-reads download states that may have changed while paused, then restores the scroll
    	// position saved on the last stop.
    	freshGameList();
    	mGamesListView.setSelection(mCurPostion);
        super.onResume();  
        MobclickAgent.onResume(this);
      } 
    
    /**
     * Re-syncs each row's status and percent with FileService, mapping stored codes through
     * changeStatus; a game with no stored status is reset to 0. Setting the adapter again makes
     * every visible row rebind. Nothing happens before the first page arrives.
     */
    private void freshGameList() { 
		if(mGameListData != null && !mGameListData.isEmpty()) {
			for(int i = 0; i < mGameListData.size(); i++) {
				GameInfoEntity gameInfo = mGameListData.get(i).getGameinfo();
				if(gameInfo.getmGameId() != null) {
					String status = mFileService.getDownloadStatus(gameInfo.getmGameId());
					if(status != null && !status.isEmpty()) {
						int st = changeStatus(Integer.parseInt(status), gameInfo.getmGameId());
	    				mGameListData.get(i).setDownloadStatus(st);
		    		} else {
		    			mGameListData.get(i).setDownloadStatus(0);
	    			}
					mGameListData.get(i).setPercent(mFileService.getPercent(gameInfo.getmGameId()));
		    		}
		    	}
			mGamesListView.setAdapter(mGameListViewAdapter);
        }
	}    

    private int mLastVisibleIndex;
    /**
     * Reads the "mId" extra on every call. With no extras it returns the last stored value, which
     * starts as null; mRunnable calls equals on the result inside its try block, so an exception
     * there becomes an error message.
     */
    public String getGameListid(){
    	Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			mGameListId = bundle.getString("mId");
    	}	
		return mGameListId;
    }
    
    /**
     * Returns -1 only when the intent has no extras; with extras but no "EntiId" key,
     * Bundle.getInt yields 0.
     */
    public int getSubEntityId(){
    	int subEntityId = -1;
    	Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			subEntityId = bundle.getInt("EntiId");
    	}	
		return subEntityId;
    }
    
    /**
     * Sets the title and mCurTabName from the theme picture at that index in ThemeGameManager's
     * list. When the list is empty both stay unset, and the back arrow is still shown for any
     * non-negative index.
     */
    public void getsubjecttitle(){
    		TextView mTextview = (TextView) findViewById(R.id.app_text);
    	    int id = getSubEntityId();
    		if(id >= 0) {
    			if(mThemeGameManager.mThemePicList.size() != 0) {
    				subject = mThemeGameManager.mThemePicList.get(id);
    				mTextview.setText(subject.getmTitle());
    				mCurTabName = subject.getmTitle();
    			}
			mImgBack.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Loads page mPage while holding mLock. A null list from the manager sends NO_DATA, and any
     * exception, including a non-numeric stored status in parseInt, sends ERROR.
     */
    Runnable mRunnable = new Runnable() {
		private List<GameInfoEntity> gamesList = null;
		@Override
		public void run() {
			try {
				synchronized(mLock){
					if(getGameListid().equals("all")){
						// The manager keeps its results in fields rather than returning them, so
						// each branch reads the matching field right after the call.
						mThemeGamePageManager.getAllGames("0", mPage);
						gamesList = mThemeGamePageManager.mGameList;
					}else{
						mThemeGamePageManager.getSujectInfo(getGameListid(),mPage);	
						gamesList = mThemeGamePageManager.mSubGameList;
					}
					if(gamesList != null) {
						if("true".equals(mThemeGamePageManager.sHasnext)) {
							isHasNext = true;
						} else {
							isHasNext = false;
		    			}
						// The page is built here and added to mGameListData by mHandler on the main thread,
						// where the list view reads it.
						List<FeaturedGameListEntity> pageData = new ArrayList<FeaturedGameListEntity>();
						for(GameInfoEntity gameInfo : gamesList) {
							FeaturedGameListEntity item = new FeaturedGameListEntity();
							item.setGameinfo(gameInfo);
							// Games without an id keep the entity's default status and percent; a
							// non-empty stored status is mapped to a UI status by changeStatus.
							if( gameInfo.getmGameId() != null) {
								String status = mFileService.getDownloadStatus(gameInfo.getmGameId());				
								if(status != null && !status.isEmpty()) {
						    		int st = changeStatus(Integer.parseInt(status),gameInfo.getmGameId());
						    		item.setDownloadStatus(st);
						    	}
						    	item.setPercent(mFileService.getPercent(gameInfo.getmGameId()));				    	
							}
							pageData.add(item);
						}
						// The page travels in msg.obj, so mGameListData itself is only touched on
						// the main thread.
						Message msg = mHandler.obtainMessage();
						msg.what = MSG_UPDATE_GAMELIST_INFO_COMPLETE;
						msg.obj = pageData;
						msg.sendToTarget();
					} else {
						Message msg = mHandler.obtainMessage();
						msg.what = MSG_UPDATE_GAMELIST_INFO_NO_DATA;
						msg.sendToTarget();
			    	}
				}		
			} catch (Exception e) {
				if (Constant.LOG_FLAG) {
					Log.i("magh", "e:" + e);
		        } 
					e.printStackTrace();
					Message msg = mHandler.obtainMessage();
	        	    msg.what = MSG_UPDATE_GAMELIST_INFO_ERROR;								
					msg.sendToTarget();
			}
		finally {
			// Runs even when the fetch fails, so a later scroll can retry.
			isLoading = false;
		}
		
		}
    	};	

    	private Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {	
				// Runs on the main thread, so every change to mGameListData happens here.
				if (!Thread.currentThread().isInterrupted()) {	
					isLoading = false;
					   // Refreshes the title on every result, errors included.
					   getsubjecttitle();
					if (msg.what == MSG_UPDATE_GAMELIST_INFO_COMPLETE) {
						mGameListData.addAll((List<FeaturedGameListEntity>) msg.obj);
						// Page 1 hides the spinner and attaches the adapter; later pages only
						// notify it, which keeps the scroll position.
						if(mPage != 1){
							mGameListViewAdapter.notifyDataSetChanged();
						}else {
							mProgressBar.setVisibility(View.GONE);
							mGamesListView.setAdapter(mGameListViewAdapter);								
						}
						if(mProgressDialog != null && mProgressDialog.isShowing()){
							mProgressDialog.dismiss();
						}
						// Advanced only on success, so after an error the next scroll asks for the
						// same page again.
						mPage++;	
						} else {
							// No page came: the spinners stop and the user is told.
							mProgressBar.setVisibility(View.GONE);
							if(mProgressDialog != null && mProgressDialog.isShowing()){
								mProgressDialog.dismiss();
							}
							Toast.makeText(ThemeGameListActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
						}
				}
				super.handleMessage(msg);
			}
    };
    /**
     * With no next page the spinner is hidden, and the end-of-list text appears only once at least
     * 7 games are loaded, so short lists show no message. Otherwise it marks loading, counts the
     * request for statistics and starts mRunnable, which fetches mPage.
     */
    public void toGetMoreInfo() {		  	
    	if(!isHasNext){  		    	
    		mProgressBar.setVisibility(View.GONE);
    		if(mGameListData.size() >= 7) {
    			mLoadText.setVisibility(View.VISIBLE);
    		}
    	}else{	
    		isLoading = true;
            mProgressBar.setVisibility(View.VISIBLE);
        	mGetMoreGamesStatisticNum += 1;			
    		Thread t = new Thread(mRunnable);
        	t.start();					
    		}
    	}  

    /**
     * Without a network it shows the settings dialog instead of opening DetailAssessActivity with
     * the game id under "gnid" and the type.
     */
    public void showDetailPage(String id,String type) {
    	if(!Utils.checkNetworkState(this)){
			GNDialogHelper.showSetNetDialog(this);
		}else{
    	Intent intent = new Intent();    
            intent.putExtra("gnid",id);
            intent.putExtra("type",type);    
            intent.setClass(this,DetailAssessActivity.class);    
            this.startActivity(intent); 
    }
    }
    
    /**
     * Binds mGameListData rows into GameListItemView instances, reusing convertView when one is
     * given.
     */
    public class GameListViewAdapter extends BaseAdapter {
        private Context context;
        private ListView listView;
 
        public GameListViewAdapter(Context ct) {
        	context = ct;
        }    
    public void setListView(ListView view){
   		 listView = view;
   	}

    	@Override
    	public int getCount() {
    		return mGameListData.size();
    	}
    	@Override
    	public Object getItem(int position) {
    		return mGameListData.get(position);
    	}
    	@Override
    	public long getItemId(int position) {
    		return position;
    	}
    	@Override
    	public View getView(final int position,View convertView,final ViewGroup parent) {
    		final GameListItemView list;
			if (convertView == null) {   
				list = new GameListItemView(context);
			} else {
				list = (GameListItemView)convertView;	
			}
        	mListView.add(list);
			// The price id drives both the price text and the payment branch in the button
			// listener below.
			final String gamePriceId = mGameListData.get(position).getGameinfo().getmPriceId();
			final String appId = Utils.getAppId(context,gamePriceId);	
			final String productName = mGameListData.get(position).getGameinfo().getmPackage();
			final int listPostion = position;	
			list.setPrice(Utils.getGamePrice(context,gamePriceId));    
			list.setBackgroundResource(R.layout.listview_bg_style);    		
			// Rows whose entity has no bitmap show the placeholder and start a background load;
			// the callback only fires if the row is still on screen.
			if(mGameListData.get(position).getGameinfo().getmImg() == null) {
				list.getImg().setImageResource(R.drawable.default3);
    			String imgUrl = mGameListData.get(position).getGameinfo().getmImgUrl();
				AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader();
				asyncBitmapLoader.loadBitmap(position,list.getImg(), mGameListData.get(position).getGameinfo(), new ImageCallBack() {
	                @Override   
	                public void imageLoad(ImageView imageView, Bitmap bitmap) {
	                	if(bitmap != null) {
	                		imageView.setImageBitmap(bitmap);
	                	}else {
	                		imageView.setImageResource(R.drawable.default3);
	                	}	            	
	                }});  
    	} else {
    		list.getImg().setImageBitmap(mGameListData.get(position).getGameinfo().getmImg());
    	}
		list.getName().setText(mGameListData.get(position).getGameinfo().getmName());   
		list.getResume().setText(mGameListData.get(position).getGameinfo().getmResume());
		list.getSize().setText(mGameListData.get(position).getGameinfo().getmSize());
		list.getButton().setText("");
		list.getDownload().setText(mGameListData.get(position).getGameinfo().getDownloads());
		list.setRating(mGameListData.get(position).getGameinfo().getAvgscore());
		list.setGameId(mGameListData.get(position).getGameinfo().getmGameId());
		list.setTabName(mCurTabName);
		list.setIsjump(mGameListData.get(position).getGameinfo().getmIsJump());
		list.setPackageName(mGameListData.get(position).getGameinfo().getmPackage());
		// Status and percent come from the entity, which the receivers and freshGameList keep in
		// step.
		list.setStatusShow((String.valueOf(mGameListData.get(position).getPercent())),mGameListData.get(position).getDownloadStatus());
		// Set again on every getView call, each time replacing the last listener. The listener
		// reads the clicked position from its own argument, not from the bound row.
		mGamesListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		@Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (view instanceof GameListItemView) {	 
                	String gameId = mGameListData.get(position).getGameinfo().getmGameId();
	    				String price = Utils.getGamePrice(context, mGameListData.get(position).getGameinfo().getmPriceId());
	    				String itemPriceId = mGameListData.get(position).getGameinfo().getmPriceId();
	    				if(!Utils.checkNetworkState(ThemeGameListActivity.this)){
							GNDialogHelper.showSetNetDialog(ThemeGameListActivity.this);
						}else{
							String channel = StatisticUtils.getAppChannel();
							// Opens the Play Store page directly only when the game is flagged for
							// it, the store app is installed and the channel is one of the three
							// listed; that jump is logged as a download event. Every other click
							// opens the detail page.
							if(mGameListData.get(position).getGameinfo().getmIsJump() && Utils.checkApkExist(context, "com.android.vending") && ("googleplay".equals(channel) || "nqsecurity".equals(channel)  || "nqbrowser".equals(channel))){
									String  pkg = "com.android.vending";
									String cls = "com.google.android.finsky.activities.MainActivity";  
									ComponentName componet = new ComponentName(pkg, cls);
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(Uri.parse("market://details?id=" + mGameListData.get(position).getGameinfo().getmPackage())); 
									intent.setComponent(componet);
									context.startActivity(intent);
									mDownloadStatistic.statistic(gameId, mCurTabName, "list", "0", "free", "default");
							}else{
								showDetailPage(gameId,mCurTabName);
							}
							// Click statistics separate free price ids ("free", empty or null)
							// from paid ones. A paid id whose looked-up price reads "Free" is
							// logged as "no support".
							if("free".equals(itemPriceId) || "".equals(itemPriceId) || itemPriceId ==null) {
	                    		mClickStatistic.statistic(gameId, mCurTabName, "list", "0", "0");
	                    	}else{
	                    		if("Free".equals(price)){
	                    			mClickStatistic.statistic(gameId, mCurTabName, "list", "1", "no support");  
	                    		}else{
	                    			mClickStatistic.statistic(gameId,mCurTabName, "list", "1", price);
	                    		}
	                    	}
    			}
    		}
    	}
    });
		list.getButton().setOnClickListener(new View.OnClickListener()
   		 {
   		 @Override
          public void onClick(final View arg0){
			 // listPostion and gamePriceId are captured at bind time, so the listener acts on the
			 // row this view showed when it was last bound.
			 String gameId = mGameListData.get(listPostion).getGameinfo().getmGameId();
			String price = Utils.getGamePrice(context,gamePriceId);
        	if("Free".equals(price) || "".equals(price) || price == null) {    
        		mClickStatistic.statistic(gameId, mCurTabName, "list", "", "");  
        	}else{
        		mClickStatistic.statistic(gameId,mCurTabName, "list", "1", price);
        	}
        		// A paid game in status 0 starts the payment flow and remembers its row for
        		// onActivityResult, and a "free" game changes state through changeLoadStatus. Any
        		// other game not in status 0 or 7 also goes through changeLoadStatus. The rest,
        		// such as a paid game in status 7 or an empty or null price id in status 0 or 7,
        		// get the failure toast.
        		if(list.curStatus == 0 && !("free".equals(gamePriceId)) && !("".equals(gamePriceId)) && gamePriceId != null){
					mGamePostion=listPostion;
	    		      PaymentRequest.PaymentRequestBuilder builder = new PaymentRequest.PaymentRequestBuilder();
	    		      builder.setService(gamePriceId, appId);
	    		      builder.setDisplayString(getString(R.string.app_name));
	    		      builder.setProductName(productName);
	    		      builder.setConsumable(false);
	    		      builder.setIcon(R.drawable.ic_launcher);
	    		      PaymentRequest pr = builder.build();
	    		      // The purchase result comes back through onActivityResult.
	    		      makePayment(pr);
					}else if("free".equals(gamePriceId)){
						list.changeLoadStatus();
					} else if (list.curStatus != 0 && list.curStatus != 7) {
						// A paid game already waiting, downloading, paused, downloaded or installed
						// goes on as a free one does (wait, pause, continue, install, launch).
						list.changeLoadStatus();
					} else {
						Toast.makeText(context,R.string.ChangePassFailed,Toast.LENGTH_LONG).show();
					}
			 }
   		});
    	return list;
		}    
	}
    
    public interface ImageCallBack {
        public void imageLoad(ImageView imageView, Bitmap bitmap);
        }
    
    /**
     * Fetches one icon per call: from the file cache if it is there, otherwise from the network,
     * saving a copy when there is room. The bitmap then goes to the callback on the main thread.
     */
    public class AsyncBitmapLoader {
    	private GameInfoEntity mGameInfo = null;
    	
    	/**
    	 * Returns null when the file is missing or cannot be decoded, which sends the caller to
    	 * the network.
    	 */
    	private Bitmap getImageFromLocal(String picLink){
    		String filePath = getLocalImageFilePath(picLink);
    		Bitmap bitmap = null;
    		if(isImageFileExit(filePath)) {
    			try {
    				bitmap = BitmapFactory.decodeFile(filePath);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
        }
    		return bitmap;
    	}
  	
    	private Boolean isImageFileExit(String filePath) {
    		File dir = new File(filePath);
	    		if (!dir.exists()){
	    			return false;
      			} else {
	    			return true;
	        }
	        }

    	/**
    	 * Creates the file if needed and writes the bitmap as PNG. A null bitmap leaves an empty
    	 * file, which decodeFile reads as null, so the next load goes to the network again.
    	 */
    	private void saveImageToLocal(String picLink, Bitmap bm) {  
                File bitmapFile = new File(getLocalImageFilePath(picLink));
                if(!bitmapFile.exists()) {
                try {
                    bitmapFile.createNewFile();
                } catch (IOException e) {
                        e.printStackTrace();
                    }  
                }
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(bitmapFile);
                    if (fos != null && bm != null) {
                        bm.compress(Bitmap.CompressFormat.PNG, 100/* ignored for PNG */, fos);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace(); 
            }     
        catch (IOException e) {
            e.printStackTrace();
        } finally {
            try { 
            		if(fos != null) {
                            fos.close();  
            		}
            	} catch (IOException e) {
                e.printStackTrace();  
                }
            }
        }
    	/**
    	 * Makes sure both the download folder named in the property file and the image cache
    	 * folder exist, then returns a path inside the cache folder. For picLink ".x" the result
    	 * ends in "/GameZone/.imageCache/.x_ThemeGamelist.png".
    	 */
    	private String getLocalImageFilePath(String picLink){
    		String rootPath = Environment.getExternalStorageDirectory().getPath() +
    			        "/"+GNReadPropertyFile.getPropertyDecodeValue("download.game.folder") +"/";
    		String imageCachePath = Environment.getExternalStorageDirectory().getPath() + "/GameZone/"+".imageCache"+"/";
    		File dir = new File(rootPath);
	    		if (!dir.exists()){
	    			dir.mkdirs();
    		}
    		File imageCacheDir = new File(imageCachePath);
    		if(!imageCacheDir.exists()){
    			imageCacheDir.mkdirs();
    	}
    		String filePath = imageCachePath+picLink+"_ThemeGamelist.png";
    		return filePath;
	} 

    	/**
    	 * Must be called on the main thread: the Handler created here binds to the calling
    	 * thread's looper, and that is how the callback reaches the UI.
    	 */
    	public void loadBitmap(final int position,final ImageView imageView, GameInfoEntity gameInfo, final ImageCallBack imageCallBack){
    		mGameInfo = gameInfo;
    		
    		final Handler handler = new Handler(){
	            public void handleMessage(Message msg) {
	            	int firstVisiblePos = mGamesListView.getFirstVisiblePosition();
	            	int lastVisiblePos = mGamesListView.getLastVisiblePosition();
	            	// Skips the callback when the row has scrolled away, since the ImageView may
	            	// now show another position.
	            	if(position >= firstVisiblePos && position <= lastVisiblePos){
	                imageCallBack.imageLoad(imageView, (Bitmap) msg.obj);
	            }
	            }
	        };
	        
	        new Thread(){
	        public void run() {  
	        	synchronized(mLock){
	        		Bitmap bm = null;
	        		// The cache key is "." followed by the URL-encoded image URL, so slashes and
	        		// colons cannot split the path and the file name starts with a dot.
	        		String picLink = ".";
	        		StringBuffer buffer = new StringBuffer();
	        		buffer.append(picLink);
	        		buffer.append(Uri.encode(mGameInfo.getmImgUrl()));
	        		picLink = buffer.toString();
	        		bm = getImageFromLocal(picLink);
	        		if(bm == null) {
		        		String picUrl = mGameInfo.getmImgUrl();			
		        		bm = BitMapUtils.returnBitMap(picUrl);
		        		// Caching is skipped when Utils.isAvaiableSpace(1) reports no room; the
		        		// bitmap is still passed on.
		        		if(Utils.isAvaiableSpace(1)) {		        			
		        			saveImageToLocal(picLink,bm);  
		        	 }		
	        		}
	        		Message msg = handler.obtainMessage(0, bm);
	                handler.sendMessage(msg);      
	            }
	        }       
	        }.start();    
        
	}  	
   }
    
    /**
     * A package added marks the game 6 and deletes its downloaded APK, and a package removed marks
     * it 7. The data string has the form package:<name>, and substring(8) drops that prefix.
     */
    public class InstallBroadcaseReceiver extends BroadcastReceiver {
        
        public void onReceive(Context context, Intent intent) {
        	int uiStatus = 0;
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            	Utils.addInstallGame(context, intent);
            	uiStatus =  6;
            	String packageName = intent.getDataString().substring(8);
		    	String gnId = mFileService.getIdByPackageName(packageName);
		    	mDownloadMgr.deleteApk(gnId);
            }else if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
            	Utils.deleteInstallGame(context, intent);
            	uiStatus =  7;
            }
	    	String packageName = intent.getDataString().substring(8);		    	
		    	String gnId = mFileService.getIdByPackageName(packageName);		    	
		    	// Updates the stored row first so a later rebind shows the new state, then updates
		    	// the matching on-screen view, if any.
		    	for(int i = 0; i < mGameListData.size(); i++) {
		    		if(gnId != null&&gnId.equals(mGameListData.get(i).getGameinfo().getmGameId())) {
		    			mGameListData.get(i).setDownloadStatus(uiStatus);
		    			break;
		    			}
		    		}
		    	// getChildAt only covers the visible children, so indexes past them yield null and
		    	// fail the instanceof check.
		    	for (int i=0;i<mGamesListView.getCount();i++) {  
		    		if(mGamesListView.getChildAt(i) instanceof GameListItemView){
			    		GameListItemView view = (GameListItemView)mGamesListView.getChildAt(i);
			    		if(view != null && view.getGameId() != null) {
			    			if(view.getGameId().equals(gnId)) {
			    				int visiblePos= mGamesListView.getFirstVisiblePosition();  
				    			int offset= i-visiblePos;  
				    			if(offset>=0){  
				    				view.setStatusShow(uiStatus);
				    	}
				    			break;
			    		   }
			    		}
		    	}
		    }
        } 
     }
    
    /**
     * Handles download broadcasts by action string while the activity is resumed, and ignores them
     * until the first page is loaded.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if(mGameListData.isEmpty()) {
				return;
			} 
				String action = intent.getAction();
	    		if(action.equals("1")) {
	    			// Progress is size/total capped at 1 and turned into whole percent. For
	    			// example, size 512 and total 2048 give a rate of 0.25 and "25"; a total of 0
	    			// leaves the rate at 0.
	    			int size = intent.getExtras().getInt("size");
		    		String gnid = intent.getExtras().getString("gnid");
		    		int total = intent.getExtras().getInt("total");
		    		float rate = 0;
		    		if(total > 0) {
		    			rate = (float) size / total;
		    		}     
		    		if(rate >= 1) {
		    			rate = 1;
		    		}
		    		String precent = Integer.toString((int)( 100* rate));
		    		// A finished transfer is marked COMPLETE under mDownloadMgr.mWGnId, not under
		    		// the broadcast's gnid, and MainActivity's download counter is refreshed.
		    		if(size == total)  {
		    			String mWGnId = mDownloadMgr.mWGnId;
		    			Toast.makeText(getApplicationContext(),R.string.success,Toast.LENGTH_LONG).show();
		    			mFileService.changeStatusByGnid(mDownloadMgr.mWGnId,Status.COMPLETE);
		    			MainActivity.freshDownCount();
		    		}
		    		// The first progress broadcast after a pause is dropped and clears the flag,
		    		// so the row is not set back to status 2 right after being paused.
		    		if(!isPauseStatus) {
		    		for(int i = 0; i < mGameListData.size(); i++) {
			    		if(gnid != null&&gnid.equals(mGameListData.get(i).getGameinfo().getmGameId())) {
			    			mGameListData.get(i).setPercent(Integer.valueOf(precent));
			    			mGameListData.get(i).setDownloadStatus(2);
			    			break;
			    		    }
			    		}
		    		for (int i = 0;i<mGamesListView.getCount();i++) {  
		    			if(mGamesListView.getChildAt(i) instanceof GameListItemView){
			    			GameListItemView view = (GameListItemView)mGamesListView.getChildAt(i);
			    			if(view != null && view.getGameId() != null) {
			    				if(view.getGameId().equals(gnid)) {
			    					int visiblePos= mGamesListView.getFirstVisiblePosition();  
				    				int offset= i-visiblePos;  
				    				view.setStatusShow(precent,2);
				    				break;
				    			}
			    			}
		    			}
		    		}
		    		}else{
		    			isPauseStatus = false;
		    		}
	    		}else if(action.equals("-1")){
	    			// Actions "-1" and "3" both pause the current download and start the next
	    			// queued one; "3" also shows the no_enough_space toast.
	    			mFileService.changeStatusByGnid(mDownloadMgr.mWGnId,Status.PAUSE);
	    			mDownloadMgr.startNext();
	    		}else if(action.equals("2")) {
	    			if(mDownloadMgr.mIsShowToast) {
	    			Toast.makeText(getApplicationContext(),R.string.aleradySave,Toast.LENGTH_LONG).show();
	    			}
	    		}else if(action.equals("3")){
	    			mFileService.changeStatusByGnid(mDownloadMgr.mWGnId,Status.PAUSE);
	    			mDownloadMgr.startNext();
	    			Toast.makeText(getApplicationContext(),R.string.no_enough_space,Toast.LENGTH_LONG).show();
	    		}else if(action.equals("4")){
	    			Toast.makeText(getApplicationContext(),R.string.loadtip,Toast.LENGTH_LONG).show();
	    		}else if(action.equals("9")){
	    			// Only raises the manager's flag that lets a download thread start.
	    			mDownloadMgr.mIsThreadCanStart = true;	    		
		    	}else if(action.equals("10")) {
	    			// Maps the raw status through changeStatus and records a download statistic
	    			// when the row becomes 2. The visible view is redrawn only for COMPLETE or UI
	    			// status 1; other states reach the screen on the next rebind.
	    			int status = intent.getExtras().getInt("status");
	    			String gnid = intent.getExtras().getString("gnid");
	    			int uiStatus = changeStatus(status,gnid);
	    			if(uiStatus == 3) {
	    				isPauseStatus = true;
	    	}
		    		for(int i = 0; i < mGameListData.size(); i++) {
			    		if(gnid != null&&gnid.equals(mGameListData.get(i).getGameinfo().getmGameId())) {
			    			mGameListData.get(i).setDownloadStatus(uiStatus);
							if(uiStatus == 2) {
							mKeyBehaviorsStatistic.statistic(mCurTabName, gnid, "download", "0", mCurTabName, "");
			    				Log.i("mawei","DWONLOADING"+ mCurTabName);
			    	}
			    			break;
		    	}
       	}
					 if(status == Status.COMPLETE || uiStatus == 1) {
		    		for (int i = 0;i<mGamesListView.getCount();i++) {  
		    			if(mGamesListView.getChildAt(i) instanceof GameListItemView) {
			    			GameListItemView view = (GameListItemView)mGamesListView.getChildAt(i);
			    			if(view != null && view.getGameId() != null) {
			    				if(view.getGameId().equals(gnid)){
				    				int visiblePos= mGamesListView.getFirstVisiblePosition();  
				    				int offset= i-visiblePos;  
				    				if(offset>=0){    
				    					view.setStatusShow(uiStatus);
				    		}
				    				break;
		    	}
		    		}
		    	}
		    }
         }
					 MainActivity.freshDownCount();
	    	}
		}
	};  
	
    /**
     * Maps a stored Status code to the row's UI code: IDLE 0, WAITTING 1, DWONLOADING 2 and PAUSE
     * 3. COMPLETE becomes 6 if the app can be started, else 4 if the APK file is still present,
     * else 7. Unknown codes map to 0.
     */
    private int changeStatus(int status ,String gameId) {
    	int newStatus = 0;    		
    	if(status == Status.IDLE) {
    		newStatus = 0;
    	} else if (status == Status.DWONLOADING) {
    		newStatus = 2;
    	} else if(status == Status.WAITTING) {
    		newStatus = 1;
    	}else if(status == Status.PAUSE) {
    		newStatus = 3;
    	}else if(status == Status.COMPLETE) {
    		if(mDownloadMgr.canStartApp(gameId)) {
    			newStatus = 6;
    		}else {
    			// The file name runs from after the last "/" through ".apk", so "a/b/game.apk"
    			// gives "game.apk".
    			String downloadPath = mFileService.getDownloadLink(gameId);
                String subName = downloadPath.substring(downloadPath.lastIndexOf("/")
                        + 1, downloadPath.indexOf(".apk") + 4);
                boolean isExist = mFileService.isFileExit(subName);

                if(isExist) {
        			newStatus = 4;
        		}
        		else {
        			newStatus = 7;
        		}
    		}
    	}
    	return newStatus;
    }

	/**
	 * 12344 is the request code that onActivityResult looks for.
	 */
	protected final void makePayment(final PaymentRequest payment){
		startActivityForResult(payment.toIntent(this),12344);
	    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Billing status 2 logs the purchase as "1" and starts the download through the remembered
		// row's changeLoadStatus; any other status logs "0". A return with no data or without
		// RESULT_OK does nothing.
		if(requestCode==12344) {
		if(data!=null && resultCode == Activity.RESULT_OK) {
		PaymentResponse response = new PaymentResponse(data);
		switch(response.getBillingStatus()) {
        case 2:
			mDownloadStatistic.statistic(mListView.get(mGamePostion).getGameId(),mCurTabName, "list", "0", mListView.get(mGamePostion).getPrice(),"1");
			mListView.get(mGamePostion).changeLoadStatus();
			break;
        default:
			mDownloadStatistic.statistic(mListView.get(mGamePostion).getGameId(),mCurTabName, "list", "0", mListView.get(mGamePostion).getPrice(),"0");
			break;
			}
		  }    
		} else { 
			// Other request codes get the default handling.
			super.onActivityResult(requestCode, resultCode, data);
	  }
	}
	
}
