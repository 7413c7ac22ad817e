/*
 * Takes a new password and validates it on the UI thread, then sends the change link on a worker
 * thread. mHandler reports the outcome: it re-enables the button and shows one of three toasts. On
 * success it also updates the stored PASSWORD when the changed account is the signed-in one, then
 * finishes.
 */
package com.obtatec.gamehall.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.obtatec.gamehall.R;
import com.obtatec.gamehall.common.utils.UserInfo;
import com.obtatec.gamehall.logic.UserInfoManager;

/**
 * Sets a new password for extra "userName" (the email ForgetPWActivity checked) or, with no extra,
 * for the signed-in user (USER_INFO USERID), through the same link as ChangePassActivity.
 */
public class OriginalPassActivity extends Activity {
	/**
	 * A password shorter than this is refused before the format check in UserInfo.validate.
	 */
	private static final int PASS_MIN_LIMIT = 6;

	private ImageView mImgBack;
	private EditText mEditPass;
	private Button mBtnNext;
	private ProgressBar mProgressBar;
	private UserInfoManager mUserInfoManager;
	private String mUserName = "";
	private String mStrPass = "";
	private String mChangePassUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.original);
		mUserInfoManager = UserInfoManager.getInstance(this);
		// An extra, even an empty one, wins over the stored account; with neither, mUserName is
		// empty and the link is built with an empty name.
		String extra = getIntent().getStringExtra("userName");
		if (extra != null) {
			mUserName = extra;
		} else {
			mUserName = getSharedPreferences("USER_INFO", MODE_PRIVATE).getString("USERID", "");
		}
		mImgBack = (ImageView) findViewById(R.id.img_original_back);
		mEditPass = (EditText) findViewById(R.id.Original_password);
		mBtnNext = (Button) findViewById(R.id.Btn_nextstep);
		mProgressBar = (ProgressBar) findViewById(R.id.pBar_nextstep);
		mImgBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		mBtnNext.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				nextClick();
			}
		});
	}

	private void nextClick() {
		mStrPass = mEditPass.getText().toString();
		// The checks run as empty, too short, then format; e.g. "abc" gets the six-character
		// message, not the format one.
		if (mStrPass.length() == 0) {
			Toast.makeText(this, getString(R.string.pass_empty), 3000).show();
		} else if (mStrPass.length() < PASS_MIN_LIMIT) {
			Toast.makeText(this, getString(R.string.pass_limit_6), 3000).show();
		} else if (!UserInfo.validate(mStrPass)) {
			Toast.makeText(this, getString(R.string.password_limit), 3000).show();
		} else {
			// Only the user name is URL-encoded here; the password goes to getChangePassLink as
			// typed.
			mChangePassUrl = UserInfo.getChangePassLink(UserInfo.getURLEncoder(mUserName), mStrPass);
			// The button stays disabled until the handler runs, so only one change is in flight at
			// a time.
			mBtnNext.setEnabled(false);
			mProgressBar.setVisibility(View.VISIBLE);
			new Thread(mRunnable).start();
		}
	}

	Runnable mRunnable = new Runnable() {
		public void run() {
			int what;
			try {
				// A server result of 1 maps to 0 (changed), any other result to 1 (refused), and
				// an exception to 3 (no answer).
				what = mUserInfoManager.getServerResult(mChangePassUrl) == 1 ? 0 : 1;
			} catch (Exception e) {
				Log.i("dev_a", "e:" + e);
				what = 3;
			}
			mHandler.sendEmptyMessage(what);
		}
	};

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			mProgressBar.setVisibility(View.GONE);
			mBtnNext.setEnabled(true);
			if (msg.what == 0) {
				// The signed-in user's stored password follows the change.
				SharedPreferences prefs = getSharedPreferences("USER_INFO", MODE_PRIVATE);
				// Comparing with USERID stops a reset of another account, reached from
				// ForgetPWActivity, from overwriting the signed-in user's password.
				if (mUserName.length() > 0 && mUserName.equals(prefs.getString("USERID", null))) {
					prefs.edit().putString("PASSWORD", mStrPass).commit();
				}
				Toast.makeText(OriginalPassActivity.this, getString(R.string.PassChanged), 3000).show();
				finish();
			} else if (msg.what == 1) {
				Toast.makeText(OriginalPassActivity.this, getString(R.string.FailedChangePass), 3000)
						.show();
			} else {
				Toast.makeText(OriginalPassActivity.this, getString(R.string.ChangePassFailed), 3000)
						.show();
			}
		}
	};
}
