/*
 * Drives a sign-up screen that collects an e-mail-style account name, a password typed twice and
 * an optional security question with answer. It checks them locally, then sends a registration
 * request on a background thread. onCreate records a start time and reads the "from" extra, then
 * initViewInfo wires the widgets, the length-limit watchers, and the security-question spinner and
 * picker dialog. registerClick runs the validation chain, builds mRegisterUrl and starts
 * mRunnable, which posts a result code to mHandler; on success the handler stores the credentials
 * and finishes. Every outcome, including leaving early through onPause, is reported via
 * mSignupStatistic using the shared flags isHavePW, isHaveAnswer and hasStatistic.
 */
package com.obtatec.gamehall.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.gamehall.R;
import com.obtatec.gamehall.common.utils.UserInfo;
import com.obtatec.gamehall.logic.UserInfoManager;
import com.obtatec.gamehall.logic.statistic.SigninoutStatistic;
import com.obtatec.gamehall.logic.statistic.SignupStatistic;
import com.obtatec.gamehall.logic.statistic.StatisticUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterActivity extends Activity
{
	private EditText mUserName;
	/**
	 * The string snapshots such as this one are filled by registerClick and read later by mHandler
	 * on success, so they hold the values that were actually submitted.
	 */
	private String mNameStr = null;
	private EditText mPassword;
	private String mPasswordStr = null;
	private EditText mConfirmPswd;
	private String mConfirmPswdStr = null;
	private Button mBtnRegister;
	/**
	 * Set in registerClick before mRunnable starts; the worker thread reads it, so it must be
	 * assigned before the thread is launched.
	 */
	private String mRegisterUrl;
	private ProgressDialog mProgressDialog;
	private UserInfoManager mUserInfoManager;
	private SharedPreferences mSharePreference;
	private ImageView mImgBack;
	private AlertDialog.Builder mdialogBuilder;
	private CheckBox mCheckBox;
	private EditText mAnswer;
	private String mAnswerStr;
	private EditText mSecurityqt;
	private String mSecurityqtStr;
	private RelativeLayout mSecurity_layout;
	private RelativeLayout mSecurityqt_layout;
	private Button mSecuritysp;
	/**
	 * Picker dialog built from the securityshow layout; four of its rows map to spinner positions
	 * 0 to 3, and the fifth only closes it.
	 */
	private Dialog alertDialog;
	private RelativeLayout mSecurity_Father = null;
	private RelativeLayout mSecurity_Mother = null;
	private RelativeLayout mSecurity_My = null;
	private RelativeLayout mSecurity_Favorite = null;
	private RelativeLayout mSecurity_Other = null;
	private Spinner mSpinner;
	private View myLoginView;
	private SignupStatistic mSignupStatistic;
	private SigninoutStatistic mSigninoutStatistic;
	/**
	 * Becomes true once the register button has been pressed, which stops onPause from reporting
	 * the visit as "back".
	 */
	private boolean hasStatistic = false;
	/**
	 * Question text sent to the server: the spinner listener sets it to the selected item's text,
	 * and registerClick replaces it with the typed question when the custom-question layout is
	 * showing.
	 */
	private String mSecuritywd = null;
	private String mFrom = null;
	/**
	 * Maximum character count for each text field; the watchers cut anything typed beyond it.
	 */
	private int mInputWordNum = 50;
	/**
	 * "0"/"1" flags for statistics; they are only ever raised to "1" when input is seen and never
	 * reset.
	 */
	private String isHavePW = "0";
	private String isHaveAnswer = "0";
	private String signUpTime = null;
	private InputMethodManager imm;

	/**
	 * Sets up the screen; the launching intent must carry extras, since the "from" value is read
	 * without a null check and is passed to every statistic call.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register);
		mUserInfoManager = UserInfoManager.getInstance(RegisterActivity.this);
		mSignupStatistic = SignupStatistic.getInstance(RegisterActivity.this);
		mSigninoutStatistic = SigninoutStatistic.getInstance(RegisterActivity.this);
		// Stores the sign-up start under "signupstart"; registerClick reads that key from the
		// "timespace" preferences to compute signUpTime.
		StatisticUtils.saveCurrentTime(this, "signupstart", StatisticUtils.getCurrentTime());
		mFrom = getIntent().getExtras().getString("from");
		initViewInfo();

	}
	/**
	 * Shows the picker dialog, so it depends on initViewInfo having created alertDialog.
	 */
	private void changeSecurity()
	{
		alertDialog.show();
	}
	/**
	 * Finds all widgets and attaches every listener; onCreate calls it once after setContentView,
	 * because the lookups need the inflated layout.
	 */
	private void initViewInfo()
	{
		mUserName = (EditText) findViewById(R.id.register_name);
		mPassword = (EditText) findViewById(R.id.register_password);
		mConfirmPswd = (EditText) findViewById(R.id.register_confirm_pswd);
		mCheckBox = (CheckBox) findViewById(R.id.register_checkbox);
		mAnswer = (EditText) findViewById(R.id.answer);
		mSecurityqt = (EditText) findViewById(R.id.securityqt);
		mSpinner = (Spinner) findViewById(R.id.Spinner);
		mSecurity_layout = (RelativeLayout) findViewById(R.id.security_layout);
		mSecurityqt_layout = (RelativeLayout) findViewById(R.id.securityqt_layout);
		mSecuritysp = (Button) findViewById(R.id.securitysp);
		// 初始化一个含Spinner的ArrayAdapter
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.spinner_checked_text, R.id.text1,
				getResources().getStringArray(R.array.planets_arry))
		{
			// Inflates a new row on every call without reusing convertView, and picks a background
			// by position: 0 gets the top style, 4 the bottom style, every other position the
			// middle style.
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent)
			{
				View view = LayoutInflater.from(RegisterActivity.this)
						.inflate(R.layout.spinner_list_item, null);
				RelativeLayout re = (RelativeLayout) view.findViewById(R.id.spinner_item);
				TextView text = (TextView) view.findViewById(R.id.text1);
				text.setText(getResources().getStringArray(R.array.planets_arry)[position]);
				if (position == 0)
				{
					re.setBackgroundResource(R.drawable.security_questions_top);
				}
				else if (position == 4)
				{
					re.setBackgroundResource(R.drawable.security_questions_bottom);
				}
				else
				{
					re.setBackgroundResource(R.drawable.btn_share_style);
				}
				return view;
			}

		};
		adapter.setDropDownViewResource(R.layout.spinner_list_item);
		mSpinner.setAdapter(adapter);
		// Setting the adapter makes the spinner report its initial selection, so
		// SpinnerSelectedListener fills mSecuritywd with item 0's text without any user action.
		mSpinner.setOnItemSelectedListener(new SpinnerSelectedListener());
		// Starts with the preset-question layout showing and the typed-question layout hidden.
		mSecurityqt_layout.setVisibility(View.VISIBLE);
		mSecurity_layout.setVisibility(View.GONE);
		mConfirmPswd.setTypeface(Typeface.SANS_SERIF);
		mPassword.setTypeface(Typeface.SANS_SERIF);
		myLoginView = LayoutInflater.from(RegisterActivity.this)
				.inflate(R.layout.securityshow, null);
		alertDialog = new Dialog(RegisterActivity.this, R.style.dialog);
		alertDialog.setContentView(myLoginView);

		mSecurity_Father = (RelativeLayout) myLoginView.findViewById(R.id.securityFather);
		mSecurity_Mother = (RelativeLayout) myLoginView.findViewById(R.id.securityMother);
		mSecurity_My = (RelativeLayout) myLoginView.findViewById(R.id.securityMy);
		mSecurity_Favorite = (RelativeLayout) myLoginView.findViewById(R.id.securityFavorite);
		mSecurity_Other = (RelativeLayout) myLoginView.findViewById(R.id.securityOther);
		String nameG = null;
		// Looks up accounts of this type; the loop leaves nameG holding the last account's name,
		// or null when there are none.
		Account[] accountsG = AccountManager.get(this).getAccountsByType("com.google");
		for (Account a : accountsG) {
			nameG = a.name;
		}

		// Prefills the user name only when a non-empty account name was found.
		if (!"".equals(nameG) && nameG != null) {
			mUserName.setText(nameG);
			mUserName.requestFocus();
		}
		// Each preset row closes the picker, selects its spinner position (which triggers
		// SpinnerSelectedListener and so updates mSecuritywd), and returns to the preset layout.
		mSecurity_Father.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				alertDialog.dismiss();
				mSpinner.setSelection(0);
				mSecurityqt_layout.setVisibility(View.VISIBLE);
				mSecurity_layout.setVisibility(View.GONE);

			}
		});
		mSecurity_Mother.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				alertDialog.dismiss();
				mSpinner.setSelection(1);
				mSecurityqt_layout.setVisibility(View.VISIBLE);
				mSecurity_layout.setVisibility(View.GONE);

			}
		});
		mSecurity_My.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				alertDialog.dismiss();
				mSpinner.setSelection(2);
				mSecurityqt_layout.setVisibility(View.VISIBLE);
				mSecurity_layout.setVisibility(View.GONE);

			}
		});
		mSecurity_Favorite.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				alertDialog.dismiss();
				mSpinner.setSelection(3);
				mSecurityqt_layout.setVisibility(View.VISIBLE);
				mSecurity_layout.setVisibility(View.GONE);
			}
		});

		// The last row only closes the picker, leaving the current selection unchanged.
		mSecurity_Other.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				alertDialog.dismiss();
			}
		});
		// Length-limit watcher: temp keeps the text reference from beforeTextChanged, and
		// afterTextChanged compares its length with mInputWordNum.
		mUserName.addTextChangedListener(new TextWatcher()
		{
			private CharSequence temp;
			private int editStart;
			private int editEnd;

			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3)
			{
				temp = s;
			}

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				editStart = mUserName.getSelectionStart();
				editEnd = mUserName.getSelectionEnd();

				// Removes the excess just before the cursor; for example, pasting 53 characters
				// with the cursor at 53 gives an excess of 3, so tempSelection is 50, characters
				// 50 to 53 are deleted, and the cursor lands at 50.
				if (temp.length() > mInputWordNum)
				{
					mUserName.setError(getString(R.string.input_limit));
					int tempSelection = editStart - (temp.length() - mInputWordNum);
					s.delete(tempSelection, editEnd);
					// setText runs this watcher again, but the length now equals the limit, so the
					// branch is not entered a second time.
					mUserName.setText(s);
					mUserName.setSelection(tempSelection);
				}

			}
		});
		// Same trimming as the user-name watcher, applied to the password field.
		mPassword.addTextChangedListener(new TextWatcher()
		{
			private CharSequence temp;
			private int editStart;
			private int editEnd;

			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3)
			{
				temp = s;
			}

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				editStart = mPassword.getSelectionStart();
				editEnd = mPassword.getSelectionEnd();

				if (temp.length() > mInputWordNum)
				{
					mPassword.setError(getString(R.string.input_limit));
					int tempSelection = editStart - (temp.length() - mInputWordNum);
					s.delete(tempSelection, editEnd);
					mPassword.setText(s);
					mPassword.setSelection(tempSelection);
				}

			}
		});

		// Same trimming, applied to the confirmation field.
		mConfirmPswd.addTextChangedListener(new TextWatcher()
		{
			private CharSequence temp;
			private int editStart;
			private int editEnd;

			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3)
			{
				temp = s;
			}

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				editStart = mConfirmPswd.getSelectionStart();
				editEnd = mConfirmPswd.getSelectionEnd();

				if (temp.length() > mInputWordNum)
				{
					mConfirmPswd.setError(getString(R.string.input_limit));
					int tempSelection = editStart - (temp.length() - mInputWordNum);
					s.delete(tempSelection, editEnd);
					mConfirmPswd.setText(s);
					mConfirmPswd.setSelection(tempSelection);
				}

			}
		});
		// Same trimming, applied to the typed custom question.
		mSecurityqt.addTextChangedListener(new TextWatcher()
		{
			private CharSequence temp;
			private int editStart;
			private int editEnd;

			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3)
			{
				temp = s;
			}

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				editStart = mSecurityqt.getSelectionStart();
				editEnd = mSecurityqt.getSelectionEnd();

				if (temp.length() > mInputWordNum)
				{
					mSecurityqt.setError(getString(R.string.input_limit));
					int tempSelection = editStart - (temp.length() - mInputWordNum);
					s.delete(tempSelection, editEnd);
					mSecurityqt.setText(s);
					mSecurityqt.setSelection(tempSelection);
				}

			}
		});
		// Same trimming, applied to the answer field.
		mAnswer.addTextChangedListener(new TextWatcher()
		{
			private CharSequence temp;
			private int editStart;
			private int editEnd;

			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3)
			{
				temp = s;
			}

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				editStart = mAnswer.getSelectionStart();
				editEnd = mAnswer.getSelectionEnd();

				if (temp.length() > mInputWordNum)
				{
					mAnswer.setError(getString(R.string.input_limit));
					int tempSelection = editStart - (temp.length() - mInputWordNum);
					s.delete(tempSelection, editEnd);
					mAnswer.setText(s);
					mAnswer.setSelection(tempSelection);
				}

			}
		});
		mImgBack = (ImageView) findViewById(R.id.img_reg_back);
		mImgBack.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
		// Redraws the back image on press, release and cancel so its pressed look updates.
		mImgBack.setOnTouchListener(new OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{

				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					mImgBack.invalidate();
				}
				else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL)
				{
					mImgBack.invalidate();
				}
				// Returning false leaves the event unconsumed, so the click listener still
				// receives the tap and calls finish().
				return false;
			}
		});

		mSecuritysp.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				changeSecurity();
			}
		});

		mBtnRegister = (Button) findViewById(R.id.register_confirm);
		mBtnRegister.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				registerClick();
				// Set after registerClick whatever its outcome, so after any attempt a later pause
				// never sends a "back" report.
				hasStatistic = true;
			}
		});
		// Checking the box shows the answer field and the preset layout and resets the spinner to
		// position 0; unchecking hides all security widgets.
		mCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1)
			{
				if (arg1)
				{
					mAnswer.setVisibility(View.VISIBLE);
					mSecurityqt_layout.setVisibility(View.VISIBLE);
					mSecurity_layout.setVisibility(View.GONE);
					mSpinner.setSelection(0);
				}
				else
				{
					mAnswer.setVisibility(View.GONE);
					mSecurityqt_layout.setVisibility(View.GONE);
					mSecurity_layout.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Builds and shows a single-button dialog with the server terms text; a new builder is created
	 * on every call.
	 */
	private void serverInfoDialog()
	{
		mdialogBuilder = new AlertDialog.Builder(this);
		mdialogBuilder.setMessage(R.string.content_of_server);
		mdialogBuilder.setTitle(R.string.items_of_server);
		mdialogBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		mdialogBuilder.create().show();
	}

	/**
	 * Validates in a fixed order (format of the name, then empty passwords, then length, then
	 * security fields, then the UserInfo password rule, then matching) and stops at the first
	 * failure with a toast. Most failures also send a statistic; the too-short check sends none.
	 */
	private void registerClick()
	{
		mNameStr = mUserName.getText().toString();
		mPasswordStr = mPassword.getText().toString();
		mConfirmPswdStr = mConfirmPswd.getText().toString();
		mAnswerStr = mAnswer.getText().toString();
		mSecurityqtStr = mSecurityqt.getText().toString();
		// The elapsed time since "signupstart" is computed on every press, not only on success; it
		// is reported only by the success branch of mHandler.
		SharedPreferences mSharedTime = RegisterActivity.this.getSharedPreferences("timespace", MODE_PRIVATE);
		String spaceTime = mSharedTime.getString("signupstart", "");
		signUpTime = StatisticUtils.getDistanceTime(spaceTime, StatisticUtils.getCurrentTime());
		if(mAnswerStr.length() != 0){
			isHaveAnswer = "1";
		}
		if(mPasswordStr.length() != 0){
			isHavePW = "1";
		}
		// An empty name becomes "default", which can never pass isEmail, so that case reaches the
		// account_pass_empty toast in the next branch.
		if(mNameStr.length() == 0){
			mNameStr ="default";
		}
		// isShown is true only while the typed-question layout and its parents are visible, so the
		// typed text replaces the spinner text only in custom-question mode.
		if(mSecurity_layout.isShown()){
			
			mSecuritywd = mSecurityqtStr;
			
		}
		if (!isEmail(mNameStr))
		{
			if(mNameStr.equals("default")){
				Toast.makeText(RegisterActivity.this, getString(R.string.account_pass_empty), 3000).show();
			}else{
				Toast.makeText(RegisterActivity.this, getString(R.string.emailformat), 3000).show();
			}
			mSignupStatistic.statistic(mFrom, mNameStr, isHavePW, isHaveAnswer, "email_error", "default");
		}
		else
		{
			if(mPasswordStr.length() == 0 || mConfirmPswdStr.length() == 0){
				mSignupStatistic.statistic(mFrom, mNameStr, isHavePW, isHaveAnswer, "password_error", "default");
				Toast.makeText(RegisterActivity.this, getString(R.string.account_pass_empty), 3000).show();
			}else{
				if(mPasswordStr.length() < 6 || mConfirmPswdStr.length() < 6){
					Toast.makeText(RegisterActivity.this, getString(R.string.pass_limit_6), 3000).show();
				}else{
					// With the box checked, a question equal to the literal "Other", or an empty
					// one, is rejected before the answer is checked.
					if (mCheckBox.isChecked()
							&& ("Other".equals(mSecuritywd) || "".equals(mSecuritywd)))
					{
						mSignupStatistic.statistic(mFrom, mNameStr, isHavePW, isHaveAnswer, "security_error", "default");
						Toast.makeText(RegisterActivity.this, getString(R.string.fill_security), 3000).show();}
					else if (mCheckBox.isChecked()
							&& (mAnswerStr.length() == 0))
					{
						mSignupStatistic.statistic(mFrom, mNameStr, isHavePW, isHaveAnswer, "security_error", "default");
						Toast.makeText(RegisterActivity.this, getString(R.string.fill_answers), 3000).show();}
					else if (mNameStr.length() == 0 || mPasswordStr.length() == 0 || mConfirmPswdStr.length() == 0)
					{
						mSignupStatistic.statistic(mFrom, mNameStr, isHavePW, isHaveAnswer, "password_error", "default");
						Toast.makeText(RegisterActivity.this, getString(R.string.account_pass_empty), 3000).show();
					}
					else
					{
						// UserInfo.validate decides whether the password is allowed; the toast
						// that follows uses the password_limit message.
						if (UserInfo.validate(mPasswordStr))
						{
							if (!mPasswordStr.equals(mConfirmPswdStr))
							{
								Toast.makeText(RegisterActivity.this, getString(R.string.password_twice_error), 3000).show();
								mSignupStatistic.statistic(mFrom, mNameStr, isHavePW, isHaveAnswer, "password_error","default");
							} else
							{
								// All four text values are URL-encoded before being placed in the
								// link; the last argument is a constant "1".
								mRegisterUrl = UserInfo.getRegisterLink(
										UserInfo.getURLEncoder(mNameStr),UserInfo.getURLEncoder(mPasswordStr),
										UserInfo.getURLEncoder(mSecuritywd), UserInfo.getURLEncoder(mAnswerStr), "1");// 后面是问题类型和回答
								// The thread starts before the progress dialog is created, yet
								// mHandler runs on the main thread only after this click handler
								// returns, so the dialog already exists when the result arrives.
								new Thread(mRunnable).start();
								mProgressDialog = ProgressDialog.show(RegisterActivity.this, null,getString(R.string.Loading), true, false);
								// The back key can cancel the dialog, but the request keeps
								// running and its result is still handled.
								mProgressDialog.setCancelable(true);
								mProgressDialog.setCanceledOnTouchOutside(false);
							}
						} else{
							mSignupStatistic.statistic(mFrom, mNameStr, isHavePW, isHaveAnswer, "password_error", "default");
							Toast.makeText(RegisterActivity.this, getString(R.string.password_limit), 3000).show();
						}
					}
				}
			}
		}
	}

	public static boolean isEmail(String strEmail)
	{
		String strPattern = "^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$";
		Pattern p = Pattern.compile(strPattern);
		Matcher m = p.matcher(strEmail);
		return m.matches();
	}

	/**
	 * Worker body: server code 1 posts message 0 (success), any other code posts 1 (the
	 * account-exists case), and any exception posts 3.
	 */
	Runnable mRunnable = new Runnable()
	{
		public void run()
		{
			try {
				int code = mUserInfoManager.getServerResult(mRegisterUrl);
				Log.i("regdev", "code:" + code );
				if (1 == code)
				{
					Message msg = new Message();
					msg.what = 0;
					mHandler.sendMessage(msg);
				}
				else
				{
					Message msg = new Message();
					msg.what = 1;
					mHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				Log.i("regdev", "e:" + e );
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 3;
				mHandler.sendMessage(msg);
			}
		
		}
	};

	/**
	 * Created during construction on the main thread, so handleMessage runs on the UI thread and
	 * may touch views and dialogs.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (!Thread.currentThread().isInterrupted())
			{
				if (null != mProgressDialog && mProgressDialog.isShowing())
				{
					// Dismisses the progress dialog first so every result leaves the screen
					// interactive.
					mProgressDialog.dismiss();
				}
				if (msg.what == 0)
				{

					// On success, clears all previous USER_INFO entries and then writes the new
					// id, style "1" and password, so values from an earlier user are not kept.
					mSharePreference = getSharedPreferences("USER_INFO",
							MODE_PRIVATE);
					SharedPreferences.Editor editor = mSharePreference.edit();
					editor.clear();
					editor.putString("USERID", mNameStr);
					editor.putString("USERSTYLE", "1");
					editor.putString("PASSWORD",mPasswordStr);
					editor.commit();

					// USER_RECORDS only gets its USERID overwritten; its other keys stay.
					SharedPreferences sp = getSharedPreferences("USER_RECORDS", MODE_PRIVATE);
					SharedPreferences.Editor editortmp = sp.edit();
					editortmp.putString("USERID", mNameStr);
					editortmp.commit();
					// finish() does not destroy the activity at once, so the statistics and toast
					// below still run with this context.
					finish();
					mSigninoutStatistic.statistic("login", mFrom,"gamezone", mNameStr);
					mSignupStatistic.statistic(mFrom, mNameStr, isHavePW, isHaveAnswer, "success", signUpTime);
					Toast.makeText(RegisterActivity.this, getString(R.string.register_success), 3000).show();
				}
				else if (msg.what == 1)
				{
					Toast.makeText(RegisterActivity.this,getString(R.string.account_exists), 3000).show();
					mSignupStatistic.statistic(mFrom, mNameStr, isHavePW, isHaveAnswer, "email_error", "default");
				}
				else if (msg.what == 3)
				{
					Toast.makeText(RegisterActivity.this,getString(R.string.Input_error), 3000).show();
					mSignupStatistic.statistic(mFrom, mNameStr, isHavePW, isHaveAnswer, "net_error", "default");
				}
				super.handleMessage(msg);
			}
		}
	};
	/**
	 * Tracks the chosen question: the last item switches to the typed-question layout and opens
	 * the keyboard, and any other item hides the keyboard and shows the preset layout.
	 */
	class SpinnerSelectedListener implements OnItemSelectedListener
	{
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
		{
			// Stores the item text even for the last item; registerClick then overrides it with
			// the typed question while that layout is showing.
			mSecuritywd = arg0.getAdapter().getItem(arg2).toString();
			imm = (InputMethodManager) mSecurityqt
					.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
			// The last item lets the user type a custom security question
			if (arg2 == arg0.getAdapter().getCount() - 1)
			{
				mSecurityqt_layout.setVisibility(View.GONE);
				mSecurity_layout.setVisibility(View.VISIBLE);
				mSecurityqt.requestFocus();
				imm.showSoftInput(mSecurityqt, 0);
			}
			else
			{
				imm.hideSoftInputFromWindow(
						mSecurityqt.getWindowToken(), 0);
				mSecurityqt_layout.setVisibility(View.VISIBLE);
				mSecurity_layout.setVisibility(View.GONE);
			}
		}
		@Override
		public void onNothingSelected(AdapterView<?> arg0)
		{
		}
	}

	/**
	 * Reports an abandoned sign-up as "back" when any field has text and the register button was
	 * never pressed. Because it runs on every pause, each trip to the background before a press
	 * sends another report.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
		// A local copy is used for the name so that mNameStr, which mHandler reads, is not
		// overwritten here.
		String nameStr = mUserName.getText().toString();
		mPasswordStr = mPassword.getText().toString();
		mConfirmPswdStr = mConfirmPswd.getText().toString();
		mAnswerStr = mAnswer.getText().toString();
		if(mAnswerStr.length() != 0){
			isHaveAnswer = "1";
		}
		if(mPasswordStr.length() != 0){
			isHavePW = "1";
		}
		if (!"".equals(nameStr) || !"".equals(mPasswordStr) || !"".equals(mConfirmPswdStr) || !"".equals(mAnswerStr) )
		{
			if (!hasStatistic)
			{
				if(nameStr.length() == 0){
					nameStr = "default";
				}
				mSignupStatistic.statistic(mFrom, nameStr, isHavePW, isHaveAnswer, "back", "default");
			}

		}
	}

	/**
	 * Resumes the analytics session that onPause pauses.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}

}
