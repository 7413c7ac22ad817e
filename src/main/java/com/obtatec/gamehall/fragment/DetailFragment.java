/*
 * Shows one game's detail page. onCreateView binds the views and reads the gnid and type extras,
 * then initData fills them from the DetailPageEntity and the recommended games held by
 * DetailManager. Screenshots become thumbnails that open a pager, and the description toggles
 * between four lines and a larger limit. Each of three recommendation rows records a statistic,
 * then opens either the Play Store or another detail screen. AsyncBitmapLoader fetches icons on a
 * background thread serialized on mLock, through a file cache on external storage, and hands them
 * to the main thread via a Handler; a receiver registered between onResume and onPause shows a
 * toast for action "13".
 */
package com.obtatec.gamehall.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.gamehall.Manifest;
import com.obtatec.gamehall.R;
import com.obtatec.gamehall.activities.DetailAssessActivity;
import com.obtatec.gamehall.activities.DetailPagerActivity;
import com.obtatec.gamehall.common.entity.AllGameEntity;
import com.obtatec.gamehall.common.entity.DetailPageEntity;
import com.obtatec.gamehall.common.utils.BitMapUtils;
import com.obtatec.gamehall.common.utils.GNDialogHelper;
import com.obtatec.gamehall.common.utils.GNNetDataHelper;
import com.obtatec.gamehall.common.utils.GNReadPropertyFile;
import com.obtatec.gamehall.common.utils.Utils;
import com.obtatec.gamehall.logic.DetailManager;
import com.obtatec.gamehall.logic.statistic.ModuleClickStatistic;
import com.obtatec.gamehall.logic.statistic.StatisticFactory;
import com.obtatec.gamehall.logic.statistic.StatisticInterface;
import com.obtatec.gamehall.view.ImageTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All view fields are bound in onCreateView before initData runs, so initData and every click
 * listener rely on that order.
 */
public class DetailFragment extends Fragment{
	public static Map<String, Object> mHashMap = new HashMap<String, Object>();
	private Context mContext;
	public DetailFragment() {
	}
	

	/**
	 * The context given here is replaced in onCreateView by the inflater's context, so both
	 * constructors end with the same mContext once the view exists.
	 */
	public DetailFragment(Context context) {
		mContext = context;
	}

	TextView mTitleName;
	ImageView mTitleImage;
	TextView mType;
	TextView mCharges;
	RatingBar mRatingBar;
	TextView mDownload;
	TextView mLanguage;
	TextView mSize;
	TextView mVersion;
	TextView mUpdate;
	TextView mCompany;
	LinearLayout mLinear;
	TextView mIntroText;
	TextView mIntro;
	private ImageView mRecImg1;
	private ImageView mRecImg2;
	private ImageView mRecImg3;
	private TextView mRecName1;
	private TextView mRecName2;
	private TextView mRecName3;
	private RatingBar mRatingBar1;
	private RatingBar mRatingBar2;
	private RatingBar mRatingBar3;
	private LinearLayout mRecLinearLayout1;
	private LinearLayout mRecLinearLayout2;
	private LinearLayout mRecLinearLayout3;
	private DetailPageEntity mDetailEntity;
	private DetailManager mDetailManager;
	String mGnid="";
	String mStatisticType="";
	private StatisticInterface mModelStatistic;
	/**
	 * Shared by every AsyncBitmapLoader thread this fragment starts, so cache lookups, downloads
	 * and cache writes run one at a time.
	 */
	Object mLock = new Object();

	ProgressDialog mDialog = null;
	String mJsonStr = "";
	public GNNetDataHelper mNetHelper;
	public GNDialogHelper mGnDialog = null;
	JSONObject mJsObjData;
	ImageView mImageFolder = null;
	TextView mFolder = null;
	LinearLayout mFolderLayout = null;
	/**
	 * False while the description is limited to four lines, true while it is expanded; flipped
	 * only by the fold icon's click listener.
	 */
	boolean mIsClosed = false;
	
	/**
	 * Reacts only to action "13", the one action added to the filter in onResume, by showing a
	 * long toast.
	 */
	private BroadcastReceiver mReceiver =new BroadcastReceiver() {

	    @Override
	    public void onReceive(Context arg0, Intent arg1) {
	        if (arg1.getAction().equals("13")) {
	            Toast.makeText(mContext, R.string.canntdownload, Toast.LENGTH_LONG).show();
	        }
	    }

	};

