/*
 * Shows one paged game list as a grid and loads more pages as the user scrolls to the bottom.
 * onCreateView wraps the shared list mGameListData in an adapter and calls initGamesData, which
 * starts mRunnable on a new thread for page 1 when the list is empty. The runnable fetches page
 * mPage for mLink from AllGameManager under mLock and posts the items to mHandler. The handler
 * runs on the thread that built the fragment, appends the items there and advances mPage. The
 * scroll listener calls toGetMoreInfo when the last row is reached, which starts the runnable
 * again only while the server reports a next page.
 */
package com.obtatec.gamehall.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.obtatec.gamehall.R;
import com.obtatec.gamehall.activities.DetailAssessActivity;
import com.obtatec.gamehall.common.entity.AllGameEntity;
import com.obtatec.gamehall.common.entity.GameListItemDataEntity;
import com.obtatec.gamehall.common.utils.Constant;
import com.obtatec.gamehall.common.utils.GNDialogHelper;
import com.obtatec.gamehall.common.utils.Utils;
import com.obtatec.gamehall.logic.AllGameManager;
import com.obtatec.gamehall.logic.BestChoiceAdaper;
import com.obtatec.gamehall.logic.statistic.GetMoreGamesStatistic;
import com.obtatec.gamehall.logic.statistic.KeyBehaviorsStatistic;
import com.obtatec.gamehall.view.HeadViewGridView;

import java.util.ArrayList;
import java.util.List;

public class GridViewFragment extends Fragment {
    private Context mContext;
    private String mLayout = null;
    private String mTitle = null;
    private String mLink = null;
    private AllGameManager mGameListManager = null;
    private HeadViewGridView mGamesGirdView = null;
    /**
     * Guards the scroll listener against starting a second fetch; set before a more-page thread
     * starts and cleared by both the worker and the handler.
     */
    private boolean isLoading = false;
    private List<GameListItemDataEntity> mGameListData = new ArrayList<GameListItemDataEntity>();
    /**
     * Next page to request, starting at 1; advanced only after a page is appended.
     */
    private int mPage = 0;
    /**
     * Set by each fetch from the manager's sHasnext flag; while false, scrolling to the end starts
     * no fetch.
     */
    private boolean isHasNext = false;
    private BestChoiceAdaper mBestChoiceAdaper = null;
    boolean isPauseStatus = false;
    private ProgressDialog mProgressDialog = null;
    /**
     * One past the index of the last visible cell, updated on every scroll event.
     */
    private int mLastVisibleIndex;
    private ProgressBar mProgressBar;
    private LinearLayout mLoadLayout;
    /**
     * Held by the worker for a whole fetch, so two fetch threads run one after the other, not at
     * once.
     */
    Object mLock = new Object();
    private static final int MSG_UPDATE_GAMELIST_INFO_COMPLETE = 0;
    private static final int MSG_UPDATE_GAMELIST_INFO_NO_DATA = 1;
    private static final int MSG_UPDATE_GAMELIST_INFO_ERROR = 2;
    /** 统计 */
    KeyBehaviorsStatistic mKeyBehaviorsStatistic;
    GetMoreGamesStatistic mGetMoreGamesStatistic = null;

    /**
     * Values passed here are lost when the system recreates the fragment through the empty
     * constructor; onSaveInstanceState and onCreateView carry them over instead.
     */
    public GridViewFragment(Context context, String layout, String title, String link) {
        this.mContext = context;
        this.mLayout = layout;
        this.mTitle = title;
        this.mLink = link;
    }

