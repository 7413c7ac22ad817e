/*
 * Shows one game's detail page and its user reviews in a single activity, and runs the download,
 * install, launch and paid-purchase flow for that game. onCreate binds the views and reads the
 * game id from the intent. It then starts a LoadingThread for detail and recommendation data and a
 * worker runnable for the first page of reviews. Each worker posts to its own Handler, which fills
 * the views on the main thread. Button labels and visibility follow the status FileService reports
 * for the game id, refreshed by download broadcasts while resumed and by package add/remove
 * broadcasts while created. Images the entities lack are fetched on background threads and cached
 * as PNG files on external storage.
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
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.gamehall.Manifest;
import com.obtatec.gamehall.R;
import com.obtatec.gamehall.common.entity.AllGameEntity;
import com.obtatec.gamehall.common.entity.AssessListEntity;
import com.obtatec.gamehall.common.entity.DetailPageEntity;
import com.obtatec.gamehall.common.inter.PageInterface;
import com.obtatec.gamehall.common.inter.PageInterfaceImpl;
import com.obtatec.gamehall.common.utils.BitMapUtils;
import com.obtatec.gamehall.common.utils.GNDialogHelper;
import com.obtatec.gamehall.common.utils.GNReadPropertyFile;
import com.obtatec.gamehall.common.utils.Utils;
import com.obtatec.gamehall.logic.AssessManager;
import com.obtatec.gamehall.logic.DetailManager;
import com.obtatec.gamehall.logic.download.DownloadInfoManager;
import com.obtatec.gamehall.logic.download.FileService;
import com.obtatec.gamehall.logic.download.Status;
import com.obtatec.gamehall.logic.statistic.DownloadStatistic;
import com.obtatec.gamehall.logic.statistic.KeyBehaviorsStatistic;
import com.obtatec.gamehall.logic.statistic.ModuleClickStatistic;
import com.obtatec.gamehall.logic.statistic.StatisticFactory;
import com.obtatec.gamehall.logic.statistic.StatisticInterface;
import com.obtatec.gamehall.view.DefinedProgressBar;
import com.obtatec.gamehall.view.ImageTask;
import com.obtatec.gamehall.view.RoundedImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mp.MpUtils;
import mp.PaymentRequest;
import mp.PaymentResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mGnid is the key for every FileService, download manager, statistics and SharedPreferences
 * lookup made here, so nearly every method assumes initData has already set it.
 */
@SuppressWarnings("deprecation")
public class DetailAssessActivity extends FragmentActivity {
	/**
	 * Codes LoadingThread posts to mHandler: no network, a failed or empty detail or
	 * recommendation fetch, or both loaded.
	 */
	private static final int MESSAGE_DETAIL_ERROR = -1;
	private static final int MESSAGE_DETAIL_NETERROR = -2;
	private static final int MESSAGE_DETAIL_OK = 1;
	/**
	 * Keys of the per-review maps in mAssessItemList; updataAssessList writes them and
	 * AssessListAdapter.getView reads them back by position.
	 */
	private static final String ASSESS_GAME_ID = "GAME_ID";
	private static final String ASSESS_STAR = "STAR";
	private static final String ASSESS_COMMENT = "COMMENT";
	private static final String ASSESS_UPDATE_TIME = "UPDATE_TIME";
	private static final String ASSESS_USER_NAME = "USER_NAME";
	private static final String ASSESS_TITLE = "TITLE";
	/**
	 * Holds the string "true" when a review's expand/collapse toggle should be visible.
	 */
	private static final String IS_NEED_OPEN = "IS_NEED_OPEN";
	/**
	 * The ASSESS_IS_OPEN value is ASSESS_OPEN or ASSESS_CLOSE; ASSESS_OPEN is the collapsed state,
	 * where getView clamps the comment to MAX_ASSESS_LINE lines, and ASSESS_CLOSE lifts that
	 * clamp.
	 */
	private static final String ASSESS_IS_OPEN = "IS_OPEN";
	private static final String ASSESS_OPEN = "open";
	private static final String ASSESS_CLOSE = "close";

	/**
	 * App id for the payment request, derived in mHandler from the detail entity's price id; the
	 * purchase path runs only when this is not empty.
	 */
	private String mAppId;
	/**
	 * Display price from Utils.getGamePrice; "Free", empty or null makes the idle download button
	 * show the Download label instead of a price.
	 */
	private String mGamePrice;
	/**
	 * Result of mFileService.canStart() taken at the last button click; startDownload reads it to
	 * choose between the downloading layout and the Wait label, and updateInfo redraws the buttons
	 * while it is false.
	 */
	private boolean isCanGo = false;

	private ImageView mImgBack;
	private TextView mTextDetails;
	private ImageView mImageFolder = null;
	private TextView mFolder = null;

	private TextView mTitleName; // 显示游戏名称
	private RoundedImageView mTitleImage; // 显示游戏图像
	private TextView mType; // 显示游戏类别
	private TextView mCharges; // 显示是否免费
	private RatingBar mRatingBar; // 显示星级
	private TextView mDownload; // 显示下载人数
	private TextView mLanguage; // 显示语言
	private TextView mSize; // 显示文件大小
	private TextView mVersion;
	private TextView mUpdate; // 显示更新时间
	private TextView mCompany; // 显示开发商
	private LinearLayout mLinear; // 显示多张游戏截图
	private TextView mIntroText; // 显示简介标题
	private TextView mIntro; // 显示游戏简介

	private LinearLayout mRecLinearLayout1;
	private RoundedImageView mRecImg1;
	private TextView mRecName1;
	private RatingBar mRatingBar1;
	private LinearLayout mRecLinearLayout2;
	private RoundedImageView mRecImg2;
	private TextView mRecName2;
	private RatingBar mRatingBar2;
	private LinearLayout mRecLinearLayout3;
	private RoundedImageView mRecImg3;
	private TextView mRecName3;
	private RatingBar mRatingBar3;

	private Button mBtnDownload;
	private Button mBtnPause;
	private Button mBtnContinue;
	private Button mBtnDelete;

	private LinearLayout mDetailLinearLayout;
	private RelativeLayout mDownloadRelativeLayout;

	/**
	 * Last status read from FileService; every decision re-reads it with selectStatus instead of
	 * trusting this cached value.
	 */
	int mStatus = Status.IDLE;
	public FileService mFileService;
	public DownloadInfoManager mDownloadmgr;
	PageInterface mPageInterface;
	ProgressDialog mDialog;
	DetailPageEntity mDetailEntity;
	DetailManager mDetailManager;
	KeyBehaviorsStatistic mKeyBehaviorsStatistic;
	StatisticInterface mDownloadStatistic;
	ArrayList<AllGameEntity> mRecGameEntity;
	private StatisticInterface mClickStatistic = null;

	/**
	 * Game id from the intent extra "gnid"; empty until initData runs, which is why onResume
	 * checks it before touching download state.
	 */
	String mGnid = "";
	String mJsonStr = "";
	/**
	 * Statistic type from the intent extra "type", defaulting to empty; passed unchanged to every
	 * statistics call.
	 */
	String mStatisticType = "";
	private DefinedProgressBar mProgressBar;
	/**
	 * Both strings are rebuilt by updateInfo, in the form "1.5MB/3.0MB" and "60%".
	 */
	public String mStrDownloaded = "";
	public String mStrRate = "";

	/**
	 * Lock shared by every AsyncBitmapLoader thread, so only one cache lookup, download and write
	 * runs at a time across all images on the page.
	 */
	Object mLock = new Object();
	/**
	 * Intro state: false means the introduction is clamped to four lines, true means the clamp is
	 * lifted.
	 */
	boolean mIsClosed = false;

	private int mBmpWidth;
	private int mCurrIndex = 0;
	private int mOffset = 0;

	private ProgressDialog mProgressDialog;

	static final int PAGE_INDEX_DETAIL = 0;
	static final int PAGE_INDEX_ASSESS = 1;

