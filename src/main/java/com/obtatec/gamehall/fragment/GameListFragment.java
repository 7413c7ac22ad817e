/*
 * Shows one tab of a paged game catalog in a ListView, loads pages on a background thread and
 * keeps each row's download, payment and install state current. onCreateView wires up the services
 * and receivers, then calls initGamesData, which runs mRunnable for page 1. mRunnable builds the
 * row entities and passes them to mHandler, which appends them to mGameListData on the UI thread
 * and advances mPage. Scrolling onto the footer calls toGetMoreInfo for the next page while
 * isHasNext holds. GameListViewAdapter binds rows from mGameListData, fetches icons through
 * AsyncBitmapLoader and starts payments or downloads, while mReceiver and InstallBroadcaseReceiver
 * push status and progress into the same list and into the visible rows.
 */
package com.obtatec.gamehall.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.gamehall.Manifest;
import com.obtatec.gamehall.R;
import com.obtatec.gamehall.activities.DetailAssessActivity;
import com.obtatec.gamehall.activities.MainActivity;
import com.obtatec.gamehall.common.entity.AllGameEntity;
import com.obtatec.gamehall.common.entity.GameListItemDataEntity;
import com.obtatec.gamehall.common.utils.BitMapUtils;
import com.obtatec.gamehall.common.utils.Constant;
import com.obtatec.gamehall.common.utils.GNDialogHelper;
import com.obtatec.gamehall.common.utils.GNReadPropertyFile;
import com.obtatec.gamehall.common.utils.Utils;
import com.obtatec.gamehall.logic.AllGameManager;
import com.obtatec.gamehall.logic.download.DownloadInfoManager;
import com.obtatec.gamehall.logic.download.FileService;
import com.obtatec.gamehall.logic.statistic.DownloadStatistic;
import com.obtatec.gamehall.logic.statistic.GetMoreGamesStatistic;
import com.obtatec.gamehall.logic.statistic.KeyBehaviorsStatistic;
import com.obtatec.gamehall.logic.statistic.ModuleClickStatistic;
import com.obtatec.gamehall.logic.statistic.StatisticFactory;
import com.obtatec.gamehall.logic.statistic.StatisticInterface;
import com.obtatec.gamehall.logic.statistic.StatisticUtils;
import com.obtatec.gamehall.view.GameListItemView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mp.MpUtils;
import mp.PaymentRequest;
import mp.PaymentRequest.PaymentRequestBuilder;
import mp.PaymentResponse;

/**
 * The lint suppression allows the four-argument constructor. When the framework recreates the
 * fragment it uses the no-argument one, so mLink, mLayout and mTitle then come only from the saved
 * instance state.
 */
@SuppressLint("ValidFragment")
public class GameListFragment extends Fragment {
	private String mLayout = null;
	private String mTitle = null;
	/**
	 * Identifies the tab to AllGameManager.getAllGames and is also passed to each row as its tab
	 * id.
	 */
	private String mLink = null;
	private AllGameManager mGameListManager = null;
	private FileService mFileService = null;
	private StatisticInterface mDownloadStatistic = null;
	private StatisticInterface mClickStatistic = null;
	private BroadcastReceiver mInstallReceiver = new InstallBroadcaseReceiver();
	private ListView mGamesListView = null;
	/**
	 * True from the moment a page fetch is started until it ends. The scroll listener and
	 * initGamesData check it so that two fetches are not started at once.
	 */
	private boolean isLoading = false;
	private View mMoreView;
	private ProgressBar mProgressBar;
	private TextView mLoadText;
	private List<GameListItemDataEntity> mGameListData = new ArrayList<GameListItemDataEntity>();
	/**
	 * The next page number to request. initGamesData sets it to 1, and mHandler increments it only
	 * after a page arrives, so a failed fetch retries the same page.
	 */
	private int mPage = 0;
	/**
	 * Copied from AllGameManager.sHasnext after each fetch. While false, toGetMoreInfo starts no
	 * fetch.
	 */
	private boolean isHasNext = false;
	private GameListViewAdapter mGameListViewAdapter = null;
	private DownloadInfoManager mDownloadMgr = null;
	/**
	 * Set when an action "10" broadcast maps to UI status 3. The next action "1" progress
	 * broadcast is then dropped once before any row is updated.
	 */
	boolean isPauseStatus = false;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Both mRunnable and every AsyncBitmapLoader thread lock on this object, so page fetches and
	 * icon loads run one at a time.
	 */
	Object mLock = new Object();
	/**
	 * Counts the load-more fetches started since the last onPause, which reports the count and
	 * then resets it.
	 */
	private int mGetMoreGamesStatisticNum = 0;
	GetMoreGamesStatistic mGetMoreGamesStatistic = null;
	/**
	 * Every row view returned by getView is appended here, including reused ones. onActivityResult
	 * indexes it with the payment request code.
	 */
	public ArrayList<GameListItemView> mListView = new ArrayList<GameListItemView>();
	private Context mContext;