    public GridViewFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Takes the context from the inflater, so an instance made by the empty constructor still
        // has one.
        mContext = inflater.getContext();
        if (null != savedInstanceState) {
            mLink = savedInstanceState.getString("mLink");
            mLayout = savedInstanceState.getString("mLayout");
            mTitle = savedInstanceState.getString("mTitle");
        }
        View v = inflater.inflate(R.layout.best_choice_gridview, container, false);
        mGameListManager = AllGameManager.getInstance(mContext);
        // The adapter gets the same list instance that the handler appends to, so
        // notifyDataSetChanged shows new items without a new adapter.
        mBestChoiceAdaper = new BestChoiceAdaper(mContext, 0, (ArrayList<GameListItemDataEntity>) mGameListData, this.mTitle);
        mGamesGirdView = (HeadViewGridView) v.findViewById(R.id.net_gridview);
        mProgressBar = (ProgressBar) v.findViewById(R.id.more_progressbar);
        mLoadLayout = (LinearLayout) v.findViewById(R.id.more_layout);
        mGamesGirdView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads more only once scrolling stops with the last cell shown: with
                // firstVisibleItem 10 and 6 visible cells over 16 items, 16 >= 16 triggers a
                // fetch.
                if (scrollState == SCROLL_STATE_IDLE && (mLastVisibleIndex >= mBestChoiceAdaper.getCount() && !isLoading)) {
                    toGetMoreInfo();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                mLastVisibleIndex = firstVisibleItem + visibleItemCount;
            }
        });

        initGamesData();

        return v;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("mLink", mLink);
        outState.putString("mLayout", mLayout);
        outState.putString("mTitle", mTitle);
        super.onSaveInstanceState(outState);
    }

    /**
     * Recycles and drops the bitmap of each item, but the items stay in mGameListData, so a later
     * onCreateView reuses them through the else branch of initGamesData without their bitmaps.
     */
    public void onDestroyView() {
        if (mGameListData.size() != 0) {
            for (int i = 0; i < mGameListData.size(); i++) {
                if (mGameListData.get(i).getGameinfo().getImg() != null
                        && mGameListData.get(i).getGameinfo().getImg().isRecycled() == false) {
                    mGameListData.get(i).getGameinfo().getImg().recycle();
                    mGameListData.get(i).getGameinfo().setImg(null);
                    System.gc();
                }
            }
        }
        super.onDestroyView();
    }

    public void initGamesData() {
        // A list that is empty and not loading means first display; otherwise the kept items are
        // shown at once by reattaching the adapter.
        if (mGameListData.size() == 0 && !isLoading) {
            mPage = 1;
            new Thread(mRunnable).start();
        } else {
            mGamesGirdView.setAdapter(this.mBestChoiceAdaper);
        }
    }

    /**
     * 显示加载图
     */
    public void displayGames() {
        // Shows the dialog only while the first page is still loading; cancelling it clears the
        // list.
        if (this.mGameListData != null && this.mGameListData.size() == 0 && isLoading) {
            this.mProgressDialog = ProgressDialog.show(mContext, null, getString(R.string.Loading), true, false);
            this.mProgressDialog.setCancelable(true);
            this.mProgressDialog.setCanceledOnTouchOutside(false);
            this.mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    mGameListData.clear();
                }
            });
        }
    }

    /**
     * 去更多中获取数据
     * 
     */
    public void toGetMoreInfo() {
        // With no next page the footer spinner is hidden and no thread starts.
        if (!isHasNext) {
            mLoadLayout.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            if (mGameListData.size() < 7) {
            } else {
            }
        } else {

            // Set before the thread starts so further idle scroll events do not start a second
            // fetch.
            isLoading = true;
            mLoadLayout.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
            new Thread(mRunnable).start();
        }
    }

    /**
     * 显示详情界面
     * 
     * @param id
     *            游戏id
     * @param type
     *            类型
     */
    public void showDetailPage(String id, String type) {
        // Without a network the settings dialog is shown and no detail page opens.
        if (!Utils.checkNetworkState(mContext)) {
            GNDialogHelper.showSetNetDialog(mContext);
            return;
        } else {
            Intent intent = new Intent();
            intent.putExtra("gnid", id);
            intent.putExtra("type", type);
            intent.setClass(this.mContext, DetailAssessActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 网络线程，获取网络数据
     */
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                synchronized (mLock) {
                    Log.i("jsmith", "runable page" + mPage + isLoading);
                    List<AllGameEntity> gamesList = mGameListManager.getAllGames(mLink, mPage);
                    if (gamesList != null) {
                        // Any value other than the exact string "true", null included, counts as
                        // no next page.
                        if ("true".equals(mGameListManager.sHasnext)) {
                            isHasNext = true;
                        } else {
                            isHasNext = false;
                        }
                        List<GameListItemDataEntity> items = new ArrayList<GameListItemDataEntity>();
                        for (AllGameEntity gameInfo : gamesList) {
                            GameListItemDataEntity item = new GameListItemDataEntity();
                            item.setGameinfo(gameInfo);
                            // Items are collected on this worker thread; the handler appends them
                            // and notifies the adapter on the main thread.
                            items.add(item);
                        }
                        // The built list travels as msg.obj so the shared list is only touched on
                        // the handler's thread.
                        Message msg = mHandler.obtainMessage();
                        msg.what = MSG_UPDATE_GAMELIST_INFO_COMPLETE;
                        msg.obj = items;
                        msg.sendToTarget();
                    } else {
                        Message msg = mHandler.obtainMessage();
                        msg.what = MSG_UPDATE_GAMELIST_INFO_NO_DATA;
                        msg.sendToTarget();
                    }
                }

            } catch (Exception localException) {
                if (Constant.LOG_FLAG) {
                    Log.i("mdoe", "e:" + localException);
                }
                localException.printStackTrace();
                Message msg = mHandler.obtainMessage();
                msg.what = MSG_UPDATE_GAMELIST_INFO_ERROR;
                msg.sendToTarget();
            } finally {
                // Runs on the worker whatever the outcome, so isLoading is cleared even after an
                // exception.
                isLoading = false;
            }
        }
    };

    /**
     * 用于显示网络请求的结果
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Messages reaching an interrupted thread are dropped without updating the list or the
            // views.
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                case MSG_UPDATE_GAMELIST_INFO_COMPLETE:
                    // The cast matches the list posted by the runnable for this message code.
                    mGameListData.addAll((List<GameListItemDataEntity>) msg.obj);
                    // The adapter is set on the grid when page 1 arrives; later pages only notify
                    // it, which keeps the scroll position.
                    if (mPage != 1) {
                        mBestChoiceAdaper.notifyDataSetChanged();
                    } else {
                        mGamesGirdView.setAdapter(mBestChoiceAdaper);
                    }
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }

                    mPage = mPage + 1;
                    isLoading = false;
                    break;
                // Error and no-data leave mPage unchanged, so the next scroll asks for the same
                // page again; the loading dialog and the footer spinner are put away.
                case MSG_UPDATE_GAMELIST_INFO_ERROR:
                case MSG_UPDATE_GAMELIST_INFO_NO_DATA:
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    mLoadLayout.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.GONE);
                    break;
                default:
                    break;
                }
            }
            super.handleMessage(msg);
        }

    };
}