	/**
	 * Per-star rows of the review header, index i for star i + 1; filled by initAssessHeader.
	 */
	private TextView[] mCounts;
	private ProgressBar[] mPrgbar = null;
	private View mHeaderView = null;
	/**
	 * Every review entity fetched so far across all pages; the worker thread appends to it and
	 * onResume clears it before reloading after a new review.
	 */
	private List<AssessListEntity> mLocalGames = new ArrayList<AssessListEntity>();
	private ListView mAssessList = null;
	/**
	 * Flattened rows the adapter renders; rebuilt in full from mLocalGames on each successful
	 * page.
	 */
	private ArrayList<HashMap<String, Object>> mAssessItemList = new ArrayList<HashMap<String, Object>>();
	private AssessManager mAssessManager;
	private AssessListAdapter mAssessListAdapter = null;
	/**
	 * Holder of the row currently being bound; getView reassigns it on every call, so it is only
	 * valid inside that call.
	 */
	private ViewHolder mHolder = null;
	/**
	 * Page number the worker requests: 1 on a fresh load, increased by getMoreAssess and rolled
	 * back by the handler when a later page fails.
	 */
	private int mPage;
	private TextView mTextPrompt = null;
	private View mMoreAssess = null;
	private TextView mLoadText;
	private ProgressBar mAssessProgressBar;
	private int mLastVisibleIndex;
	private Button mAssessTxtBtn = null;
	/**
	 * Mirrors AssessManager.sHasnext equal to "true" after each successful fetch; gates
	 * getMoreAssess and the footer text.
	 */
	private boolean mIsHasnext = false;
	/**
	 * True from the start of a worker run until the handler processes its result.
	 */
	private boolean mIsDownLoading = false;
	/**
	 * True selects the tap-to-load footer text; false selects loading the next page when scrolling
	 * stops at the end of the list.
	 */
	private boolean mIsSetLoadButton = true;
	private int MAX_ASSESS_LINE = 2;
	/**
	 * Position label sent with download, launch, install and cancel statistics.
	 */
	private String postion = "detail";

