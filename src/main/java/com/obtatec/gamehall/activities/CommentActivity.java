/*
 * Collects a star rating, a title and a comment for one game and submits them to the server. The
 * game is identified by the "gnid" extra of the launching intent. Watchers cap the title at 19 and
 * the comment at 240 characters. The submit button requires a non-zero rating and at least one of
 * title or comment before postAssessToServer starts a worker thread. That thread picks a display
 * name from USER_INFO, URL-encodes the text, builds the request with getPostUrlLink and posts the
 * outcome to mCommentHandler, which records success or failure in a preferences file named after
 * the game ID and then closes the screen or shows a network error.
 */
package com.obtatec.gamehall.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.SharedPreferences;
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
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.Toast;

import com.obtatec.gamehall.R;
import com.obtatec.gamehall.common.utils.GNReadPropertyFile;
import com.obtatec.gamehall.common.utils.UserInfo;
import com.obtatec.gamehall.logic.UserInfoManager;
import com.obtatec.gamehall.logic.statistic.StatisticUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CommentActivity extends Activity {

    private ImageView mImgBack;
    private RatingBar mRatingBar;
    private EditText mEtTitle;
    private EditText mEtComment;
    private Button mBtnSubmit;
    private ProgressDialog mProgressDialog;// 进度条
    /**
     * Game ID from the intent, used both as the gameid request parameter and as the name of the
     * preferences file that stores the submit result.
     */
    String mGnid = "";
    private String mRating;
    private String mComment;
    private String mTitle;
    private static final String USER_RATING = "USER_RATING";
    private static final String USER_COMMENT = "USER_COMMENT";
    private UserInfoManager mUserInfoManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 设置无标题
        setContentView(R.layout.comment);
        initData();
    }

    public void initData() {
        mImgBack = (ImageView) findViewById(R.id.img_cm_back);
        mRatingBar = (RatingBar) findViewById(R.id.ratingBarIndicator);
        mEtTitle = (EditText) findViewById(R.id.etTitle);
        mEtComment = (EditText) findViewById(R.id.etComment);
        mBtnSubmit = (Button) findViewById(R.id.btn_submit);
        // The screen expects to be started with extras carrying a "gnid" value.
        Bundle bundle = getIntent().getExtras();
        mGnid = bundle.getString("gnid");
        mUserInfoManager = UserInfoManager.getInstance(this);
        mEtTitle.addTextChangedListener(new TextWatcher() {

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
                editStart = mEtTitle.getSelectionStart();
                editEnd = mEtTitle.getSelectionEnd();
                // Keeps at most 19 title characters by cutting the surplus just before the cursor.
                // Example: 21 characters with the cursor at 21 gives tempSelection = 21 - 2 = 19,
                // deleting positions 19 to 21.
                if (temp.length() > 19) {
                    mEtTitle.setError(getString(R.string.input_limit));
                    int tempSelection = editStart - (temp.length() - 19);
                    s.delete(tempSelection, editEnd);
                    mEtTitle.setText(s);
                    mEtTitle.setSelection(tempSelection);
                }
            }

        });
        mEtComment.addTextChangedListener(new TextWatcher() {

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
                editStart = mEtComment.getSelectionStart();
                editEnd = mEtComment.getSelectionEnd();
                // Same trimming for the comment with a 240-character limit; pasting up to 250
                // characters with the cursor at 250 gives 250 - 10 = 240 and removes positions 240
                // to 250.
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

        mRatingBar.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                mRatingBar.setRating(rating);
            }

        });
        mBtnSubmit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rating is sent as the float's string form, for example "3.5" for three and a
                // half stars.
                mRating = mRatingBar.getRating() + "";
                mComment = mEtComment.getText().toString();
                mTitle = mEtTitle.getText().toString();

                // A zero rating is always rejected; title and comment are rejected only when both
                // are empty, so either one alone is enough.
                if (mRatingBar.getRating() == 0) {
                    Toast.makeText(CommentActivity.this, getString(R.string.rating_tip), 3000).show();
                } else if (mComment.length() == 0 && mTitle.length() == 0) {
                    Toast.makeText(CommentActivity.this, getString(R.string.evaluation_title_tip), 3000).show();
                } else {
                    postAssessToServer();
                }
            }
        });
    }

    /**
     * Each game gets its own preferences file named by mGnid, holding one isSuccess flag that
     * every submit overwrites; commit writes it synchronously.
     */
    private void saveUserAssess(boolean isSuccess) {
        SharedPreferences spData = getSharedPreferences(mGnid, MODE_PRIVATE);
        SharedPreferences.Editor editor = spData.edit();
        editor.putBoolean("isSuccess", isSuccess);
        editor.commit();
    }

    /**
     * Runs on the main thread because it is created while the activity is constructed there. what
     * 0 marks the comment saved and closes the screen. what 1 and what 3 both record failure and
     * keep the screen open with a network-error toast, so the user can submit again.
     */
    private Handler mCommentHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                if (msg.what == 0) {
                    saveUserAssess(true);
                    // mProgressDialog is set in postAssessToServer before the worker starts, so it
                    // is already assigned when any result arrives.
                    mProgressDialog.dismiss();
                    finish();
                } else if (msg.what == 1) {
                    saveUserAssess(false);
                    mProgressDialog.dismiss();
                    Toast.makeText(
                            CommentActivity.this,
                            getString(R.string.network_error),
                            3000).show();
                } else if (msg.what == 3) {
                    saveUserAssess(false);
                    mProgressDialog.dismiss();
                    Toast.makeText(
                            CommentActivity.this,
                            getString(R.string.network_error),
                            3000).show();
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * The back key can cancel the dialog, but the cancel listener does nothing, so the worker
     * keeps running and its result is still handled by mCommentHandler.
     */
    public void postAssessToServer() {
        mProgressDialog = ProgressDialog.show(this, null,
                getString(R.string.Loading), true, false);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences spData = getSharedPreferences("USER_INFO", MODE_PRIVATE);
                String name = null;
                // 获取用户名
                if ("1".equals(spData.getString("USERSTYLE", null))) {
                    name = spData.getString("USERID", null);
                } else {
                    name = spData.getString("USER_NAME", null);
                }
                // A missing or empty name falls back to "anonymity", so the username parameter
                // always has a value.
                if (name == null || name.length() == 0) {
                    name = "anonymity";
                }
                // Starts as the raw text so that, if UTF-8 encoding throws, the unencoded value is
                // sent rather than null.
                String comment = mComment;
                try {
                    // 对评论内容进行编码
                    comment = URLEncoder.encode(mComment, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                
                String title = mTitle;
                try {
                    // 对标题进行编码
                    title = URLEncoder.encode(mTitle, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // The name is passed raw because getPostUrlLink encodes it; the final "1" fills
                // the clickcomment parameter.
                String url = getPostUrlLink(mGnid, mRating,
                            comment, name, title, "1");
                int code = mUserInfoManager.getPostServerResult(url);

                // Only a result code of 1 counts as success; every other value is reported as what
                // 1.
                if (1 == code)// 提交成功
                {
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

    public String getPostUrlLink(String id, String score, String comment,
            String name, String title, String clickcomment) {
        // The parameters are appended straight after the configured address with no separator
        // added, so whatever precedes gameid= has to come from the configured value.
        String AssessPostUrl = GNReadPropertyFile
                .getPropertyUrl("URL_ASSESS_POST_ADDR");
        // IMEI and IMSI are appended as read, without URL encoding; the user name is encoded here,
        // and the caller has already encoded the comment and title.
        String imei = StatisticUtils.getIMEI(this);
        String imsi = StatisticUtils.getIMSI(this);
        String currentUrl = AssessPostUrl + "gameid=" + id + "&score=" + score
                + "&comment=" + comment + "&username=" + UserInfo.getURLEncoder(name) + "&title="
                + title + "&clickcomment=" + clickcomment + "&imei=" + imei
                + "&imsi=" + imsi;

        Log.i("dev_b", "getPostUrlLink = " + currentUrl);
        return currentUrl;
    }

    /**
     * Umeng session tracking: this pause call pairs with the onResume call below for each visit to
     * the screen.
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
