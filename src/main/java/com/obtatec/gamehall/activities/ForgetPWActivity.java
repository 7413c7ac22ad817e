/*
 * Runs a two-step password recovery for an email account. The first submit checks the email's
 * format and then, on a worker thread, queries the server for that user. If the user exists with a
 * security question, mCheckHandler sets isCheckEmail, shows the email and question as labels and
 * reveals the answer field. The second submit sends email, question and answer through
 * UserInfo.getForgetPWLink on another worker thread. On code 1, mHandler opens
 * OriginalPassActivity with the email and finishes; otherwise it shows an error toast. A text
 * watcher caps each input at 50 characters.
 */
package com.obtatec.gamehall.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.gamehall.R;
import com.obtatec.gamehall.common.utils.UserInfo;
import com.obtatec.gamehall.logic.UserInfoManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForgetPWActivity extends Activity {
	private EditText userName, answer;
	private Button submit;
	private ImageView mImgBack;
	private TextView mTextName, mTextSecurity;
	private RelativeLayout mName_layout, mSecurity_layout;
	private UserInfoManager mUserInfoManager;
	private ProgressDialog mProgressDialog;

	/**
	 * Question text copied from mTextSecurity at submit time, so it is the one mCheckHandler
	 * displayed.
	 */
	private String mSecuritywd = null;
	/**
	 * Built on the UI thread in submitClick and read by mRunnable on the worker thread started
	 * right after.
	 */
	private String mRegisterUrl = null;
	/**
	 * Chooses which step the submit button runs. Only message 0 of mCheckHandler sets it true; its
	 * other messages reset it to false.
	 */
	private boolean isCheckEmail = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.forgetpw);
		mUserInfoManager = UserInfoManager.getInstance(this);
		initViewInfo();
	}

	private void initViewInfo() {
		userName = (EditText) findViewById(R.id.register_name);
		answer = (EditText) findViewById(R.id.answer);
		mImgBack = (ImageView) findViewById(R.id.img_reg_back);
		submit = (Button) findViewById(R.id.register_confirm);

		mTextName = (TextView) findViewById(R.id.tv_name);
		mTextSecurity = (TextView) findViewById(R.id.tv_security);

		mName_layout = (RelativeLayout) findViewById(R.id.tv_name_layout);
		mSecurity_layout = (RelativeLayout) findViewById(R.id.tv_security_layout);

		userName.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;
			private int editStart;
			private int editEnd;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				temp = s;
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				editStart = userName.getSelectionStart();
				editEnd = userName.getSelectionEnd();
				// Past 50 chars the chars over the limit just before the cursor are removed and the
				// caret is put where they began. For example, a 51st char typed at the end gives
				// editStart 51, so [50, 51) is deleted and the caret goes to 50.
				if (temp.length() > 50) {
					userName.setError(getString(R.string.input_limit));
					int tempSelection = editStart - (temp.length() - 50);
					s.delete(tempSelection, editEnd);
					userName.setText(s);
					userName.setSelection(tempSelection);
				}
			}
		});

		answer.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;
			private int editStart;
			private int editEnd;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				temp = s;
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				editStart = answer.getSelectionStart();
				editEnd = answer.getSelectionEnd();
				// Same trimming as the userName watcher: past 50 characters the surplus just
				// before the caret is cut and the caret moved back.
				if (temp.length() > 50) {
					answer.setError(getString(R.string.input_limit));
					int tempSelection = editStart - (temp.length() - 50);
					s.delete(tempSelection, editEnd);
					answer.setText(s);
					answer.setSelection(tempSelection);
				}
			}
		});

		// 默认隐藏
		answer.setVisibility(View.GONE);

		mImgBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mImgBack.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent evemt) {
				if (evemt.getAction() == MotionEvent.ACTION_DOWN) {
					mImgBack.invalidate();
				} else if (evemt.getAction() == MotionEvent.ACTION_UP
						|| evemt.getAction() == MotionEvent.ACTION_CANCEL) {
					mImgBack.invalidate();
				}
				return false;
			}
		});

		submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isCheckEmail) {
					// 提交请求
					submitClick();
				} else {
					// 核对邮箱是否存在
					checkEmail();
				}
			}
		});
	}

	/**
	 * @param strEmail
	 * @return true when input string is email. (allow tabs and spaces)
	 */
	public static boolean isEmail(String strEmail) {
		String strPattern = "^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$";
		Pattern p = Pattern.compile(strPattern);
		Matcher m = p.matcher(strEmail);
		return m.matches();
	}

	private void checkEmail() {
		String mNameStr = userName.getText().toString();
		// Empty input is reported before the format check, so it never gets the format message.
		if (mNameStr.length() == 0) {
			Toast.makeText(this, getString(R.string.account_pass_empty), 3000)
					.show();
		} else if (!isEmail(mNameStr)) {
			Toast.makeText(this, getString(R.string.emailformat), 3000)
			.show();			
		} else {
			// 核对邮箱是否存在
			Thread thread = new Thread(mCheckRunnable);
			thread.start();
			mProgressDialog = ProgressDialog.show(ForgetPWActivity.this, null,
					getString(R.string.Loading), true, false);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
	}

	private void submitClick() {
		String mNameStr = userName.getText().toString();
		String mAnswerStr = answer.getText().toString();
		// An empty label means step one never filled it, so the request is refused before any
		// other check.
		mSecuritywd = mTextSecurity.getText().toString();
		if (mSecuritywd.length() == 0) {
			Toast.makeText(this, getString(R.string.question_check), 3000)
					.show();
		} else if (mNameStr.length() == 0) {
			Toast.makeText(this, getString(R.string.email_empty), 3000).show();
		} else if (mAnswerStr.length() == 0) {
			Toast.makeText(this, getString(R.string.fill_answers), 3000).show();
		} else if (!isEmail(mNameStr)) {
			Toast.makeText(this, getString(R.string.emailformat), 3000).show();
		} else {
			// Email and question are URL-encoded; the answer goes into the link as typed.
			mRegisterUrl = UserInfo.getForgetPWLink(
					UserInfo.getURLEncoder(mNameStr),
					UserInfo.getURLEncoder(mSecuritywd), mAnswerStr);
			Thread thread = new Thread(mRunnable);
			thread.start();
			mProgressDialog = ProgressDialog.show(ForgetPWActivity.this, null,
					getString(R.string.Loading), true, false);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
	}

	Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				// Any exception from the request, including a bad URL, lands in the catch and
				// becomes message 3.
				int code = mUserInfoManager.getServerResult(mRegisterUrl);
				Log.i("dev_user", "code:" + code);
				// 忘记密码成功
				if (1 == code) {
					Message msg = new Message();
					msg.what = 0;
					mHandler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = 1;
					mHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				Log.i("dev_user", "e:" + e);
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 3;
				mHandler.sendMessage(msg);
			}
		}
	};

	Runnable mCheckRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				// Reads the current text of userName from this worker thread; the EditText is
				// still visible here, since it is hidden only after message 0.
				String mQueryUserUrl = UserInfo.queryUserInLink(userName.getText().toString(), "1");
				int queryCode = mUserInfoManager.getQueryResult(mQueryUserUrl);
				// 查询用户存在
				if (1 == queryCode) {
					// strUserSecurity is read from the shared UserInfoManager after the query.
					// When the query returns 1 but that field is null, the outcome is message 2,
					// the same as an unknown email.
					if (mUserInfoManager.strUserSecurity != null
							&& ""!= mUserInfoManager.strUserSecurity) {
						Message msg = new Message();
						msg.what = 0;
						mCheckHandler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.what = 2;
						mCheckHandler.sendMessage(msg);
					}
				} else if (0 == queryCode) {
					Message msg = new Message();
					msg.what = 1;
					mCheckHandler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = 2;
					mCheckHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				Log.i("dev_user", "e:" + e);
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 3;
				mCheckHandler.sendMessage(msg);
			}
		}
	};

	private Handler mCheckHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				// Guarded because the user may already have closed the cancelable dialog with the
				// back key.
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				// Moves to step two: the typed email and server question become read-only labels,
				// and the answer field replaces the email field.
				if (msg.what == 0) {
					isCheckEmail = true;
					String mNameStr = userName.getText().toString();
					mTextName.setText(mNameStr);
					mName_layout.setVisibility(View.VISIBLE);
					mTextSecurity.setText(mUserInfoManager.strUserSecurity);
					mSecurity_layout.setVisibility(View.VISIBLE);

					userName.setVisibility(View.GONE);
					answer.setVisibility(View.VISIBLE);
				} else if (msg.what == 1) {
					isCheckEmail = false;
					Toast.makeText(ForgetPWActivity.this,
							getString(R.string.network_error), 3000).show();
				} else if(msg.what == 2) {
					isCheckEmail = false;
					Toast.makeText(ForgetPWActivity.this,
							getString(R.string.email_not_exist), 3000).show();
				} else if (msg.what == 3) {
					isCheckEmail = false;
					Toast.makeText(ForgetPWActivity.this,
							getString(R.string.network_error), 3000).show();
				}
				// Called only inside the interrupt check, unlike the handler in the feedback
				// screen.
				super.handleMessage(msg);
			}
		}
	};

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				// 忘记密码验证成功，进入重置密码页面
				if (msg.what == 0) {
					Intent intent = new Intent();
					// The email as typed is handed to the reset screen. finish removes this screen
					// so back does not return to it.
					intent.putExtra("userName", userName.getText().toString());
					intent.setClass(ForgetPWActivity.this, OriginalPassActivity.class);
					startActivity(intent);
					finish();
				} else if (msg.what == 1) {
					Toast.makeText(ForgetPWActivity.this,
							getString(R.string.security_answers_error), 3000).show();
				} else if (msg.what == 3) {
					Toast.makeText(ForgetPWActivity.this,
							getString(R.string.security_answers_error), 3000).show();
				}
				super.handleMessage(msg);
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
