/*
 * Lets the signed-in user set a new password. The user ID is read from the USER_INFO shared
 * preferences. Both input fields are capped at 50 characters while typing. The confirm button runs
 * local checks, then a background thread sends the change request. The thread passes one of three
 * result codes to a main-thread Handler, which closes the progress dialog and, only on success,
 * stores the new password under PASSWORD and closes the screen. saveUserInfo must run before the
 * thread starts, because the thread reads the request URL and the handler reads the new password
 * from fields it sets.
 */
package com.obtatec.gamehall.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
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
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.gamehall.R;
import com.obtatec.gamehall.common.utils.UserInfo;
import com.obtatec.gamehall.logic.UserInfoManager;
import com.umeng.analytics.MobclickAgent;

public class ChangePassActivity extends Activity {

    /**
     * Upper bound enforced by the text watchers while typing; the 6-character lower bound is
     * checked only when the confirm button is pressed.
     */
    private static final int PASS_MAX_LIMIT = 50;
    private static final int PASS_MIN_LIMIT = 6;
    private ImageView mImgBack;
    private EditText mEditNewPass;// 新密码输入框
    private EditText mEditReNewPass;// 确认密码输入框
    private Button mBtnConfirm;// 确认按钮
    private String mPass = "";// 密码
    private UserInfoManager mUserInfoManager;// 用户信息
    private String mStrNewPass = "";// 新密码
    private String mStrReNewPass = "";// 确认密码
    private String mChangePassUrl;// 修改密码链接
    private ProgressDialog mProgressDialog;// 进度条
    /**
     * Read from USER_INFO under USERID and left empty if the key is missing; it is shown on screen
     * and URL-encoded into the change request.
     */
    private String mUserID = "";// 用户
    private SharedPreferences mSharePreference;// sharepreferece对象
    private TextView mUser;// 用户ID：GNXXXXXX

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 设置无标题
        setContentView(R.layout.password);
        initData();

    }

    public void initData() {
        this.mImgBack = (ImageView) findViewById(R.id.img_original_back);
        this.mEditNewPass = (EditText) findViewById(R.id.new_password);
        this.mEditReNewPass = (EditText) findViewById(R.id.confirm_pswd);
        this.mBtnConfirm = (Button) findViewById(R.id.btn_password);
        this.mUser = (TextView) findViewById(R.id.user);
        mEditNewPass.setTypeface(Typeface.SANS_SERIF);
        mEditReNewPass.setTypeface(Typeface.SANS_SERIF);

        mUserInfoManager = UserInfoManager.getInstance(this);
        // Same preference file the success handler later writes the new password into; missing
        // keys keep the empty-string field defaults.
        mSharePreference = this.getSharedPreferences("USER_INFO",
                Activity.MODE_PRIVATE);
        mUserID = mSharePreference.getString("USERID", mUserID);
        mPass = mSharePreference.getString("PASSWORD", mPass);
        mUser.setText(mUserID);
        mEditNewPass.addTextChangedListener(new TextWatcher() {

            private int editStart;
            private int editEnd;
            private CharSequence temp;

            public void beforeTextChanged(CharSequence s, int arg1, int arg2,
                    int arg3) {
                temp = s;
            }

            public void onTextChanged(CharSequence s, int arg1, int arg2,
                    int arg3) {

            }

            public void afterTextChanged(Editable s) {
                editStart = mEditNewPass.getSelectionStart();
                editEnd = mEditNewPass.getSelectionEnd();
                // Past 50 characters, the surplus is cut from just before the cursor, so the
                // characters just typed are the ones removed. Example: temp reporting 53
                // characters with the cursor at 20 gives tempSelection = 20 - 3 = 17, deleting
                // positions 17 to 20 and leaving 50 characters with the cursor at 17.
                if (temp.length() > PASS_MAX_LIMIT) {
                    mEditNewPass.setError(getString(R.string.input_limit));
                    int tempSelection = editStart - (temp.length() - PASS_MAX_LIMIT);
                    s.delete(tempSelection, editEnd);
                    mEditNewPass.setText(s);
                    mEditNewPass.setSelection(tempSelection);
                }
            }

        });
        mEditReNewPass.addTextChangedListener(new TextWatcher() {

            private int editStart;
            private int editEnd;
            private CharSequence temp;

            public void beforeTextChanged(CharSequence s, int arg1, int arg2,
                    int arg3) {
                temp = s;
            }

            public void onTextChanged(CharSequence s, int arg1, int arg2,
                    int arg3) {

            }

            public void afterTextChanged(Editable s) {
                editStart = mEditReNewPass.getSelectionStart();
                editEnd = mEditReNewPass.getSelectionEnd();
                // Same 50-character trimming as the new-password field, applied to the
                // confirmation field.
                if (temp.length() > PASS_MAX_LIMIT) {
                    mEditReNewPass.setError(getString(R.string.input_limit));
                    int tempSelection = editStart - (temp.length() - PASS_MAX_LIMIT);
                    s.delete(tempSelection, editEnd);
                    mEditReNewPass.setText(s);
                    mEditReNewPass.setSelection(tempSelection);
                }
            }

        });

        mImgBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Returning false leaves the touch unconsumed, so the click listener above still receives
        // it and finishes the activity; the invalidate calls only request a redraw on press and
        // release.
        mImgBack.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mImgBack.invalidate();
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    mImgBack.invalidate();
                }
                return false;
            }

        });

        mBtnConfirm.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                saveUserInfo();
            }
        });

    }

    /**
     * Checks stop at the first failure, in this order: either field empty, either field under 6
     * characters, either field rejected by UserInfo.validate, then the two entries differing. Only
     * when all pass is a progress dialog shown and the request started.
     */
    private void saveUserInfo() {

        mStrNewPass = mEditNewPass.getText().toString();
        mStrReNewPass = mEditReNewPass.getText().toString();

        if (mStrNewPass.length() == 0 || mStrReNewPass.length() == 0) // 新密码或确认密码为空
        {
            Toast.makeText(this, getString(R.string.pass_empty),
                    3000).show();
        } else if (mStrNewPass.length() < PASS_MIN_LIMIT
                || mStrReNewPass.length() < PASS_MIN_LIMIT) // 密码小于6位
        {
            Toast.makeText(this, getString(R.string.pass_limit_6),
                    3000).show();

        } else if (!UserInfo.validate(mStrNewPass) || !UserInfo.validate(mStrReNewPass)) // 密码格式校验未通过
        {
            Toast.makeText(this, getString(R.string.password_limit),
                    3000).show();

        } else if (UserInfo.validate(mStrNewPass)) {
            // compareTo returns 0 only for identical strings, so any difference, including letter
            // case, counts as a mismatch.
            if (mStrNewPass.compareTo(mStrReNewPass) != 0) // 输入的密码不一致
            {
                Toast.makeText(this, getString(R.string.password_twice_error),
                        3000).show();

            } else if (mStrNewPass.length() < PASS_MIN_LIMIT) // 输入的密码少于6位
            {
                Toast.makeText(this, getString(R.string.PassLess),
                        3000).show();
            } else {
                mProgressDialog = ProgressDialog.show(this, null,
                        getString(R.string.Loading), true, false);
                // The back key can dismiss the dialog but a touch outside cannot; dismissing it
                // does not stop the worker thread, whose result still reaches mHandler.
                mProgressDialog.setCancelable(true);
                mProgressDialog.setCanceledOnTouchOutside(false);
                // The user ID is URL-encoded before UserInfo.getChangePassLink builds the request
                // address with the new password; the worker thread reads this field.
                mChangePassUrl = UserInfo.getChangePassLink(UserInfo
                        .getURLEncoder(mUserID), mStrNewPass);
                // The network call runs off the main thread, and mRunnable reports back only
                // through mHandler.
                new Thread(mRunnable).start();
            }

        } else {
            Toast.makeText(this, getString(R.string.password_limit),
                    3000).show();
        }

    }

    /**
     * Maps the server result to a message code: 1 from getServerResult becomes what 0 (changed),
     * any other value becomes what 1 (refused), and an exception becomes what 3 (request failed).
     */
    Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                int code = mUserInfoManager
                        .getServerResult(mChangePassUrl);
                Log.i("dev_a", "code:" + code);

                if (1 == code)// 修改成功
                {
                    Message msg = new Message();
                    msg.what = 0;
                    mHandler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    msg.what = 1;
                    mHandler.sendMessage(msg);

                }
            } catch (Exception e) {
                Log.i("dev_a", "e:" + e);
                e.printStackTrace();
                // 服务器返回异常
                Message msg = new Message();
                msg.what = 3;
                mHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Created as a field while the activity is constructed on the main thread, so handleMessage
     * runs there and may touch views and show toasts.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                // The dialog is dismissed first for every outcome, so it never outlives the
                // request, even on failure.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                if (msg.what == 0) {
                    mSharePreference = getSharedPreferences("USER_INFO",
                            Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = mSharePreference.edit();
                    // Only a confirmed change updates the stored PASSWORD, and failures leave the
                    // old value in place; commit writes synchronously before the activity
                    // finishes.
                    editor.putString("PASSWORD", mStrNewPass); // 存储新密码
                    editor.commit();
                    finish();
                    Toast.makeText(ChangePassActivity.this,
                            getString(R.string.ChangePassSussess),
                            3000).show();
                } else if (msg.what == 1) {
                    Toast.makeText(ChangePassActivity.this,
                            getString(R.string.FailedChangePass),
                            3000).show();
                } else if (msg.what == 3) {
                    Toast.makeText(ChangePassActivity.this,
                            getString(R.string.ChangePassFailed),
                            3000).show();
                }
                super.handleMessage(msg);
            }
        }

    };

    /**
     * Umeng session tracking pairs this pause call with the onResume call below; both must stay in
     * step for page visits to be reported.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

}