	@Override
	public void onResume() {
	    IntentFilter filter = new IntentFilter();
	    filter.addAction("13");
	    // Only senders holding the payment broadcast permission can reach this receiver; it relies
	    // on mContext already being set by the constructor or onCreateView.
	    mContext.registerReceiver(mReceiver, filter, Manifest.permission.PAYMENT_BROADCAST_PERMISSION, null);
	    super.onResume();
	}
	@Override
	public void onPause() {
	    // Pairs with the registration in onResume, so the toast can only appear while the fragment
	    // is resumed.
	    mContext.unregisterReceiver(mReceiver);
	    super.onPause();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.detail_ds, container, false);
		// Overwrites any constructor context, so later code always uses the context the layout was
		// inflated with.
		mContext = inflater.getContext();

		if (mGnDialog == null) {
			mGnDialog = new GNDialogHelper(mContext);
		}
		mDetailManager = DetailManager.getInstance(mContext);
		mTitleName = (TextView) v.findViewById(R.id.app_name);
		mTitleImage = (ImageView) v.findViewById(R.id.pic_app_ds);
		mType = (TextView) v.findViewById(R.id.app_type_ds);
		mCharges = (TextView) v.findViewById(R.id.app_charge_ds);
		mRatingBar = (RatingBar) v.findViewById(R.id.ratingbar_stars);
		mDownload = (TextView) v.findViewById(R.id.app_download_ds);
		mLanguage = (TextView) v.findViewById(R.id.app_language_ds);
		mSize = (TextView) v.findViewById(R.id.app_size_ds);
		mVersion = (TextView) v.findViewById(R.id.app_version_ds);
		mUpdate = (TextView) v.findViewById(R.id.app_update_ds);
		mCompany = (TextView) v.findViewById(R.id.app_company_ds);
		mLinear = (LinearLayout) v.findViewById(R.id.app_imgs_ds);
		mIntroText = (TextView) v.findViewById(R.id.app_introductTitle_ds);
		mIntro = (TextView) v.findViewById(R.id.app_introduct_ds);
		mFolder = (TextView) v.findViewById(R.id.detail_text_ds);
		mImageFolder = (ImageView) v.findViewById(R.id.imageFolder_ds);
		
		mRecLinearLayout1 = (LinearLayout) v.findViewById(R.id.reclayout_1);
		mRecImg1=(ImageView) v.findViewById(R.id.recapp_1);
		mRecName1=(TextView) v.findViewById(R.id.gamename1);
		mRatingBar1=(RatingBar) v.findViewById(R.id.assess_ratingbar_indicator1);
		mRecLinearLayout2 = (LinearLayout) v.findViewById(R.id.reclayout_2);
		mRecImg2=(ImageView) v.findViewById(R.id.recapp_2);
		mRecName2=(TextView) v.findViewById(R.id.gamename2);
		mRatingBar2=(RatingBar) v.findViewById(R.id.assess_ratingbar_indicator2);
		mRecLinearLayout3 = (LinearLayout) v.findViewById(R.id.reclayout_3);
		mRecImg3=(ImageView) v.findViewById(R.id.recapp_3);
		mRecName3=(TextView) v.findViewById(R.id.gamename3);
		mRatingBar3=(RatingBar) v.findViewById(R.id.assess_ratingbar_indicator3);
		// The hosting activity's intent must carry an extras bundle; gnid tags the fold statistic,
		// and showDetailPage passes the same keys on to the next detail screen.
		mGnid=getActivity().getIntent().getExtras().getString("gnid");
		mStatisticType = getActivity().getIntent().getExtras().getString("type");
		mNetHelper =new GNNetDataHelper();
		mModelStatistic=StatisticFactory.getInstance(mContext, ModuleClickStatistic.sName);
		// Runs after every findViewById above, because initData writes straight into those views.
		initData();

