/*
 * Runs three sign-in paths that end the same way. The email path checks the input, fetches the
 * account through UserInfoManager on a worker thread, compares the password and posts a result
 * code to mHandler. The Facebook and Twitter paths get an id and a name from their SDK;
 * platformUser then caches a picture off the UI thread and posts MSG_PLATFORM to the same handler.
 * On success the handler writes USER_INFO through saveUser, sends both statistics and finishes; a
 * failure only shows a toast.
 */
package com.obtatec.gamehall.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.twitter.Twitter;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.obtatec.gamehall.R;
import com.obtatec.gamehall.common.utils.BitMapUtils;
import com.obtatec.gamehall.common.utils.UserInfo;
import com.obtatec.gamehall.logic.UserInfoManager;
import com.obtatec.gamehall.logic.statistic.LoginStatistic;
import com.obtatec.gamehall.logic.statistic.SigninoutStatistic;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

/**
 * Signs in with a GameZone account (email and password), Facebook or Twitter, and writes the
 * signed-in user to prefs USER_INFO: USERID, USERSTYLE ("1" GameZone, "2" Facebook, "3" Twitter),
 * USER_NAME, PICURL (key of the picture cached as .imageCache/<PICURL>_userpic.png) and, for
 * GameZone, PASSWORD. Extra "from" (Menu, MyActivity, Checkin) goes to the statistics.
 */
public class LogInActivity extends Activity {
	/**
	 * These values are stored as USERSTYLE; the handler also uses STYLE_FACEBOOK to tell the two
	 * platforms apart in a MSG_PLATFORM message.
	 */
	private static final String STYLE_GAMEZONE = "1";
	private static final String STYLE_FACEBOOK = "2";
	private static final String STYLE_TWITTER = "3";
	private static final int MSG_SUCCESS = 0;
	private static final int MSG_WRONG = 1;
	private static final int MSG_ERROR = 3;
	private static final int MSG_PLATFORM = 4;

	private EditText mInputName;
	private EditText mInputPassword;
	private ImageView mImgBack;
	private ProgressDialog mProgressDialog;
	private UserInfoManager mUserInfoManager;
	private SigninoutStatistic mSigninoutStatistic;
	/**
	 * Stays "default" unless the intent has a from extra; it is passed on to RegisterActivity and
	 * to the sign-in statistic.
	 */
	private String mFrom = "default";
	/**
	 * Set on the UI thread in loginClick before the worker starts, then read by the worker and by
	 * the handler.
	 */
	private String mNameStr;
	private String mPasswordStr;

