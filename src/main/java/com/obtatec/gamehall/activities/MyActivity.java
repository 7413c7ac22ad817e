/*
 * Shows the user's account panel, credit total, daily check-in button and a points leaderboard,
 * and sets up a Facebook session on start. updateView reads the stored login from the "USER_INFO"
 * preferences and switches between the signed-in and signed-out layouts. Loading and check-in run
 * on background threads (mRunnable, mCheckInRunnable) through MyInfoManager, which write
 * mUserInfo, mPoistList and dayNum and then post a numbered message to mHandler. mHandler runs on
 * the main thread, dismisses the progress dialog and redraws the button, credits and list from
 * those shared fields. onCreate starts the first load, and each later onResume starts another one.
 */
package com.obtatec.gamehall.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.obtatec.gamehall.R;
import com.obtatec.gamehall.common.entity.PointStandingsEntity;
import com.obtatec.gamehall.common.entity.UserInfoEntity;
import com.obtatec.gamehall.common.utils.Constant;
import com.obtatec.gamehall.common.utils.GNReadPropertyFile;
import com.obtatec.gamehall.logic.MyInfoManager;
import com.obtatec.gamehall.logic.statistic.CreditsStatistic;
import com.obtatec.gamehall.logic.statistic.MyActivityStatistic;
import com.obtatec.gamehall.logic.statistic.SigninoutStatistic;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The check-in button's state is spread over three places: updateView, toCheckIn and the message
 * branches of mHandler.
 */
public class MyActivity extends Activity {

	private Context mContext;
	
	private ListView mGamesListView = null;
	private MyInfoManager mMyInfoManager;
	
	/**
	 * Starts with an empty username, so a first load with no stored user falls through to message
	 * 2 (standings only). Logout sets it to null, which takes the same branch.
	 */
	private UserInfoEntity mUserInfo = new UserInfoEntity("", "", "", "", "", "", 0, "");
	/**
	 * Login style from preferences: onClickLogout treats "1" as gamezone, "2" as facebook and "3"
	 * as twitter, and updateView treats every value other than "1" alike.
	 */
	private String mStrUserStyle;
	private String mStrUserId;
	private SharedPreferences mSharePreference;	
	/**
	 * Replaced as a whole by each background fetch, then read by mHandler to build the leaderboard
	 * rows.
	 */
	private ArrayList<PointStandingsEntity> mPoistList = new ArrayList<PointStandingsEntity>();
	
	private ProgressDialog mProgressDialog;
	private Button mCheckin;
	private TextView mName;
	private ImageView mUserpic;
	private TextView mCreditsnum;
	private String mStrUserInfo;
	private String mStrUserPic;
	private RelativeLayout mSignout_layout;
	private RelativeLayout mUser_layout;
	private LinearLayout mLogin_button;
	private ImageView mReSetPW;
	private ImageView mImgBack;
	/**
	 * Set at the end of onCreate so that the onResume which follows right away does not start a
	 * second load. onResume clears it, so later resumes reload.
	 */
	private boolean isFirst = false;
	
	private SigninoutStatistic mSigninoutStatistic;
	private MyActivityStatistic mMyActivityStatistic;
	private CreditsStatistic mCreditsStatistic;
	
	/**
	 * Indexed by dayNum (0 to 6). The chosen entry is sent as the level parameter of the check-in
	 * request.
	 */
	private String mCheckDay[] = {"FIRSTGRADE", "SECONDGRADE","THIRDGRADE","FOURTHGRADE","FIFTHGRADE","SIXTHGRADE", "SEVENTHGRADE"};
	/**
	 * Written by the check-in thread and read afterwards by mHandler to compute the credits
	 * awarded.
	 */
	private int dayNum = 0;
	
