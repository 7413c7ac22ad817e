/*
 * Shows the app's self-update screen. It runs an update check through Upgrade and switches the
 * layout between ready-to-update, downloading, latest-version and ready-to-install as Upgrade's
 * status messages reach mHandler. The user starts the download or the install from here. Once an
 * update state is shown, a background Runnable fetches the release's description-image entries
 * through UpdateManager, and showImg lays them out as a column, loading missing bitmaps on worker
 * threads through a PNG cache on external storage. mLock serializes that background work, Handlers
 * carry its results back to the UI thread, and onDestroy recycles the bitmaps.
 */
package com.obtatec.gamehall.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.gamehall.R;
import com.obtatec.gamehall.common.entity.UpdateInfoEntity;
import com.obtatec.gamehall.common.utils.BitMapUtils;
import com.obtatec.gamehall.common.utils.GNDialogHelper;
import com.obtatec.gamehall.common.utils.GNNetDataHelper;
import com.obtatec.gamehall.common.utils.GNReadPropertyFile;
import com.obtatec.gamehall.common.utils.Utils;
import com.obtatec.gamehall.logic.UpdateManager;
import com.obtatec.gamehall.logic.appupdate.Upgrade;
import com.obtatec.gamehall.logic.statistic.UpdateStatistic;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class UpdateActivity extends Activity {
	private Context mContext;
	/**
	 * Spinner shown from onCreate until the first status message; every mHandler case dismisses it
	 * and sets it to null, so later messages skip the dismissal.
	 */
	private ProgressDialog mCheckPogressDialog = null;
	
	private ImageView mImgBack,mImgLastestVer,mImgUpdateVersion;
	private TextView mTextVersion,mTextSomethingTips,mTextDescription;
	private Button mBtnUpdate,mBtnInstall;
	private GNDialogHelper mGnDialog;
	private LinearLayout mLayoutDescription;
	private RelativeLayout mLayoutBg;

	/**
	 * Statistic flag that stays "1" unless the check reports no update, when mHandler sets it to
	 * "0".
	 */
	private String isUpdate="1";
	/**
	 * Statistic action that stays "default" until the update button sets "update"; onPause turns
	 * an untouched "default" into "noupdate" while isUpdate is "1".
	 */
	private String toUpdate="default";
	private Upgrade mGnUpgrade;
	UpdateManager mUpdateManager;
	private UpdateStatistic mUpdateStatistic;
	private boolean clickDownload = false;
	
	GNNetDataHelper mGNNetDataHelper = new GNNetDataHelper();
	
	/**
	 * Shared monitor held for the whole body of the image-info Runnable and of every
	 * AsyncBitmapLoader thread, so list fetching and image loads run one at a time.
	 */
	Object mLock = new Object();
	
	/**
	 * Replaced by the Runnable on a background thread and read on the UI thread; an empty list is
	 * what makes the show* methods start the fetch.
	 */
	public List<UpdateInfoEntity> mUpdateList =new ArrayList<UpdateInfoEntity>();
			
	@Override
	public void onCreate(final Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.update_activity);
		mContext = getApplicationContext();
		mUpdateManager = UpdateManager.getInstance(mContext);
		initViewInfo();
		mUpdateStatistic = UpdateStatistic.getInstance(mContext);
		mGnDialog=new GNDialogHelper(this);
		// Upgrade reports check and download states back through mHandler, whose cases call the
		// show* methods on the views looked up by initViewInfo above.
		mGnUpgrade=new Upgrade(this, mHandler);
		mGnUpgrade.startCheckUpdate(false);
		// The spinner is shown after the check has been started, and is dismissed by whichever
		// status message mHandler handles first.
		creatPogressDialog();
	}
	
	/**
	 * Builds one ImageView per entry of mUpdateList, gives them all one size taken from the screen
	 * height, and replaces the contents of mLayoutDescription with a vertical column of them.
	 * Entries that already hold a bitmap show it at once; the rest get a loader that fills the
	 * view later.
	 */
	public void showImg() {
		int picListNum = mUpdateList.size();
		ImageView[] mImageView = new ImageView[picListNum];
		DisplayMetrics dm = new DisplayMetrics();
		mLayoutDescription.removeAllViews();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		int nowHeigth = dm.heightPixels;
		int nowWidth = dm.widthPixels;
		
		int mHeight;
		int mWidth;
		
        // Fixed sizes by screen height in pixels: an 854-pixel-tall screen falls in the 801–900
        // band and gets 448×560. Heights below 400 or from 501 to 699 take the else branch, the
        // same 1019×1255 as above 1300.
        if (nowHeigth >= 400 && nowHeigth <= 500) {
            mHeight = 333;
            mWidth = 274;
        } else if (nowHeigth >= 700 && nowHeigth <= 800) {
            mHeight = 552;
            mWidth = 448;
        } else if (nowHeigth > 800 && nowHeigth <= 900) {
            mHeight = 560;
            mWidth = 448;
        } else if (nowHeigth > 900 && nowHeigth <= 1000) {
            mHeight = 626;
            mWidth = 448;
        } else if (nowHeigth > 1000 && nowHeigth <= 1300) {
            mHeight = 832;
            mWidth = 680;
        } else if (nowHeigth > 1300) {
            mHeight = 1255;
            mWidth = 1019;
        } else {
        	mHeight = 1255;
            mWidth = 1019;
        }

		for (int i = 0; i < picListNum; i++) {
			mImageView[i] = new ImageView(mContext);
            UpdateInfoEntity entity = mUpdateList.get(i);
            if (!"".equals(mUpdateList.get(i).getImg()) && mUpdateList.get(i).getImg() != null) {
            	mImageView[i].setImageBitmap(mUpdateList.get(i).getImg());
            } else {
			// A new loader per image, because a loader keeps the entry it is loading in a field.
			AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader();
			asyncBitmapLoader.loadBitmap(mImageView[i], mUpdateList.get(i),
					new ImageCallBack() {
						@Override
						public void imageLoad(ImageView imageView, Bitmap bitmap) {
							imageView.setImageBitmap(bitmap);
						}
					});
            }
		}

		LinearLayout imagLayout = new LinearLayout(mContext);
		imagLayout.setOrientation(LinearLayout.VERTICAL);
		for (int k = 0; k < picListNum; k++) {
			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(mWidth, mHeight);
			mImageView[k].setLayoutParams(lp1);
			imagLayout.addView(mImageView[k]);
		}
		mLayoutDescription.addView(imagLayout);
	}
	
	/**
	 * Fetches the image entries for the version Upgrade reports and posts what 0 to draw them. An
	 * empty list posts nothing, and any exception posts what 1, which mUpdateImgHandler ignores.
	 */
	Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				// Held across the network fetch, so this fetch and any AsyncBitmapLoader thread
				// never overlap.
				synchronized(mLock) {
					String version = mGnUpgrade.getNewVersion();
					mUpdateManager.getUpdateInfo(version);
					mUpdateList = mUpdateManager.getUpdateList();
					if(mUpdateList.size()!=0) {
						Message msg = new Message();
						msg.what = 0;
						mUpdateImgHandler.sendMessage(msg);
					}
				}								
			} catch (Exception localException) {
				localException.printStackTrace();
				Message msg = new Message();
				msg.what = 1;
				mUpdateImgHandler.sendMessage(msg);
			}
		}
	};
	
	/**
	 * Created together with the activity on the UI thread, so showImg runs there even though the
	 * Runnable posts from a background thread.
	 */
	private Handler mUpdateImgHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:					
					showImg();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		}
	};
	
	/**
	 * The user can cancel this spinner with back; cancelling does not stop the check, and mHandler
	 * still calls dismiss on it later.
	 */
	private void creatPogressDialog() {
    	mCheckPogressDialog=new ProgressDialog(this);
    	mCheckPogressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	mCheckPogressDialog.setMessage(mContext.getResources().getString(R.string.Loading));
    	mCheckPogressDialog.setIndeterminate(false);
    	mCheckPogressDialog.setCancelable(true);
    	mCheckPogressDialog.show();
    }
	
	//初始化界面显示
	private void initViewInfo(){
		mImgBack=(ImageView)findViewById(R.id.img_update_back);
		mTextVersion=(TextView)findViewById(R.id.tv_version);
		mBtnUpdate=(Button)findViewById(R.id.btn_update);
		mTextSomethingTips=(TextView)findViewById(R.id.tv_something);
		mLayoutDescription=(LinearLayout)findViewById(R.id.layout_description);
		mTextDescription=(TextView)findViewById(R.id.tv_description);
		mImgLastestVer=(ImageView)findViewById(R.id.img_latest_ver);
		mBtnInstall=(Button)findViewById(R.id.btn_install);
		mImgUpdateVersion=(ImageView)findViewById(R.id.img_update_version);
		mLayoutBg=(RelativeLayout)findViewById(R.id.layout_bg);
		mImgBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Placeholder text until getUpdateTips overwrites it once Upgrade reports an update.
		mTextDescription.setText(mContext.getString(R.string.new_version_description));
		mBtnUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap records the statistic with action "update" before the download starts, and
				// the button is then disabled so a second tap cannot start another download.
				toUpdate="update";
				clickDownload=true;
				mUpdateStatistic.statistic(isUpdate, toUpdate, mGnUpgrade.getNewVersion());
				mGnUpgrade.startDownload();
				
				//首先设置按钮不可点击
				mBtnUpdate.setClickable(false);
				// With a forced update and no mounted external storage, the non-cancelable
				// dialog's only button finishes the activity and kills the whole process.
				if ((mGnUpgrade.isForceUpdate())
						&& !Environment.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED)) {														
				new AlertDialog.Builder(UpdateActivity.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.tip).setMessage(R.string.checksdcard)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					}).setCancelable(false).show();
				}
			}
		});
		mBtnInstall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mGnUpgrade.installNow();
			}
		});
	}
	
	/**
	 * Called on the thread that invoked loadBitmap, with the target view and the loaded bitmap.
	 */
	public interface ImageCallBack {
		public void imageLoad(ImageView imageView, Bitmap bitmap);
	}

	/**
	 * Loads one entry's image off the UI thread. It reads the image from the PNG cache when it can
	 * and otherwise downloads and caches it. The bitmap is also stored on the entry, so showImg
	 * can reuse it.
	 */
	public class AsyncBitmapLoader {
		private UpdateInfoEntity mUpdateInfo = null;

		/**
		 * 加载成功后保存图片到sd卡
		 **/
		private void saveImageToLocal(String picLink, final Bitmap bm) {
			if (null == bm) {
				return;
			}
			// An existing cache file is never overwritten, so the first saved copy stays.
			File sf = new File(getLocalImageFilePath(picLink));
			if (sf.exists()) {
				return;
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Re-encodes while the PNG is over 30 KB, lowering the quality argument by 5 each
			// pass: 99, 94, … 9, 4. At 4 the loop stops, so there are at most 19 re-encodes and
			// the result may still exceed 30 KB.
			int options = 99;
			bm.compress(Bitmap.CompressFormat.PNG, options, baos);
			while (baos.toByteArray().length / 1024 > 30) {
				if (options > 5) {
					// Without the reset, each pass would append to the previous encoding.
					baos.reset();
					options -= 5;
					Log.i("jdoe", "options" + options);
					bm.compress(Bitmap.CompressFormat.PNG, options, baos);
				} else {
					break;
				}
			}

			FileOutputStream fos = null;
			try {
				// Write errors are only printed; the caller still has the bitmap, just without a
				// cache file.
				sf.createNewFile();
				fos = new FileOutputStream(sf);
				fos.write(baos.toByteArray());
				fos.flush();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		}

		/**
		 * 加载本地保存的图片
		 **/
		private Bitmap getImageFromLocal(String picLink) {
			// Null means the cache file is missing or could not be decoded, which tells loadBitmap
			// to download instead.
			Bitmap bitmap = null;
			String resultPath = getLocalImageFilePath(picLink);
			if (isImageFileExit(resultPath)) {
				try {
					bitmap = BitmapFactory.decodeFile(resultPath);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return bitmap;
		}

		/**
		 * True when any file or directory exists at the path.
		 */
		private Boolean isImageFileExit(String resultPath) {
			File dirTmp = new File(resultPath);
			if (!dirTmp.exists()) {
				return false;
			}
			return true;
		}

		/**
		 * The download folder's name comes from a property value, but only the fixed image-cache
		 * folder is part of the returned path.
		 */
		private String getLocalImageFilePath(String picLink) {
			// 创建下载目录
			String downLoadDir = Environment.getExternalStorageDirectory()
					.getPath()
					+ "/"
					+ GNReadPropertyFile
							.getPropertyDecodeValue("download.game.folder")
					+ "/";

			String imageCacheDir = Environment.getExternalStorageDirectory()
					.getPath() + "/" + "GameZone/.imageCache/";

			File downLoadDirFile = new File(downLoadDir);
			if (!downLoadDirFile.exists()) {
				downLoadDirFile.mkdirs();
			}

			File imageCache = new File(imageCacheDir);
			if (!imageCache.exists()) {
				imageCache.mkdirs();
			}
			// The cache file name is "." plus the encoded image URL plus "_update.png". Both
			// directories are created as a side effect of every call.
			return imageCacheDir + picLink + "_update.png";
		}

		/**
		 * Does nothing when the entry has no image URL, which leaves the view empty. Otherwise the
		 * Handler is built on the calling thread, so imageCallBack runs there, and showImg calls
		 * this from the UI thread.
		 */
		public void loadBitmap(final ImageView imageView,
				UpdateInfoEntity updateInfo, final ImageCallBack imageCallBack) {
			mUpdateInfo = updateInfo;
			if (mUpdateInfo.getImgUrl() != null) {
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						imageCallBack.imageLoad(imageView, (Bitmap) msg.obj);
					}
				};
				new Thread() {
					@Override
					public void run() {
						synchronized(mLock) {
							// Cache key example: an image URL "a/b c.png" gives ".a%2Fb%20c.png",
							// because Uri.encode escapes the slash and the space but keeps the
							// dot.
							String picLink = ".";
							StringBuffer buffer = new StringBuffer();
							// the encoded URL names the local file
							buffer.append(picLink);
							buffer.append(Uri.encode(mUpdateInfo.getImgUrl()));
							picLink = buffer.toString();
							Bitmap bm = getImageFromLocal(picLink);
							if (null == bm) {
								// Only a downloaded bitmap is saved, and only when
								// Utils.isAvaiableSpace(1) allows it.
								bm = BitMapUtils.returnFeaturedBitMap(
										mUpdateInfo.getImgUrl(), 1);
								if (Utils.isAvaiableSpace(1)) {
									saveImageToLocal(picLink, bm);
								}
							}
							// 设置缓存
							mUpdateInfo.setImg(bm);
							Message msg = handler.obtainMessage(0, bm);
							handler.sendMessage(msg);
						}
					}
				}.start();
			}
		}

	}

	/**
	 * Fills mTextDescription with the current version, the new version with its download size, and
	 * the new-feature text. getFileSize is parsed as a byte count: "5242880" gives 5242880 /
	 * 1048576 = 5.00 MB. A null or non-numeric value throws.
	 */
	private void getUpdateTips() {
		float size=Float.parseFloat(mGnUpgrade.getFileSize());
		DecimalFormat df    = new DecimalFormat("0.00");
		String fileSize = df.format(size/(1024*1024.0f));
	    StringBuilder content = new StringBuilder();
		content.append(getString(R.string.now_version)).append(Upgrade.getVersion(this,""))
				.append("\n").append(getString(R.string.new_version)).append(mGnUpgrade.getNewVersion())
				.append(" (" + getString(R.string.file_size) + " " + fileSize + "MB)")
				.append("\n").append(getString(R.string.new_feature_desc))
				.append("\n").append(mGnUpgrade.getNewVersionDesc()).append("\n");
		mTextDescription.setText(content.toString());
	}
	//显示准备更新
	private void showReadyUpdate(){
		// Layout for an available update. The image fetch starts only while mUpdateList is empty;
		// if a fetch returns nothing, the next show* call tries again.
		getUpdateTips();
		StringBuilder content = new StringBuilder();
		content.append(getString(R.string.new_version)).append(mGnUpgrade.getNewVersion());
		mTextVersion.setText(content.toString());
		mTextVersion.setVisibility(View.VISIBLE);
		mBtnUpdate.setVisibility(View.VISIBLE);
		mTextSomethingTips.setVisibility(View.VISIBLE);
		mLayoutDescription.setVisibility(View.VISIBLE);
		mTextDescription.setVisibility(View.GONE);
		mImgLastestVer.setVisibility(View.GONE);
		mBtnInstall.setVisibility(View.GONE);
		mImgUpdateVersion.setVisibility(View.GONE);
		mLayoutBg.setVisibility(View.VISIBLE);
		if(mUpdateList.size() == 0) {
			new Thread(mRunnable).start();
		}
	}
	
	//显示正在下载
	private void showDownloading(){
		getUpdateTips();
	    StringBuilder content = new StringBuilder();
		content.append(getString(R.string.new_version)).append(mGnUpgrade.getNewVersion());
		mTextVersion.setText(content.toString());
		mTextVersion.setVisibility(View.VISIBLE);
		mBtnUpdate.setVisibility(View.VISIBLE);
		// Same layout as ready-to-update, but the update button stays visible with a pressed
		// background and cannot be clicked while the download runs.
		mBtnUpdate.setClickable(false);
        mBtnUpdate.setBackgroundResource(R.drawable.latest_ver_pressed);
		mTextSomethingTips.setVisibility(View.VISIBLE);
		mLayoutDescription.setVisibility(View.VISIBLE);
		mTextDescription.setVisibility(View.GONE);
		mImgLastestVer.setVisibility(View.GONE);
		mBtnInstall.setVisibility(View.GONE);
		mImgUpdateVersion.setVisibility(View.GONE);
		mLayoutBg.setVisibility(View.VISIBLE);
		if(mUpdateList.size()==0) {
			new Thread(mRunnable).start();
		}
	}
	
	//显示已为最新版本
	private void showLatestVersion(){
		// No update: hides the update and install buttons and starts no image fetch.
		mTextVersion.setText(getString(R.string.latest_version));
		mTextVersion.setVisibility(View.VISIBLE);
		mBtnUpdate.setVisibility(View.GONE);
		mTextSomethingTips.setVisibility(View.VISIBLE);
		mLayoutDescription.setVisibility(View.VISIBLE);
		mTextDescription.setVisibility(View.GONE);
		mImgLastestVer.setVisibility(View.VISIBLE);
		mBtnInstall.setVisibility(View.GONE);
		mImgUpdateVersion.setVisibility(View.VISIBLE);
		mLayoutBg.setVisibility(View.VISIBLE);
	}
	
	//显示准备安装
	private void showReadyInstall(){
		// Download finished: the install button replaces the update button, and the description
		// text is not refreshed here.
		StringBuilder content = new StringBuilder();
		content.append(getString(R.string.new_version)).append(mGnUpgrade.getNewVersion());
		mTextVersion.setText(content.toString());
		mTextVersion.setVisibility(View.VISIBLE);
		mBtnUpdate.setVisibility(View.GONE);
		mTextSomethingTips.setVisibility(View.VISIBLE);
		mLayoutDescription.setVisibility(View.VISIBLE);
		mTextDescription.setVisibility(View.GONE);
		mImgLastestVer.setVisibility(View.GONE);
		mBtnInstall.setVisibility(View.VISIBLE);
		mImgUpdateVersion.setVisibility(View.GONE);
		mLayoutBg.setVisibility(View.VISIBLE);
		if(mUpdateList.size()==0) {
			new Thread(mRunnable).start();
		}
	}
	
	// 处理Upgrade发来的检查/下载状态消息
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each case first updates the screen or shows a toast, then dismisses the spinner. A
			// network error, no storage card or too little space close the screen instead of
			// showing a layout.
			switch (msg.what) {
			case Upgrade.MSG_CHECK_RESULT_OK:
				showReadyUpdate();
				if (mCheckPogressDialog != null) {
					mCheckPogressDialog.dismiss();
					mCheckPogressDialog = null;
				}
				break;
			case Upgrade.MESSAGE_START_DOWNLOAD:
				showDownloading();
				if (mCheckPogressDialog != null) {
					mCheckPogressDialog.dismiss();
					mCheckPogressDialog = null;
				}
				Toast.makeText(UpdateActivity.this, R.string.start_download, Toast.LENGTH_LONG).show();
				break;
			case Upgrade.MESSAGE_CHECK_RESULT_NETWORK_ERROR:
				if (mCheckPogressDialog != null) {
					mCheckPogressDialog.dismiss();
					mCheckPogressDialog = null;
				}
				Toast.makeText(UpdateActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
				finish();
				break;
			case Upgrade.MESSAGE_CHECK_RESULT_NO_UPDATE:
				// Marks the check as "no update" for the statistic that onPause may record.
				isUpdate="0";
				showLatestVersion();
				if (mCheckPogressDialog != null) {
					mCheckPogressDialog.dismiss();
					mCheckPogressDialog = null;
				}
				break;
			case Upgrade.MESSAGE_DOWNLOAD_COMPLETE:
				showReadyInstall();
				if (mCheckPogressDialog != null) {
					mCheckPogressDialog.dismiss();
					mCheckPogressDialog = null;
				}
				break;
			case Upgrade.MESSAGE_NO_SDCARD:
				if (mCheckPogressDialog != null) {
					mCheckPogressDialog.dismiss();
					mCheckPogressDialog = null;
				}
				Toast.makeText(UpdateActivity.this, R.string.no_sdcard, Toast.LENGTH_LONG).show();
				finish();
				break;
			case Upgrade.MESSAGE_NO_ENOUGH_SPACE:
				if (mCheckPogressDialog != null) {
					mCheckPogressDialog.dismiss();
					mCheckPogressDialog = null;
				}
				Toast.makeText(UpdateActivity.this, R.string.no_enough_space, Toast.LENGTH_LONG).show();
				finish();
				break;
			default:
				break;
			}
		}
		};
		/**
		 * Recycles each cached description bitmap that is not yet recycled and clears it from its
		 * entry, asking for System.gc after each one, then empties the list.
		 */
		@Override
		protected void onDestroy() {
			if (mUpdateList.size() != 0) {
				for (int i = 0; i < mUpdateList.size(); i++) {
					if (mUpdateList.get(i).getImg() != null) {
						if (!mUpdateList.get(i).getImg().isRecycled()) {
							mUpdateList.get(i).getImg().recycle();
							mUpdateList.get(i).setImg(null);
							System.gc();
						}
					}
				}
			}
			mUpdateList.clear();
			super.onDestroy();
		}

		@Override
		protected void onPause() {
			super.onPause();
			// Leaving an available update untouched counts as "noupdate"; with no update, the
			// action stays "default".
			if("1".equals(isUpdate) && "default".equals(toUpdate)){
				toUpdate = "noupdate";
			}else if("0".equals(isUpdate) && "default".equals(toUpdate)){
				toUpdate = "default";
			}
			// No statistic is sent when the update button is visible but disabled, as after a tap
			// or during a download, or when the install button is visible. The tap case was
			// already recorded by the click listener.
			if(!(mBtnUpdate.isClickable() || !mBtnUpdate.isShown()) || mBtnInstall.isShown()) return;
			mUpdateStatistic.statistic(isUpdate, toUpdate, mGnUpgrade.getNewVersion());
		}

		@Override
		protected void onResume() {
			super.onResume();
		}

}