	private Session.StatusCallback mFacebookCallback = new FacebookStatusCallback();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.log_on);
		mUserInfoManager = UserInfoManager.getInstance(this);
		mSigninoutStatistic = SigninoutStatistic.getInstance(this);
		// UserInfoActivity opens this screen with no extras.
		if (getIntent().getExtras() != null && getIntent().getExtras().getString("from") != null) {
			mFrom = getIntent().getExtras().getString("from");
		}
		initViewInfo();
	}

	private void initViewInfo() {
		mInputName = (EditText) findViewById(R.id.input_name);
		mInputPassword = (EditText) findViewById(R.id.input_password);
		mImgBack = (ImageView) findViewById(R.id.img_logon_back);
		Button login = (Button) findViewById(R.id.btn_log_on);
		Button signup = (Button) findViewById(R.id.signup);
		TextView forget = (TextView) findViewById(R.id.forgetpw);
		Button facebook = (Button) findViewById(R.id.facebook);
		Button twitter = (Button) findViewById(R.id.twitter);

		// The last GameZone account signed in here or registered is offered again.
		SharedPreferences records = getSharedPreferences("USER_RECORDS", MODE_PRIVATE);
		mInputName.setText(records.getString("USERID", ""));

		mImgBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		login.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				loginClick();
			}
		});
		signup.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// RegisterActivity signs the new account in itself, so this screen is done.
				Intent intent = new Intent();
				intent.putExtra("from", mFrom);
				intent.setClass(LogInActivity.this, RegisterActivity.class);
				startActivity(intent);
				finish();
			}
		});
		forget.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(LogInActivity.this, ForgetPWActivity.class);
				startActivity(intent);
			}
		});
		facebook.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A new Session is made the active one on every tap, and opening it for reading
				// starts the Facebook sign-in; FacebookStatusCallback takes over when its state
				// changes.
				Session session = new Session(LogInActivity.this);
				Session.setActiveSession(session);
				session.openForRead(new Session.OpenRequest(LogInActivity.this)
						.setCallback(mFacebookCallback));
			}
		});
		twitter.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Platform platform = ShareSDK.getPlatform(LogInActivity.this, Twitter.NAME);
				platform.setPlatformActionListener(new TwitterActionListener());
				// showUser(null) asks for the authorized user's own profile; the answer comes to
				// TwitterActionListener, which reads the id, name and icon from platform.getDb().
				platform.showUser(null);
			}
		});
	}

	private void loginClick() {
		mNameStr = mInputName.getText().toString().trim();
		// The name is trimmed but the password is not, so spaces in a password count.
		mPasswordStr = mInputPassword.getText().toString();
		if (mNameStr.length() == 0 || mPasswordStr.length() == 0) {
			Toast.makeText(this, getString(R.string.account_pass_empty), 3000).show();
		} else if (!RegisterActivity.isEmail(mNameStr)) {
			Toast.makeText(this, getString(R.string.emailformat), 3000).show();
		} else {
			showProgress();
			new Thread(mLoginRunnable).start();
		}
	}

	private void showProgress() {
		mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Loading), true, false);
		// Back can cancel the dialog, but the worker keeps running and its message still arrives;
		// the isShowing check in the handler then skips the dismiss.
		mProgressDialog.setCancelable(true);
		mProgressDialog.setCanceledOnTouchOutside(false);
	}

	/** Looks the account up and compares the password it holds with the one typed. */
	Runnable mLoginRunnable = new Runnable() {
		public void run() {
			int what;
			try {
				// Cleared first, so a value left by an earlier query is never compared; the
				// password checked below is the one this query leaves there.
				UserInfoManager.strUserName = null;
				UserInfoManager.strUserPass = null;
				int code = mUserInfoManager.getQueryResult(UserInfo.queryUserInLink(mNameStr, "1"));
				// Code 1 is an account found, -2 no account with this email, 0 no answer.
				if (code == UserInfoManager.RESULT_SUCCESS) {
					// For example, code 1 with strUserPass equal to the typed text gives
					// MSG_SUCCESS. Code 1 with a different or null value gives MSG_WRONG, since
					// equals on null is false.
					what = mPasswordStr.equals(UserInfoManager.strUserPass) ? MSG_SUCCESS : MSG_WRONG;
				} else if (code == UserInfoManager.RESULT_FAIL) {
					what = MSG_WRONG;
				} else {
					what = MSG_ERROR;
				}
			} catch (Exception e) {
				Log.i("GameHallLogin", "e:" + e);
				what = MSG_ERROR;
			}
			mHandler.sendEmptyMessage(what);
		}
	};

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			if (msg.what == MSG_SUCCESS) {
				String userName = UserInfoManager.strUserName;
				// The typed email becomes the display name when the server gave none.
				saveUser(mNameStr, STYLE_GAMEZONE, userName != null && userName.length() > 0
						? userName : mNameStr, null, mPasswordStr);
				// USER_RECORDS is kept apart from USER_INFO, which saveUser clears, so the
				// remembered email survives that clear.
				SharedPreferences.Editor records = getSharedPreferences("USER_RECORDS",
						MODE_PRIVATE).edit();
				records.putString("USERID", mNameStr);
				records.commit();
				signedIn("gamezone", mNameStr);
			} else if (msg.what == MSG_WRONG) {
				// A failed attempt is logged with result "0", the counterpart of the "1" sent by
				// signedIn.
				new LoginStatistic(LogInActivity.this).statistic(mNameStr, "0");
				Toast.makeText(LogInActivity.this, getString(R.string.account_pass_error), 3000)
						.show();
			} else if (msg.what == MSG_ERROR) {
				Toast.makeText(LogInActivity.this, getString(R.string.loginerr), 3000).show();
			} else if (msg.what == MSG_PLATFORM) {
				// The array order is fixed by platformUser: style, id, name, then the picture key,
				// which is null when no picture was cached.
				String[] user = (String[]) msg.obj;
				saveUser(user[1], user[0], user[2], user[3], null);
				signedIn(STYLE_FACEBOOK.equals(user[0]) ? "facebook" : "twitter", user[2]);
			}
		}
	};

	private void saveUser(String userId, String style, String userName, String picUrl,
			String password) {
		SharedPreferences.Editor editor = getSharedPreferences("USER_INFO", MODE_PRIVATE).edit();
		// Clearing first drops the fields of the previous user, e.g. PASSWORD and PICURL are gone
		// once a Facebook sign-in replaces an email account.
		editor.clear();
		editor.putString("USERID", userId);
		editor.putString("USERSTYLE", style);
		editor.putString("USER_NAME", userName);
		if (picUrl != null) {
			editor.putString("PICURL", picUrl);
		}
		if (password != null) {
			editor.putString("PASSWORD", password);
		}
		editor.commit();
	}

	private void signedIn(String way, String userName) {
		mSigninoutStatistic.statistic("login", mFrom, way, userName);
		new LoginStatistic(this).statistic(userName, "1");
		Toast.makeText(this, getString(R.string.Login_success), 3000).show();
		finish();
	}

	/**
	 * Caches the platform user's picture for the readers of PICURL, then signs the user in; a
	 * picture that can't be had leaves PICURL out, so the default picture is shown.
	 */
	private void platformUser(final String style, final String userId, final String userName,
			final String picLink) {
		// An empty platform id counts as a failed sign-in, since the id becomes both USERID and
		// the picture key.
		if (userId == null || userId.length() == 0) {
			Toast.makeText(this, getString(R.string.loginerr), 3000).show();
			return;
		}
		showProgress();
		new Thread(new Runnable() {
			public void run() {
				String picKey = null;
				// Facebook users always come in with a null link, so they never get a cached
				// picture; for Twitter the icon URL is downloaded here, on the worker thread.
				Bitmap bitmap = picLink != null ? BitMapUtils.returnBitMap(picLink) : null;
				// picKey stays null unless both the download and the PNG write succeed, so PICURL
				// is never set for a file this call failed to write.
				if (bitmap != null && saveUserPic(userId, bitmap)) {
					picKey = userId;
				}
				Message msg = mHandler.obtainMessage(MSG_PLATFORM,
						new String[] { style, userId, userName, picKey });
				mHandler.sendMessage(msg);
			}
		}).start();
	}

	/** Writes <storage>/GameZone/.imageCache/<key>_userpic.png, where MainActivity and MyActivity read it. */
	private boolean saveUserPic(String key, Bitmap bitmap) {
		File dir = new File(Environment.getExternalStorageDirectory().getPath()
				+ "/GameZone/.imageCache/");
		// If the directory can't be made, opening the stream throws, and the catch makes the
		// method return false.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		try {
			FileOutputStream out = new FileOutputStream(new File(dir, key + "_userpic.png"));
			try {
				// Quality is ignored for PNG, which is lossless; close runs whether or not
				// compress succeeds.
				return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Once the Facebook session is open, asks for its user. */
	private class FacebookStatusCallback implements Session.StatusCallback {
		public void call(Session session, SessionState state, Exception exception) {
			// The session keeps this callback after the screen is gone, e.g. for a later close.
			if (isFinishing() || !state.isOpened()) {
				return;
			}
			Request.newMeRequest(session, new Request.GraphUserCallback() {
				public void onCompleted(GraphUser user, Response response) {
					// A null user, e.g. from a failed request, ends the attempt with the general
					// error toast.
					if (user == null) {
						Toast.makeText(LogInActivity.this, getString(R.string.loginerr), 3000).show();
						return;
					}
					platformUser(STYLE_FACEBOOK, user.getId(), user.getName(), null);
				}
			}).executeAsync();
		}
	}

	/** ShareSDK may answer on its own thread, so the answer is taken to the UI thread. */
	private class TwitterActionListener implements PlatformActionListener {
		public void onComplete(final Platform platform, int action, HashMap<String, Object> res) {
			runOnUiThread(new Runnable() {
				public void run() {
					platformUser(STYLE_TWITTER, platform.getDb().getUserId(),
							platform.getDb().getUserName(), platform.getDb().getUserIcon());
				}
			});
		}

		public void onError(Platform platform, int action, Throwable t) {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(LogInActivity.this, getString(R.string.loginerr), 3000).show();
				}
			});
		}

		/**
		 * Cancelling leaves the screen as it is, with no message.
		 */
		public void onCancel(Platform platform, int action) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