	// 下载状态广播
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only two of the registered actions are acted on: "1" redraws progress and buttons,
			// and "10" reads a status extra; every other registered action is received and
			// ignored.
			String action = intent.getAction();
			if (action.equals("1")) {
				// The delete button is visible only in the downloading and paused layouts set by
				// refreshButton, so the progress bar is forced back on only in those states.
				if (mBtnDelete.getVisibility() == View.VISIBLE) {
					mProgressBar.setVisibility(View.VISIBLE);
				}
				updateInfo();
			} else if (action.equals("10")) {
				// Action "10" requires an extras bundle with an int "status"; DWONLOADING records
				// a download statistic, COMPLETE re-derives both the label and the button layout.
				int status = intent.getExtras().getInt("status");
				if (Status.DWONLOADING == status) {
					mKeyBehaviorsStatistic.statistic(mStatisticType, mGnid, "download", "0", postion, "");
					Log.i("DetailAssess", "DWONLOADING" + mStatisticType + postion);
				} else if (Status.COMPLETE == status) {
					initButtonStatus();
					refreshButton();
				}
			}
		}
	};

	@Override
	public void onResume() {

		// The receiver is registered on every resume and unregistered in onPause, so updates
		// arrive only while the page is in the foreground; only senders holding the payment
		// broadcast permission can reach it.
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
		filter.addAction("11");
		registerReceiver(mReceiver, filter, Manifest.permission.PAYMENT_BROADCAST_PERMISSION, null);

		// Re-syncs labels and progress after returning from another screen, such as the installer,
		// because status may have changed while paused.
		if (mGnid != null && !"".equals(mGnid)) {
			this.initButtonStatus();
			updateInfo();
		}

		super.onResume();

		// A true "isSuccess" flag in the preferences named after the game id triggers a full
		// reload; it is cleared first so the reload happens once, and mLocalGames is emptied
		// because the worker appends rather than replaces.
		if (isUserAssessSuccess()) {
			cleanUserAssess();
			mLocalGames.clear();
			mProgressDialog = ProgressDialog.show(DetailAssessActivity.this, null, getString(R.string.Loading), true, false);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setCanceledOnTouchOutside(false);
			// dialog cancel listener
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
				}
			});

			// Restarts the detail fetch as well as the review fetch from page 1.
			final Thread t = new LoadingThread();
			t.start();
			downLoadAssessList();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 横屏时的处理

		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// 竖屏时的处理

		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onPause() {

		// Pairs with the registration in onResume; unregistering a receiver that was never
		// registered throws, so the two must stay matched.
		unregisterReceiver(mReceiver);
		super.onPause();

	}

	// 实时更新进度条
	public void updateInfo() {
		// Reads completion and percent for the game from FileService, redraws buttons when needed,
		// and for an unfinished download builds the size text and sets the progress bar.
		boolean isLoadComplete = mFileService.isComplete(mGnid);
		int progress = mFileService.getPercent(mGnid);
		// When the last canStart check was false, the layout is redrawn from the stored status,
		// since the download may have been started or queued by another path.
		if (!this.isCanGo) {
			this.refreshButton();
		}

		if (isLoadComplete) {
			this.refreshButton();
		} else {

			// Out-of-range percents are treated as 0, so the later arithmetic only sees 0 to 100.
			if (progress < 0 || progress > 100) {
				progress = 0;
			}

			// The total is divided by 1024 * 1024 to get MB; for a total of 3145728 at 50 percent,
			// downloaded is 1572864, giving 1.5 and 3.0.
			float sizeTotal = mFileService.getTotalSizeByGameId(mGnid);
			float sizeDownloaded = (sizeTotal * progress) / 100;

			sizeTotal /= (1024 * 1024);
			sizeDownloaded /= (1024 * 1024);

			String strDownloaded = sizeDownloaded + "";

			// Rounds to one decimal: 1.26 becomes 12.6, rounds to 13, and prints as 1.3.
			strDownloaded = ((float) (Math.round(sizeDownloaded * 10)) / 10) + "";

			String strTotal = sizeTotal + "";
			strTotal = ((float) (Math.round(sizeTotal * 10)) / 10) + "";

			mStrDownloaded = strDownloaded + "MB" + "/" + strTotal + "MB";

			// The displayed percent is remapped: below 45 it is doubled (30 shows 60), 45 through
			// 90 shows 90, and above 90 is kept (95 shows 95), so the bar moves fastest early and
			// then waits at 90.
			if (progress < 45) {
				progress *= 2;

			} else if (progress < 45 || progress > 90) {
			} else {
				progress = 90;
			}

			mStrRate = progress + "%";

			if (progress > 100) {
				mStrRate = "100%";
			}

			mProgressBar.setProgress(progress);

		}
	}

	private boolean isUserAssessSuccess() {
		// Preferences are private to the app and named after the game id, so each game has its own
		// flag.
		SharedPreferences spData = getSharedPreferences(mGnid, MODE_PRIVATE);
		boolean isSuccess = spData.getBoolean("isSuccess", false);
		return isSuccess;
	}

	private void cleanUserAssess() {
		// commit writes synchronously, so the next onResume already sees false.
		SharedPreferences spData = getSharedPreferences(mGnid, MODE_PRIVATE);
		SharedPreferences.Editor editor = spData.edit();
		editor.putBoolean("isSuccess", false);
		editor.commit();
	}

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The no-title feature must be requested before setContentView, or the platform throws.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.detail_assess_viewpager);

		mPageInterface = new PageInterfaceImpl(DetailAssessActivity.this);

		mKeyBehaviorsStatistic = new KeyBehaviorsStatistic(this);
		mClickStatistic = StatisticFactory.getInstance(this, ModuleClickStatistic.sName);
		// Install and removal broadcasts only carry a package: data URI, so the filters need that
		// scheme to match; this receiver lives until onDestroy, unlike the download receiver.
		IntentFilter GameAddfilter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
		GameAddfilter.addDataScheme("package");
		IntentFilter GameRemovefilter = new IntentFilter("android.intent.action.PACKAGE_REMOVED");
		GameRemovefilter.addDataScheme("package");

		registerReceiver(mInstallReceiver, GameAddfilter);
		registerReceiver(mInstallReceiver, GameRemovefilter);

		// Lets the payment library deliver its broadcasts, which the receiver registered in
		// onResume accepts under the same permission.
		MpUtils.enablePaymentBroadcast(DetailAssessActivity.this, "com.obtatec.gamehall.PAYMENT_BROADCAST_PERMISSION");

		// initData must run first: it sets mGnid and the managers that the review list, the
		// loading thread and the worker all read.
		this.initData();
		initAssessList();
		// Cancelling this first-load dialog closes the page, since nothing is shown until the
		// detail data arrives.
		mDialog = ProgressDialog.show(DetailAssessActivity.this, null, getString(R.string.Loading), true, false);
		mDialog.setCancelable(true);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				finish();
			}
		});
		final Thread t = new LoadingThread();
		t.start();
		downLoadAssessList();
		
	}

	public void initData() {
		mBtnDownload = (Button) findViewById(R.id.btnDownload_ds);
		mProgressBar = (DefinedProgressBar) findViewById(R.id.progressbar_ds);

		mBtnPause = (Button) findViewById(R.id.btnPause);
		mBtnContinue = (Button) findViewById(R.id.btnContinue);
		mBtnDelete = (Button) findViewById(R.id.btnDelete);
		mImgBack = (ImageView) findViewById(R.id.img_ds_back);
		mTextDetails = (TextView) findViewById(R.id.tv_ds);
		mTitleName = (TextView) findViewById(R.id.app_name);
		// 显示游戏图像
		mTitleImage = (RoundedImageView) findViewById(R.id.pic_app_ds);
		// 显示游戏类别
		mType = (TextView) findViewById(R.id.app_type_ds);
		// 显示是否免费
		mCharges = (TextView) findViewById(R.id.app_charge_ds);
		// 显示星级
		mRatingBar = (RatingBar) findViewById(R.id.ratingbar_stars);
		// 显示下载人数
		mDownload = (TextView) findViewById(R.id.app_download_ds);
		// 显示语言
		mLanguage = (TextView) findViewById(R.id.app_language_ds);
		// 显示文件大小
		mSize = (TextView) findViewById(R.id.app_size_ds);
		mVersion = (TextView) findViewById(R.id.app_version_ds);
		// 显示更新时间
		mUpdate = (TextView) findViewById(R.id.app_update_ds);
		// 显示开发商
		mCompany = (TextView) findViewById(R.id.app_company_ds);
		// 显示多张游戏截图
		mLinear = (LinearLayout) findViewById(R.id.app_imgs_ds);
		mIntroText = (TextView) findViewById(R.id.app_introductTitle_ds);
		// 显示游戏简介
		mIntro = (TextView) findViewById(R.id.app_introduct_ds);
		mFolder = (TextView) findViewById(R.id.detail_text_ds);
		mImageFolder = (ImageView) findViewById(R.id.imageFolder_ds);

		mDetailLinearLayout = (LinearLayout) findViewById(R.id.layout_ds);
		mDownloadRelativeLayout = (RelativeLayout) findViewById(R.id.layout_download);

		mRecLinearLayout1 = (LinearLayout) findViewById(R.id.reclayout_1);
		mRecImg1 = (RoundedImageView) findViewById(R.id.recapp_1);
		mRecName1 = (TextView) findViewById(R.id.gamename1);
		mRatingBar1 = (RatingBar) findViewById(R.id.assess_ratingbar_indicator1);

		mRecLinearLayout2 = (LinearLayout) findViewById(R.id.reclayout_2);
		mRecImg2 = (RoundedImageView) findViewById(R.id.recapp_2);
		mRecName2 = (TextView) findViewById(R.id.gamename2);
		mRatingBar2 = (RatingBar) findViewById(R.id.assess_ratingbar_indicator2);

		mRecLinearLayout3 = (LinearLayout) findViewById(R.id.reclayout_3);
		mRecImg3 = (RoundedImageView) findViewById(R.id.recapp_3);
		mRecName3 = (TextView) findViewById(R.id.gamename3);
		mRatingBar3 = (RatingBar) findViewById(R.id.assess_ratingbar_indicator3);

		// The launching intent must carry extras; a missing "gnid" leaves mGnid null.
		Intent intent = getIntent();
		mGnid = intent.getExtras().getString("gnid");
		mStatisticType = intent.getExtras().getString("type", "");

		mDetailManager = DetailManager.getInstance(this);

		mFileService = FileService.getInstance(this);
		mDownloadmgr = DownloadInfoManager.getInstance(this);
		mDownloadStatistic = StatisticFactory.getInstance(this, DownloadStatistic.sName);
	}

	/**
	 * Sizes a ListView to show every row at once by measuring each row with an unspecified spec
	 * and summing heights plus dividers; three 100px rows with a 2px divider give 304.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		// Once header and footer views are added, getAdapter returns the wrapping adapter, so they
		// are measured and counted too.
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		int len = listAdapter.getCount();
		for (int i = 0; i < len; i++) {
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
	}

	/**
	 * Builds the review list: a header with the star summary, empty-review prompt and write-review
	 * button, and a footer with the load-more text and spinner.
	 */
	private void initAssessList() {
		mAssessManager = AssessManager.getInstance(DetailAssessActivity.this);
		mAssessListAdapter = new AssessListAdapter(DetailAssessActivity.this);
		mAssessList = (ListView) findViewById(R.id.assess_list);
		LayoutInflater inflater = LayoutInflater.from(this);
		mHeaderView = inflater.inflate(R.layout.assess_header, null);
		mTextPrompt = (TextView) mHeaderView.findViewById(R.id.tv_nocomment);
		mAssessTxtBtn = (Button) mHeaderView.findViewById(R.id.assess_text);
		mAssessTxtBtn.setOnClickListener(new assessClickListener());
		// Header and footer are attached here, before the handler's first setAdapter call, which
		// older platform versions require.
		mAssessList.addHeaderView(mHeaderView);
		mMoreAssess = inflater.inflate(R.layout.more_assess, null);
		mAssessProgressBar = (ProgressBar) mMoreAssess.findViewById(R.id.assess_pg);
		mLoadText = (TextView) mMoreAssess.findViewById(R.id.txt_load);
		mLoadText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getMoreAssess();
			}
		});
		mAssessList.addFooterView(mMoreAssess);
		mAssessList.setOnScrollListener(new AssessScrollListener());

	}

	/**
	 * Opens CommentActivity for this game; a successful review sets the preference flag that
	 * onResume checks to reload the list.
	 */
	class assessClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("gnid", mGnid);
			intent.setClass(DetailAssessActivity.this, CommentActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Fills the review header from AssessManager's star counts, keyed "1" to "5", and its static
	 * average and total.
	 */
	private void initAssessHeader() {
		int max = 0;

		mCounts = new TextView[5];
		mCounts[0] = (TextView) mHeaderView.findViewById(R.id.assess_counts1);
		mCounts[1] = (TextView) mHeaderView.findViewById(R.id.assess_counts2);
		mCounts[2] = (TextView) mHeaderView.findViewById(R.id.assess_counts3);
		mCounts[3] = (TextView) mHeaderView.findViewById(R.id.assess_counts4);
		mCounts[4] = (TextView) mHeaderView.findViewById(R.id.assess_counts5);
		mPrgbar = new ProgressBar[5];
		mPrgbar[0] = (ProgressBar) mHeaderView.findViewById(R.id.rating_progressbar1);
		mPrgbar[1] = (ProgressBar) mHeaderView.findViewById(R.id.rating_progressbar2);
		mPrgbar[2] = (ProgressBar) mHeaderView.findViewById(R.id.rating_progressbar3);
		mPrgbar[3] = (ProgressBar) mHeaderView.findViewById(R.id.rating_progressbar4);
		mPrgbar[4] = (ProgressBar) mHeaderView.findViewById(R.id.rating_progressbar5);

		// First pass finds the largest star count; the second scales each bar so the most common
		// star fills it, e.g. counts 2, 0, 5, 10, 3 give bars 20, 0, 50, 100, 30.
		for (int i = 0; i < 5; i++) {
			int key = i + 1;
			String strCounts = mAssessManager.mStars.get("" + key);
			if (strCounts != null) {
				int count = Integer.parseInt(strCounts);
				if (count > max) {
					max = count;
				}
			}
		}
		for (int i = 0; i < 5; i++) {
			int key = i + 1;
			String strCounts = mAssessManager.mStars.get("" + key);
			if (strCounts != null) {
				mCounts[i].setText(strCounts);
				int count = Integer.parseInt(strCounts);
				int progress = 0;
				// A zero maximum leaves every bar at 0 and avoids dividing by zero.
				if (max > 0) {
					progress = count * 100 / max;
					if (progress > 100) {
						progress = 100;
					}
				}
				mPrgbar[i].setProgress(progress);
			} else {
				mCounts[i].setText("0");
				mPrgbar[i].setProgress(0);
			}
		}

		TextView avgScore = (TextView) mHeaderView.findViewById(R.id.assess_avg_score);
		// Averages longer than three characters are truncated, not rounded, so "4.25" becomes
		// "4.2"; the truncated value is written back into the static field.
		if (AssessManager.sAvgScore != null && AssessManager.sAvgScore.length() > 3) {
			AssessManager.sAvgScore = AssessManager.sAvgScore.substring(0, 3);
			avgScore.setText(AssessManager.sAvgScore);
		} else if (AssessManager.sAvgScore != null && AssessManager.sAvgScore.length() != 0) {
			avgScore.setText(AssessManager.sAvgScore);
		} else {
			avgScore.setText("0");
		}

		TextView total = (TextView) mHeaderView.findViewById(R.id.assess_total);
		total.setText(AssessManager.sTotal);

		RatingBar ratingBar = (RatingBar) mHeaderView.findViewById(R.id.assess_ratingbar_indicator);
		if (AssessManager.sAvgScore != null && AssessManager.sAvgScore.length() != 0) {
			float step = Float.parseFloat(AssessManager.sAvgScore);
			ratingBar.setRating(step);
		} else {
			float step = 0;
			ratingBar.setRating(step);
		}
	}

	/**
	 * Shows a loading dialog while the first fetch is still running with nothing loaded, otherwise
	 * attaches the adapter once rows exist.
	 */
	public void displayAssessList() {
		if (mLocalGames.size() == 0 && mIsDownLoading) {
			
			mProgressDialog = ProgressDialog.show(DetailAssessActivity.this, null, getString(R.string.Loading), true, false);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setCanceledOnTouchOutside(false);
			// dialog cancel listener
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
				}
			});
		} else if (mLocalGames.size() != 0) {
			mAssessList.setAdapter(mAssessListAdapter);
		}
	}

	/**
	 * With no next page it reports that and hides the footer; otherwise it shows the spinner,
	 * moves to the next page and starts the worker, which reads mPage only when it runs.
	 */
	public void getMoreAssess() {
		if (!mIsHasnext) {
			Toast.makeText(DetailAssessActivity.this, "No More", 3 * 1000).show();
			mAssessProgressBar.setVisibility(View.GONE);
			mLoadText.setVisibility(View.GONE);
		} else {
			mAssessProgressBar.setVisibility(View.VISIBLE);
			mLoadText.setVisibility(View.GONE);
			mPage++;
			new Thread(mAssessRunnable).start();// 开启线程下载评论数据
		}
	}

	/**
	 * Starts page 1 without clearing mLocalGames; callers that reload must clear it first, as
	 * onResume does.
	 */
	public void downLoadAssessList() {
		mTextPrompt.setVisibility(View.GONE);
		mPage = 1;
		new Thread(mAssessRunnable).start();
	}

	/**
	 * Worker run on a new thread for each request: it fetches page mPage for mGnid, appends the
	 * results and posts 0 on success, 1 on a null result and 3 on any exception.
	 */
	Runnable mAssessRunnable = new Runnable() {
		private List<AssessListEntity> mGamesList = null;

		public void run() {
			mIsDownLoading = true;
			try {
				mGamesList = mAssessManager.getAssessInfo(mGnid, mPage);
				if (mGamesList != null) {
					// Continue load button
					if ("true".equals(AssessManager.sHasnext)) {
						mIsHasnext = true;
					} else {
						mIsHasnext = false;
					}
					mLocalGames.addAll(mGamesList);
					Message msg = new Message();
					msg.what = 0;
					mAssessHandler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = 1;
					mAssessHandler.sendMessage(msg);
				}
			} catch (Exception localException) {
				Log.i("AssessList", "e:" + localException);
				localException.printStackTrace();
				Message msg = new Message();
				msg.what = 3;
				mAssessHandler.sendMessage(msg);
			}
		}
	};

	/**
	 * Runs on the main thread and applies the worker's result to the list, footer, header and
	 * dialogs.
	 */
	private Handler mAssessHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {

			if (!Thread.currentThread().isInterrupted()) {

				// On success every fetched page is re-flattened, page 1 attaches the adapter and
				// later pages only notify it, then the list height is recomputed because the list
				// is sized to its content.
				if (msg.what == 0) {
					mIsDownLoading = false;
					updataAssessList();
					if (!mIsHasnext) {
						mLoadText.setVisibility(View.GONE);
					} else if (mIsSetLoadButton) {
						mLoadText.setVisibility(View.VISIBLE);
					}
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					mAssessProgressBar.setVisibility(View.GONE);
					if (mPage != 1) {
						mAssessListAdapter.notifyDataSetChanged();
						setListViewHeightBasedOnChildren(mAssessList);
					} else {
						mAssessList.setAdapter(mAssessListAdapter);
						setListViewHeightBasedOnChildren(mAssessList);
					}

					// mIsDownLoading was cleared at the top of this branch, so the prompt depends
					// only on whether any review exists.
					if (mLocalGames.size() == 0 && !mIsDownLoading) {
						mTextPrompt.setVisibility(View.VISIBLE);
					} else {
						mTextPrompt.setVisibility(View.GONE);
					}

					initAssessHeader();
				} else if (msg.what == 1 || msg.what == 3) {
					// On failure of a later page the page number is rolled back, so the next tap
					// retries the same page; a failed first page keeps page 1.
					mIsDownLoading = false;
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					if (mPage > 1) {
						mPage--;
						mAssessProgressBar.setVisibility(View.GONE);
						mLoadText.setVisibility(mIsSetLoadButton ? View.VISIBLE : View.GONE);
					}
				}
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * In scroll-to-load mode the next page is requested when scrolling stops with the last visible
	 * position at or past the adapter's row count.
	 */
	class AssessScrollListener implements AbsListView.OnScrollListener {
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			mLastVisibleIndex = firstVisibleItem + visibleItemCount;
			Log.i("AssessList", "firstVisibleItem = " + firstVisibleItem + "; visibleItemCount = " + visibleItemCount);
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (mIsSetLoadButton == false) {
				Log.i("AssessList", "scrollState = " + scrollState + "; mLastVisibleIndex = " + mLastVisibleIndex + "; getCount = " + mAssessListAdapter.getCount());
				// With 10 review rows plus header and footer all on screen, 0 + 12 visible gives
				// 12, which is at least 10, so loading starts.
				if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) && (mLastVisibleIndex >= mAssessListAdapter.getCount())) {
					getMoreAssess();
				}
			}
		}
	}

	/**
	 * Renders mAssessItemList rows; getItem and getItemId return placeholders, so rows are only
	 * reachable by position.
	 */
	public class AssessListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public AssessListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mAssessItemList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Standard holder pattern: row views are found once per inflated row and kept in its
			// tag.
			if (convertView == null) {
				mHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.assess_items, null);
				mHolder.mTitle = (TextView) convertView.findViewById(R.id.assess_title);
				mHolder.mRatingBar = (RatingBar) convertView.findViewById(R.id.assess_ratingbar_small);
				mHolder.mAssessDate = (TextView) convertView.findViewById(R.id.assess_date);
				mHolder.mAssess = (TextView) convertView.findViewById(R.id.assess_comment);
				mHolder.mUserName = (TextView) convertView.findViewById(R.id.assess_username);
				mHolder.mIsOpen = (TextView) convertView.findViewById(R.id.assess_is_open);
				mHolder.mIsFolder = (ImageView) convertView.findViewById(R.id.assess_is_folder);
				mHolder.mIsNeedOpen = false;
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}

			convertView.setBackgroundResource(R.color.fulltransparent);

			// A missing or empty star value shows zero stars.
			String rating = (String) mAssessItemList.get(position).get(ASSESS_STAR);
			if (rating != null && rating.length() != 0) {
				float step = Float.parseFloat(rating);
				mHolder.mRatingBar.setRating(step);
			} else {
				float step = 0;
				mHolder.mRatingBar.setRating(step);
			}

			// Names are parsed as HTML; a name that parses to nothing shows "anonymity".
			if (mAssessItemList.get(position).get(ASSESS_USER_NAME) != null) {
				Spanned textStr = Html.fromHtml((String) mAssessItemList.get(position).get(ASSESS_USER_NAME));
				if (textStr != null && textStr.length() != 0) {
					mHolder.mUserName.setText(textStr);
				} else {
					mHolder.mUserName.setText("anonymity");
				}
			}

			if (mAssessItemList.get(position).get(ASSESS_UPDATE_TIME) != null) {
				Spanned textStr = Html.fromHtml((String) mAssessItemList.get(position).get(ASSESS_UPDATE_TIME));
				// Keeps only the text before the first space, so a "<day> <time>" value shows just
				// the day part.
				String[] time = textStr.toString().split(" ");
				mHolder.mAssessDate.setText(time[0]);

			}

			if (mAssessItemList.get(position).get(ASSESS_COMMENT) != null) {
				Spanned textStr = Html.fromHtml((String) mAssessItemList.get(position).get(ASSESS_COMMENT));
				mHolder.mAssess.setText(textStr);

			}

			if (mAssessItemList.get(position).get(ASSESS_TITLE) != null) {
				Spanned textStr = Html.fromHtml((String) mAssessItemList.get(position).get(ASSESS_TITLE));
				mHolder.mTitle.setText(textStr);
			}
			final int pos = position;
			// Expanded state lives in the row map, not the recycled view, so each bind re-applies
			// it.
			String isOpen = (String) mAssessItemList.get(position).get(ASSESS_IS_OPEN);
			mHolder.mIsOpen.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			if (ASSESS_OPEN.equals(isOpen)) {
				mHolder.mAssess.setMaxLines(MAX_ASSESS_LINE);
				mHolder.mIsFolder.setImageResource(R.drawable.open);
				mHolder.mIsOpen.setText("");
			} else {
				// Lifts the two-line clamp by using the value of getWallpaperDesiredMinimumHeight
				// as the line limit.
				mHolder.mAssess.setMaxLines(getWallpaperDesiredMinimumHeight());
				mHolder.mIsFolder.setImageResource(R.drawable.close);
				mHolder.mIsOpen.setText("");
			}

			// INVISIBLE rather than GONE keeps the toggle's space, so rows with and without it
			// line up.
			if (mAssessItemList.get(position).get(IS_NEED_OPEN) != null && ((String) mAssessItemList.get(position).get(IS_NEED_OPEN)).equals("true") == true) {
				mHolder.mIsOpen.setVisibility(View.VISIBLE);
				mHolder.mIsFolder.setVisibility(View.VISIBLE);
			} else {
				mHolder.mIsOpen.setVisibility(View.INVISIBLE);
				mHolder.mIsFolder.setVisibility(View.INVISIBLE);
			}
			// The listener is set on every bind so a recycled view always toggles the row it
			// currently shows; it flips the stored state and redraws the list.
			mHolder.mIsFolder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String isOpen = (String) mAssessItemList.get(pos).get(ASSESS_IS_OPEN);

					if (ASSESS_OPEN.equals(isOpen)) {
						mAssessItemList.get(pos).put(ASSESS_IS_OPEN, ASSESS_CLOSE);
					} else {
						mAssessItemList.get(pos).put(ASSESS_IS_OPEN, ASSESS_OPEN);
					}
					mAssessListAdapter.notifyDataSetChanged();
				}
			});

			return convertView;
		}
	}

	/**
	 * Child views of one review row, stored as the row view's tag.
	 */
	public final class ViewHolder {
		public TextView mTitle;
		public RatingBar mRatingBar;
		public TextView mAssessDate;
		public TextView mAssess;
		public TextView mUserName;
		public TextView mIsOpen;
		public ImageView mIsFolder;
		public boolean mIsNeedOpen;
	}

	/**
	 * Rebuilds every row from mLocalGames in fetch order; null fields are left out so getView's
	 * null checks skip them.
	 */
	public void updataAssessList() {
		mAssessItemList.clear();
		for (int i = 0; i < mLocalGames.size(); i++) {
			AssessListEntity assessEntity = mLocalGames.get(i);

			HashMap<String, Object> itemMap = new HashMap<String, Object>();
			if (assessEntity.getGameId() != null) {
				itemMap.put(ASSESS_GAME_ID, assessEntity.getGameId());
			}

			if (assessEntity.getScore() != null) {
				itemMap.put(ASSESS_STAR, assessEntity.getScore());
			}

			if (assessEntity.getComment() != null) {
				itemMap.put(ASSESS_COMMENT, assessEntity.getComment());
			}

			if (assessEntity.getUpdateTime() != null) {
				itemMap.put(ASSESS_UPDATE_TIME, assessEntity.getUpdateTime());
			}

			if (assessEntity.getUserName() != null) {
				itemMap.put(ASSESS_USER_NAME, assessEntity.getUserName());
			}

			if (assessEntity.getTitle() != null) {
				itemMap.put(ASSESS_TITLE, assessEntity.getTitle());
			}
			if (assessEntity.getNeedOpen() != null) {
				itemMap.put(IS_NEED_OPEN, assessEntity.getNeedOpen());
			}
			// Every rebuilt row starts collapsed, so rows expanded before a new page arrives
			// collapse again.
			itemMap.put(ASSESS_IS_OPEN, ASSESS_OPEN);
			mAssessItemList.add(itemMap);
		}
	}

	/**
	 * Sets only the download button's label and clickability for the current status; refreshButton
	 * decides which buttons are visible.
	 */
	public void initButtonStatus() {
		mStatus = mFileService.selectStatus(mGnid);

		// Statuses not listed here, such as downloading or paused, leave the label as it is.
		switch (mStatus) {
			case Status.IDLE:
				{

					if ("Free".equals(mGamePrice) || "".equals(mGamePrice) || mGamePrice == null) {
						mBtnDownload.setText(R.string.Download);

					} else {
						mBtnDownload.setText(mGamePrice);

					}
				}

				break;
			case Status.WAITTING:
				mBtnDownload.setText(R.string.Wait);
				mBtnDownload.setClickable(false);
				break;
			// A completed game shows Launch if installed, Install if its APK file still exists,
			// and otherwise is reset to idle and cancelled so it can be downloaded again.
			case Status.COMPLETE: {
				if (this.canStartApp(mGnid)) {
					mBtnDownload.setText(R.string.Launch);
				} else {

					boolean isExist = mFileService.isFileExit(this.getPackageNameById(mGnid));
					if (isExist) {
						mBtnDownload.setText(R.string.Install);
					} else {
						mBtnDownload.setText(R.string.Download);
						mFileService.changeStatusByGnid(mGnid, Status.IDLE);
						mDownloadmgr.cancelLoading(mGnid);
					}
				}
			}
				break;
		}
	}

	public String getPackageNameById(String gnid) {
		String downloadpath = mFileService.getDownloadLink(gnid);
		String sub = downloadpath.substring(downloadpath.lastIndexOf("/") + 1, downloadpath.indexOf(".apk") + 4);
		return sub;
	}

	/**
	 * Chooses the visible buttons for the status: idle, waiting and complete show only the
	 * download button; downloading shows pause, delete and progress; paused shows continue, delete
	 * and progress.
	 */
	public void refreshButton() {
		mStatus = mFileService.selectStatus(mGnid);
		switch (mStatus) {
			case Status.IDLE:
			case Status.WAITTING:
			case Status.COMPLETE:
				mBtnDownload.setVisibility(View.VISIBLE);
				mBtnDownload.setClickable(true);
				mBtnPause.setVisibility(View.GONE);
				mBtnContinue.setVisibility(View.GONE);
				mBtnDelete.setVisibility(View.GONE);
				mProgressBar.setVisibility(View.GONE);

				break;
			case Status.DWONLOADING:
				mBtnDownload.setVisibility(View.GONE);
				mBtnPause.setVisibility(View.VISIBLE);
				mBtnContinue.setVisibility(View.GONE);
				mBtnDelete.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.VISIBLE);
				break;
			case Status.PAUSE:
				mBtnDownload.setVisibility(View.GONE);
				mBtnPause.setVisibility(View.GONE);
				mBtnContinue.setVisibility(View.VISIBLE);
				mBtnDelete.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.VISIBLE);

				break;
		}
	}

	/**
	 * True only when FileService has a launch package for the game and mPageInterface reports that
	 * package as present.
	 */
	public boolean canStartApp(String gnId) {
		String packageName = mFileService.getLaunchPackage(gnId);
		if (packageName != null && packageName != "" && mPageInterface.isExit(packageName)) {
			return true;
		}
		return false;
	}

	/**
	 * Handles every package install or removal, not only this game's, and then redraws the detail
	 * buttons.
	 */
	public class InstallBroadcaseReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
					Utils.addInstallGame(context, intent);
					// The data string has the form "package:<name>", and the eight characters of
					// "package:" are skipped to get the name; the downloaded APK for the matching
					// game is then deleted.
					String packageName = intent.getDataString().substring(8);
					String gnId = mFileService.getIdByPackageName(packageName);
					mDownloadmgr.deleteApk(gnId);
				} else if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
					Utils.deleteInstallGame(context, intent);
				}
				UpdateDetail();
			}
		}

	}

	/**
	 * Registered twice in onCreate, once per filter, and unregistered once in onDestroy.
	 */
	BroadcastReceiver mInstallReceiver = new InstallBroadcaseReceiver();

	/**
	 * Does nothing until the detail entity is loaded; otherwise it re-syncs the buttons and
	 * rebinds all click listeners, and it runs again after each package change.
	 */
	public void UpdateDetail() {

		if (mDetailEntity != null) {

			mTitleName.setText(mDetailEntity.getmName());

			mImgBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					finish();
				}
			});

			mImgBack.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View arg0, MotionEvent event) {

					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						mImgBack.invalidate();

					} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						mImgBack.invalidate();
					}
					return false;
				}
			});

			// 更新页面判断statue
			this.initButtonStatus();

			// refreshButton runs after initButtonStatus, so its visibility and clickability
			// settings win over the label step.
			this.refreshButton();

			// The download button acts only in the idle and complete states; every click ends with
			// updateInfo to redraw progress.
			mBtnDownload.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// canStart is read before the switch because startDownload, reached directly
					// or after payment, uses this value.
					isCanGo = mFileService.canStart();
					String type = postion;

					mStatus = mFileService.selectStatus(mGnid);
					switch (mStatus) {
					// 未下载状态
					case Status.IDLE: {

						// Games flagged to jump open the store's details page for their package
						// when the store app is installed, instead of downloading here.
						if (mDetailEntity.getmIsJump() && Utils.checkApkExist(DetailAssessActivity.this, "com.android.vending")) {
							String pkg = "com.android.vending";
							String cls = "com.google.android.finsky.activities.MainActivity";
							ComponentName componet = new ComponentName(pkg, cls);
							Intent intent1 = new Intent("android.intent.action.VIEW");
							intent1.setData(Uri.parse("market://details?id=" + mDetailEntity.getmPackage()));
							intent1.setComponent(componet);
							startActivity(intent1);
						} else {
							// A game with an app id and a real price id goes through a payment
							// request; its download starts only in onActivityResult after a
							// successful purchase.
							if (!"".equals(mAppId) && !"free".equals(mDetailEntity.getmPriceId()) && !"".equals(mDetailEntity.getmPriceId()) && mDetailEntity.getmPriceId() != null) {
								final PaymentRequest.PaymentRequestBuilder builder = new PaymentRequest.PaymentRequestBuilder();
								builder.setService(mDetailEntity.getmPriceId(), mAppId);
								builder.setDisplayString(getString(R.string.app_name));
								builder.setProductName(mDetailEntity.getmPackage());
								builder.setConsumable(false);
								builder.setIcon(R.drawable.ic_launcher);
								final PaymentRequest pr = builder.build();
								makePayment(pr);

								// 订单生成并打开支付界面

							} else if ("free".equals(mDetailEntity.getmPriceId())) {
								startDownload();
								mDownloadStatistic.statistic(mGnid, mStatisticType, "detail", "0", "0", "default");
							} else {

								Toast.makeText(DetailAssessActivity.this, R.string.ChangePassFailed, Toast.LENGTH_LONG).show();

							}
						}

					}
						break;

					// 下载成功,游戏启动
					case Status.COMPLETE:

						// Launch when installed, otherwise install the downloaded APK, otherwise
						// cancel and restart the download because the file is gone.
						if (canStartApp(mGnid)) {
							mKeyBehaviorsStatistic.statistic(mStatisticType, mGnid, "launch", "1", type, "");
							mBtnDownload.setText(R.string.Launch);
							mDownloadmgr.launchGame(mGnid);
						} else {
							boolean isExist = mFileService.isFileExit(getPackageNameById(mGnid));
							if (isExist) {
								mKeyBehaviorsStatistic.statistic(mStatisticType, mGnid, "install", "1", type, "2");
								mBtnDownload.setText(R.string.Install);
								mDownloadmgr.installApp(mGnid);
							} else {
								mBtnDownload.setText(R.string.Download);
								mDownloadmgr.cancelLoading(mGnid);
								mDownloadmgr.downloading(mGnid);
							}
						}

						break;

					}
					updateInfo();
				}
			});

			// Pause acts only while downloading and switches the buttons at once instead of
			// waiting for a broadcast.
			mBtnPause.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					isCanGo = mFileService.canStart();

					mStatus = mFileService.selectStatus(mGnid);
					switch (mStatus) {
					// 下载状态
					case Status.DWONLOADING:

						mDownloadmgr.pauseLoading(mGnid);

						mBtnPause.setVisibility(View.GONE);
						mBtnContinue.setVisibility(View.VISIBLE);
						break;

					}
					updateInfo();
				}
			});

			// 继续状态
			mBtnContinue.setOnClickListener(new View.OnClickListener() {
				// Continue acts only while paused, mirroring the pause handler.
				@Override
				public void onClick(View v) {

					isCanGo = mFileService.canStart();

					mStatus = mFileService.selectStatus(mGnid);
					switch (mStatus) {
					// 暂停下载状态
					case Status.PAUSE:

						mDownloadmgr.goLoading(mGnid);

						mBtnPause.setVisibility(View.VISIBLE);
						mBtnContinue.setVisibility(View.GONE);

						break;

					}
					updateInfo();
				}
			});

			// 删除按钮
			mBtnDelete.setOnClickListener(new View.OnClickListener() {

				// Delete cancels regardless of status, restores the idle label and empties the
				// bar; isCanGo is cleared so updateInfo redraws from the stored status.
				@Override
				public void onClick(View v) {

					isCanGo = false;

					mDownloadmgr.cancelLoading(mGnid);
					if ("Free".equals(mGamePrice) || "".equals(mGamePrice) || mGamePrice == null) {
						mBtnDownload.setText(R.string.Download);
					} else {
						mBtnDownload.setText(mGamePrice);
					}
					mProgressBar.setProgress(0);
					mKeyBehaviorsStatistic.statistic(mStatisticType, mGnid, "canceldownload", "-1", postion, "");
					updateInfo();

				}
			});

			// The back button, title and detail and download sections are made visible here, so
			// they appear only once detail data exists.
			mImgBack.setVisibility(View.VISIBLE);
			mTextDetails.setVisibility(View.VISIBLE);
			mDetailLinearLayout.setVisibility(View.VISIBLE);
			mDownloadRelativeLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows the downloading layout when the last canStart check allowed it, or the Wait label when
	 * it did not, and in both cases hands the game to the download manager.
	 */
	public void startDownload() {

		if (isCanGo) {

			mBtnDownload.setVisibility(View.GONE);
			mBtnPause.setVisibility(View.VISIBLE);
			mBtnContinue.setVisibility(View.GONE);
			mBtnDelete.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);

			mBtnDownload.setClickable(false);
		} else {
			mBtnDownload.setText(R.string.Wait);
		}

		mDownloadmgr.downloading(mGnid);
	}

	/**
	 * The request code must match the one onActivityResult checks.
	 */
	protected final void makePayment(final PaymentRequest payment) {
		startActivityForResult(payment.toIntent(this), 12346);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 12346) {

			// Only an OK result with data is examined; a cancelled payment records no statistic
			// and starts nothing.
			if (data != null && resultCode == Activity.RESULT_OK) {
				final PaymentResponse response = new PaymentResponse(data);
				switch (response.getBillingStatus()) {
				case 2:
					// The purchase was successful
					mDownloadStatistic.statistic(mGnid, mStatisticType, "detail", "1", mGamePrice, "1");
					Log.i("DetailAssess", "pay for game success!!");
					startDownload();
					break;
				// Failed or unconfirmed purchases are recorded with the price, or "no support"
				// when the price label is "Free".
				default:
					// The purchase was either not confirmed or failed
					if ("Free".equals(mGamePrice)) {
						mDownloadStatistic.statistic(mGnid, mStatisticType, "detail", "1", "no support", "0");
					} else {
						mDownloadStatistic.statistic(mGnid, mStatisticType, "detail", "1", mGamePrice, "0");
					}
					break;
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onDestroy() {

		if (mInstallReceiver != null) {
			unregisterReceiver(mInstallReceiver);
		}
		super.onDestroy();

	}

	public void getDetailData() {

		try {
			// Fills the detail views, screenshots, intro and recommendations from the manager's
			// loaded entity; any exception is printed and leaves the remaining views unfilled.
			mDetailEntity = mDetailManager.getDetailPageEntity();

			JSONArray jsObjimgs = mDetailEntity.getmDetailImgsJS();
			// All full-size screenshot URLs are collected first so each thumbnail can pass the
			// whole array and its own index to DetailPagerActivity.
			String[] picUrl = new String[jsObjimgs.length()];

			// /////////////////////////////////////////////////////////////////////////
			// 显示多张游戏截图
			if (jsObjimgs != null && !"".equals(jsObjimgs)) {

				for (int i = 0; i < jsObjimgs.length(); i++) {

					JSONObject imgJson = jsObjimgs.getJSONObject(i);
					String bigimgurl = imgJson.getString("origimg");
					picUrl[i] = bigimgurl;
				}

			}
			mLinear.removeAllViews();
			if (jsObjimgs != null && !"".equals(jsObjimgs)) {

				for (int i = 0; i < jsObjimgs.length(); i++) {
					final int id = i;
					JSONObject imgJson = jsObjimgs.getJSONObject(i);
					ImageView image1 = new ImageView(DetailAssessActivity.this); // 动态创建一个ImageView
					image1.setImageResource(R.drawable.gpic_default);
					// The thumbnail URL goes in the view tag and the ImageView is passed to
					// ImageTask for loading.
					image1.setTag(imgJson.getString("img"));

					final String[] bigimgurl = picUrl;

					image1.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (!"".equals(bigimgurl) && bigimgurl != null) {

								mClickStatistic.statistic(mGnid, "detailbigimage", "detail", mDetailEntity.getmPayType(), mGamePrice);
								Intent intent = new Intent();
								intent.putExtra("imageid", id);
								intent.putExtra("url", bigimgurl);
								intent.setClass(DetailAssessActivity.this, DetailPagerActivity.class);
								startActivity(intent);
							}
						}
					});
					new ImageTask(this).execute(image1);
					mLinear.addView(image1); // 往容器中加入图片
				}
			}

			// /////////////////////////////////////////////////////////////////////////////////////////////
			// 显示游戏图像
			mTitleImage.setImageResource(R.drawable.default3);
			// A placeholder entity carrying only the image URL, so the async loader has somewhere
			// to keep the bitmap.
			AllGameEntity gameinfo = new AllGameEntity("", "", "", "", null, "", "", "", "", "", "", false);
			gameinfo.setmImgUrl(mDetailEntity.getmImg());

			if (!"".equals(gameinfo.getImg()) && gameinfo.getImg() != null) {

				mTitleImage.setImageBitmap(gameinfo.getImg());
			} else {

				AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader();
				asyncBitmapLoader.loadBitmap(mTitleImage, gameinfo, new ImageCallBack() {

					@Override
					public void imageLoad(ImageView imageView, Bitmap bitmap) {

						imageView.setImageBitmap(bitmap);

					}
				});
			}

			// /////////////////////////////////////////////////////////////////////////////////////////////
			// 显示游戏名称
			if (mDetailEntity.getmName() != null) {
				mTitleName.setText(Html.fromHtml(mDetailEntity.getmName()));
			}

			// //////////////////////////////////////////////////
			// 显示是否免费
			mCharges.setText(mDetailEntity.getmPayType());
			// 显示下载人数
			mDownload.setText(mDetailEntity.getmDownloadNum());
			// step is reused for the main rating and then each recommendation's rating; the
			// literal "null" string counts as no score here.
			float step = 0;
			// 显示星级
			if (mDetailEntity.getmAvgscore() != null && !mDetailEntity.getmAvgscore().isEmpty() && !"null".equals(mDetailEntity.getmAvgscore())) {
				step = Float.parseFloat(mDetailEntity.getmAvgscore());
				mRatingBar.setRating(step);
			} else {
				step = 0;
				mRatingBar.setRating(step);

			}
			// //////////////////////////////////////////////////////////
			// 显示文件大小
			mSize.setText(mDetailEntity.getmSize());

			// 显示开发商
			mCompany.setText(mDetailEntity.getmCompany());

			// 显示游戏简介
			// ////////////////////////////////////////////////////////////////////////////////////////////////////
			// 应用介绍按钮
			mIntroText.setText(getString(R.string.Introduction));
			mFolder.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			mFolder.setText("");
			mImageFolder.setImageResource(R.drawable.open);

			if (!"".equals(mDetailEntity.getmDescrip()) && mDetailEntity.getmDescrip() != null) {
				Spanned textStr = Html.fromHtml(mDetailEntity.getmDescrip());
				mIntro.setText(textStr);
				// The intro starts clamped to four lines; the folder image toggles between that
				// and the unclamped limit, tracked by mIsClosed.
				mIntro.setMaxLines(4);

			}

			mImageFolder.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					mClickStatistic.statistic(mGnid, ASSESS_OPEN, "default", "", "");
					if (true == mIsClosed) {
						mIntro.setMaxLines(4);
						mImageFolder.setImageResource(R.drawable.open);
						mFolder.setText("");
						mIsClosed = false;
					} else {
						mIntro.setMaxLines(getWallpaperDesiredMinimumHeight());
						mFolder.setText("");
						mImageFolder.setImageResource(R.drawable.close);
						mIsClosed = true;
					}
				}
			});

			// / ///////////////////////////////////////////////////////////////////////////////////////////////
			// 获取相关推荐游戏信息

			ArrayList<AllGameEntity> mRecGameInfo = mDetailManager.getRecGameEntity();
			// Recommendations are filled only when exactly three are returned; any other count
			// leaves that row untouched.
			if (mRecGameInfo.size() == 3) {

				final AllGameEntity mGames1 = mRecGameInfo.get(0);
				mRecImg1.setImageResource(R.drawable.default3);

				if (!"".equals(mGames1.getImg()) && mGames1.getImg() != null) {
					mRecImg1.setImageBitmap(mGames1.getImg());
				} else {

					AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader();
					asyncBitmapLoader.loadBitmap(mRecImg1, mGames1, new ImageCallBack() {

						@Override
						public void imageLoad(ImageView imageView, Bitmap bitmap) {

							imageView.setImageBitmap(bitmap);

						}
					});

				}

				mRecName1.setText(mGames1.getName());
				final String gamePriceId1 = mGames1.getmPriceId();
				final String price1 = Utils.getGamePrice(this, mGames1.getmPriceId());
				if (mGames1.getAvgscore() != null && !mGames1.getAvgscore().isEmpty()) {
					step = Float.parseFloat(mGames1.getAvgscore());
					mRatingBar1.setRating(step);
				}

				final AllGameEntity mGames2 = mRecGameInfo.get(1);
				mRecImg2.setImageResource(R.drawable.default3);
				if (!"".equals(mGames2.getImg()) && mGames2.getImg() != null) {
					mRecImg2.setImageBitmap(mGames2.getImg());

				} else {

					AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader();
					asyncBitmapLoader.loadBitmap(mRecImg2, mGames2, new ImageCallBack() {

						@Override
						public void imageLoad(ImageView imageView, Bitmap bitmap) {

							imageView.setImageBitmap(bitmap);

						}
					});

				}
				mRecName2.setText(mGames2.getName());
				final String gamePriceId2 = mGames2.getmPriceId();
				final String price2 = Utils.getGamePrice(this, mGames2.getmPriceId());
				if (mGames2.getAvgscore() != null && !mGames2.getAvgscore().isEmpty()) {
					step = Float.parseFloat(mGames2.getAvgscore());
					mRatingBar2.setRating(step);
				}

				final AllGameEntity mGames3 = mRecGameInfo.get(2);
				mRecImg3.setImageResource(R.drawable.default3);
				if (!"".equals(mGames3.getImg()) && mGames3.getImg() != null) {
					mRecImg3.setImageBitmap(mGames3.getImg());

				} else {

					AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader();
					asyncBitmapLoader.loadBitmap(mRecImg3, mGames3, new ImageCallBack() {

						@Override
						public void imageLoad(ImageView imageView, Bitmap bitmap) {

							imageView.setImageBitmap(bitmap);

						}
					});

				}
				mRecName3.setText(mGames3.getName());
				final String gamePriceId3 = mGames3.getmPriceId();
				final String price3 = Utils.getGamePrice(this, mGames3.getmPriceId());
				if (mGames3.getAvgscore() != null && !mGames3.getAvgscore().isEmpty()) {
					step = Float.parseFloat(mGames3.getAvgscore());
					mRatingBar3.setRating(step);
				}

				mRecLinearLayout1.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						// The click statistic uses "0", "0" for free or unpriced games, "no
						// support" when the price label is "Free", and the price otherwise.
						if ("free".equals(gamePriceId1) || "".equals(gamePriceId1) || gamePriceId1 == null) {
							mClickStatistic.statistic(mGames1.getId(), "recommend", "detail", "0", "0");
						} else {
							if ("Free".equals(price1)) {
								mClickStatistic.statistic(mGames1.getId(), "recommend", "detail", "1", "no support");
							} else {
								mClickStatistic.statistic(mGames1.getId(), "recommend", "detail", "1", price1);
							}
						}

						// Like the main download button, a jump-flagged game opens the store page
						// when the store app is installed; otherwise a new detail page opens for
						// it.
						if (mGames1.getmIsJump() && Utils.checkApkExist(DetailAssessActivity.this, "com.android.vending")) {

							String pkg = "com.android.vending";
							String cls = "com.google.android.finsky.activities.MainActivity";
							ComponentName componet = new ComponentName(pkg, cls);
							Intent intent = new Intent("android.intent.action.VIEW");
							intent.setData(Uri.parse("market://details?id=" + mGames1.getmPackage()));
							intent.setComponent(componet);
							startActivity(intent);
						} else {
							showDetailPage(mGames1.getId(), "recommend");
						}
					}
				});
				mRecLinearLayout2.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						if ("free".equals(gamePriceId2) || "".equals(gamePriceId2) || gamePriceId2 == null) {
							mClickStatistic.statistic(mGames2.getId(), "recommend", "detail", "0", "0");
						} else {
							if ("Free".equals(price2)) {
								mClickStatistic.statistic(mGames2.getId(), "recommend", "detail", "1", "no support");
							} else {
								mClickStatistic.statistic(mGames2.getId(), "recommend", "detail", "1", price2);
							}
						}

						if (mGames2.getmIsJump() && Utils.checkApkExist(DetailAssessActivity.this, "com.android.vending")) {

							String pkg = "com.android.vending";
							String cls = "com.google.android.finsky.activities.MainActivity";
							ComponentName componet = new ComponentName(pkg, cls);
							Intent intent = new Intent("android.intent.action.VIEW");
							intent.setData(Uri.parse("market://details?id=" + mGames2.getmPackage()));
							intent.setComponent(componet);
							startActivity(intent);
						} else {
							showDetailPage(mGames2.getId(), "recommend");
						}
					}
				});
				mRecLinearLayout3.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						if ("free".equals(gamePriceId3) || "".equals(gamePriceId3) || gamePriceId3 == null) {
							mClickStatistic.statistic(mGames3.getId(), "recommend", "detail", "0", "0");

						} else {
							if ("Free".equals(price3)) {
								mClickStatistic.statistic(mGames3.getId(), "recommend", "detail", "1", "no support");
							} else {
								mClickStatistic.statistic(mGames3.getId(), "recommend", "detail", "1", price3);
							}
						}

						if (mGames3.getmIsJump() && Utils.checkApkExist(DetailAssessActivity.this, "com.android.vending")) {

							String pkg = "com.android.vending";
							String cls = "com.google.android.finsky.activities.MainActivity";
							ComponentName componet = new ComponentName(pkg, cls);
							Intent intent = new Intent("android.intent.action.VIEW");
							intent.setData(Uri.parse("market://details?id=" + mGames3.getmPackage()));
							intent.setComponent(componet);
							startActivity(intent);
						} else {
							showDetailPage(mGames3.getId(), "recommend");
						}
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs off the main thread; without a network it reports that at once, otherwise it loads
	 * detail and recommendation data and reports success only when neither raw JSON string is
	 * empty or "ERROR_EXCEPTION".
	 */
	private class LoadingThread extends Thread {
		public void run() {
			Message msg = new Message();

			if (!Utils.checkNetworkState(DetailAssessActivity.this)) {
				msg.what = MESSAGE_DETAIL_NETERROR;
				mHandler.sendMessage(msg);

			} else {
				mDetailEntity = mDetailManager.getDetailInfo(mGnid);
				mRecGameEntity = mDetailManager.getRecGameInfo(mGnid);

				if (!"ERROR_EXCEPTION".equals(mDetailManager.mStrJson) && !"".equals(mDetailManager.mStrJson) && !"ERROR_EXCEPTION".equals(mDetailManager.mRecGameJson) && !"".equals(mDetailManager.mRecGameJson)) {
					msg.what = MESSAGE_DETAIL_OK;
				} else {
					msg.what = MESSAGE_DETAIL_ERROR;
				}

				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Opens another instance of this page for the given game, tagged with the given type, or shows
	 * the network settings dialog when offline.
	 */
	public void showDetailPage(String id, String type) {
		// 如果没有网络
		if (!Utils.checkNetworkState(DetailAssessActivity.this)) {
			GNDialogHelper.showSetNetDialog(DetailAssessActivity.this);
		} else {
			Intent intent = new Intent();
			intent.putExtra("gnid", id);
			intent.putExtra("type", type);
			intent.setClass(DetailAssessActivity.this, DetailAssessActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Both error codes dismiss the loading dialog and close the page; success derives the app id
	 * and price before getDetailData and UpdateDetail, whose click handlers read them.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			if (msg.what == MESSAGE_DETAIL_NETERROR) {
				GNDialogHelper.showSetNetDialog(DetailAssessActivity.this);
				if (mDialog.isShowing()) {
					mDialog.dismiss();
				}
				finish();
			} else if (msg.what == MESSAGE_DETAIL_ERROR) {
				Toast.makeText(DetailAssessActivity.this, R.string.nogame, Toast.LENGTH_LONG).show();
				if (mDialog.isShowing()) {
					mDialog.dismiss();
				}
				finish();
			} else if (msg.what == MESSAGE_DETAIL_OK) {
				if (mDialog.isShowing()) {
					mDialog.dismiss();
				}
				mAppId = Utils.getAppId(DetailAssessActivity.this, mDetailEntity.getmPriceId());
				mGamePrice = Utils.getGamePrice(DetailAssessActivity.this, mDetailEntity.getmPriceId());
				getDetailData();
				UpdateDetail();
			}

		}
	};

	/**
	 * Called on the main thread through the loader's Handler with the loaded bitmap, which may be
	 * null.
	 */
	public interface ImageCallBack {
		public void imageLoad(ImageView imageView, Bitmap bitmap);

	}

	/**
	 * Loads one entity's image from the disk cache or the network on a background thread; each
	 * call site creates a new loader, since the thread reads mGameInfo when it runs.
	 */
	public class AsyncBitmapLoader {

		private AllGameEntity mGameInfo = null;

		/**
		 * Writes only when no cached file exists; the bitmap is compressed repeatedly until it is
		 * under 30 KB or the quality falls to its floor.
		 */
		private void saveImageToLocal(String picLink, Bitmap bm) {

			if (bm != null) {
				File bitmapFile = new File(getLocalImageFilePath(picLink));
				if (!bitmapFile.exists()) {
					ByteArrayOutputStream baos = null;
					baos = new ByteArrayOutputStream();
					// Quality starts at 99 and drops by 5 per round while above 5, so its lowest
					// value is 4 after 19 rounds.
					int options = 99;
					bm.compress(Bitmap.CompressFormat.PNG, options, baos);
					while (baos.toByteArray().length / 1024 > 30 && options > 5) { // 循环判断压缩后图片是否大于30kb,大于继续压缩
						baos.reset();// 重置baos即清空baos
						options -= 5;// 每次都减少5
						Log.i("DetailAssess", "options" + options);
						bm.compress(Bitmap.CompressFormat.PNG, options, baos);// 按options压缩，把压缩后的数据存放到baos中
					}
					FileOutputStream fos = null;
					try {
						bitmapFile.createNewFile();
						fos = new FileOutputStream(bitmapFile);
						fos.write(baos.toByteArray());
						fos.flush();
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
			}
		}

		/**
		 * Returns null when the cached file is missing or cannot be decoded, which makes
		 * loadBitmap fall back to the network.
		 */
		private Bitmap getImageFromLocal(String picLink) {
			Bitmap bitmap = null;
			final String filePath = getLocalImageFilePath(picLink);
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
			if (!dir.exists())
				return false;
			else
				return true;

		}

		/**
		 * Creates the download folder, named from the property file, and the image cache folder if
		 * missing, then returns the cache path for the key with "_detail.png" appended.
		 */
		private String getLocalImageFilePath(String picLink) {

			String rootPath = Environment.getExternalStorageDirectory().getPath() + "/" + GNReadPropertyFile.getPropertyDecodeValue("download.game.folder") + "/";
			String imageCachePath = Environment.getExternalStorageDirectory().getPath() + "/GameZone/.imageCache/";
			File dir = new File(rootPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File imageCacheDir = new File(imageCachePath);
			if (!imageCacheDir.exists()) {
				imageCacheDir.mkdirs();
			}
			String filePath = imageCachePath + picLink + "_detail.png";
			return filePath;
		}

		/**
		 * Does nothing when the entity has no image URL, so the placeholder drawable stays.
		 */
		public void loadBitmap(final ImageView imageView, AllGameEntity gameInfo, final ImageCallBack imageCallBack) {

			mGameInfo = gameInfo;

			if (mGameInfo.getmImgUrl() != null) {

				// Created on the calling main thread, so the callback runs there and may touch the
				// view.
				final Handler handler = new Handler() {

					public void handleMessage(Message msg) {

						imageCallBack.imageLoad(imageView, (Bitmap) msg.obj);

					}

				};

				new Thread() {

					public void run() {

						synchronized (mLock) {
							// The cache key is "." followed by the image URL encoded as one file
							// name, e.g. "http://h/12.png" maps to ".http%3A%2F%2Fh%2F12.png_detail.png"
							// in the cache folder, one file per URL.
							String picLink = ".";
							StringBuffer buffer = new StringBuffer();
							buffer.append(picLink);

							buffer.append(Uri.encode(mGameInfo.getmImgUrl()));

							picLink = buffer.toString();

							// Cache first; on a miss the image is downloaded and saved only if
							// Utils.isAvaiableSpace allows it.
							Bitmap bm = getImageFromLocal(picLink);
							if (bm == null) {
								bm = BitMapUtils.returnFeaturedBitMap(mGameInfo.getmImgUrl(), 1);
								boolean isAvaiable = Utils.isAvaiableSpace(1);
								if (isAvaiable) {
									saveImageToLocal(picLink, bm);
								}
							}
							// Storing the bitmap on the entity lets later code use getImg instead
							// of loading it again.
							mGameInfo.setImg(bm);

							Message msg = handler.obtainMessage(0, bm);

							handler.sendMessage(msg);

						}

					}

				}.start();

			}
		}
	}
}
