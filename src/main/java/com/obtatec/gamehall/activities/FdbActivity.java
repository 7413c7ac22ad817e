/*
 * Collects a free-text feedback comment of up to 240 characters and posts it to a server.
 * Submitting a non-empty comment shows a progress dialog and starts a worker thread. That thread
 * reads the stored account from the USER_INFO preferences, builds a request URL with device and
 * app details through getPostUrlLink, and asks UserInfoManager for a result code. The thread
 * reports back through mCommentHandler. Code 1 becomes message 0, which hides the input and button
 * and shows mFeedback. Any other code becomes message 1, which shows a network error toast.
 */
package com.obtatec.gamehall.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.gamehall.R;
import com.obtatec.gamehall.common.utils.GNReadPropertyFile;
import com.obtatec.gamehall.common.utils.UserInfo;
import com.obtatec.gamehall.logic.UserInfoManager;
import com.obtatec.gamehall.logic.statistic.StatisticUtils;

public class FdbActivity extends Activity{
	
	private ImageView mImgBack;
	private UserInfoManager mUserInfoManager;
	private EditText mEtComment;
	private Button mBtnSubmit; 
	private TextView mFeedback;
	
	private String mComment;
	private SharedPreferences mSharePreference;
	private ProgressDialog mProgressDialog;
	/**
	 * Username sent with the feedback, assigned on the worker thread just before getPostUrlLink
	 * reads it.
	 */
	private String id = "";
	/**
	 * Never reassigned in this class, so every request ends with an empty contact parameter.
	 */
	private String contact = "" ;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feedback);
		mUserInfoManager = UserInfoManager.getInstance(this);
		initData();
	}
	
	public void initData() {
		mImgBack = (ImageView) findViewById(R.id.img_cm_back);
		mEtComment = (EditText) findViewById(R.id.etComment);
		mBtnSubmit = (Button) findViewById(R.id.btn_submit);
		mFeedback = (TextView) findViewById(R.id.feedback);
		
		// Starting state: input and submit visible, feedback text hidden. Message 0 in
		// mCommentHandler inverts all three.
		mEtComment.setVisibility(View.VISIBLE);
		mBtnSubmit.setVisibility(View.VISIBLE);
		mFeedback.setVisibility(View.GONE);
		
		// 添加EditText监听器,文本超过240字时给出警告
		mEtComment.addTextChangedListener(new TextWatcher() {
			// Text as passed to beforeTextChanged. afterTextChanged checks its length against the
			// 240 limit.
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
				editStart = mEtComment.getSelectionStart();
				editEnd = mEtComment.getSelectionEnd();
				// Past 240 chars the chars over the limit just before the cursor are removed and
				// the caret is put where they began. For example, typing a 241st char at the end
				// gives editStart 241, so [240, 241) is deleted and the caret goes to 240.
				if (temp.length() > 240) {
					mEtComment.setError(getString(R.string.input_limit));
					int tempSelection = editStart - (temp.length() - 240);
					s.delete(tempSelection, editEnd);
					mEtComment.setText(s);
					mEtComment.setSelection(tempSelection);
				}
			}
		});
		
		mImgBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Only calls invalidate on press, release or cancel so the image redraws its pressed
		// state. Returning false leaves the event unconsumed, so the click listener still gets the
		// tap and finishes the activity.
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
		
		mBtnSubmit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mComment = mEtComment.getText().toString();
				
				// Only an empty string is rejected; a comment of spaces is still posted.
				if (mComment.length() == 0) {
					Toast.makeText(FdbActivity.this, getString(R.string.evaluation_title_tip),
							3000).show();
				} else {
					// Returns at once because the network work runs on its own thread, so the
					// keyboard is hidden while the dialog is already up.
					postAssessToServer();
					InputMethodManager imm = (InputMethodManager) FdbActivity.this
							.getSystemService(Context.INPUT_METHOD_SERVICE);  
					imm.hideSoftInputFromWindow(FdbActivity.this.getCurrentFocus().getWindowToken(), 
							InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}
		});
	}
	
	public void postAssessToServer() {
		// Built non-cancelable, then switched to cancelable so the back key can close it while
		// outside touches still cannot. The cancel listener does nothing, so the worker keeps
		// running and its result still reaches the handler.
		mProgressDialog = ProgressDialog.show(FdbActivity.this, null,
				getString(R.string.Loading), true, false);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});
		new Thread(new Runnable() {
			@Override
			public void run() {
				mSharePreference = FdbActivity.this.getSharedPreferences(
						"USER_INFO", Activity.MODE_PRIVATE);
				String mStrUserInfo = mSharePreference.getString("USER_NAME",
						null);
				String mStrUserStyle = mSharePreference.getString("USERSTYLE",
						null);
				String mStrUserId = mSharePreference.getString("USERID", null);

				// Local accounts are sent by stored USERID, others by USER_NAME. A null value is
				// sent as an empty username.
				if (mStrUserStyle != null
						&& ("1".equals(mStrUserStyle))) {
					id = mStrUserId;
				} else {							
					id = mStrUserInfo;
				}
				
				// mComment was set on the UI thread before this thread started, so it holds the
				// text that was submitted.
				String url = getPostUrlLink(id, mComment, contact);
				int code = mUserInfoManager.getPostServerResult(url);
				// Only code 1 counts as success; every other value, including errors reported as
				// other codes, maps to message 1.
				if (1 == code) {
					Message msg = new Message();
					msg.what = 0;
					mCommentHandler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = 1;
					mCommentHandler.sendMessage(msg);
				}
			}
		}).start();
	}
	
	/**
	 * Created during field initialisation on the main thread, so its messages are handled there
	 * and it may touch the views.
	 */
	private Handler mCommentHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				if (msg.what == 0) {
					mProgressDialog.dismiss();
					mFeedback.setVisibility(View.VISIBLE);
					mEtComment.setVisibility(View.GONE); 
					mBtnSubmit.setVisibility(View.GONE);
				} else if (msg.what == 1) {
					mProgressDialog.dismiss();
					Toast.makeText(FdbActivity.this, getString(R.string.network_error), 3000)
							.show();
				} else if (msg.what == 3) {
					mProgressDialog.dismiss();
					Toast.makeText(FdbActivity.this, getString(R.string.network_error), 3000)
							.show();
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Model, area, username and content go through UserInfo.getURLEncoder, and the other values
	 * are appended as returned.
	 */
	public String getPostUrlLink(String id, String content, String contact) {
		// Values are passed in the query as StatisticUtils returns them, without encoding.
		String imei = StatisticUtils.getIMEI(this);
		String imsi = StatisticUtils.getIMSI(this);
		String country = StatisticUtils.getCountry(this);
		String  model = StatisticUtils.getExternalModel();

		String intetmodel = StatisticUtils.getInterModel();
		
		String  version = StatisticUtils.getAppVersion(this);
		String  channel = StatisticUtils.getAppChannel();
		// Base address comes from the URL_ACCESS_POST_ADDRR property, followed by version, imei,
		// channel, imsi, model, intermodel, area, username, content and contact in that order.
		String currentUrl = GNReadPropertyFile
				.getPropertyUrl("URL_ACCESS_POST_ADDRR")
				+ "?version=" + version + "&imei=" + imei + "&channel=" + channel
				+ "&imsi=" + imsi + "&model=" + UserInfo.getURLEncoder(model)
				+ "&intermodel=" + UserInfo.getURLEncoder(intetmodel) + "&area=" + UserInfo.getURLEncoder(country)
				+ "&username=" + UserInfo.getURLEncoder(id) + "&content=" + UserInfo.getURLEncoder(content)
				+ "&contact=" + contact;

		return currentUrl;
	}
}