		return v;
	}

	/**
	 * One try block covers all the setup, so any JSON or parse exception stops the remaining
	 * fields, the fold listener and the recommendation rows from being filled.
	 */
	public void initData() {
		try {
			mDetailEntity = mDetailManager.getDetailPageEntity();
			JSONArray jsObjimgs=mDetailEntity.getmDetailImgsJS();
			// Sized from the screenshot array, or zero when there is none; it collects the
			// full-size origimg URLs, while the loop below uses the smaller img URL for each
			// thumbnail.
			String[] picUrl=new String[jsObjimgs!=null ? jsObjimgs.length() : 0];
			if (jsObjimgs!=null&&!"".equals(jsObjimgs)) {
				int i=0;
				for (i = 0; i<jsObjimgs.length(); i++) {
					JSONObject imgJson=jsObjimgs.getJSONObject(i);
					String bigimgurl=imgJson.getString("origimg");
					picUrl[i] =bigimgurl;
				}
			}
			if (jsObjimgs!=null&&!"".equals(jsObjimgs)) {
				for (int i = 0; i<jsObjimgs.length(); i++) {
					// Copied into a final local so each listener keeps its own index; with three
					// screenshots the second thumbnail opens the pager with imageid 1 and the same
					// three-URL array.
					final int id = i;
					JSONObject imgJson=jsObjimgs.getJSONObject(i);
					ImageView image1= new ImageView(mContext);
					image1.setImageResource(R.drawable.gpic_default);
					image1.setTag(imgJson.getString("img"));
					// Every thumbnail shares the one full-size URL array; only the index differs
					// between them.
					final String[] bigimgurl=picUrl;
					image1.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (!"".equals(bigimgurl) && bigimgurl!=null) {
								Intent intent=new Intent();
								intent.putExtra("imageid", id);
								intent.putExtra("url", bigimgurl);
								intent.setClass(mContext, DetailPagerActivity.class);
								startActivity(intent);
							}
						}
					});
					// Each thumbnail shows the default picture first; the task gets the view whose
					// tag already holds its img URL.
					ImageTask task1 = new ImageTask(mContext);
					task1.execute(image1);
					mLinear.addView(image1);
				}
			}
			mTitleImage.setImageResource(R.drawable.default3);
			// A throwaway entity carrying only the detail image URL, so the title icon can use the
			// same AsyncBitmapLoader path as the recommendation icons.
			final AllGameEntity gameinfo = new AllGameEntity("", "", "","", null, "", "", "", "", "", "", false);
			gameinfo.setmImgUrl(mDetailEntity.getmImg());
			if (!"".equals(gameinfo.getImg()) && gameinfo.getImg()!=null) {
				mTitleImage.setImageBitmap(gameinfo.getImg());
			} else {
				AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader(); 
				asyncBitmapLoader.loadBitmap(mTitleImage, gameinfo, new ImageCallBack() {
					public void imageLoad(ImageView imageView, Bitmap bitmap) {
						imageView.setImageBitmap(bitmap);
					}
				});
			}
			if (null!=mDetailEntity.getmName()) {
				mTitleName.setText(Html.fromHtml(mDetailEntity.getmName()));
			}
			mCharges.setText(mDetailEntity.getmPayType());
			mDownload.setText(mDetailEntity.getmDownloadNum());
			// The literal string "null" is treated like a missing score; for example "3.5" gives
			// three and a half stars, while null, "" or "null" give zero.
			if (mDetailEntity.getmAvgscore()!=null && !mDetailEntity.getmAvgscore().isEmpty() && !"null".equals(mDetailEntity.getmAvgscore())) {
				float step = Float.parseFloat(mDetailEntity.getmAvgscore());
				mRatingBar.setRating(step);
			}else{
				float step = 0;
				mRatingBar.setRating(step);
			}
			mSize.setText(mDetailEntity.getmSize());
			mCompany.setText(mDetailEntity.getmCompany());
			
			mIntroText.setText(mContext.getString(R.string.Introduction));
			mFolder.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			mFolder.setText("");
			mImageFolder.setImageResource(R.drawable.open);
			// Only a non-empty description is rendered from HTML and clamped to four lines;
			// otherwise the intro view keeps its layout text.
			if (!"".equals(mDetailEntity.getmDescrip()) && mDetailEntity.getmDescrip()!=null) {
				Spanned textStr=Html.fromHtml(mDetailEntity.getmDescrip());
				mIntro.setText(textStr);
				mIntro.setMaxLines(4);
			}
			// Each tap first logs an "open" statistic for this gnid, then flips between the
			// four-line view and the expanded view along with the open or close icon.
			mImageFolder.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				    mModelStatistic.statistic(mGnid,"open", "default", "", "");
					if (mIsClosed) {
						mIntro.setMaxLines(4);
						mImageFolder.setImageResource(R.drawable.open);
						mFolder.setText("");
						mIsClosed =false;
					}else {
						// Expanding uses the activity's desired wallpaper minimum height as the
						// line limit, in place of the four lines set when collapsed.
						mIntro.setMaxLines(getActivity().getWallpaperDesiredMinimumHeight());
						mFolder.setText("");
						mImageFolder.setImageResource(R.drawable.close);
						mIsClosed =true;
					}
				}
			});
			
			final ArrayList<AllGameEntity> mRecGameInfo = mDetailManager.getRecGameEntity();
			// The three rows are filled only when exactly three recommendations exist; any other
			// count leaves them with their layout defaults and without click listeners.
			if (mRecGameInfo.size()==3) {
				final AllGameEntity mGames1 = mRecGameInfo.get(0);
				mRecImg1.setImageResource(R.drawable.default3);
				if (!"".equals(mGames1.getImg()) && mGames1.getImg()!=null) {
					mRecImg1.setImageBitmap(mGames1.getImg());
				} else {
					AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader(); 
					asyncBitmapLoader.loadBitmap(mRecImg1, mGames1, new ImageCallBack() {
						public void imageLoad(ImageView imageView, Bitmap bitmap) {
							imageView.setImageBitmap(bitmap);
						}
					});
				}
				mRecName1.setText(mGames1.getName());
				final	String gamePriceId1=mGames1.getmPriceId();
				final String price1 = Utils.getGamePrice(mContext, mGames1.getmPriceId());
				// Unlike the detail score, recommendation scores are not checked for the string
				// "null", and an empty score leaves the bar as the layout set it.
				final float step1;
				if (mGames1.getAvgscore()!=null && !mGames1.getAvgscore().isEmpty()) {
					step1 = Float.parseFloat(mGames1.getAvgscore());
					mRatingBar1.setRating(step1);
				}
				final AllGameEntity mGames2 = mRecGameInfo.get(1);
				mRecImg2.setImageResource(R.drawable.default3);
				if (!"".equals(mGames2.getImg()) && mGames2.getImg()!=null) {
					mRecImg2.setImageBitmap(mGames2.getImg());
				} else {
					AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader(); 
					asyncBitmapLoader.loadBitmap(mRecImg2, mGames2, new ImageCallBack() {
						public void imageLoad(ImageView imageView, Bitmap bitmap) {
							imageView.setImageBitmap(bitmap);
						}
					});
				}
				mRecName2.setText(mGames2.getName());
				final	String gamePriceId2=mGames2.getmPriceId();
				final String price2 = Utils.getGamePrice(mContext, mGames2.getmPriceId());
				
				if (mGames2.getAvgscore()!=null&& !mGames2.getAvgscore().isEmpty()) {
					final float step2 = Float.parseFloat(mGames2.getAvgscore());
					mRatingBar2.setRating(step2);
				}
				final AllGameEntity mGames3 = mRecGameInfo.get(2);
				mRecImg3.setImageResource(R.drawable.default3);
				if (!"".equals(mGames3.getImg()) && mGames3.getImg()!=null) {
					mRecImg3.setImageBitmap(mGames3.getImg());
				} else {
					AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader(); 
					asyncBitmapLoader.loadBitmap(mRecImg3, mGames3, new ImageCallBack() {
						public void imageLoad(ImageView imageView, Bitmap bitmap) {
							imageView.setImageBitmap(bitmap);
						}
					});
				}
				mRecName3.setText(mGames3.getName());
				final	String gamePriceId3=mGames3.getmPriceId();
				final String price3 = Utils.getGamePrice(mContext, mGames3.getmPriceId());
				
				if (mGames3.getAvgscore()!=null&& !mGames3.getAvgscore().isEmpty()) {
					final float step3 = Float.parseFloat(mGames3.getAvgscore());
					mRatingBar3.setRating(step3);
				}
				mRecLinearLayout1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// A price id of "free", empty or null logs "0","0"; otherwise a looked-up
						// price of "Free" logs "1","no support"; any other price, say "0.99", logs
						// "1","0.99".
						if("free".equals(gamePriceId1)||"".equals(gamePriceId1)||gamePriceId1==null){
							mModelStatistic.statistic(mGames1.getId(),"recommend", "detail", "0", "0");
						}else{
							if("Free".equals(price1)){
								mModelStatistic.statistic(mGames1.getId(),"recommend", "detail", "1", "no support");
							}else{
								mModelStatistic.statistic(mGames1.getId(),"recommend", "detail", "1", price1);
							}
						}
						// Opens the Play Store details page for the game's package through the
						// store's explicit activity, but only when the game is marked to jump and
						// the store app is installed.
						if (mGames1.getmIsJump() && Utils.checkApkExist(mContext, "com.android.vending")) {
							String pkg = "com.android.vending";
							String cls = "com.google.android.finsky.activities.MainActivity";
							ComponentName componet = new ComponentName(pkg, cls);
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("market://details?id=" + mGames1.getmPackage()));
							intent.setComponent(componet);
							startActivity(intent);
						} else {
							// Otherwise opens another in-app detail screen with type "recommend";
							// rows two and three below follow the same rules.
							showDetailPage(mGames1.getId(),"recommend");
						}
					}
				});
				mRecLinearLayout2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if("free".equals(gamePriceId2)||"".equals(gamePriceId2)||gamePriceId2==null){
							mModelStatistic.statistic(mGames2.getId(),"recommend", "detail", "0", "0");
						}else{
							if("Free".equals(price2)){
								mModelStatistic.statistic(mGames2.getId(),"recommend", "detail", "1", "no support");
							}else{
								mModelStatistic.statistic(mGames2.getId(),"recommend", "detail", "1", price2);
							}
						}
						if (mGames2.getmIsJump() && Utils.checkApkExist(mContext, "com.android.vending")) {
							String pkg = "com.android.vending";
							String cls = "com.google.android.finsky.activities.MainActivity";
							ComponentName componet = new ComponentName(pkg, cls);
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("market://details?id=" + mGames2.getmPackage()));
							intent.setComponent(componet);
							startActivity(intent);
						} else {
							showDetailPage(mGames2.getId(),"recommend");
						}
					
					}
				});
				mRecLinearLayout3.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						if("free".equals(gamePriceId3)||"".equals(gamePriceId3)||gamePriceId3==null){
							mModelStatistic.statistic(mGames3.getId(),"recommend", "detail", "0", "0");
						}else{
							if("Free".equals(price3)){
								mModelStatistic.statistic(mGames3.getId(),"recommend", "detail", "1", "no support");
							}else{
								mModelStatistic.statistic(mGames3.getId(),"recommend", "detail", "1", price3);
							}
						}
						if (mGames3.getmIsJump() && Utils.checkApkExist(mContext, "com.android.vending")) {
							String pkg = "com.android.vending";
							String cls = "com.google.android.finsky.activities.MainActivity";
							ComponentName componet = new ComponentName(pkg, cls);
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("market://details?id=" + mGames3.getmPackage()));
							intent.setComponent(componet);
							startActivity(intent);
						} else {
							showDetailPage(mGames3.getId(),"recommend");
						}
						
					}
				});
				
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * 异步加载图片
	 *
	 */
	public interface ImageCallBack{
		/**
		 * Called on the main thread with the target view and the loaded bitmap, which may be null
		 * when both the cache and the download produced nothing.
		 */
		public void imageLoad(ImageView imageView, Bitmap bitmap);
	}
	
	/**
	 * Each caller in this class creates a new loader per image, so mGameInfo holds the single game
	 * that loader is working on.
	 */
	public class AsyncBitmapLoader {
		private AllGameEntity mGameInfo = null;
	   
		
		/**
		 * 本地缓存 存储图片
		 * @param id
		 * @param bm
		 *
		 */
		private  void saveImageToLocal(String id, Bitmap bm) {
			// A null bitmap is skipped, and an existing cache file is never overwritten, so the
			// first saved copy stays.
			Bitmap bitmap = bm;
			if (bitmap != null) {
				File bitmapFile = new File(getLocalImageFilePath(id));
				if (!bitmapFile.exists()) {

					// Starts at quality 99 and drops by 5 while the output is over 30 KB and
					// quality is above 5: 99, 94, … 9, 4, so at most 19 recompressions.
					int options = 99;// 默认的最大值  
					ByteArrayOutputStream baos = new ByteArrayOutputStream();  
					bitmap.compress(Bitmap.CompressFormat.PNG, options, baos);
					// Integer kilobytes, so the loop continues only from 31 KB up; 31743 bytes
					// gives 30 and stops it.
					while (baos.toByteArray().length / 1024 > 30 && options > 5) {  
						  // 重置baos即清空baos  
						baos.reset();
						options -= 5;
						Log.i("DetailFragment", "options"+ options);
						bitmap.compress(Bitmap.CompressFormat.PNG, options, baos);  
					}  
					FileOutputStream fos = null;
					try {
						// Write failures are only logged; the fos null check keeps close from
						// running when the stream was never opened.
						bitmapFile.createNewFile();
						fos = new FileOutputStream(bitmapFile);
						fos.write(baos.toByteArray());
						fos.flush();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							if (fos != null) {
								fos.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		
		/**
		 * 从本地获取图片
		 * @param id
		 * @return Bitmap or NULL
		 */
		private  Bitmap getImageFromLocal(String id) {
			Bitmap bitmap = null;
			String filePath = getLocalImageFilePath(id);
			// Returns null when the file is absent or decoding throws, which makes the loader
			// download the image instead.
			if (isImageFileExit(filePath)) {
				try {
					bitmap = BitmapFactory.decodeFile(filePath);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return bitmap;
		}
		
		/**
		 * 文件是否存在
		 * @param filePath
		 * @return false or ture
		 */
		private  Boolean isImageFileExit(String filePath) {
			File dir = new File(filePath);
			if (!dir.exists()) {
				return false;
			} else {
				return true;
			}
		}
		
		/**
		 * 返回图片存放路径
		 * @param id
		 * @return Path
		 */
		private String getLocalImageFilePath(String id) {
			
			// Creates both the root download folder and the image cache folder on every call, so
			// the returned path always has an existing parent.
			String rootPath = Environment.getExternalStorageDirectory().getPath() + "/" + GNReadPropertyFile.getPropertyDecodeValue("download.game.folder") + "/";
			String imageCachePath = Environment.getExternalStorageDirectory().getPath() + "/GameZone/.imageCache/";
			File dir = new File(rootPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File imageCacheDir = new File(imageCachePath);
			if(!imageCacheDir.exists()){
				imageCacheDir.mkdirs();
			}
			// For a key ".abc" this gives <external storage>/GameZone/.imageCache/.abc_detail.png;
			// the dot-prefixed folder and file names are hidden by convention.
			String filePath =imageCachePath+ id+"_detail.png";
			return filePath;
		}
	    
	    public  void loadBitmap(final ImageView imageView, AllGameEntity gameInfo, final ImageCallBack imageCallBack) {
	        // Nothing is loaded and the callback never fires when the entity has no image URL.
	        mGameInfo = gameInfo;
	        if (mGameInfo.getmImgUrl() != null) {
	        	// Created on the calling thread, so the callback runs on that thread's looper;
	        	// callers here are on the main thread, where setting the bitmap is allowed.
	        	final Handler handler = new Handler() {
	        		public void handleMessage(Message msg) {
	        			imageCallBack.imageLoad(imageView, (Bitmap) msg.obj);
	        		}
	        	};
	        	new Thread() {
	        		public void run() {
	        			synchronized (mLock){
	        			 // cache key: "." followed by the encoded image URL
	        			 String picLink = ".";
	        			 // The cache key is "." plus the whole image URL encoded as one file name,
	        			 // so each URL has its own cache file.
	        			 picLink = picLink+Uri.encode(mGameInfo.getmImgUrl());
	        			  // A cache hit skips the network; on a miss the image is downloaded and
	        			  // cached only if Utils reports space available.
	        			  Bitmap bm=getImageFromLocal(picLink);
	        			  if (bm==null) {
	        				  bm = BitMapUtils.returnFeaturedBitMap(mGameInfo.getmImgUrl(), 1);
	        				  if (Utils.isAvaiableSpace(1)){
	        					  saveImageToLocal(picLink, bm);
	        				  }
	        				  
	        			  }
	        			
	        			// Storing the bitmap on the entity lets a later initData use getImg
	        			// directly instead of starting another load.
	        			mGameInfo.setImg(bm);
	        			Message msg = handler.obtainMessage(0,bm);
	        			handler.sendMessage(msg);
	        			}
	        		}
	        	}.start();
	        }
	    }
	}
	
	public void showDetailPage(String id,String type) {
		// Without a network connection only the settings dialog is shown and no screen is opened.
		if (!Utils.checkNetworkState(mContext)) {
			GNDialogHelper.showSetNetDialog(mContext);
		} else {
			Intent intent = new Intent();
			intent.putExtra("gnid", id);
			intent.putExtra("type", type);
			intent.setClass(mContext, DetailAssessActivity.class);
			startActivity(intent);
		}
	}
	
	
	@Override
	public void onDestroyView() {
		// Nothing beyond the superclass is released here; the receiver is removed in onPause
		// instead.
		super.onDestroyView();
	}

}
