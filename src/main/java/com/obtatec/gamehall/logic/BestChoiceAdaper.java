/*
 * Binds a list of game entries to grid cells, filling name, size, price text and star rating and
 * showing an icon that is cached or loaded in the background. Each icon miss starts an
 * AsyncBitmapLoader thread. The loader reads a JPEG file cache on external storage or downloads
 * the image, saves it to the entity and returns it to the UI thread through a Handler. A click
 * with the network up opens the game's market page or the detail activity, then records a click
 * statistic chosen by price.
 */
package com.obtatec.gamehall.logic;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtatec.gamehall.R;
import com.obtatec.gamehall.activities.DetailAssessActivity;
import com.obtatec.gamehall.common.entity.AllGameEntity;
import com.obtatec.gamehall.common.entity.GameListItemDataEntity;
import com.obtatec.gamehall.common.utils.BitMapUtils;
import com.obtatec.gamehall.common.utils.GNDialogHelper;
import com.obtatec.gamehall.common.utils.GNReadPropertyFile;
import com.obtatec.gamehall.common.utils.Utils;
import com.obtatec.gamehall.fragment.GameListFragment;
import com.obtatec.gamehall.logic.statistic.DownloadStatistic;
import com.obtatec.gamehall.logic.statistic.ModuleClickStatistic;
import com.obtatec.gamehall.logic.statistic.StatisticFactory;
import com.obtatec.gamehall.logic.statistic.StatisticInterface;
import com.obtatec.gamehall.logic.statistic.StatisticUtils;
import com.obtatec.gamehall.view.RoundedImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BestChoiceAdaper extends ArrayAdapter<GameListItemDataEntity> {
	/**
	 * The constructor swaps this for the caller's list, so the adapter reads the caller's list
	 * directly and getCount follows its size.
	 */
	private List<GameListItemDataEntity> mGameListData = new ArrayList<GameListItemDataEntity>();
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	/**
	 * One lock per adapter, taken by every loader thread, so icon loads from this adapter run one
	 * at a time.
	 */
	Object mLock = new Object();
	/**
	 * Passed as the list name to both statistics and as the "type" extra of the detail page.
	 */
	String mListTitle = null;
	private StatisticInterface mDownloadStatistic = null;
	private StatisticInterface mClickStatistic = null;
	
	public BestChoiceAdaper(Context context, int resource,
			ArrayList<GameListItemDataEntity> objects,String itemName) {
		super(context, 0, objects);
		this.mContext = context;
		this.mLayoutInflater = LayoutInflater.from(context);
		mGameListData = objects;
		mListTitle = itemName;
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so an entry's id changes if entries before it are added or
		// removed.
		return position;
	}

	public int getCount() {
		return mGameListData.size();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = null;
		
		// Fetched on every bind and kept in fields; the click listeners read these fields when
		// clicked, so they use the most recently fetched instances.
		mDownloadStatistic = StatisticFactory.getInstance(mContext, DownloadStatistic.sName);
		mClickStatistic = StatisticFactory.getInstance(mContext, ModuleClickStatistic.sName);
		
		// A recycled view keeps whatever the previous bind left in it, so every widget below must
		// be set on every bind.
		if (convertView == null) {
			view = mLayoutInflater.inflate(R.layout.best_choice_grid_item,
					parent, false);
		} else {
			view = convertView;
		}
		view.setBackgroundResource(R.drawable.background);
		
		// The listener reads the list again at click time by this index, so if the list changed
		// after the bind it acts on the entry now at that index.
		final int itemId = position;
		final String gamePriceId = mGameListData.get(position).getGameinfo().getmPriceId();
		RoundedImageView img = (RoundedImageView) view.findViewById(R.id.pic);
		TextView name = (TextView) view.findViewById(R.id.name);
		TextView size = (TextView) view.findViewById(R.id.gamesize);
		final TextView price = (TextView) view.findViewById(R.id.txt_down_count);
		RatingBar starNum = (RatingBar) view.findViewById(R.id.ratingbar_star);			
		RelativeLayout gameLayout = (RelativeLayout) view.findViewById(R.id.item_bg_layout);
		
        // The entity caches its bitmap. Until the loader stores one, a placeholder shows and every
        // bind starts a new loader. Once set, later binds take the else branch. The view's tag
        // names the game it shows, so a load that ends after the view was reused is not shown.
        final AllGameEntity gameInfo = mGameListData.get(position).getGameinfo();
        img.setTag(gameInfo);
        if (mGameListData.get(position).getGameinfo().getImg() == null) {
        	img.setImageResource(R.drawable.default3);
			AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader();
			asyncBitmapLoader.loadBitmap(position,img,mGameListData.get(position).getGameinfo(),new GameListFragment.ImageCallBack(){
				@Override
				public void imageLoad(ImageView v, Bitmap bitmap) {
					if (v.getTag() == gameInfo) {
						v.setImageBitmap(bitmap);
					}
				}				
			});
		}else{
			img.setImageBitmap(mGameListData.get(position).getGameinfo().getImg());
		}	
        // Derived from the price id by Utils; the click listener captures it to pick the statistic
        // arguments.
        final String gamePrice = Utils.getGamePrice(mContext, gamePriceId);
		name.setText(mGameListData.get(position).getGameinfo().getName());
		size.setText(mGameListData.get(position).getGameinfo().getSize());	
		// Any non-empty price other than "Free" is shown as text; otherwise the pay_free string is
		// used.
		if(!("Free".equals(gamePrice)) && gamePrice != null && !"".equals(gamePrice)){
			price.setText(gamePrice);
		}else{
			price.setText(R.string.pay_free);
		}
		
		String avgscore = mGameListData.get(position).getGameinfo().getAvgscore();
		// A set score must parse as a float. A null or empty score leaves the rating bar at the
		// value the recycled view already held.
		if (avgscore != null && !avgscore.isEmpty()) {
			float step = Float.parseFloat(avgscore);
			starNum.setRating(step);
		}

		gameLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (Utils.checkNetworkState(mContext)) {			
					String channel = StatisticUtils.getAppChannel();
		    		// The market path needs all three: the entry's jump flag, an installed
		    		// com.android.vending, and a channel of "googleplay", "nqsecurity" or
		    		// "nqbrowser". For example, a jump entry on any other channel opens the detail
		    		// page instead.
		    		if (mGameListData.get(itemId).getGameinfo().getmIsJump() 
		    				&& Utils.checkApkExist(mContext,"com.android.vending") 
		    				&& ("googleplay".equals(channel) || "nqsecurity".equals(channel) || "nqbrowser".equals(channel))) {
		    			String pkg = "com.android.vending";
		    			String cls = "com.google.android.finsky.activities.MainActivity"; // 跳转到谷歌商场 
		    			ComponentName componet = new ComponentName(pkg,cls);
		    			Intent intent = new Intent("android.intent.action.VIEW");
		    			// The market details URI names the game's package and is sent to an
		    			// explicit activity, so only that app handles it.
		    			intent.setData(Uri.parse("market://details?id="
		    					+ mGameListData.get(itemId).getGameinfo().getmPackage()));
		    			intent.setComponent(componet);
		    			mContext.startActivity(intent);
		    			
		    			// A download statistic is recorded only on the market path; the detail
		    			// path records none here.
		    			mDownloadStatistic.statistic(mGameListData.get(itemId).getGameinfo().getId(), mListTitle, "list", "0", "free", "default");
		    		} else {
		    			showDetailPage(mGameListData.get(itemId).getGameinfo().getId(),mListTitle);
		    		}
					//统计运营栏目模块点击情况
					if (("free").equals(gamePriceId) || ("").equals(gamePriceId) || null == gamePriceId) {
						mClickStatistic.statistic(mGameListData.get(itemId).getGameinfo().getId(), mListTitle, "list", "0", "0");
					} else if ("Free".equals(gamePrice)) {
						mClickStatistic.statistic(mGameListData.get(itemId).getGameinfo().getId(), mListTitle, "list", "1", "no support");
					} else {
						mClickStatistic.statistic(mGameListData.get(itemId).getGameinfo().getId(), mListTitle, "list", "1", gamePrice);
					}
				} else {
					//未接入网络
					GNDialogHelper.showSetNetDialog(mContext);
				}		
			}		
		});
		return view;
	}

	public void setOnScrollListener(AbsListView gv, AutoLoadCallBack callBack) {
	}

	public void clearAll() {

	}

	public void showDetailPage(String gnid,String type) {
		// The method is public, so it checks the network again; from the click listener this check
		// has already passed.
		if(!Utils.checkNetworkState(mContext)) {
			//未接入网络
			GNDialogHelper.showSetNetDialog(mContext);
			return;
		}
		Intent intent_detail = new Intent();
		intent_detail.putExtra("gnid", gnid);
		intent_detail.putExtra("type",type);
		intent_detail.setClass(mContext, DetailAssessActivity.class);
		mContext.startActivity(intent_detail);
	}
		
	/**
	 * A new loader is made per bind, so mGameInfo below belongs to one request only.
	 */
	public class AsyncBitmapLoader {	
		private AllGameEntity mGameInfo = null;
		
		private void saveImageToLocal(String link, Bitmap bm) {
			if (null == bm) {
				return;
			}
			File bitmapFile = new File(getLocalImageFilePath(link));
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// JPEG quality starts at 100 and drops by 5 while the output exceeds 30 KB in whole
			// kilobytes, stopping at 5. For example, 40000 bytes (39 KB) recompresses, while 31743
			// bytes (30 KB by integer division) is kept. At most 19 recompressions run.
			int options = 100;
			bm.compress(Bitmap.CompressFormat.JPEG, options, baos);
			while ((baos.toByteArray().length / 1024) > 30 && (options > 5)) {
				baos.reset();
				options -= 5;
				bm.compress(Bitmap.CompressFormat.JPEG, options, baos);
			}
			FileOutputStream fos = null;
			try {
				// createNewFile returns false if the file exists, and the stream then overwrites
				// it. Write errors are only printed, so a failed save just means a later download.
				bitmapFile.createNewFile();
				fos = new FileOutputStream(bitmapFile);
				fos.write(baos.toByteArray());
				fos.flush();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (null != fos) {
					try {
						fos.close();
						fos = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		private Bitmap getImageFromLocal(String link) {
			// Returns null if the file is missing or decodeFile cannot read it, which makes
			// loadBitmap download instead.
			Bitmap bitmap = null;
			String filePath = getLocalImageFilePath(link);
			if (isImageFileExit(filePath)) {
				try {
					bitmap = BitmapFactory.decodeFile(filePath);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return bitmap;
		}
		
		private Boolean isImageFileExit(String filePath) {
			File file = new File(filePath);
			if (!file.exists()) {
				return false;
			}
			return true;
		}
		
		private String getLocalImageFilePath(String link) {
			// Both directories are created on each call. Only the fixed GameZone/.imageCache
			// directory holds the images; the folder read from the property is only ensured to
			// exist.
			String rootPath = Environment.getExternalStorageDirectory()
					.getPath() + "/" + GNReadPropertyFile.getPropertyDecodeValue("download.game.folder") + "/";
			String imageCachePath = Environment.getExternalStorageDirectory()
					.getPath() + "/GameZone/.imageCache/";
			
			File paths = new File(rootPath);		
			if (!paths.exists()) {
				paths.mkdirs();
			}
			
			File imagePaths = new File(imageCachePath);		
			if (!imagePaths.exists()) {
				imagePaths.mkdirs();
			}		
			String filePath = (imageCachePath + link + "_BestChoice.jpg");
			return filePath;
		}
		
		
		public void loadBitmap(final int position, final ImageView imageView,final AllGameEntity gameInfo,final GameListFragment.ImageCallBack imageCallBack) {
			mGameInfo = gameInfo;
			// A Handler made without a looper binds to the calling thread. Since getView calls
			// this on the UI thread, imageLoad runs there and may touch the view.
			final Handler handler = new Handler() {				
				public void handleMessage(Message msg) {					
					imageCallBack.imageLoad(imageView, (Bitmap)msg.obj);
				}
			};			
			new Thread(){				
				public void run() {
					synchronized (mLock) {
						// The cache key is "." plus the image URL encoded as one file name, so
						// each URL has its own file.
						String picLink = ".";
						StringBuffer buffer = new StringBuffer();	
						buffer.append(picLink);
						buffer.append(Uri.encode(mGameInfo.getmImgUrl()));
						picLink = buffer.toString();
						
						Bitmap bm = getImageFromLocal(picLink);
						
						if (null == bm) {
							String picUrl = mGameInfo.getmImgUrl();
							// A download happens only on a cache miss. The result is saved only
							// when it is non-null and Utils.isAvaiableSpace(1) reports true.
							bm = BitMapUtils.returnBitMap(picUrl);
							if (Utils.isAvaiableSpace(1)&&null != bm) {
								saveImageToLocal(picLink, bm);
							}
						}
						
						// A failed load stores null, so the next bind of this entry tries again.
						// The message still carries null, and a matching view then gets a null
						// bitmap.
						mGameInfo.setImg(bm);
						Message msg = handler.obtainMessage(0, bm);
						handler.sendMessage(msg);
					}
				};
				
			}.start();
		}
	}

	public interface AutoLoadCallBack {
		void setGridView(int height);

		void setGridViewBottom(boolean isTouch);

		void hideHeadView();

		void showHeadView();

		void next();

		void gridViewEnable(boolean isEnable);

		boolean getIsLoading();
	}
		
	class AutoLoadListener implements AbsListView.OnScrollListener {
		private AutoLoadCallBack mCallback;

		public AutoLoadListener(AutoLoadCallBack callBack) {
			mCallback = callBack;
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {	
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	}
}