	/**
	 * The first visible position, saved whenever scrolling stops and restored in onResume.
	 */
	private int mCurPostion;
	/**
	 * firstVisibleItem plus visibleItemCount, so the footer row counts too. For example, with 10
	 * games the footer is position 10, and showing it gives a value of at least 11.
	 */
	private int mLastVisibleIndex;
	KeyBehaviorsStatistic mKeyBehaviorsStatistic;
	private static final int MSG_UPDATE_GAMELIST_INFO_COMPLETE = 0;
	private static final int MSG_UPDATE_GAMELIST_INFO_NO_DATA = 1;
	private static final int MSG_UPDATE_GAMELIST_INFO_ERROR = 2;
	/**
	 * Same value as Activity.RESULT_OK, which marks a completed payment activity.
	 */
	private static final int RESULT_OK = -1;

	public GameListFragment() {

	}

	public GameListFragment(Context context, String layout, String title, String link) {
		mContext = context;
		mLayout = layout;
		mTitle = title;
		mLink = link;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflater's context replaces the one passed to the constructor, so a recreated
		// fragment still has a context.
		mContext = inflater.getContext();
		// After recreation the constructor arguments are gone, so the tab's link, layout and title
		// are read back from what onSaveInstanceState stored.
		if (savedInstanceState != null) {
			mLink = savedInstanceState.getString("mLink");
			mLayout = savedInstanceState.getString("mLayout");
			mTitle = savedInstanceState.getString("mTitle");
		}

		View v = inflater.inflate(R.layout.allgame_tab_layouts, container, false);

		mGameListManager = AllGameManager.getInstance(mContext);
		mGameListViewAdapter = new GameListViewAdapter(mContext);
		mFileService = FileService.getInstance(mContext);
		mDownloadStatistic = StatisticFactory.getInstance(mContext, DownloadStatistic.sName);
		mClickStatistic = StatisticFactory.getInstance(mContext, ModuleClickStatistic.sName);
		mDownloadMgr = DownloadInfoManager.getInstance(mContext);
		mGetMoreGamesStatistic = new GetMoreGamesStatistic(mContext);
		mKeyBehaviorsStatistic = new KeyBehaviorsStatistic(mContext);

		// Both filters need the "package" data scheme because package broadcasts carry a package:
		// URI, and without it they would never match. These registrations are undone in
		// onDestroyView.
		IntentFilter gameAddFilter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
		gameAddFilter.addDataScheme("package");
		IntentFilter gameRemoveFilter = new IntentFilter("android.intent.action.PACKAGE_REMOVED");
		gameRemoveFilter.addDataScheme("package");
		mContext.registerReceiver(mInstallReceiver, gameAddFilter);
		mContext.registerReceiver(mInstallReceiver, gameRemoveFilter);

		// Turns on the payment library's broadcasts under this permission name. mReceiver is
		// registered in onResume with a permission for the same purpose.
		MpUtils.enablePaymentBroadcast(mContext, "com.obtatec.gamehall.PAYMENT_BROADCAST_PERMISSION");
		mGamesListView = (ListView) v.findViewById(R.id.gamelist);
		mMoreView = inflater.inflate(R.layout.moredata, null);
		mProgressBar = (ProgressBar) mMoreView.findViewById(R.id.pg);
		mLoadText = (TextView) mMoreView.findViewById(R.id.no_game);
		// The footer is added before any setAdapter call, which older Android versions require. It
		// holds the spinner and the no-more-games text.
		mGamesListView.addFooterView(mMoreView);
		mGamesListView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					mCurPostion = mGamesListView.getFirstVisiblePosition();
				}
				// A new page is requested only when scrolling stops with the footer in view and no
				// fetch is already running.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
						&& mLastVisibleIndex >= mGameListViewAdapter.getCount() && !isLoading) {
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
		// These three values are what a recreated instance reads back in onCreateView.
		outState.putString("mLink", mLink);
		outState.putString("mLayout", mLayout);
		outState.putString("mTitle", mTitle);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Undoes the registration made in onResume, so progress broadcasts are received only while
		// the fragment is resumed.
		mContext.unregisterReceiver(mReceiver);
		// The count is sent as a string under this tab's title and then reset, so each pause
		// reports only the loads since the last one.
		if (mGetMoreGamesStatisticNum != 0) {
			String number = Integer.toString(mGetMoreGamesStatisticNum);
			mGetMoreGamesStatistic.statistic(mTitle, number);
			Log.i("mawei", "mGetMoreGamesStatisticNum" + mTitle + mGetMoreGamesStatisticNum);
			mGetMoreGamesStatisticNum = 0;
		}

		super.onPause();
	}

	protected final void makePayment(Context context, PaymentRequest payment, int postion) {
		// The list position becomes the request code, and onActivityResult receives it back as
		// requestCode.
		startActivityForResult(payment.toIntent(context), postion);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results without data, or with a result code other than RESULT_OK, are ignored. No
		// statistic is recorded and no row state changes.
		if (data != null && resultCode == RESULT_OK) {
			PaymentResponse response = new PaymentResponse(data);

			// Billing status 2 records the download statistic with the price and a final flag of
			// "1", then advances the row with changeLoadStatus. Any other status records flag "0",
			// and uses "no support" in place of the price when the price resolves to "Free".
			switch (response.getBillingStatus()) {
			case 2:
				mDownloadStatistic.statistic(mListView.get(requestCode).getGameId(), mListView.get(requestCode)
						.getTabName(), "list", "1", mListView.get(requestCode).getPrice(), "1");
				mListView.get(requestCode).changeLoadStatus();
				break;

			default:
				if ("Free".equals(mListView.get(requestCode).getPrice())) {
					mDownloadStatistic.statistic(mListView.get(requestCode).getGameId(), mListView.get(requestCode)
							.getTabName(), "list", "1", "no support", "0");
				} else {
					mDownloadStatistic.statistic(mListView.get(requestCode).getGameId(), mListView.get(requestCode)
							.getTabName(), "list", "1", mListView.get(requestCode).getPrice(), "0");
				}
				break;
			}
		}
	}

	@Override
	public void onResume() {
		// Listens for the download and payment actions, which are bare numeric strings, and
		// handles them in mReceiver. Senders must hold the payment broadcast permission for their
		// broadcasts to be received.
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

		mContext.registerReceiver(mReceiver, filter, Manifest.permission.PAYMENT_BROADCAST_PERMISSION, null);

		// freshGameList calls setAdapter, which scrolls back to the top, so the saved mCurPostion
		// is applied afterwards.
		freshGameList();
		mGamesListView.setSelection(mCurPostion);
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		// Undoes the registrations made in onCreateView.
		if (mInstallReceiver != null && mContext != null) {
			mContext.unregisterReceiver(mInstallReceiver);
		}

		if (mGameListData.size() != 0) {
			for (int i = 0; i < mGameListData.size(); i++) {
				// Recycles each cached icon and sets it to null, so the next getView for that row
				// loads it again through AsyncBitmapLoader rather than drawing a recycled bitmap.
				if (mGameListData.get(i).getGameinfo().getImg() != null
						&& !mGameListData.get(i).getGameinfo().getImg().isRecycled()) {
					mGameListData.get(i).getGameinfo().getImg().recycle();
					mGameListData.get(i).getGameinfo().setImg(null);
					System.gc();
				}
			}
		}

		super.onDestroyView();
	}

	public void initAnimation() {
		initAnimationData();
		initAnimationView();
	}

	public void initAnimationData() {

	}

	public void initAnimationView() {

	}

	public void initGamesData() {
		// mGameListData is a field, so it survives the view being destroyed and recreated. Only an
		// empty list with no fetch running starts over at page 1; otherwise the existing rows are
		// bound again.
		if (mGameListData.size() == 0 && !isLoading) {
			mPage = 1;
			new Thread(mRunnable).start();
		} else {
			mGamesListView.setAdapter(mGameListViewAdapter);
		}

	}

	public void displayGames() {
		// A blocking dialog is shown only while the first page is still loading. Cancelling it
		// empties mGameListData.
		if (mGameListData != null && mGameListData.size() == 0 && isLoading) {
			mProgressDialog = ProgressDialog.show(mContext, null, getString(R.string.Loading), true, false);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					mGameListData.clear();
				}
			});
		}
	}

	private void freshGameList() {
		// Called on every resume so that rows pick up download changes made while this fragment
		// was paused. An empty stored status resets a row to 0, and a non-empty one goes through
		// changeStatus.
		if (mGameListData != null && !mGameListData.isEmpty()) {
			for (int i = 0; i < mGameListData.size(); i++) {
				AllGameEntity gameInfo = mGameListData.get(i).getGameinfo();
				if (gameInfo.getId() != null) {
					String status = mFileService.getDownloadStatus(gameInfo.getId());
					if (status != null && !status.isEmpty()) {
						int st = changeStatus(Integer.parseInt(status), gameInfo.getId());
						mGameListData.get(i).setDownloadStatus(st);
					} else {
						mGameListData.get(i).setDownloadStatus(0);
					}
					mGameListData.get(i).setPercent(mFileService.getPercent(gameInfo.getId()));
				}
			}
			mGamesListView.setAdapter(mGameListViewAdapter);
		}
	}

	Runnable mRunnable = new Runnable() {
		public void run() {
			try {
				// Holding mLock keeps this fetch from running alongside icon loads. mPage is read
				// here but only changed by mHandler on the UI thread.
				synchronized (mLock) {
					Log.i("mawei", "runable page" + mPage + isLoading);
					List<AllGameEntity> gamesList = mGameListManager.getAllGames(mLink, mPage);
					if (gamesList != null) {
						if ("true".equals(mGameListManager.sHasnext)) {
							isHasNext = true;
						} else {
							isHasNext = false;
						}
						// The items go to the handler, which adds them to mGameListData on the UI
						// thread that the adapter reads it on.
						List<GameListItemDataEntity> items = new ArrayList<GameListItemDataEntity>();
						for (AllGameEntity gameInfo : gamesList) {
							GameListItemDataEntity item = new GameListItemDataEntity();
							item.setGameinfo(gameInfo);
							// A non-empty stored download status is converted by changeStatus.
							// Otherwise the row keeps the entity's default status. Rows without an
							// id get neither a status nor a percent.
							if (gameInfo.getId() != null) {
								String status = mFileService.getDownloadStatus(gameInfo.getId());
								if (status != null && !status.isEmpty()) {
									int st = changeStatus(Integer.parseInt(status), gameInfo.getId());
									item.setDownloadStatus(st);
								}
								item.setPercent(mFileService.getPercent(gameInfo.getId()));
							}
							items.add(item);
						}
						Message msg = mHandler.obtainMessage();
						msg.what = MSG_UPDATE_GAMELIST_INFO_COMPLETE;
						msg.obj = items;
						msg.sendToTarget();
					} else {
						// A null page list reports no data. isHasNext then keeps its value from
						// the previous page.
						Message msg = mHandler.obtainMessage();
						msg.what = MSG_UPDATE_GAMELIST_INFO_NO_DATA;
						msg.sendToTarget();
						return;
					}
				}
			} catch (Exception e) {
				// Any exception, including a NumberFormatException from a non-numeric stored
				// status, drops the whole page and reports an error.
				if (Constant.LOG_FLAG) {
					Log.i("magh", "e:" + e);
				}
				e.printStackTrace();
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_UPDATE_GAMELIST_INFO_ERROR;
				msg.sendToTarget();
			}

			finally {
				// Runs on the worker thread on every exit path, including the early return.
				isLoading = false;
			}
		}

	};

	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case MSG_UPDATE_GAMELIST_INFO_COMPLETE:
					// Page 1 rebinds the adapter, which resets the scroll position. Later pages
					// only notify the adapter, so the user keeps their place.
					mGameListData.addAll((List<GameListItemDataEntity>) msg.obj);
					if (mPage != 1) {
						mGameListViewAdapter.notifyDataSetChanged();
					} else {
						mGamesListView.setAdapter(mGameListViewAdapter);
					}
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					mPage++;
					isLoading = false;
					break;
				// No data or an error leaves mPage as it is; the dialog and the footer spinner go.
				case MSG_UPDATE_GAMELIST_INFO_NO_DATA:
				case MSG_UPDATE_GAMELIST_INFO_ERROR:
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					mProgressBar.setVisibility(View.GONE);
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	public void toGetMoreInfo() {
		// With no further page, the spinner is hidden. The no-more-games text appears only once at
		// least 7 games are listed.
		if (!isHasNext) {
			mProgressBar.setVisibility(View.GONE);
			if (mGameListData.size() >= 7) {
				mLoadText.setVisibility(View.VISIBLE);
			}
		} else {
			// isLoading is set before the thread starts, so another idle scroll event cannot start
			// a second fetch.
			isLoading = true;
			mProgressBar.setVisibility(View.VISIBLE);
			mGetMoreGamesStatisticNum++;
			new Thread(mRunnable).start();
		}
	}

	public class InstallBroadcaseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int uiStatus = 0;
			// An installed package maps to UI status 6 and a removed one to 7. Any other action
			// leaves it at 0.
			if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
				Utils.addInstallGame(context, intent);
				uiStatus = 6;
			} else if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
				Utils.deleteInstallGame(context, intent);
				uiStatus = 7;
			}
			// The intent data string has the form package:name, and dropping its first 8
			// characters leaves the package name.
			String packageName = intent.getDataString().substring(8);

			String gnId = mFileService.getIdByPackageName(packageName);
			mDownloadMgr.deleteApk(gnId);

			// The stored row is updated so that later binds show the new status. The loop below
			// updates the row's view if it is currently on screen.
			for (int i = 0; i < mGameListData.size(); i++) {
				if (gnId != null && gnId.equals(mGameListData.get(i).getGameinfo().getId())) {
					mGameListData.get(i).setDownloadStatus(uiStatus);
					break;
				}
			}
			for (int i = 0; i < mGamesListView.getCount(); i++) {
				// getChildAt indexes only the attached child views. Children that are not
				// GameListItemView, such as the footer, are skipped.
				if (mGamesListView.getChildAt(i) instanceof GameListItemView) {
					GameListItemView view = ((GameListItemView) mGamesListView.getChildAt(i));
					if (view != null && view.getGameId() != null && view.getGameId().equals(gnId)) {
						int visiblePos = mGamesListView.getFirstVisiblePosition();
						int offset = i - visiblePos;
						if (offset >= 0) {
							view.setStatusShow(uiStatus);
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Every count, item and view comes straight from mGameListData, so changes to that list must
	 * be made on the UI thread and then followed by notifyDataSetChanged or setAdapter.
	 */
	public class GameListViewAdapter extends BaseAdapter {
		private Context context;
		private ListView listView;

		public GameListViewAdapter(Context context) {
			this.context = context;
		}

		public void setListView(ListView listView) {
			this.listView = listView;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Reused views keep their old state, so every field below is set again on each bind.
			final GameListItemView itemView = (convertView == null) ? new GameListItemView(context)
					: (GameListItemView) convertView;
			mListView.add(itemView);
			final String gamePriceId = mGameListData.get(position).getGameinfo().getmPriceId();
			final String appId = Utils.getAppId(mContext, gamePriceId);
			final String productName = mGameListData.get(position).getGameinfo().getmPackage();

			final int listPostion = position;
			itemView.setPrice(Utils.getGamePrice(mContext, gamePriceId));
			itemView.setBackgroundResource(R.layout.listview_bg_style);
			// Rows without a cached bitmap show the default3 image in all three image views until
			// the loader delivers. Only the first callback falls back to default3 when no bitmap
			// arrives.
			if (mGameListData.get(position).getGameinfo().getImg() == null) {
				itemView.getImg().setImageResource(R.drawable.default3);
				itemView.getAnimationView().setImageResource(R.drawable.default3);
				itemView.getScaleView().setImageResource(R.drawable.default3);
				// One loader serves all three image views of this row. Each call starts its own
				// thread, so the same icon is looked up three times, one after another under
				// mLock.
				AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader();
				asyncBitmapLoader.loadBitmap(position, itemView.getImg(), mGameListData.get(position).getGameinfo(),
						new ImageCallBack() {
							public void imageLoad(ImageView photo, Bitmap photoBitmap) {
								if (photoBitmap != null) {
									photo.setImageBitmap(photoBitmap);
								} else {
									photo.setImageResource(R.drawable.default3);
								}
							}
						});
				asyncBitmapLoader.loadBitmap(position, itemView.getAnimationView(), mGameListData.get(position)
						.getGameinfo(), new ImageCallBack() {
					@Override
					public void imageLoad(ImageView photo, Bitmap photosBitmap) {
						photo.setImageBitmap(photosBitmap);
					}
				});
				asyncBitmapLoader.loadBitmap(position, itemView.getScaleView(), mGameListData.get(position)
						.getGameinfo(), new ImageCallBack() {
					@Override
					public void imageLoad(ImageView photo, Bitmap photosBitmap) {
						photo.setImageBitmap(photosBitmap);
					}

				});
			} else {
				itemView.getImg().setImageBitmap(mGameListData.get(position).getGameinfo().getImg());
				itemView.getAnimationView().setImageBitmap(mGameListData.get(position).getGameinfo().getImg());
				itemView.getScaleView().setImageBitmap(mGameListData.get(position).getGameinfo().getImg());
			}

			Spanned textStr = Html.fromHtml(mGameListData.get(position).getGameinfo().getName());
			itemView.getName().setText(textStr);
			itemView.getResume().setText(mGameListData.get(position).getGameinfo().getResume());
			itemView.getSize().setText(mGameListData.get(position).getGameinfo().getSize());
			itemView.getButton().setText("");
			itemView.getDownload().setText(mGameListData.get(position).getGameinfo().getDownloads());
			itemView.setRating(mGameListData.get(position).getGameinfo().getAvgscore());
			itemView.setGameId(mGameListData.get(position).getGameinfo().getId());
			itemView.setTabId(mLink);
			itemView.setTabName(mTitle);
			itemView.setPackageName(mGameListData.get(position).getGameinfo().getmPackage());
			itemView.setIsjump(mGameListData.get(position).getGameinfo().getmIsJump());
			// The percent is passed as its decimal string. For example, 42 becomes "42".
			itemView.setStatusShow(String.valueOf(mGameListData.get(position).getPercent()),
					mGameListData.get(position).getDownloadStatus());
			itemView.isStartAnimation(true);
			// Each bind replaces the list's single item-click listener. The listener reads its own
			// position argument rather than the captured one, so whichever listener was set last
			// serves every row.
			mGamesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					if (view instanceof GameListItemView) {
						String gameId = mGameListData.get(position).getGameinfo().getId();
						String price = Utils.getGamePrice(mContext, mGameListData.get(position).getGameinfo()
								.getmPriceId());
						if (Utils.checkNetworkState(mContext)) {
							String channel = StatisticUtils.getAppChannel();
							// Opens the Play Store page only when the game is marked as a jump,
							// the Play Store package is installed and the channel is one of the
							// three listed. In every other case the detail page opens.
							if (mGameListData.get(position).getGameinfo().getmIsJump()
									&& Utils.checkApkExist(context, "com.android.vending")
									&& ("googleplay".equals(channel) || "nqsecurity".equals(channel) || "nqbrowser"
											.equals(channel))) {
								String pkg = "com.android.vending";
								String cls = "com.google.android.finsky.activities.MainActivity";
								ComponentName componet = new ComponentName(pkg, cls);
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse("market://details?id="
										+ mGameListData.get(position).getGameinfo().getmPackage()));
								intent.setComponent(componet);
								context.startActivity(intent);
								mDownloadStatistic.statistic(gameId, mTitle, "list", "0", "free", "default");
							} else {
								showDetailPage(gameId, mTitle);
							}
							// A real price id records a paid click with the resolved price, or
							// with "no support" when the price resolves to "Free". A "free", empty
							// or null id records "0", "0".
							if (!"free".equals(gamePriceId) && !"".equals(gamePriceId) && gamePriceId != null) {
								if ("Free".equals(price)) {
									mClickStatistic.statistic(gameId, mTitle, "list", "1", "no support");
								} else {
									mClickStatistic.statistic(gameId, mTitle, "list", "1", price);
								}
							} else {
								mClickStatistic.statistic(gameId, mTitle, "list", "0", "0");
							}
						} else {
							GNDialogHelper.showSetNetDialog(mContext);
						}
					}
				}
			});
			itemView.getButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					String gameId = mGameListData.get(listPostion).getGameinfo().getId();
					String price = Utils.getGamePrice(mContext, gamePriceId);
					// Only a row with curStatus 0 and a real price id starts a payment. The row's
					// list position serves as the request code that onActivityResult receives.
					if (itemView.curStatus == 0 && !"free".equals(gamePriceId) && !"".equals(gamePriceId)
							&& gamePriceId != null) {
						if ("Free".equals(price)) {
							mClickStatistic.statistic(gameId, mTitle, "list", "1", "no support");
						} else {
							mClickStatistic.statistic(gameId, mTitle, "list", "1", price);
						}
						PaymentRequestBuilder builder = new PaymentRequestBuilder();
						builder.setService(gamePriceId, appId);
						builder.setDisplayString(getString(R.string.app_name));
						builder.setProductName(productName);
						builder.setConsumable(false);
						builder.setIcon(R.drawable.ic_launcher);
						makePayment(context, builder.build(), listPostion);
					} else if ("free".equals(gamePriceId)) {
						itemView.changeLoadStatus();
						mClickStatistic.statistic(gameId, mTitle, "list", "0", "0");
					} else if (itemView.curStatus != 0 && itemView.curStatus != 7) {
						// A paid game already waiting, downloading, paused, downloaded or installed
						// goes on as a free one does (wait, pause, continue, install, launch).
						itemView.changeLoadStatus();
					} else {
						// This is reached for a paid game whose status is 0 or 7 and whose price
						// id is empty or null.
						Toast.makeText(mContext, R.string.ChangePassFailed, Toast.LENGTH_LONG).show();
					}
				}
			});
			return itemView;
		}
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			// Every broadcast is ignored until the first page has loaded.
			if (!mGameListData.isEmpty()) {
				String action = intent.getAction();
				if (action.equals("1")) {
					int size = intent.getExtras().getInt("size");
					String gnid = intent.getExtras().getString("gnid");
					int total = intent.getExtras().getInt("total");
					Log.i("mawei", "gnid = " + gnid);
					float rate = 0;

					// The ratio is clamped to 1, and a non-positive total leaves the rate at 0.
					// For example, size 512 with total 1024 gives a rate of 0.5 and the string
					// "50".
					if (total > 0) {
						rate = (float) size / (float) total;
					}

					if (rate >= 1.0f) {
						rate = 1.0f;
					}

					String precent = Integer.toString((int) (rate * 100.0f));
					// Completion changes the stored status of mDownloadMgr.mWGnId, not of the
					// broadcast's gnid. The toast and the count refresh run even when the paused
					// flag drops the rest of this broadcast.
					if (size == total) {
						Toast.makeText(mContext.getApplicationContext(), R.string.success, Toast.LENGTH_LONG).show();
						mFileService.changeStatusByGnid(mDownloadMgr.mWGnId, 3);
						MainActivity.freshDownCount();
					}

					if (isPauseStatus) {
						isPauseStatus = false;
						return;
					}

					for (int i = 0; i < mGameListData.size(); i++) {
						if (gnid != null && gnid.equals(mGameListData.get(i).getGameinfo().getId())) {
							mGameListData.get(i).setPercent(Integer.valueOf(precent));
							mGameListData.get(i).setDownloadStatus(2);
							break;
						}
					}

					// getChildAt indexes only the attached child views. Children that are not
					// GameListItemView, such as the footer, are skipped.
					for (int i = 0; i < mGamesListView.getCount(); i++) {
						if (mGamesListView.getChildAt(i) instanceof GameListItemView) {
							GameListItemView view = (GameListItemView) mGamesListView.getChildAt(i);
							if (view != null && view.getGameId() != null && view.getGameId().equals(gnid)) {
								int visiblePos = mGamesListView.getFirstVisiblePosition();
								int offset = i - visiblePos;
								view.setStatusShow(precent, 2);
								break;
							}
						}
					}

				} else if (action.equals("-1")) {
					// Actions "-1" and "3" both set the current download's stored status to 2 and
					// move the manager on to the next queued download. "3" also shows the
					// no_enough_space toast.
					mFileService.changeStatusByGnid(mDownloadMgr.mWGnId, 2);
					mDownloadMgr.startNext();
				} else if (action.equals("9")) {
					mDownloadMgr.mIsThreadCanStart = true;
				} else if (action.equals("3")) {
					mFileService.changeStatusByGnid(mDownloadMgr.mWGnId, 2);
					mDownloadMgr.startNext();
					Toast.makeText(mContext.getApplicationContext(), R.string.no_enough_space, Toast.LENGTH_LONG).show();
				} else if (action.equals("4")) {
					Toast.makeText(mContext.getApplicationContext(), R.string.loadtip, Toast.LENGTH_LONG).show();
				} else if (action.equals("2")) {
					// The saved toast appears only while the download manager's mIsShowToast flag
					// is set.
					if (mDownloadMgr.mIsShowToast) {
						Toast.makeText(mContext.getApplicationContext(), R.string.aleradySave, Toast.LENGTH_LONG).show();
					}
				} else if (action.equals("12")) {

				} else if (action.equals("14")) {

				} else if (action.equals("10")) {
					int status = intent.getExtras().getInt("status");
					String gnid = intent.getExtras().getString("gnid");

					// Changes the raw download status into a row status. For example, raw 2
					// becomes 3, which sets the flag that drops the next progress broadcast.
					int uiStatus = changeStatus(status, gnid);

					if (uiStatus == 3) {
						isPauseStatus = true;
					}
					for (int i = 0; i < mGameListData.size(); i++) {
						if (gnid != null && gnid.equals(mGameListData.get(i).getGameinfo().getId())) {
							mGameListData.get(i).setDownloadStatus(uiStatus);
							if (uiStatus == 2) {
								mKeyBehaviorsStatistic.statistic(mTitle, gnid, "download", "0", mTitle, "");
							}
							break;
						}
					}

					// Visible rows are repainted only for raw status 3 or row status 1. Other
					// changes reach the screen only at the next bind.
					if (status == 3 || uiStatus == 1) {
						for (int i = 0; i < mGamesListView.getCount(); i++) {
							if (mGamesListView.getChildAt(i) instanceof GameListItemView) {
								GameListItemView view = ((GameListItemView) mGamesListView.getChildAt(i));
								if (view != null && view.getGameId() != null && view.getGameId().equals(gnid)) {
									int visiblePos = mGamesListView.getFirstVisiblePosition();
									int offset = i - visiblePos;
									if (offset >= 0) {
										view.setStatusShow(uiStatus);
									}
									break;
								}
							}
						}
					}

					// The download count is refreshed for every status broadcast, whether or not
					// the game is in this tab.
					MainActivity.freshDownCount();
				}
			}
		}
	};

	private int changeStatus(int status, String gameId) {
		int uiStatus = 0;
		// Maps raw statuses 1 to 2, 0 to 1, 2 to 3 and -2 to 0, and any other value to 0. Raw 3
		// becomes 6 when the app can be started; otherwise it becomes 4 or 7, depending on whether
		// the downloaded file exists.
		switch (status) {
		case 1:
			uiStatus = 2;
			break;
		case 0:
			uiStatus = 1;
			break;
		case 2:
			uiStatus = 3;
			break;
		case 3:
			if (mDownloadMgr.canStartApp(gameId)) {
				uiStatus = 6;
			} else {
				String downloadPath = mFileService.getDownloadLink(gameId);
				// Takes the file name from after the last slash through ".apk". For example,
				// "dl/games/race.apk" gives "race.apk". The link must contain ".apk" after its
				// last slash, or substring throws.
				String subName = downloadPath.substring(downloadPath.lastIndexOf("/") + 1,
						downloadPath.indexOf(".apk") + 4);
				boolean isExist = mFileService.isFileExit(subName);

				if (isExist) {
					uiStatus = 4;
				} else {
					uiStatus = 7;
				}

			}
			break;
		case -2:
			uiStatus = 0;
			break;
		default:
			break;
		}
		return uiStatus;
	}

	/**
	 * 详细页跳转
	 * 
	 * @param id
	 * @param type
	 */
	public void showDetailPage(String id, String type) {
		// Without a network connection, this shows the network settings dialog and opens nothing.
		if (!Utils.checkNetworkState(mContext)) {
			GNDialogHelper.showSetNetDialog(mContext);
		} else {
			Intent intent = new Intent();
			intent.putExtra("gnid", id);
			intent.putExtra("type", type);
			intent.setClass(mContext, DetailAssessActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Keeps a PNG cache of game icons on external storage. A load first tries the cache, then
	 * downloads the icon and saves it if there is space.
	 */
	public class AsyncBitmapLoader {
		private AllGameEntity mGameInfo = null;

		public AsyncBitmapLoader() {
		}

		/**
		 * The file is created and opened even when bm is null. In that case it stays empty, so
		 * later decodes fail and the icon is downloaded again.
		 */
		private void saveImageToLocal(String picLink, Bitmap bm) {

			File bitmapFile = new File(getLocalImageFilePath(picLink));
			if (!bitmapFile.exists()) {
				try {
					bitmapFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(bitmapFile);
				if (null != bm) {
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

		private Bitmap getImageFromLocal(String picLink) {
			Bitmap bitmap = null;
			String filePath = getLocalImageFilePath(picLink);
			if (isImageFileExit(filePath)) {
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
			if (!dir.exists()) {
				return false;
			}
			return true;
		}

		/**
		 * Creates the download folder named by the property file and the image cache folder if
		 * they are missing. Only the cache folder appears in the returned path.
		 */
		private String getLocalImageFilePath(String picLink) {
			String rootPath = Environment.getExternalStorageDirectory().getPath() + "/"
					+ GNReadPropertyFile.getPropertyDecodeValue("download.game.folder") + "/";
			String imageCachePath = Environment.getExternalStorageDirectory().getPath() + "/GameZone/.imageCache/";

			File dir = new File(rootPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			File imageCacheDir = new File(imageCachePath);
			if (!imageCacheDir.exists()) {
				imageCacheDir.mkdirs();
			}

			// Because Uri.encode escapes slashes and colons, the whole image URL becomes a single
			// file name. For example, an image URL of "a b.png" is stored as
			// ".a%20b.png_Gamelist.png" in the cache folder.
			String filePath = imageCachePath + picLink + "_Gamelist.png";

			return filePath;
		}

		public void loadBitmap(final int position, final ImageView imageView, AllGameEntity gameInfo,
				final ImageCallBack imageCallBack) {
			// The worker thread reads the field rather than the parameter, so the value from the
			// latest call on this loader is the one used.
			mGameInfo = gameInfo;
			// The handler is created on the calling thread, here the UI thread, so callbacks run
			// there. A row that has scrolled out of view gets null instead of the bitmap, because
			// its view may by then be showing another game.
			final Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					int firstVisiblePos = mGamesListView.getFirstVisiblePosition();
					int lastVisiblePos = mGamesListView.getLastVisiblePosition();
					if (position >= firstVisiblePos && position <= lastVisiblePos) {
						imageCallBack.imageLoad(imageView, (Bitmap) msg.obj);
					} else {
						imageCallBack.imageLoad(imageView, null);
					}
				}
			};
			new Thread() {
				public void run() {
					synchronized (mLock) {
						Bitmap bm = null;
						String picLink = ".";
						StringBuffer buffer = new StringBuffer();
						buffer.append(picLink);
						buffer.append(Uri.encode(mGameInfo.getmImgUrl()));
						picLink = buffer.toString();
						bm = getImageFromLocal(picLink);
						if (null == bm) {
							String picUrl = mGameInfo.getmImgUrl();
							bm = BitMapUtils.returnBitMap(picUrl);
							// A downloaded icon is cached only when Utils.isAvaiableSpace(1)
							// holds, but it is delivered either way.
							if (Utils.isAvaiableSpace(1)) {
								saveImageToLocal(picLink, bm);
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
	 * Receives the bitmap for one image view on the UI thread. The bitmap is null when the row has
	 * left the visible range or no image could be loaded.
	 */
	public interface ImageCallBack {
		public void imageLoad(ImageView imageView, Bitmap bitmap);
	}

}
