/*
 * Shows a paged list of featured games and lets the user open, download or buy each one. onCreate
 * sets mPage to 1 and starts mRunnable on a worker thread. The worker fetches one page through
 * FeaturedGameManager, wraps each game with its stored download status and percent, and posts the
 * page to mHandler. mHandler appends the page to mGameListData on the main thread, binds
 * GameListViewAdapter for the first page, and advances mPage. Scrolling onto the footer calls
 * toGetMoreInfo, which starts the same runnable for the next page. Two receivers keep row states
 * current from download and package broadcasts, and paid rows go through a PaymentRequest whose
 * outcome arrives in onActivityResult.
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
import com.obtatec.gamehall.common.inter.PageInterface;
import com.obtatec.gamehall.common.inter.PageInterfaceImpl;
import com.obtatec.gamehall.common.utils.BitMapUtils;
import com.obtatec.gamehall.common.utils.Constant;
import com.obtatec.gamehall.common.utils.GNDialogHelper;
import com.obtatec.gamehall.common.utils.GNReadPropertyFile;
import com.obtatec.gamehall.common.utils.Utils;
import com.obtatec.gamehall.logic.FeaturedGameManager;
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

public class FeaturedGameListActivity extends Activity {
    private FeaturedGameManager mFeaturedGameManager = null;
    private ImageView mImgBack;
    private FileService mFileService = null;
    private StatisticInterface mDownloadStatistic = null;
    private StatisticInterface mClickStatistic = null;
    private PageInterface mPageInterface = null;
    /**
     * Registered for both package-added and package-removed in onCreate and unregistered in
     * onDestroy, so install state is tracked for the activity's whole life, not only while it is
     * visible.
     */
    private BroadcastReceiver mInstallReceiver = new InstallBroadcaseReceiver();

    /**
     * Codes mRunnable sends to mHandler; only the COMPLETE code changes the list, while the other
     * two only clear the loading flag and refresh the title.
     */
    private static final int MSG_UPDATE_GAMELIST_INFO_COMPLETE = 0;
    private static final int MSG_UPDATE_GAMELIST_INFO_NO_DATA  = 1;
    private static final int MSG_UPDATE_GAMELIST_INFO_ERROR    = 2;

    private ListView mGamesListView     = null;
    /**
     * Set true by toGetMoreInfo before a fetch starts and cleared both in mRunnable's finally
     * block and in mHandler; while true, the scroll listener starts no second fetch.
     */
    private boolean isLoading           = false;
    /**
     * Backing list of the adapter; pages are appended only on the main thread by mHandler, and the
     * receivers find rows in it by game id.
     */
    private List<FeaturedGameListEntity> mGameListData = new ArrayList<FeaturedGameListEntity>();
    /**
     * Number of the next page to request: 1 after onCreate and incremented only after a page
     * arrives, so mHandler uses the value 1 to recognise the first page and a failed page is
     * requested again on the next scroll.
     */
    private int mPage                   = 0;
    /**
     * True only when the manager's sHasnext string equals "true" after the last fetch;
     * toGetMoreInfo stops paging when it is false.
     */
    private boolean isHasNext           = false;
    private GameListViewAdapter mGameListViewAdapter = null;
    private DownloadInfoManager mDownloadMgr = null; 
    /**
     * Set when a status broadcast maps to row code 3 (pause); the next progress broadcast then
     * leaves the rows alone and clears the flag, so a progress message that was already on its way
     * does not switch a paused row back to downloading.
     */
    boolean isPauseStatus = false;
    /**
     * First visible position plus the visible count, kept by onScroll. Because the footer is an
     * extra item, the value reaches the adapter count only when the footer is on screen: with 10
     * games, first visible 5 and 6 views visible, 11 >= 10 triggers loading.
     */
    private int mLastVisibleIndex;
    private ProgressBar mProgressBar;
    private TextView mLoadText;
    private View mMoreView;
    private Context mContext;
    private ProgressDialog mProgressDialog = null;
    private String mGameListId;
    /**
     * Every background thread here (page fetches and image loads) holds this lock for its whole
     * body, so at most one of them runs at a time.
     */
    Object mLock = new Object(); 
    /**
     * Counts load-more requests since the last onPause, where it is reported under mCurTabName and
     * reset to 0.
     */
    private int mGetMoreGamesStatisticNum = 0;
    private String mCurTabName  ;
      KeyBehaviorsStatistic mKeyBehaviorsStatistic;
     /**
      * First visible position recorded whenever scrolling stops; onResume restores it after
      * freshGameList has rebound the adapter.
      */
     private int mCurPostion;
     /**
      * Row index of the game whose payment is in progress, read back in onActivityResult.
      */
     private  int mGamePostion;
    /**
     * The order matters: services and receivers first, then the list with its footer, the loading
     * dialog and the first fetch. The adapter is built after the thread starts, but mHandler runs
     * on the main thread, so it only reads the adapter after onCreate has returned.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.featuredgame);
        mDownloadMgr = DownloadInfoManager.getInstance(this);
        mFileService  = FileService.getInstance(this);
        mPageInterface = new PageInterfaceImpl(this);
        mFeaturedGameManager = FeaturedGameManager.getInstance(this);
        mClickStatistic = StatisticFactory.getInstance(this, ModuleClickStatistic.sName);
        mDownloadStatistic = StatisticFactory.getInstance(this, DownloadStatistic.sName);
        mGetMoreGamesStatistic = new GetMoreGamesStatistic(this);
        mKeyBehaviorsStatistic = new KeyBehaviorsStatistic(this);
        MpUtils.enablePaymentBroadcast(this, "com.obtatec.gamehall.PAYMENT_BROADCAST_PERMISSION");
        
        // Package broadcasts carry a package: URI, so the filters need this data scheme or they
        // would match nothing.
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED); 
        iFilter.addDataScheme("package");
        IntentFilter iFilter_Remove = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED); 
        iFilter_Remove.addDataScheme("package");
        registerReceiver(mInstallReceiver, iFilter); 
        registerReceiver(mInstallReceiver, iFilter_Remove); 
        
        mGamesListView = (ListView)findViewById(R.id.listview);
        mMoreView = getLayoutInflater().inflate(R.layout.moredata, null);
        mProgressBar = (ProgressBar)mMoreView.findViewById(R.id.pg);
        mLoadText = (TextView)mMoreView.findViewById(R.id.no_game);
        
        // The footer holds the paging spinner and the "no more games" text; it is added before any
        // setAdapter call, which older Android versions require.
        mGamesListView.addFooterView(mMoreView); 
        mGamesListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                 // Remembers where the user stopped so onResume can return there.
                 if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                     mCurPostion = mGamesListView.getFirstVisiblePosition();
                 }
                // Loads the next page only when scrolling has stopped with the footer in view and
                // no fetch is already running.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE &&
                        mLastVisibleIndex >= mGameListViewAdapter.getCount() && !isLoading) {
                    toGetMoreInfo();
                }
            }
            
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                mLastVisibleIndex = firstVisibleItem + visibleItemCount;
            }
        });
        mImgBack = (ImageView) findViewById(R.id.img_subject_back);
        mImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
         // The dialog stays up until the first page is bound in mHandler; if no page arrives it
         // remains until the user cancels it, and cancelling closes the activity.
         mProgressDialog = ProgressDialog.show(FeaturedGameListActivity.this, null,getString(R.string.Loading),true, false);
         mProgressDialog.setCancelable(true);
         mProgressDialog.setCanceledOnTouchOutside(false);
         mProgressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface arg0) {
                finish();
                
            }
        });
        // The first fetch always asks for page 1; later fetches use whatever mHandler has advanced
        // mPage to.
        mPage = 1;
        new Thread(mRunnable).start();
        mGameListViewAdapter = new GameListViewAdapter(this);
    }

    /**
     * Before the activity goes away, releases every cached row bitmap held by the game entities
     * and clears the reference, so nothing reuses a recycled bitmap.
     */
    public void onDestroy() {
        if(mInstallReceiver != null)
        {
            unregisterReceiver(mInstallReceiver);
        }
        
        if (mGameListData.size() != 0) {
            for (int i = 0; i < mGameListData.size(); i ++) {
                if (mGameListData.get(i).getGameinfo().getmImg() != null) {
                    if (!mGameListData.get(i).getGameinfo().getmImg().isRecycled()) {
                    mGameListData.get(i).getGameinfo().getmImg().recycle();
                    mGameListData.get(i).getGameinfo().setmImg(null);
                    System.gc();
                    }
                }
            }
        }
        super.onDestroy();
    }
    GetMoreGamesStatistic mGetMoreGamesStatistic = null;
    private GameListItemView gameListItemView = null;
    /**
     * mReceiver is registered in onResume and unregistered here, so download broadcasts update
     * this screen only while it is in the foreground; the load-more count is reported once per
     * pause and then reset.
     */
    public void onPause() {
        unregisterReceiver(mReceiver);
        if (mGetMoreGamesStatisticNum != 0) {
            String number = Integer.toString(mGetMoreGamesStatisticNum) ; 
            mGetMoreGamesStatistic.statistic(mCurTabName, number);
            Log.i("mawei","mGetMoreGamesStatisticNum"+mCurTabName+ mGetMoreGamesStatisticNum);
            mGetMoreGamesStatisticNum = 0;
        }
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Registers for the download action strings handled in mReceiver and requires the payment
     * permission of their senders. freshGameList then picks up changes made while paused, and the
     * saved scroll position is restored after the adapter is reset.
     */
    public void onResume() {
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("1");
        iFilter.addAction("-1");
        iFilter.addAction("9");
        iFilter.addAction("4");
        iFilter.addAction("3");
        iFilter.addAction("10");
        iFilter.addAction("2");
        iFilter.addAction("12");
        iFilter.addAction("14");
        registerReceiver(mReceiver, iFilter, Manifest.permission.PAYMENT_BROADCAST_PERMISSION, null);

        freshGameList();
        mGamesListView.setSelection(mCurPostion);
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /**
     * Re-reads every row's download status and percent from FileService, because broadcasts sent
     * while paused were not received. An empty list returns early, so on the first resume the
     * adapter is bound by mHandler and not here. A row with no stored status goes back to code 0,
     * and setAdapter rebuilds all visible rows.
     */
    private void freshGameList() {
        if (mGameListData == null || mGameListData.isEmpty()) {
            return;
        }

        for (int i = 0; i < mGameListData.size(); ++i) {
            GameInfoEntity gameInfo = mGameListData.get(i).getGameinfo();
            if (gameInfo.getmGameId() != null) {
                String status = mFileService.getDownloadStatus(gameInfo.getmGameId());
                if (status != null && !status.isEmpty()) {
                    // The stored status is a numeric string; changeStatus turns it into the row
                    // code used by GameListItemView.
                    int uiStatus = changeStatus(Integer.parseInt(status), gameInfo.getmGameId());
                    mGameListData.get(i).setDownloadStatus(uiStatus);
                }
                else {
                    mGameListData.get(i).setDownloadStatus(0);
                }
                mGameListData.get(i).setPercent(mFileService.getPercent(gameInfo.getmGameId()));
            }
        }
        mGamesListView.setAdapter(mGameListViewAdapter);
    }
    
    /**
     * Handles the download service's broadcasts, told apart by their action strings. Nothing is
     * done until the first page is in mGameListData, since updates are applied by matching game
     * ids in that list.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (mGameListData.isEmpty()) {
                return;
            }
            
            String action = intent.getAction();
            // Progress update. Percent is size/total clamped to 1 and truncated: size 3000 of
            // total 4000 gives 0.75 and so 75; a total of 0 gives 0.
            if (action.equals("1")) {
                int size = intent.getExtras().getInt("size");
                String gnid = intent.getExtras().getString("gnid");
                int total = intent.getExtras().getInt("total");
                float temp = 0;
                if (total > 0) {
                    temp = (float)size / total;
                }
                if (temp >= 1) {
                    temp = 1;
                }
                int precent = (int)(temp * 100);
                String s = Integer.toString(precent);
                // When the whole file has arrived, the game marked COMPLETE is the download
                // manager's current id (mWGnId), not the gnid extra of this intent, and the main
                // screen's download count is refreshed.
                if (size == total) {
                    String mWGnId = mDownloadMgr.mWGnId;
                    Toast.makeText(getApplicationContext(), R.string.success,
                            Toast.LENGTH_LONG).show();
                    mFileService.changeStatusByGnid(mDownloadMgr.mWGnId,
                            Status.COMPLETE);
                    MainActivity.freshDownCount();
                }

                if (!isPauseStatus) {
                    // Updates the data model first, so rows built later by getView show the new
                    // percent and the downloading code 2.
                    for (int i = 0; i < mGameListData.size(); i ++) {
                        if (gnid != null && gnid.equals(mGameListData.get(i).getGameinfo().getmGameId())) {
                            mGameListData.get(i).setPercent(Integer.valueOf(s));
                            mGameListData.get(i).setDownloadStatus(2);

                            break;
                        }
                    }
                    int firstVisPos;
                    int visible;
                    // getChildAt only returns the views on screen and gives null past them; null
                    // and the footer both fail the instanceof test and are skipped, so only the
                    // on-screen row for this game is redrawn.
                    for (int i = 0; i < mGamesListView.getCount(); i ++) {
                     
                            if(!(mGamesListView.getChildAt(i) instanceof GameListItemView))
                              continue;

                            gameListItemView =(GameListItemView)mGamesListView.getChildAt(i);
                            if (gameListItemView != null && gameListItemView.getGameId() != null
                                 && gameListItemView.getGameId().equals(gnid)) {
                                firstVisPos = mGamesListView.getFirstVisiblePosition();
                                visible = i - firstVisPos;
                                gameListItemView.setStatusShow(s, 2);
                                break;
                            }
                    }
                }
                else
                {
                   
                    isPauseStatus = false;
                }
            } else if (action.equals("-1")) {
                // Marks the current download paused and lets the manager move on to the next
                // queued one.
                mFileService.changeStatusByGnid(mDownloadMgr.mWGnId, Status.PAUSE);
                mDownloadMgr.startNext();
            } else if (action.equals("2")) {
                // The toast appears only when the download manager's mIsShowToast flag is set.
                if (mDownloadMgr.mIsShowToast) {
                    Toast.makeText(getApplicationContext(), R.string.aleradySave, Toast.LENGTH_LONG).show();
                }
            } else if (action.equals("3")) {
                // Same as the -1 branch (pause current, start next), followed by a no-space toast.
                mFileService.changeStatusByGnid(mDownloadMgr.mWGnId, Status.PAUSE);
                mDownloadMgr.startNext();
                Toast.makeText(getApplicationContext(), R.string.no_enough_space, Toast.LENGTH_LONG).show();
            } else if (action.equals("4")) {
                Toast.makeText(getApplicationContext(), R.string.loadtip, Toast.LENGTH_LONG).show();
            } else if (action.equals("9")) {
                    // Only sets the manager's flag; no row changes.
                    mDownloadMgr.mIsThreadCanStart = true;
            } else if (action.equals("12")) {
             
            } else if (action.equals("14")) {
              
            } else if (action.equals("10")) {
                // Status change for one game. The status is mapped to a row code and stored in the
                // model; a switch to downloading also records a key-behaviour event. Visible rows
                // are redrawn here only for COMPLETE or waiting (code 1); other codes appear the
                // next time getView or freshGameList runs.
                int status = intent.getExtras().getInt("status");
                String gnid = intent.getExtras().getString("gnid");
                int uiStatus = changeStatus(status, gnid);
                if (uiStatus == 3) {
                    isPauseStatus = true;
                }

                for (int i = 0; i < mGameListData.size(); i ++) {
                    if (gnid != null && gnid.equals(mGameListData.get(i).getGameinfo().getmGameId())) {
                        mGameListData.get(i).setDownloadStatus(uiStatus);
                        if (uiStatus == 2) {
                            mKeyBehaviorsStatistic.statistic(mCurTabName, gnid, "download", "0", mCurTabName, "");
                            Log.i("mawei","DWONLOADING"+ mCurTabName);
                        }
                        break;
                    }
                }
                Log.i("mawei","mGameListViewAdapter!!!!!!  uiStatus="+uiStatus);
                if (status == Status.COMPLETE || uiStatus == 1)  {
                    for (int i = 0; i < mGamesListView.getCount(); i ++) {
                        if(!(mGamesListView.getChildAt(i) instanceof GameListItemView))
                        continue;

                        gameListItemView =(GameListItemView)mGamesListView.getChildAt(i);
                        if (gameListItemView != null && gameListItemView.getGameId() != null 
                            && gameListItemView.getGameId().equals(gnid)) {
                            int firstVisPos = mGamesListView.getFirstVisiblePosition();
                            int visible = i - firstVisPos;
                            if (visible >= 0) {
                                gameListItemView.setStatusShow(uiStatus);
                            }
                            break;
                        }
                    }
                }
                MainActivity.freshDownCount();
            }
        }    
    }; 

    /**
     * Worker body for one page fetch. It holds mLock while it calls the manager and then reads the
     * manager's mFeaturedGameList and sHasnext fields, so those results belong to this request. A
     * null list sends NO_DATA and any exception sends ERROR; isLoading is cleared whatever
     * happens.
     */
    Runnable mRunnable = new Runnable() {  
        public void run() {  
            try {
                synchronized(mLock) {
                    String gamelistId = getGameListid();
                    mFeaturedGameManager.getSujectInfo(gamelistId ,mPage);
                    List<GameInfoEntity> mGameList = mFeaturedGameManager.mFeaturedGameList;
                   
                    if (mGameList != null) {
                        if ("true".equals(mFeaturedGameManager.sHasnext)) {
                            isHasNext = true;
                        } else {
                            isHasNext = false;
                        }
                        // The page is built here and added to mGameListData by mHandler on the main
                        // thread, where the list view reads it.
                        List<FeaturedGameListEntity> pageData = new ArrayList<FeaturedGameListEntity>();
                        for (GameInfoEntity e : mGameList) {
                            FeaturedGameListEntity en = new FeaturedGameListEntity();
                            en.setGameinfo(e);

                            if (e.getmGameId() != null) {
                                String status = mFileService.getDownloadStatus(e.getmGameId());
                                if (status != null && !status.isEmpty()) {
                                    // A non-numeric stored status makes parseInt throw, which
                                    // aborts the whole page and ends in the ERROR message.
                                    int uiStatus = changeStatus(Integer.parseInt(status), e.getmGameId());
                                    en.setDownloadStatus(uiStatus);
                                }
                                en.setPercent(mFileService.getPercent(e.getmGameId()));
                            }
                            pageData.add(en);
                        }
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
            } finally {
                isLoading = false;
            }
        }
    };  
    
    /**
     * Runs on the main thread. Every message refreshes the title and statistics, but only COMPLETE
     * appends rows: page 1 hides the footer spinner and binds the adapter, later pages just notify
     * it. mPage is advanced only here, after a page has been added.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            Thread th = Thread.currentThread();
            if (!th.isInterrupted()) {
                isLoading = false;
                getsubjecttitle();
                if (msg.what == MSG_UPDATE_GAMELIST_INFO_COMPLETE) {
                    mGameListData.addAll((List<FeaturedGameListEntity>) msg.obj);
                    if (mPage != 1) {
                        mGameListViewAdapter.notifyDataSetChanged();
                    } else {
                        mProgressBar.setVisibility(View.GONE);
                        mGamesListView.setAdapter(mGameListViewAdapter);
                    }
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    mPage ++;
                } else if (msg.what == MSG_UPDATE_GAMELIST_INFO_NO_DATA) {
                } else if (msg.what == MSG_UPDATE_GAMELIST_INFO_ERROR) {
                }
            }
            super.handleMessage(msg);
        }
    };
    
    
    /**
     * Reads the "mId" extra on every call; without extras it returns the last stored value, which
     * is null if none was ever read.
     */
    public String getGameListid() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mGameListId = bundle.getString("mId");
        }
        return mGameListId;
    }
    
    /**
     * Sets the header text from the manager's title only when the last fetch returned games,
     * records a module-click statistic, and stores the title in mCurTabName. Rows and statistics
     * use that name as the tab name. It runs for every handler message, so the statistic is
     * recorded once per page.
     */
    public void getsubjecttitle() {
        TextView mTextview =(TextView)findViewById(R.id.app_text);
        if (mFeaturedGameManager.mFeaturedGameList.size() != 0) {
            mTextview.setText(mFeaturedGameManager.mtitle);
        }
        mImgBack.setVisibility(View.VISIBLE);
        mClickStatistic.statistic("", mFeaturedGameManager.mtitle, "default", "", "");
        mCurTabName = mFeaturedGameManager.mtitle;
    }
    
    /**
     * With no further page it hides the spinner and shows the "no more games" text only when at
     * least 7 rows are listed. Otherwise it marks loading, counts the request and starts
     * mRunnable, which fetches page mPage.
     */
    public void toGetMoreInfo() {
        if (!isHasNext) {
            mProgressBar.setVisibility(View.GONE);
            if (mGameListData.size() >= 7) {
                mLoadText.setVisibility(View.VISIBLE);
            }
        } else {
            isLoading = true;
            mProgressBar.setVisibility(View.VISIBLE);
            mGetMoreGamesStatisticNum++;
            new Thread(mRunnable).start();
        }
    }
    
    /**
     * Reads mGameListData directly, so any change to that list must be followed by
     * notifyDataSetChanged or setAdapter on the main thread.
     */
    public class GameListViewAdapter extends BaseAdapter {
        private Context context;
        private ListView listView; 
        public GameListViewAdapter(Context ct) {
            context = ct;
        }
        public void setListView(ListView lv) {
            listView = lv;
        }
        public int getCount() {
            return mGameListData.size();
        }
        
        public Object getItem(int position) {
            return mGameListData.get(position);
        }
        
        public long getItemId(int position) {
            return position;
        }
        
        /**
         * Reuses the recycled row view when one is given. The row's price id, app id, package and
         * position are copied into finals for the click listener below. Each view handed out is
         * also appended to mListView, which the button listener and onActivityResult read by
         * index.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
         
            GameListItemView listitem;
              
            if (convertView == null) {
                listitem= new GameListItemView(context);
            } else {
                listitem = (GameListItemView) convertView;
            }
            final String priceId = mGameListData.get(position).getGameinfo().getmPriceId();
            final String appId = Utils.getAppId(context, priceId);
            final String  productName = mGameListData.get(position).getGameinfo().getmPackage();
            final int listPostion = position;
            final GameListItemView list = listitem;
            mListView.add(listitem);
            listitem.setPrice(Utils.getGamePrice(context, priceId));
            listitem.setBackgroundResource(R.layout.listview_bg_style);
            
            // A row with no bitmap in its entity shows the default image and starts an async load.
            // That loader does not store the result in the entity, so later getView calls for the
            // row load again, from the disk cache after the first download.
            if(mGameListData.get(position).getGameinfo().getmImg() == null)
            {
                listitem.getImg().setImageResource(R.drawable.default3);
                String url = mGameListData.get(position).getGameinfo().getmImgUrl();
                AsyncBitmapLoader asyncImageLoader = new AsyncBitmapLoader();         
                asyncImageLoader.loadBitmap(position, listitem.getImg(), mGameListData.get(position).getGameinfo(), new ImageCallBack() {  
                    public void imageLoad(ImageView imageView, Bitmap bitmap) {  
                        if(bitmap!=null){  
                            imageView.setImageBitmap(bitmap);  
                        }else{  
                            imageView.setImageResource(R.drawable.default3);  
                        }   
                    }  
                });    
            }
            else
            {
                listitem.getImg().setImageBitmap(mGameListData.get(position).getGameinfo().getmImg());
            }
            listitem.getName().setText(mGameListData.get(position).getGameinfo().getmName());
            listitem.getResume().setText(mGameListData.get(position).getGameinfo().getmResume());
            listitem.getSize().setText(mGameListData.get(position).getGameinfo().getmSize());
            listitem.getButton().setText("");
            listitem.getDownload().setText(mGameListData.get(position).getGameinfo().getDownloads());
            listitem.setRating(mGameListData.get(position).getGameinfo().getAvgscore());
            listitem.setGameId(mGameListData.get(position).getGameinfo().getmGameId());
            listitem.setTabName(mCurTabName);
            listitem.setIsjump(mGameListData.get(position).getGameinfo().getmIsJump());
            listitem.setPackageName(mGameListData.get(position).getGameinfo().getmPackage());
            // Shows the stored percent together with the row code produced by changeStatus or by
            // the receivers.
            listitem.setStatusShow(String.valueOf(mGameListData.get(position).getPercent()), mGameListData.get(position).getDownloadStatus());
            

            // The list-wide item click listener is set again on every getView call; each one does
            // the same thing. Clicks on the footer are ignored by the instanceof check.
            mGamesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                 @Override
                 public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    if (!(arg1 instanceof GameListItemView)) {
                        return;
                    }
                    String gnId = mGameListData.get(position).getGameinfo().getmGameId();
                    String price = mGameListData.get(position).getGameinfo().getmPriceId();
                    String free =   Utils.getGamePrice(context, mGameListData.get(position).getGameinfo().getmPriceId());
                    if (Utils.checkNetworkState(FeaturedGameListActivity.this)) {
                        String appChannel = StatisticUtils.getAppChannel();
                        // The Play Store details page opens only for entities flagged to jump,
                        // when the store app is installed and the app channel is one of the three
                        // listed; every other click opens the detail page.
                        if (mGameListData.get(position).getGameinfo().getmIsJump() && Utils.checkApkExist(context, "com.android.vending")
                                && ("googleplay".equals(appChannel) || "nqsecurity".equals(appChannel) || "nqbrowser".equals(appChannel))) {
                            String pkg= "com.android.vending";
                            String cls = "com.google.android.finsky.activities.MainActivity";
                            ComponentName cn = new ComponentName(pkg, cls);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=" + mGameListData.get(position).getGameinfo().getmPackage()));
                            intent.setComponent(cn);
                            context.startActivity(intent);

                            mDownloadStatistic.statistic(gnId, mCurTabName, "list",
                            "0", "free", "default");
                        } else {
                            showDetailPage(gnId, mCurTabName);
                        }

                        // A paid price id is reported as paid, with "no support" when getGamePrice
                        // returns the label "Free" for it; null, empty or "free" ids are reported
                        // as free.
                        if (!"free".equals(price) && !"".equals(price) && price!=null) {
                            if ("Free".equals(free)) {
                                mClickStatistic.statistic(gnId, mFeaturedGameManager.mtitle, "list", "1", "no support");
                            } else {
                                mClickStatistic.statistic(gnId, mFeaturedGameManager.mtitle, "list", "1", free);
                            }

                        } else {
                            mClickStatistic.statistic(gnId, mFeaturedGameManager.mtitle, "list", "0", "0");
                        }

                    } else {
                        GNDialogHelper.showSetNetDialog(FeaturedGameListActivity.this);
                    }
                }
            });
            // Decides what the row button does from the row view's curStatus and the price id: an
            // idle paid game (curStatus 0) starts a payment, a free game goes straight to
            // changeLoadStatus, and other states are covered below.
            listitem.getButton().setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    final String gnId = mGameListData.get(listPostion).getGameinfo().getmGameId();
                    final String free =   Utils.getGamePrice(context, priceId);
                    if (mListView.get(listPostion).curStatus == 0
                            && !"free".equals(priceId) && !"".equals(priceId) && priceId!=null) {
                        if ("Free".equals(free)) {
                            mClickStatistic.statistic(gnId, mCurTabName, "list", "1", "no support");
                        } else {
                            mClickStatistic.statistic(gnId, mCurTabName, "list", "1", free);
                        }
                        // Remembered so onActivityResult knows which row to resume once the
                        // payment screen returns.
                        mGamePostion = listPostion;
                        PaymentRequest.PaymentRequestBuilder builder = new PaymentRequest.PaymentRequestBuilder();
                        builder.setService(priceId, appId);
                        builder.setDisplayString(getString(R.string.app_name));
                        builder.setProductName(productName);
                        builder.setConsumable(false);
                        builder.setIcon(R.drawable.ic_launcher);
                        final PaymentRequest pr = builder.build();
                        makePayment(pr);
                    } else if ("free".equals(priceId)) {
                        list.changeLoadStatus();
                        mClickStatistic.statistic(gnId, mCurTabName, "list", "0", "0");
                    } else if (mListView.get(listPostion).curStatus != 0
                            && mListView.get(listPostion).curStatus != 7) {
                        // A paid game already waiting, downloading, paused, downloaded or
                        // installed goes on as a free one does (wait, pause, continue, install,
                        // launch).
                        list.changeLoadStatus();
                    } else {
                        // Reached for an idle row whose price id is null or empty, and for a paid
                        // row in state 7.
                        Toast.makeText(context,  
                                R.string.ChangePassFailed, Toast.LENGTH_LONG).show();
                    }
                }
            });

            return listitem;
        }
    }
    
    /**
     * Applies install and uninstall events to the matching row. An install records the game,
     * deletes its downloaded apk and uses code 6; a removal records the uninstall and uses code 7.
     * Both are the same codes changeStatus gives, so redrawn rows agree with rows built later.
     */
    public class InstallBroadcaseReceiver extends BroadcastReceiver  
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            int uiStatus = 0;
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED))
            {
                Utils.addInstallGame(context, intent);
                uiStatus = 6;
                // getDataString is "package:" followed by the package name; dropping the first 8
                // characters leaves the name.
                String packge = intent.getDataString().substring(8);
                String gnId = mFileService.getIdByPackageName(packge);
                mDownloadMgr.deleteApk(gnId);
            }
            else if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED))
            {
                Utils.deleteInstallGame(context, intent);
                uiStatus = 7;
            }
            
            // The package name is mapped back to a game id through FileService; a package this
            // service does not know gives a null id, and then no row changes.
            String packge = intent.getDataString().substring(8);
            String gnId = mFileService.getIdByPackageName(packge);
            
            for (int i = 0; i < mGameListData.size(); i ++) {
                if (gnId != null && gnId.equals(mGameListData.get(i).getGameinfo().getmGameId())) {
                    mGameListData.get(i).setDownloadStatus(uiStatus);
                    break;
                }
            }
            
            int firstVisPos;
            int visible;
            // Same on-screen-only scan as in mReceiver: off-screen rows take the new code from the
            // model when they are next built.
            for (int i = 0; i < mGamesListView.getCount(); i ++) {
                if(!(mGamesListView.getChildAt(i) instanceof GameListItemView))
                continue;
                
                gameListItemView =(GameListItemView)mGamesListView.getChildAt(i);
                if (gameListItemView != null && gameListItemView.getGameId() != null 
                    && gameListItemView.getGameId().equals(gnId)) {
                    firstVisPos = mGamesListView.getFirstVisiblePosition();
                    visible = i - firstVisPos;
                    if (visible >= 0) {
                        gameListItemView.setStatusShow(uiStatus);
                    }
                    break;
                }
            }
        }  
    }
    
    /**
     * Without a network it shows the settings dialog instead of opening DetailAssessActivity; the
     * id and tab name are passed as the "gnid" and "type" extras.
     */
    public void showDetailPage(String id, String type) {
        if (!Utils.checkNetworkState(this)) {
            GNDialogHelper.showSetNetDialog(this);
        } else {
            Intent intent = new Intent();
            intent.putExtra("gnid", id);
            intent.putExtra("type", type);
            intent.setClass(FeaturedGameListActivity.this, DetailAssessActivity.class);
            startActivity(intent);
        }
    }
    
    /**
     * Maps a FileService download status to the row code used by GameListItemView: downloading 2,
     * waiting 1, paused 3, and for COMPLETE either 6 when the app can be started, 4 when the apk
     * file is still on disk, or 7 when it is not. Any other status gives 0.
     */
    private int changeStatus(int status, String gameId) {
        int newStatus = 0;
        switch(status) {
            case Status.DWONLOADING : 
                newStatus = 2;
                break;
            case Status.WAITTING :
                newStatus = 1;
                break;
            case Status.PAUSE :
                newStatus = 3;
                break;
            case Status.COMPLETE:
                if (mDownloadMgr.canStartApp(gameId)) {
                    newStatus = 6;
                } else {
                    String link = mFileService.getDownloadLink(gameId);
                    // The apk name runs from just after the last slash to the end of ".apk": a
                    // link ending in /dl/abc.apk gives abc.apk.
                    String apkName = link.substring(link.lastIndexOf("/") + 1, link.indexOf(".apk") + 4);
                    boolean isExist = mFileService.isFileExit(apkName);
                    if (isExist) {
                        newStatus = 4;
                    } else {
                        newStatus = 7;
                    }
                }
                break;
        }
        
        return newStatus;
    }
    
    /**
     * Loads row images on a background thread and keeps a PNG copy on external storage under
     * GameZone/.imageCache. A new loader is made for each getView call, and mGameInfo holds the
     * entity of the latest loadBitmap call.
     */
    public class AsyncBitmapLoader {  
      
        private GameInfoEntity mGameInfo = null;
        /**
         * Creates the file if needed and writes the bitmap as PNG, where the quality of 100 has no
         * effect because PNG is lossless; any I/O error is only printed, leaving a partial or
         * empty file.
         */
        private void saveImageToLocal(String key, Bitmap bm) {
            FileOutputStream fos = null;
            File bitmapFile = new File(getLocalImageFilePath(key));
            if (!bitmapFile.exists()) {
                try {
                    bitmapFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                fos = new FileOutputStream(bitmapFile);
                if (bm != null) {
                    bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Returns null when the file is missing or cannot be decoded, which makes the caller
         * download the image.
         */
        private Bitmap getImageFromLocal(String key) {
            Bitmap bm = null;
            String picUrl = getLocalImageFilePath(key);
            if (isImageFileExit(picUrl)) {
                try {
                    bm = BitmapFactory.decodeFile(picUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return bm;
        }

        private Boolean isImageFileExit(String Url) {
            Boolean isExit = false;
            File dir = new File(Url);
            if (!dir.exists()) {
                isExit = false;
            } else {
                isExit = true;
            }
            return isExit;
        }
        
        /**
         * Creates both the download folder named in the property file and the image cache folder
         * on every call, then builds the file name. With a key of "." plus the encoded URL, the
         * name becomes two dots, the encoded URL and "_FeatruedGamelist.png"; Uri.encode escapes
         * slashes and colons, so the whole URL fits in one file name.
         */
        private String getLocalImageFilePath(String key) {
            String filePath = Environment.getExternalStorageDirectory().getPath()
                    + "/" + GNReadPropertyFile.getPropertyDecodeValue("download.game.folder") + "/";
            String path = Environment.getExternalStorageDirectory().getPath()
                    + "/" + "GameZone/.imageCache/";
            File dir = new File(filePath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File dirImage = new File(path);
            if (!dirImage.exists()) {
                dirImage.mkdirs();
            }
            path = path + "." + key + "_FeatruedGamelist.png";
            return path;
        }  
      
        /**
         * Always downloads, stores the bitmap in the entity so later getView calls use it
         * directly, and hands it to the callback on the thread that created the handler.
         */
        public void loadBitmap(final ImageView imageView, final GameInfoEntity gameInfo,  
                final ImageCallBack imageCallBack) { 
              mGameInfo = gameInfo; 
            final Handler handler = new Handler() {  
                public void handleMessage(Message message) {  
                    imageCallBack.imageLoad(imageView, (Bitmap) message.obj);  
                }  
      
            };  
            new Thread() {  
                public void run() {  
                    synchronized (mLock) { 
                        String path = mGameInfo.getmImgUrl();
                        Bitmap bitmap = BitMapUtils.returnBitMap(path);
                        mGameInfo.setmImg(bitmap);
                        Message msg = handler.obtainMessage(0,bitmap);  
                        handler.sendMessage(msg);
                    }
                }  
            }.start();   
        }
        /**
         * When the result arrives, the bitmap is passed on only if the row's position is still
         * between the first and last visible positions. Otherwise the callback gets null and shows
         * the default image, because a recycled view may now belong to another game.
         */
        public void loadBitmap(final int position, final ImageView imageView, final GameInfoEntity gameInfo,  
                final ImageCallBack imageCallBack) { 
              mGameInfo = gameInfo; 
            final Handler handler = new Handler() {  
                public void handleMessage(Message message) {  
                    int visiblePosition = mGamesListView.getFirstVisiblePosition();
                    int lastVisiblePosition = mGamesListView.getLastVisiblePosition(); 
                    if (position >= visiblePosition && position <= lastVisiblePosition) {
                        imageCallBack.imageLoad(imageView, (Bitmap) message.obj);  
                    } else {
                        imageCallBack.imageLoad(imageView, null);  
                    }
                }  
      
            };  
            new Thread() {  
                public void run() {  
                    synchronized (mLock) { 
                        // The cache key is "." followed by the URL-encoded image URL, so each
                        // distinct URL gets its own file.
                        String localImageName = ".";
                        StringBuffer stringBuffer = new StringBuffer();
                        stringBuffer.append(localImageName);
                        stringBuffer.append(Uri.encode(mGameInfo.getmImgUrl()));
                        localImageName = stringBuffer.toString();
                        Bitmap bitmap = getImageFromLocal(localImageName);
                        if (bitmap == null) {
                            String path = mGameInfo.getmImgUrl();
                            bitmap = BitMapUtils.returnBitMap(path);
                            // The copy is saved only when the download succeeded and
                            // Utils.isAvaiableSpace(1) reports room.
                            if (Utils.isAvaiableSpace(1) && bitmap != null) {
                                saveImageToLocal(localImageName, bitmap);
                            }
                        }
                        
                        Message msg = handler.obtainMessage(0,bitmap);  
                        handler.sendMessage(msg);
                    }
                }  
            }.start();   
        }
        
    }
    
    /**
     * Called on the thread that created the loader's handler (the main thread when used from
     * getView); a null bitmap means the default image should be shown.
     */
    public interface ImageCallBack {  
        public void imageLoad(ImageView imageView, Bitmap bitmap);  
    } 
    /**charge window*/
       private static final int KEYBACK_GO_PAY_SUCCESS = 12345;
       protected final void makePayment(PaymentRequest payment) {
           // package the payment request in the intent
           startActivityForResult(payment.toIntent(this), KEYBACK_GO_PAY_SUCCESS);
       }
   
       /**
        * Handles only results with this request code and a non-null OK intent; a cancelled payment
        * does nothing. Billing status 2 records a download statistic and starts the download of
        * the row at mGamePostion; any other status records a failed attempt, with "no support"
        * when the row price is the "Free" label.
        */
       @Override
       public void onActivityResult(int requestCode, int resultCode, Intent data) {
           if (requestCode == KEYBACK_GO_PAY_SUCCESS) {
               if (data != null && resultCode == Activity.RESULT_OK) {
                   PaymentResponse pr = new PaymentResponse(data);
                   switch (pr.getBillingStatus()) {
                       case 2:
                           mDownloadStatistic.statistic(mListView.get(mGamePostion).getGameId(),mCurTabName, "list", "0", mListView.get(mGamePostion).getPrice(), "1");
                           mListView.get(mGamePostion).changeLoadStatus();
                           break;
                        default:
                            if("Free".equals(mListView.get(mGamePostion).getPrice()))
                            {
                                mDownloadStatistic.statistic(mListView.get(mGamePostion).getGameId(), mListView.get(mGamePostion).getTabName(), "list", "1", "no support", "0");
                            } 
                            else 
                            {
                                mDownloadStatistic.statistic(mListView.get(mGamePostion).getGameId(), mListView.get(mGamePostion).getTabName(), "list", "1", mListView.get(mGamePostion).getPrice(), "0");
                            }  
                   }
               } 
           } else {
               super.onActivityResult(requestCode, resultCode, data);
           }
       }
       /**
        * Every row view getView creates or reuses is appended here, and the button listener and
        * onActivityResult look rows up in it by list position.
        */
       public ArrayList<GameListItemView> mListView = new ArrayList<GameListItemView>();
      
}