	// facebook
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.myactivity);
		mContext = getApplicationContext();
		mMyInfoManager = new MyInfoManager(mContext);
		
		mSigninoutStatistic = SigninoutStatistic.getInstance(mContext);
		mMyActivityStatistic = MyActivityStatistic.getInstance(mContext);
		mCreditsStatistic = CreditsStatistic.getInstance(mContext);
		
		/*******************facebook********************/
		Session session = Session.getActiveSession();

		// A session is only built when none is active: first from saved state, otherwise a new
		// one. A new session that already holds a cached token (CREATED_TOKEN_LOADED) is opened
		// for reading right away.
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(this, null, statusCallback,
						savedInstanceState);
			}
			if (session == null) {
				session = new Session(this);
			}
			Session.setActiveSession(session);
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
			}
		}
		/*******************facebook********************/
		initViewInfo();
		// Shown before the load thread starts. mHandler dismisses it whatever message arrives.
		// Back cancels it, but a touch outside does not.
		mProgressDialog = ProgressDialog.show(this, null, this.getString(R.string.Loading),
				true, false);
		// can back
		mProgressDialog.setCancelable(true);
		mProgressDialog.setCanceledOnTouchOutside(false);
		new Thread(mRunnable).start();
		isFirst = true;
	}
	
	/***********************facebook SessionStatusCallback****************************************/
	private class SessionStatusCallback implements Session.StatusCallback {
		/**
		 * updateView reads the preferences before they are cleared here, so the screen keeps
		 * showing the stored user until the next updateView. Any session state change wipes the
		 * whole USER_INFO store.
		 */
		public void call(Session session, SessionState state,
				Exception exception) {
			updateView();
			mSharePreference = getSharedPreferences(
					"USER_INFO", MODE_PRIVATE);
			android.content.SharedPreferences.Editor editor = mSharePreference
					.edit();
			editor.clear();
			editor.commit();
		}
	}

	private void initViewInfo() {
		
		mGamesListView = (ListView) findViewById(R.id.toplist);
		Button signin = (Button) findViewById(R.id.signin);
		Button signup = (Button) findViewById(R.id.signup);
		mCheckin = (Button) findViewById(R.id.checkin);
		Button signout = (Button) findViewById(R.id.signout);
		mSignout_layout = (RelativeLayout) findViewById(R.id.signout_layout);
		mUser_layout = (RelativeLayout) findViewById(R.id.user_layout);
		mLogin_button = (LinearLayout) findViewById(R.id.login_button);
		TextView prizelink = (TextView) findViewById(R.id.prizelink);
		TextView toplink = (TextView) findViewById(R.id.toplink);
		mUserpic = (ImageView) findViewById(R.id.pic);
		mName = (TextView) findViewById(R.id.name);
		mReSetPW = (ImageView) findViewById(R.id.resetpw);
		mCreditsnum = (TextView) findViewById(R.id.creditsnum);
		
		// setFlags replaces the paint's flags rather than adding to them, leaving only underline
		// set.
		prizelink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		toplink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

		// Blocked until state is known. updateView re-enables it when no user is stored, and for a
		// stored user mHandler decides after loading.
		mCheckin.setClickable(false);
		updateView();
		
		prizelink.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The link only records a statistic. The first argument is "1" when a user id is
				// stored and "0" otherwise.
				if (mStrUserId != null && !"".equals(mStrUserId)) {
					mMyActivityStatistic.statistic("1", "prize", "0", "default");
				}else{
					mMyActivityStatistic.statistic("0", "prize", "0", "default");
				}
			}
		});
		
		toplink.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mStrUserId != null && !"".equals(mStrUserId)) {
					mMyActivityStatistic.statistic("1", "ranking", "0", "default");
				}else{
					mMyActivityStatistic.statistic("0", "ranking", "0", "default");
				}
			}
		});
		
		signin.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				// The "from" extra tells the login screen which screen opened it. The check-in
				// path below passes "Checkin" instead.
				intent.putExtra("from", "MyActivity");
				intent.setClass(MyActivity.this, LogInActivity.class);
				startActivity(intent);
			}
		});

		signup.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("from", "MyActivity");
				intent.setClass(MyActivity.this, RegisterActivity.class);
				startActivity(intent);
				
			}
		});

		mCheckin.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A stored user starts the server check-in. Otherwise the tap is logged as a
				// signed-out check-in and the login screen opens.
				if (mStrUserId !=null && !"".equals(mStrUserId)) {
					toCheckIn();
				}else{
					mMyActivityStatistic.statistic("0", "checkin", "0", "default");
					Intent intent = new Intent();
					intent.putExtra("from", "Checkin");
					intent.setClass(MyActivity.this, LogInActivity.class);
					startActivity(intent);
				}
			}
		});
		
		signout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onClickLogout();
				// After logout updateView shows the signed-out layout, where a tap on check-in
				// leads to login, so the button is made clickable.
				mCheckin.setClickable(true);
			}
		});
		
		mReSetPW.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MyActivity.this, ChangePassActivity.class);
				startActivity(intent);

			}
		});
		
		mImgBack = (ImageView)findViewById(R.id.img_logon_back);
		mImgBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MyActivity.this.finish();
			}
		});
		mImgBack.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	// The image is redrawn on press and release so its pressed look updates. Returning
            	// false leaves the event to the click listener, which finishes the activity.
            	if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mImgBack.invalidate();
				} else if ((event.getAction() == MotionEvent.ACTION_UP)||(event.getAction() == MotionEvent.ACTION_CANCEL)) {
					mImgBack.invalidate();
				}
				return false;
            }
        });
	}
	
	/** 签到 **/
	private void toCheckIn() {
		// Disabled before the thread starts so repeated taps cannot send several check-ins while
		// one is running. Only message 0 or a new load re-enables it.
		mCheckin.setClickable(false);
		new Thread(mCheckInRunnable).start();
	}
	
	/** 登出 **/
	private void onClickLogout() {
		Session session = Session.getActiveSession();
		// The Facebook session and its cached token are closed whatever the login style, as long
		// as the session is still open.
		if (!session.isClosed()) {
			session.closeAndClearTokenInformation();
		}
		// The logout statistic carries the user id for gamezone logins and the display name for
		// facebook and twitter. Any other style logs nothing.
		if (mStrUserStyle != null &&  "1".equals(mStrUserStyle)) {
			mSigninoutStatistic.statistic("logout", "MyActivity", "gamezone", mStrUserId);
		}else if (mStrUserStyle != null &&  "2".equals(mStrUserStyle)) {
			mSigninoutStatistic.statistic("logout", "MyActivity", "facebook", mStrUserInfo);
		}else if (mStrUserStyle != null &&  "3".equals(mStrUserStyle)) {
			mSigninoutStatistic.statistic("logout", "MyActivity", "twitter", mStrUserInfo);
		}
		mSharePreference = getSharedPreferences("USER_INFO", MODE_PRIVATE);
		android.content.SharedPreferences.Editor editor = mSharePreference.edit();
		editor.clear();
		editor.commit();
		// With mUserInfo null, later loads send message 2 unless a stored user brings back fresh
		// check info.
		mUserInfo = null;
		updateView();
		mCreditsnum.setText("0"); 
		mCheckin.setBackgroundResource(R.layout.btn_color_style);
	}
	
	/** 从本地获取用户头像 **/
	private Bitmap getImageFromLocal(final String picLink) {
		// Returns null when the cached file is absent or decoding throws, and updateView then
		// shows the default picture.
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

	private String getLocalImageFilePath(final String picLink) {

		// Both the download folder and the image cache folder are created as a side effect, but
		// the returned path lies only in the cache folder.
		String rootPath = Environment.getExternalStorageDirectory().getPath()
				+ "/"
				+ GNReadPropertyFile
						.getPropertyDecodeValue("download.game.folder")
				+ "/";
		String imageCachePath = Environment.getExternalStorageDirectory()
				.getPath() + "/GameZone/.imageCache/";
		File dir = new File(rootPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File imageCacheDir = new File(imageCachePath);
		if (!imageCacheDir.exists()) {
			imageCacheDir.mkdirs();
		}
		// For example, picLink "abc" gives ".../GameZone/.imageCache/abc_userpic.png". A null
		// picLink is concatenated as "null".
		String filePath = imageCachePath + picLink + "_userpic.png";
		return filePath;
	}

	private Boolean isImageFileExit(final String filePath) {
		File dir = new File(filePath);
		if (!dir.exists()) {
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	private void updateView() {
		// The four values are re-read on every call. A non-empty USERID is what counts as signed
		// in here.
		mSharePreference = getSharedPreferences("USER_INFO", MODE_PRIVATE);
		mStrUserInfo = mSharePreference.getString("USER_NAME", null);
		mStrUserPic = mSharePreference.getString("PICURL", null);
		mStrUserStyle = mSharePreference.getString("USERSTYLE", null);
		mStrUserId = mSharePreference.getString("USERID", null);
		if (mStrUserId != null && mStrUserId.length() > 0) {
			mSignout_layout.setVisibility(View.VISIBLE);
			mUser_layout.setVisibility(View.VISIBLE);
			mLogin_button.setVisibility(View.GONE);
			// Style "1" shows the user id as the name, offers password reset and always uses the
			// default picture. Other styles show the display name and the cached picture named by
			// PICURL.
			if (mStrUserStyle != null && "1".equals(mStrUserStyle)) {
				mName.setText(mStrUserId);
				mReSetPW.setVisibility(View.VISIBLE);
				mUserpic.setImageBitmap(null);
				mUserpic.setBackgroundResource(R.drawable.default_user);
			}else{
				mReSetPW.setVisibility(View.GONE);
				Bitmap bm = getImageFromLocal(mStrUserPic);
				if (bm == null) {
					mUserpic.setImageBitmap(null);
					mUserpic.setBackgroundResource(R.drawable.default_user);
				}else{
					mUserpic.setImageBitmap(bm);
				}
				mName.setText(mStrUserInfo);
			}
		}else{
			// In the signed-out layout the button stays tappable so its click handler can send the
			// user to login.
			mCheckin.setClickable(true);
			mSignout_layout.setVisibility(View.GONE);
			mUser_layout.setVisibility(View.GONE);
			mLogin_button.setVisibility(View.VISIBLE);
		}
	}
	
	// 获取用户数据
	Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				try {
					// Check info is fetched only when both id and style are stored. Otherwise
					// mUserInfo keeps its previous value (placeholder, null or old data).
					if(mStrUserId != null
							&& mStrUserStyle != null) {
						mUserInfo = mMyInfoManager.getCheckInfo(mStrUserId, mStrUserStyle);
					}
					mPoistList = mMyInfoManager.getPointStandings();					
					// Message 0 needs user info with a non-empty username plus standings. Message
					// 2 needs standings only. If standings are null, no message is sent and the
					// dialog stays until cancelled.
					if (mUserInfo != null && mUserInfo.getmUsername() != null && !"".equals(mUserInfo.getmUsername())
							&& mPoistList != null) {
						Message msg = mHandler.obtainMessage();
						msg.what = 0;
						msg.sendToTarget();
					}else if ( mPoistList != null) {
						Message msg = mHandler.obtainMessage();
						msg.what = 2;
						msg.sendToTarget();
					}
				} catch (Exception e) {
					if (Constant.LOG_FLAG) {
					}
					e.printStackTrace();
					// Message 3 makes mHandler only dismiss the progress dialog.
					Message msg = mHandler.obtainMessage();
					msg.what = 3;
					msg.sendToTarget();
				}
			} finally {
			}
		}
	};
	
	// 签到
	Runnable mCheckInRunnable= new Runnable() {

		@Override
		public void run() {
			try {
				try {
					
					String doCheckInUrl = null;
					if (mStrUserId != null
							&& mStrUserStyle != null) {
						String action;
						// Result "0" means no check-in record yet: action "add" at level index 0.
						// Otherwise it is an "update": interval 2 restarts the streak at 0,
						// interval 1 continues it with dayNum = count capped at 6, and any other
						// interval keeps the previous dayNum. For example, count 3 gives
						// FOURTHGRADE and count 10 gives SEVENTHGRADE.
						if ("0".equals(mUserInfo.getmResult())) {
							action = "add";
							dayNum = 0;
						}else{
							action = "update";
							if (mUserInfo.getmInterval() == 2) {
								dayNum = 0;
							}else if (mUserInfo.getmInterval() == 1) {
								// A non-numeric count throws NumberFormatException, which the
								// outer catch turns into message 4.
								dayNum = Integer.valueOf(mUserInfo.getmCount());
								if (dayNum >= 6) {
									dayNum = 6; 
								}
							}
						}
						String level = mCheckDay[dayNum];
						// The query parameters are concatenated straight onto the base address
						// read from the property file.
						doCheckInUrl = GNReadPropertyFile.getPropertyUrl("URL_CHECKINI_ADDR")
								+ "username=" + mUserInfo.getmUsername() + "&localuser="
								+ mStrUserStyle + "&action=" + action+ "&level=" + level;
					}
					String Response = mMyInfoManager.getServerResult(doCheckInUrl);
					// Standings are fetched again so the leaderboard includes the points just
					// earned.
					mPoistList = mMyInfoManager.getPointStandings();
					// Only the reply "1" counts as success. Any other reply sends no message, so
					// the button stays disabled and the list is not redrawn.
					if ("1".equals(Response)) {
						Message msg = mHandler.obtainMessage();
						msg.what = 1;
						msg.sendToTarget();
					}
				} catch (Exception e) {
					if (Constant.LOG_FLAG) {
					}
					e.printStackTrace();
					Message msg = mHandler.obtainMessage();
					msg.what = 4;
					msg.sendToTarget();
				}
			} finally {
			}
		}
	};
	
	/**
	 * Created with the no-argument constructor during activity construction, so it is bound to the
	 * main thread's looper. All view changes from the worker threads go through here.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			if (!Thread.currentThread().isInterrupted()) {

				if( mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				if (msg.what == 0) {
					// A user with an existing record and an interval at or below zero gets a
					// disabled button. Anyone else can tap it, and it is drawn usable again.
					if (mUserInfo.getmInterval() <= 0 && !"0".equals(mUserInfo.getmResult())) {
						mCheckin.setBackgroundResource(R.drawable.bg_disable);
						Log.i("YANG", "---------->2");
						mCheckin.setClickable(false);
					} else {
						Log.i("YANG", "---------->1");
						mCheckin.setBackgroundResource(R.layout.btn_color_style);
						mCheckin.setClickable(true);
					}
					// The credit total is shown exactly as the server returned it.
					mCreditsnum.setText(mUserInfo.getmPoint());
					// Each standings entry becomes one row, ranked from 1 in list order. For
					// example, the third entry is titled "No. 3".
					ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
					for (int i = 0; i < mPoistList.size(); i++) {
						PointStandingsEntity pointItem = mPoistList.get(i);
						String rank = Integer.toString(i + 1);
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("ItemName", pointItem.getmUserName());
						map.put("ItemTitle", "No. " + rank);
						map.put("ItemText", pointItem.getmPoints());
						listItem.add(map);
					}
					// The keys map in order onto the row's number, name and points views.
					SimpleAdapter listItemAdapter = new SimpleAdapter(
							MyActivity.this,
							listItem,
							R.layout.pointlist_items,
							new String[] { "ItemTitle", "ItemName", "ItemText" },
							new int[] { R.id.num, R.id.name, R.id.points });
					mGamesListView.setAdapter(listItemAdapter);
				}else if (msg.what == 1) {
					Log.i("YANG", "---------->3");
					// A successful check-in locks the button until a later load reports that
					// check-in is allowed again.
					mCheckin.setBackgroundResource(R.drawable.bg_disable);
					mCheckin.setClickable(false);
					LayoutInflater layoutInflater = LayoutInflater.from(MyActivity.this);
					View myLoginView = layoutInflater.inflate(R.layout.checkinshow, null);
					TextView lastcheck = (TextView) myLoginView.findViewById(R.id.lastcheck);
					TextView consecutivecheck = (TextView) myLoginView.findViewById(R.id.consecutivecheck);
					TextView lastcheckTip = (TextView) myLoginView.findViewById(R.id.lastchecktip);
					TextView consecutivecheckTip = (TextView) myLoginView.findViewById(R.id.consecutivechecktip);
					TextView checkpoint = (TextView) myLoginView.findViewById(R.id.checkpoint);
					lastcheck.setText(mUserInfo.getmLast_time());
					// On a first-ever check-in the last-time and streak lines are hidden, since no
					// earlier record exists.
					if (mUserInfo.getmResult().equals("0")) {
						lastcheck.setVisibility(View.GONE);
						lastcheckTip.setVisibility(View.GONE);
						consecutivecheck.setVisibility(View.GONE);
						consecutivecheckTip.setVisibility(View.GONE);
					}
					// The award is the level sent, dayNum + 1, capped at 7. Count 3 gives 4 credits,
					// count 10 gives 7, and a streak restarted after a missed day gives 1.
					int checkinCredits = dayNum + 1;
					if (checkinCredits > 7) {
						checkinCredits = 7;
					}
					// The streak shown is the stored count plus today. For example, count 3
					// displays "4day(s)". The "0" test below matches only when the count is -1.
					String daynum = Integer.toString(Integer.valueOf(mUserInfo.getmCount()) + 1);
					consecutivecheck.setText(daynum+"day(s)");
					if (daynum.equals("0")) {
						consecutivecheck.setVisibility(View.GONE);
						consecutivecheckTip.setVisibility(View.GONE);
					}
					// dayNum is at most 6, so this always equals checkinCredits.
					checkpoint.setText(Integer.toString(dayNum + 1));
					// The new total is shown locally as previous points plus the award, without a
					// reload. For example, 20 points plus 4 gives "24".
					String pointNum = Integer.toString(Integer.valueOf(mUserInfo.getmPoint()) 
							+ checkinCredits);
					mCreditsnum.setText(pointNum); 
					Dialog alertDialog = new Dialog(MyActivity.this, R.style.dialog);
					alertDialog.setContentView(myLoginView);
					alertDialog.show();
					// The credits statistic records the award, the stored total plus one, and the
					// new point total.
					mCreditsStatistic.statistic(mUserInfo.getmUsername(), "checkin", 
							Integer.toString(checkinCredits),
							Integer.toString(Integer.valueOf(mUserInfo.getmTotal()) + 1),
							pointNum);
					mMyActivityStatistic.statistic("1", "checkin", "1", mUserInfo.getmUsername());
					
					ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
					for (int i = 0; i < mPoistList.size(); i++) {
						PointStandingsEntity pointItem = mPoistList.get(i);
						String rank = Integer.toString(i + 1);
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("ItemName", pointItem.getmUserName());
						map.put("ItemTitle", "No. " + rank);
						map.put("ItemText", pointItem.getmPoints());
						listItem.add(map);
					}
					SimpleAdapter listItemAdapter = new SimpleAdapter(
							MyActivity.this,
							listItem,
							R.layout.pointlist_items,
							new String[] { "ItemTitle", "ItemName", "ItemText" },
							new int[] { R.id.num, R.id.name, R.id.points });
					mGamesListView.setAdapter(listItemAdapter);
				}else if (msg.what == 2) {
					Log.i("YANG", "---------->4");
					// With no user info the button is drawn disabled but left clickable, so a
					// signed-out tap still reaches the login screen. Credits show 0.
					mCheckin.setBackgroundResource(R.drawable.bg_disable);
					mCheckin.setClickable(true);
					mCreditsnum.setText("0");
					ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
					for (int i = 0; i < mPoistList.size(); i++) {
						PointStandingsEntity pointItem = mPoistList.get(i);
						String rank = Integer.toString(i + 1);
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("ItemName", pointItem.getmUserName());
						map.put("ItemTitle", "No. " + rank);
						map.put("ItemText", pointItem.getmPoints());
						listItem.add(map);
					}
					SimpleAdapter listItemAdapter = new SimpleAdapter(
							MyActivity.this,
							listItem,
							R.layout.pointlist_items,
							new String[] { "ItemTitle", "ItemName", "ItemText" },
							new int[] { R.id.num, R.id.name, R.id.points });
					mGamesListView.setAdapter(listItemAdapter);
				}else if (msg.what == 3) {
					
				}else if (msg.what == 4) {
					// A failed check-in is logged with a "0" outcome. The button stays disabled,
					// as set in toCheckIn, until the next load.
					mMyActivityStatistic.statistic("1", "checkin", "0", mUserInfo.getmUsername());
				}
				super.handleMessage(msg);
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Re-reading the preferences picks up a login or logout made on another screen, such as
		// LogInActivity.
		updateView();
		if (!isFirst) {
			// A new dialog is shown only if none is already showing, so repeated resumes do not
			// stack dialogs.
			if (!mProgressDialog.isShowing()) {
				mProgressDialog = ProgressDialog.show(this, null, this.getString(R.string.Loading),
						true, false);
				mProgressDialog.setCancelable(true);
				mProgressDialog.setCanceledOnTouchOutside(false);
			}
			new Thread(mRunnable).start();
		}
		isFirst = false;
	}
}
