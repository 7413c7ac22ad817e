/*
 * Shows the user name stored in the "USER_INFO" preferences and offers three actions: going back,
 * opening the password screen, and logging off. Logging off blanks the stored credentials, opens
 * LogInActivity and closes this screen. Pause and resume are reported to MobclickAgent analytics.
 */
package com.obtatec.gamehall.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtatec.gamehall.R;
import com.obtatec.gamehall.logic.UserInfoManager;
import com.umeng.analytics.MobclickAgent;

public class UserInfoActivity extends Activity {
	private SharedPreferences mSharePreference;
	private ImageView mImgBack;
	private Button mBtnPass;
	private TextView mTextID;
	/**
	 * Fallback for getString below: when the USER_NAME key is absent, the text view shows an empty
	 * string rather than null.
	 */
	private String mUserID = "";
	private Button mBtnLogoff;
	private UserInfoManager mUserInfoManager;

	@Override
	public void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.userinfo);
		this.mImgBack = (ImageView) findViewById(R.id.img_user_back);
		this.mTextID = (TextView) findViewById(R.id.tvUesrID);
		this.mBtnPass = (Button) findViewById(R.id.btnPassword);
		this.mBtnLogoff = (Button) findViewById(R.id.btnLogoff);
		this.mSharePreference = getSharedPreferences("USER_INFO",
				Context.MODE_PRIVATE);
		// getString returns the default passed in, here "", when the key has never been written.
		this.mUserID = this.mSharePreference.getString("USER_NAME",
				this.mUserID);
		this.mTextID.setText(this.mUserID);
		this.mImgBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				UserInfoActivity.this.finish();
			}
		});
		// Dim the back button while it is pressed
		this.mImgBack.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
				if (paramMotionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					mImgBack.setDrawingCacheBackgroundColor(0xff888888);
					// Alpha runs from 0 to 255, so 80 leaves the background at about a third of
					// its opacity until ACTION_UP or ACTION_CANCEL restores it to 255.
					mImgBack.getBackground().setAlpha(80);
					mImgBack.invalidate();
				} else if (paramMotionEvent.getAction() == MotionEvent.ACTION_UP
						|| paramMotionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
					mImgBack.getBackground().setAlpha(255);
					mImgBack.invalidate();
				} 
				// Returning false leaves the touch unconsumed, so the click listener above still
				// receives the tap and finish runs.
				return false;
			}
		});
		this.mBtnPass.setOnClickListener(new PassClickListener());
		this.mBtnLogoff.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				// Fetches the same "USER_INFO" file that onCreate already holds in
				// mSharePreference.
				mSharePreference = getSharedPreferences("USER_INFO", Context.MODE_PRIVATE);
				Editor localEditor = mSharePreference.edit();
				// Blank strings, not removed keys, mark the logged-off state; a blank USERID is
				// what the side menu and My activity read as no user.
				localEditor.putString("USER_NAME", "");
				localEditor.putString("PASSWORD", "");
				localEditor.putString("USERID", "");
				// commit writes synchronously, so the blank values are stored before the login
				// screen starts.
				localEditor.commit();
				Intent localIntent = new Intent();
				localIntent.setClass(UserInfoActivity.this, LogInActivity.class);
				startActivity(localIntent);
				// Finishing removes this screen from the task, so leaving the login screen does
				// not return to a user page that has no user.
				finish();
			}
		});
		this.mUserInfoManager = UserInfoManager.getInstance(this);
	}
	
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	/**
	 * Opens OriginalPassActivity without finishing, so backing out of the password screen returns
	 * here.
	 */
	class PassClickListener implements View.OnClickListener {
		PassClickListener() {
		}

		public void onClick(View paramView) {
			Intent localIntent = new Intent();
			localIntent.setClass(UserInfoActivity.this,
					OriginalPassActivity.class);
			UserInfoActivity.this.startActivity(localIntent);
			return;
		}
	}
}
