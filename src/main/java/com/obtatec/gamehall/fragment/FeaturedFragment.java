/*
 * Builds the featured page: an ad banner, a grid of game images laid out in rows, two social-link
 * rows and a hidden panel of download links. onCreateView inflates the layout and gets the shared
 * managers. If the featured list is empty and no load is running, it shows a progress dialog and
 * runs mRunnable on a new thread. mRunnable fills the managers while holding mLock, then posts
 * message 0 or 1 to mHandler, which dismisses the dialog, clears isLoading and, on success, calls
 * show(). show() rebuilds the grid from mGameList, mRownumber and mColumn. Images an entity lacks
 * are fetched by AsyncBitmapLoader threads, which also hold mLock, check a file cache on external
 * storage, and return each bitmap through a main-thread Handler; onDestroy recycles the bitmaps
 * kept in the list.
 */
package com.obtatec.gamehall.fragment;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.gamehall.R;
import com.obtatec.gamehall.activities.DetailAssessActivity;
import com.obtatec.gamehall.activities.FeaturedGameListActivity;
import com.obtatec.gamehall.common.entity.FeaturedEntity;
import com.obtatec.gamehall.common.utils.BitMapUtils;
import com.obtatec.gamehall.common.utils.GNDialogHelper;
import com.obtatec.gamehall.common.utils.GNReadPropertyFile;
import com.obtatec.gamehall.common.utils.Utils;
import com.obtatec.gamehall.logic.AdInfoManager;
import com.obtatec.gamehall.logic.FeaturedManager;
import com.obtatec.gamehall.logic.statistic.DownloadStatistic;
import com.obtatec.gamehall.logic.statistic.LocationClickStatistic;
import com.obtatec.gamehall.logic.statistic.ModuleClickStatistic;
import com.obtatec.gamehall.logic.statistic.StatisticFactory;
import com.obtatec.gamehall.logic.statistic.StatisticInterface;
import com.obtatec.gamehall.logic.statistic.StatisticUtils;
import com.obtatec.gamehall.view.BannerLayout;
import com.obtatec.gamehall.view.VerticalScrollview;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Views are filled in onCreateView and rebuilt in show(). show() must run after onCreateView,
 * because it adds to view and mLinearLayout.
 */
public class FeaturedFragment extends Fragment {
	View v;
	RelativeLayout downloadlinklayout;
	LinearLayout introducelayout;
	StatisticInterface mClickStatistic;
	LocationClickStatistic mLocationClickStatistic;
	LinearLayout mLinearLayout;
	private BannerLayout mBannerLayout;
	private ProgressDialog mProgressDialog = null;
	public FeaturedManager mFeaturedManager;
	AdInfoManager mAdmanager;
	VerticalScrollview mScrollView;
	ImageView [] mImageView = null;
	LinearLayout mTotallayout;
	private StatisticInterface mDownloadStatistic = null;
	public LinearLayout view;
	public LinearLayout layout;
	/**
	 * Held by the list-loading thread while the managers init, and by each image thread for its
	 * whole read, download and save. Images therefore load one at a time, and none overlaps the
	 * manager init.
	 */
	Object mLock = new Object();
	/**
	 * True from the moment the load thread starts until mHandler handles message 0 or 1. While it
	 * is true, a recreated view neither starts a second load nor calls show(); the pending message
	 * 0 will do that.
	 */
	private boolean isLoading = false;
	/**
	 * Set by the one-argument constructor, and replaced in onCreateView by the inflater's context.
	 */
	private Context mContext;
	
	 public FeaturedFragment(Context context) {
		 mContext = context;
	 }
	 /**
	  * The framework recreates fragments through a public no-argument constructor, so mContext is
	  * filled in onCreateView instead.
	  */
	 public FeaturedFragment () {
		 
	 }
	 @Override
	 /**
	  * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	  */
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,
             Bundle savedInstanceState) {
		 
		v = inflater.inflate(R.layout.featured, container, false);
		 mContext = inflater.getContext();
		mFeaturedManager = FeaturedManager.getInstance(mContext); 
		mAdmanager = AdInfoManager.getInstance(mContext);
		mClickStatistic = StatisticFactory.getInstance(mContext, ModuleClickStatistic.sName);
		mDownloadStatistic = StatisticFactory.getInstance(mContext, DownloadStatistic.sName);
		mLocationClickStatistic = new LocationClickStatistic(mContext);
		view = (LinearLayout) v.findViewById(R.id.view);
		mLinearLayout = (LinearLayout) v.findViewById(R.id.bannerLayout);
		// Built once per view; it is attached to mLinearLayout only in show(), and only when there
		// are ads.
		mBannerLayout = new BannerLayout(mContext,v);
		mScrollView = (VerticalScrollview) v.findViewById(R.id.svid);
        mScrollView.setBackgroundResource(R.color.background);
        
        // A list that already holds items, possibly from an earlier load by the manager returned
        // from getInstance, is shown at once. When a load is running, neither branch runs.
        if((mFeaturedManager.mGameList.size() == 0) && !isLoading) {  
    	   
	        // The dialog is created indeterminate and not cancelable, then made cancelable by the
	        // back key on the next line, but never by a touch outside it.
	        mProgressDialog = ProgressDialog.show(mContext, null, getString(R.string.Loading),true,false);
	        mProgressDialog.setCancelable(true);
	        mProgressDialog.setCanceledOnTouchOutside(false);
	        // Cancelling only hides the dialog; the load thread keeps running, and mHandler still
	        // calls show() when it ends.
	        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {	
				@Override
				public void onCancel(DialogInterface dialog) {
					
				
				}
	        });
        	// The flag is set before the thread starts. mHandler clears it when the load ends.
        	isLoading = true;
        	new Thread(mRunnable).start();
        	
        }else if(!isLoading){
        	show();
        }
		
		return v;
		 
	 }
	
	 /**
	  * Each call replaces the banner and the whole list layout. It rebuilds every image view, row,
	  * social row and download panel from the manager's current data.
	  */
	 public void show() {
			
		
			if(mAdmanager.mAdBanner.size() != 0) {
				// The banner is removed before it is added, so a second call does not add the same
				// view to two parents. Doing that would throw IllegalStateException.
				mLinearLayout.removeViewInLayout(mBannerLayout);
				mBannerLayout.setData(mAdmanager.mAdBanner);
				mLinearLayout.addView(mBannerLayout);
			} 
			
		    view.removeViewInLayout(layout);
			layout = new LinearLayout(mContext);
				
			/**
			 * 
			 * 获取列表行数
			 */
			int layoutnum = mFeaturedManager.mRownumber;
			/**
			 * 生成每行布局
			 */
			LinearLayout[] linelayout = new LinearLayout[layoutnum];
			/**
			 * 设置列表总布局的方向
			 */
			layout.setOrientation(LinearLayout.VERTICAL);
			/**
			 * 获取game列表条目数
			 */
	
		    int picListNum = mFeaturedManager.mGameList.size();
			/**
			 * 生成game条目布局
			 */
		    ImageView[] mImageView = new ImageView[picListNum];
		    /**
		     * 获取物理分辨率
		     */
			 DisplayMetrics dm = new DisplayMetrics(); 
			 // When the fragment is not attached, dm stays zeroed: height 0 falls to the last
			 // branch (145/123), and every computed width becomes 0.
			 if(getActivity()!= null){
				 getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);  
			 }
		     int nowHeigth = dm.heightPixels;
		     int nowWidth = dm.widthPixels;
		  /*
		   * 
		   * 分辨率对应的图片尺寸
		   */
		     int singleHeight = 0;
		     int width = 0;
		     int halfHeight = 0;
		     // Picks pixel row heights from the screen height. For example, 1280 falls in
		     // 1001–1300 and gives 217 for single rows and 184 for half rows. Heights of 501–699
		     // or 801–899 match no range and use the default 145/123.
		     if(nowHeigth >=  700 && nowHeigth <= 800) {
		    	 singleHeight = 145;
		    	 halfHeight = 123;
		     }else if (nowHeigth >= 400 && nowHeigth <= 500){
		    	 singleHeight = 98;
		    	 halfHeight =  80;
		     }else if (nowHeigth >= 900 && nowHeigth <= 1000){
		    	 singleHeight = 165;
		    	 halfHeight =  140;
		     }else if (nowHeigth > 1000 && nowHeigth <= 1300){
		    	 singleHeight = 217;
		    	 halfHeight =  184;
		     }else if (nowHeigth > 1300){
		    	 singleHeight = 325;
		    	 halfHeight =  274;
		     }else{
		    	 singleHeight = 145;
		    	 halfHeight =  123;
		     }
		
			/**
			 * 设置game各项内容
			 */
		
			for (int i = 0; i < picListNum; i++) {
					
				// Image views are indexed like mGameList, so the row loop below can place entry k
				// by looking up mImageView[k].
				mImageView[i] = new ImageView(mContext);
				final  FeaturedEntity featuredGame =  mFeaturedManager.mGameList.get(i);
				final  String mGameID = featuredGame.getGameId();
				final  String link = featuredGame.getLink();
				final  String subject = featuredGame.getmSubject();
				final  String ptype = featuredGame.getpptye();	
				final  String packageName = featuredGame.getmPackage();
				final  boolean jump =  featuredGame.getmIsJump();
				
				// A bitmap already kept on the entity by an earlier load is shown at once.
				// Otherwise a loader fetches it on its own thread, and the callback sets it later
				// over the placeholder chosen below.
				if(!("".equals(mFeaturedManager.mGameList.get(i).getImg()))&&(mFeaturedManager.mGameList.get(i).getImg() != null)) {
				
					mImageView[i].setImageBitmap(mFeaturedManager.mGameList.get(i).getImg());
					
				} else{

					AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader();
					asyncBitmapLoader.loadBitmap(mImageView[i], mFeaturedManager.mGameList.get(i),new ImageCallBack() {
						@Override
						public void imageLoad(ImageView imageView, Bitmap bitmap) {

							imageView.setImageBitmap(bitmap);
						}
					});
				}
				
				// The click is routed by ptype. "1" with a game id goes to the store or the detail
				// page, "2" opens the subject's game list, and "3" opens the link. Any other ptype
				// does nothing.
				mImageView[i].setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						// The id is compared with the text "null", not with a null reference.
						if(!"null".equals(mGameID) && "1".equals(ptype)){
							String channel = StatisticUtils.getAppChannel(); // 判断产品
							// The Play Store is opened only when all three hold: the entity's jump
							// flag is set, that store package is installed, and the channel is one
							// of the three listed. Otherwise the detail page opens. The download
							// statistic is recorded only on the store path; the module click
							// statistic is recorded on both.
							if (jump && Utils.checkApkExist(mContext, "com.android.vending") && ("googleplay".equals(channel) || "nqsecurity".equals(channel) || "nqbrowser".equals(channel))) {
								String pkg = "com.android.vending";
								String cls = "com.google.android.finsky.activities.MainActivity";
								ComponentName componet = new ComponentName(pkg,cls);
								final Intent intent = new Intent("android.intent.action.VIEW");
								intent.setData(Uri.parse("market://details?id="+ packageName));
								intent.setComponent(componet);
								mContext.startActivity(intent);
								 /*下载统计*/
								mDownloadStatistic.statistic(mGameID,"FEATURED","default","0","free","default");
							} else {
								showDetailPage(mGameID);
							}
							
							/**
							 *模块各位置点击统计
							 *@mGameID 响应点击的item的mGameId
							 */
							mClickStatistic.statistic(mGameID,"FEATURED","default","","");
							
						}else if(!"".equals(subject)&& !"null".equals(ptype) && "2".equals(ptype)) {
							showGamePage(subject);
						}else if(!"".equals(link)&& !"null".equals(ptype) && "3".equals(ptype)) {
							Uri uri = Uri.parse(link);
							Intent it = new Intent(Intent.ACTION_VIEW, uri);
							mContext.startActivity(it);   
						}
						
					}

				});
				
			}
					
			
			// Row numbers in the entities start at 1, so j runs from 1 to layoutnum, while
			// linelayout and mColumn are indexed with j-1.
			for( int j = 1; j < layoutnum + 1; j++){
				
				linelayout[j-1] = new LinearLayout(mContext);	
				
				// A column count of 1 gives one full-width image at singleHeight; any other count
				// gives half-width images at halfHeight. For example, with 720x1280 and num 2,
				// each image is 360x184.
				int num =  mFeaturedManager.mColumn[j-1];
				int rowHeight;
				
				if( num == 1 ) {
				    
					 rowHeight = singleHeight;
					 width = nowWidth;
					 
				}else {
					
					 rowHeight = halfHeight;
					 width = nowWidth / 2 ;
				}
				
				 
				 // Every entry is scanned for every row. Entries whose row parses to j go into
				 // that row, and those with a row outside 1..layoutnum are never added. A
				 // non-numeric row makes parseInt throw NumberFormatException.
				 for(int k = 0; k < picListNum; k++){
					
					 int rownum = Integer.parseInt(mFeaturedManager.mGameList.get(k).getRow());
					
					 if(j == rownum){
						 
						 LinearLayout.LayoutParams lp1 = new  LinearLayout.LayoutParams(width, rowHeight) ;
						 lp1.setMargins(0,5 , 0, 0);
						 
						 // The placeholder depends on the row type: default2 for single rows,
						 // default1 for half rows. The async callback replaces it once the bitmap
						 // arrives.
						 if(("".equals(mFeaturedManager.mGameList.get(k).getImg())) || (mFeaturedManager.mGameList.get(k).getImg() == null)) {
							 if(num == 1){
								 mImageView[k].setImageResource(R.drawable.default2);
							 }else {
								 mImageView[k].setImageResource(R.drawable.default1);
							 }
						 }
						
						 mImageView[k].setLayoutParams(lp1);
						 
						 mImageView[k].setPadding(0, 0, 0, 0);
						
						 linelayout[j-1].addView(mImageView[k]);
					
					 }
				 }
				
				/**
				 * 设置行布局 尺寸
				 */ 
					LinearLayout.LayoutParams lp = new  LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					lp.setMargins(0, 0, 0, 0);
					// Weight 1 lets each row share any spare height in the vertical layout
					// equally.
					lp.weight = 1;
					linelayout[j-1].setLayoutParams(lp);
					
					/**
					 * 往总布局里添加每行布局
					 */
					layout.addView(linelayout[j-1]);
			}
				
		
				
			/**
			 *  生成社交媒体布局
			 */
			ImageView facebook = null;
			ImageView twitter = null; 
			TextView facebooks = null;
			TextView twitters = null;
			// The two social rows are built the same way, but both texts use fb_info.
			facebook = new ImageView(mContext);//facebook
		
			twitter = new ImageView(mContext);
		
			facebooks = new TextView(mContext);
			
			twitters = new TextView(mContext);
			
			facebook.setImageResource(R.drawable.facebook);
			twitter.setImageResource(R.drawable.twitter);
			
			facebooks.setText(R.string.fb_info);
			twitters.setText(R.string.fb_info);
			
		  	LinearLayout mConnectlayout = new LinearLayout(mContext);
		  	LinearLayout mConnectlayout1 = new LinearLayout(mContext);
		  	LinearLayout mConnectlayout2 = new LinearLayout(mContext);
	
		  	// width is whatever the last row left: nowWidth, nowWidth/2, or 0 when there are no
		  	// rows. For example, a last half row on a 720-wide screen gives 360, so each social
		  	// cell is 180 wide. One params object is shared by all four views.
		  	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width / 2, LayoutParams.WRAP_CONTENT);
		  	lp.setMargins(10, 10, 0, 10);
				
			mConnectlayout1.addView(facebook);
			mConnectlayout1.addView(facebooks);
			facebooks.setLayoutParams(lp);
			twitters.setLayoutParams(lp);
			mConnectlayout1.setLayoutParams(lp);
			
			mConnectlayout.addView(mConnectlayout1);	
			mConnectlayout2.addView(twitter);
			mConnectlayout2.addView(twitters);
			mConnectlayout2.setLayoutParams(lp);
			mConnectlayout.addView(mConnectlayout2);
			layout.addView(mConnectlayout);
      
			// The list layout is attached before startDownloadLink appends the hidden panel to it,
			// so the panel ends up last in the list.
			view.addView(layout);
			
			mConnectlayout1.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {

					startFaceBook();

				}
			});
      
      
			mConnectlayout2.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
				
					startTwitter();

				}
			});
			
			// This must run on every rebuild, because startTwitter and startFaceBook make
			// mTotallayout visible. Without it, those clicks would find no panel.
			startDownloadLink();
			
		}
		
	
	 /**
	  * With the app installed, this launches its start activity directly. Otherwise it reveals the
	  * download panel and scrolls down so the panel can be seen.
	  */
	 public void startTwitter() {
			
		  if(Utils.checkApkExist(mContext, "com.twitter.android")){
			    
				String pkg ="com.twitter.android";
				String cls ="com.twitter.android.StartActivity";
				ComponentName componet = new ComponentName(pkg,cls);
				final Intent i = new Intent();
				i.setComponent(componet);
				startActivity(i);
				
		  }else {
			
			    mTotallayout.setVisibility(View.VISIBLE);
				// The scroll is posted so it runs after the panel, now visible, has been laid out;
				// an immediate scroll would use the old content height.
				mScrollView.post(new Runnable(){
					@Override
					public void run(){
					 mScrollView.scrollTo(0,1000);
					 }
				});
			 
		  }
		
	 }
	 
	 /**
	  * Works like startTwitter, but for the Facebook app and its login activity.
	  */
	 public void startFaceBook() {
			
		  if(Utils.checkApkExist(mContext, "com.facebook.katana")){
			    
				String pkg ="com.facebook.katana";
				String cls ="com.facebook.katana.LoginActivity";
				ComponentName componet = new ComponentName(pkg,cls);
				final Intent i = new Intent();
				i.setComponent(componet);
				startActivity(i);
				
		  }else {
			
			    mTotallayout.setVisibility(View.VISIBLE);
				mScrollView.post(new Runnable(){
					@Override
					public void run(){
					 mScrollView.scrollTo(0,1000);
					 }
				});
			 
		  }
		
	 }
	 
/**
 * Builds the hidden panel: an intro line over a row of five texts, chained left to right. Entries
 * 2 and 4 are styled as links and open the app, or its web address when the app is missing.
 */
public void startDownloadLink() {
			
			TextView downloadlink1 = new TextView(mContext);
			TextView downloadlink2 = new TextView(mContext);
			TextView downloadlink3 = new TextView(mContext);
			TextView downloadlink4 = new TextView(mContext);
			TextView downloadlink5 = new TextView(mContext);
			TextView introduce = new TextView(mContext);
			
            introduce.setText(R.string.contacts_introduce);
            downloadlink1.setText(R.string.downloadlink1);
            downloadlink2.setText(R.string.downloadlink2);
            downloadlink3.setText(R.string.downloadlink3);
            downloadlink4.setText(R.string.downloadlink4);
            downloadlink5.setText(R.string.downloadlink5);
            
            // The ids let each RIGHT_OF rule below refer to its left sibling within the same
            // RelativeLayout. For example, downloadlink3 sits right of id 2, which is
            // downloadlink2.
            introduce.setId(0);
            downloadlink1.setId(1);
            downloadlink2.setId(2);
            downloadlink3.setId(3);
            downloadlink4.setId(4);
            downloadlink5.setId(5);
            
			introduce.setTextColor(Color.rgb(190, 190, 190));
		
			downloadlink1.setTextColor(Color.rgb(190, 190, 190));
		    downloadlink3.setTextColor(Color.rgb(190, 190, 190));
		    downloadlink5.setTextColor(Color.rgb(190, 190, 190));
		    
            // setFlags replaces all of the paint's flags with the underline flag alone.
            downloadlink2.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			downloadlink2.setTextColor(Color.rgb(0, 191, 255));
			downloadlink2.getPaint().setFakeBoldText(true);
			
			downloadlink4.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //设置下划线
			downloadlink4.setTextColor(Color.rgb(0, 191, 255));
			downloadlink4.getPaint().setFakeBoldText(true);//设置加粗
			
			introducelayout = new LinearLayout(mContext);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.setMargins(10, 10, 0, 10);
			introducelayout.addView(introduce, lp);
			
			downloadlinklayout = new RelativeLayout(mContext);
						
			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params1.setMargins(10, 0, 0, 0);
			params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		    downloadlinklayout.addView(downloadlink1, params1);
		    
		    RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params2.addRule(RelativeLayout.RIGHT_OF,1);
		    downloadlinklayout.addView(downloadlink2, params2);
		    
		    RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params3.addRule(RelativeLayout.RIGHT_OF,2);
		    downloadlinklayout.addView(downloadlink3, params3);
		    
		    RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params4.addRule(RelativeLayout.RIGHT_OF,3);
		    downloadlinklayout.addView(downloadlink4, params4);
		    
		    RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params5.addRule(RelativeLayout.RIGHT_OF,4);
		    downloadlinklayout.addView(downloadlink5, params5);
			
			introducelayout.setGravity(Gravity.CENTER_HORIZONTAL);
			downloadlinklayout.setGravity(Gravity.CENTER_HORIZONTAL);
			
			mTotallayout = new LinearLayout(mContext);
		
			LinearLayout.LayoutParams  totlelp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			totlelp.setMargins(20, 0, 20, 20);
			mTotallayout.addView(introducelayout);
			mTotallayout.addView(downloadlinklayout);
			mTotallayout.setBackgroundColor(Color.rgb(248, 248, 255));
			// Kept hidden until startTwitter or startFaceBook finds its app missing. A link click
			// that opens the web page hides it again.
			mTotallayout.setVisibility(View.GONE);
			mTotallayout.setOrientation(LinearLayout.VERTICAL);
			mTotallayout.setLayoutParams(totlelp);
			layout.addView(mTotallayout);
			
			downloadlink2.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// With the app installed, this records "CFACEBOOK" and launches it. Otherwise
					// it records "DFACEBOOK", opens the address read from the property file, and
					// hides the panel.
					if(Utils.checkApkExist(mContext, "com.facebook.katana")) {
						
						//统计FAceBook 客户端的点击事件
						mLocationClickStatistic.statistic("CFACEBOOK");
						 
						String pkg ="com.facebook.katana";
						String cls ="com.facebook.katana.LoginActivity";
						ComponentName componet = new ComponentName(pkg,cls);
						final Intent i = new Intent();
						i.setComponent(componet);
						startActivity(i);
						
					}else{
						mLocationClickStatistic.statistic("DFACEBOOK");
						Uri uri = Uri.parse(GNReadPropertyFile.getPropertyUrl("URL_CONTACTS_FACEBOOK_ADDR"));  
						Intent it = new Intent(Intent.ACTION_VIEW, uri);  
						startActivity(it);   
					    mTotallayout.setVisibility(View.GONE);
					    
					}
	
				}
			});
		
			 downloadlink4.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Same pattern as the Facebook link, with "CTWITTER"/"DTWITTER" and the
					// Twitter address.
					if(Utils.checkApkExist(mContext, "com.twitter.android")) {
							
						//统计 推特 客户端点击事件
						mLocationClickStatistic.statistic("CTWITTER");
						
						String pkg ="com.twitter.android";
						String cls ="com.twitter.android.StartActivity";
						ComponentName componet = new ComponentName(pkg,cls);
						final Intent i = new Intent();
						i.setComponent(componet);
						startActivity(i);
						
					}else{
						
						mLocationClickStatistic.statistic("DTWITTER");
						Uri uri = Uri.parse(GNReadPropertyFile.getPropertyUrl("URL_CONTACTS_TWITTER_ADDR")); 
						Intent it = new Intent(Intent.ACTION_VIEW, uri);  
						startActivity(it);   
				        mTotallayout.setVisibility(View.GONE);
				       
					}
	
				}
			});
		}
	
	/**
	 * 根据gameID 显示游戏详情页
	 * @param gameID
	 */
	public void showDetailPage(String gameID) {
		
		// With no network, this shows the network-settings dialog instead of opening the page.
		// Otherwise it passes the id as "gnid" and "FEATURED" as "type".
		if(!Utils.checkNetworkState(mContext)) {
			GNDialogHelper.showSetNetDialog(mContext);
		}else {
			Intent intent = new Intent();
			intent.putExtra("gnid", gameID);
			intent.putExtra("type", "FEATURED");
			intent.setClass(mContext, DetailAssessActivity.class);
			startActivity(intent);
		}
	}
	
	/**
	 *调转到游戏列表界面
	 * @param mId 游戏列表的id
	 */
	public void showGamePage(String mId) {
		
		
		// Same network check as showDetailPage; the list id is passed as "mId".
		if(!Utils.checkNetworkState(mContext)) {
			GNDialogHelper.showSetNetDialog(mContext);
		}else {

			Intent intent = new Intent();
			intent.putExtra("mId", mId);
			intent.setClass(mContext, FeaturedGameListActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * 
	 * 异步加载图片
	 * 
	 */
	

	public class AsyncBitmapLoader {
	
		/**
		 * Written by loadBitmap before its thread starts and read by that thread. show() makes one
		 * loader per image, so each loader serves one entity.
		 */
		private FeaturedEntity mGameInfo = null;
		/**
		 * 将图片存至本地.
		 *
		 * @param picLink
		 *            图片标签
		 * @param bm
		 *            图片bitmap
		 */
		private void saveImageToLocal(String picLink, Bitmap bm) {

			// A failed download (null bitmap) is never written to the cache.
			if (null == bm) {
				return;
			}

			File bitmapFile = new File(getLocalImageFilePath(picLink));
			// An existing cache file is kept as it is and never overwritten.
			if (!bitmapFile.exists()) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Quality starts at 99 and drops by 5 while the JPEG is over the size limit and
				// quality is above 5. It runs 99, 94, …, 9, 4, so the lowest quality tried is 4,
				// whatever the size.
				int options = 99;
				bm.compress(Bitmap.CompressFormat.JPEG, options, baos);
				// Integer division sets the real limit just under 51200 bytes. For example, 51199
				// bytes gives 49, which stops the loop, while 51200 gives 50, which also stops it.
				while (baos.toByteArray().length / 1024 > 50 && options > 5) {
					baos.reset();
					options -= 5;
					Log.i("jdoe", "options" + options);
					bm.compress(Bitmap.CompressFormat.JPEG, options, baos);
				}

				FileOutputStream fos = null;
				try {
					bitmapFile.createNewFile();
					fos = new FileOutputStream(bitmapFile);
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

		}
		/**
		 * 根据图片标签获取本地bitmap.
		 *
		 * @param picLink
		 *            图片标签
		 * @return 对应bitmap
		 */
		private Bitmap getImageFromLocal(String picLink) {

			Bitmap bitmap = null;
			String filePath = getLocalImageFilePath(picLink);

			// decodeFile gives null for a file it cannot decode, so the caller then downloads the
			// image again.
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
			File dir = new File(filePath);
			if (!dir.exists()) {
				return false;
			}
			return true;
		}

		/**
		 * Creates two folders: one named by the property file and the image cache. Only the cache
		 * folder is used in the returned path, which ends in "_Featrued.jpg".
		 */
		private String getLocalImageFilePath(String picLink) {
			String rootPath = Environment.getExternalStorageDirectory()
					.getPath()
					+ "/"
					+ GNReadPropertyFile
							.getPropertyDecodeValue("download.game.folder")
					+ "/";
			String imageCachePath = Environment.getExternalStorageDirectory()
					.getPath() + "/GameZone/.imageCache/";
	        
			// 判断是否存在该文件夹，如果不存在就创建该文件夹；
			File dir = new File(rootPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			File imageCacheDir = new File(imageCachePath);
			if (!imageCacheDir.exists()) {
				imageCacheDir.mkdirs();
			}

			String filePath = imageCachePath + picLink +"_" + "Featrued" + ".jpg";
			return filePath;
		}
		/**
		 * 在后台线程中持有 mLock 加载图片，先读本地缓存，没有则下载并缓存
		 */
		public void loadBitmap(final ImageView imageView,
				FeaturedEntity gameInfo, final ImageCallBack imageCallBack) {
			mGameInfo = gameInfo;

			// The Handler binds to the calling thread's looper. show() calls this on the main
			// thread, so imageLoad and setImageBitmap run on the UI thread.
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					imageCallBack.imageLoad(imageView, (Bitmap) msg.obj);
				}
			};

			new Thread() {
				@Override
				public void run() {
					// The lock is held across the cache read, the download and the save, so two
					// loaders never write the same cache file at once.
					synchronized (mLock) {
						
						String picLink = ".";
						StringBuffer buffer = new StringBuffer();
				        buffer.append(picLink);
				        // The cache key is "." followed by the whole image URL, encoded so that it is
				        // one file name. For example, "http://h/a12/b34.png" gives
				        // ".http%3A%2F%2Fh%2Fa12%2Fb34.png_Featrued.jpg", so each URL has its own
				        // cache file.
				        buffer.append(Uri.encode(mGameInfo.getmImgUrl()));  
						picLink   = buffer.toString(); 
						Bitmap bm = getImageFromLocal(picLink);
						
						if (bm == null) {
							bm = BitMapUtils.returnFeaturedBitMap(mGameInfo.getmImgUrl(),3);
							// The image is cached only when Utils.isAvaiableSpace(1) allows it;
							// otherwise it is shown but downloaded again next time.
							if (Utils.isAvaiableSpace(1)) {
								saveImageToLocal(picLink, bm);
							}
							
						}

						// The bitmap is kept on the entity, so the next show() uses it at once and
						// onDestroy can recycle it. A failed download stores null, and the
						// callback still receives it.
						mGameInfo.setImg(bm);
						Message msg = handler.obtainMessage(0, bm);
						handler.sendMessage(msg);
					}
				}
			}.start();
		}
	}

	/**
	 * 回调接口
	 * 
	 */
	public interface ImageCallBack {
		public void imageLoad(ImageView imageView, Bitmap bitmap);
	}
	
	/**
	 * Runs on the thread started in onCreateView; nothing here may touch views, so results go out
	 * as messages to mHandler.
	 */
	Runnable mRunnable = new Runnable(){  
		 @Override  
		 public void run() {  
			 try {  
				 synchronized (mLock) {
				    // The featured list loads first, then the ads. An exception from either skips
				    // the rest and is reported as message 1 by the catch below.
				    mFeaturedManager.init();
				    mAdmanager.init();
				    // Message 0, and with it show(), is sent when the game list is non-empty; show()
				    // leaves the banner out when there is none. An empty game list sends message 1,
				    // as a failed load does.
				    if(mFeaturedManager.mGameList.size() != 0) {
				    	
				    	Message msg = new Message(); 
						msg.what = 0; 
						mHandler.sendMessage(msg);	
				    } else {
				    	mHandler.sendEmptyMessage(1);
				    }
			      
				 }
			
			 } catch (Exception localException) {
				localException.printStackTrace();
		
				Message msg = new Message(); 
				msg.what = 1; 
				mHandler.sendMessage(msg);
			}
		 }
		
	};
	
	/**
	 * Recycles every live bitmap kept in the list and clears it from its entity, so the next
	 * show() reloads images through the cache. GC is requested after each one.
	 */
	@Override
	public void onDestroy(){
		
  	   if(mFeaturedManager.mGameList.size() != 0) {
           for(int i = 0; i <  mFeaturedManager.mGameList.size(); i++) {
			   if ((mFeaturedManager.mGameList.get(i).getImg() != null)
						&& !mFeaturedManager.mGameList.get(i).getImg().isRecycled()) {
					mFeaturedManager.mGameList.get(i).getImg().recycle();
					mFeaturedManager.mGameList.get(i).setImg(null);
					System.gc();
				}
  	       }
	   }

	   super.onDestroy();
	} 
	/**
	 * Created with the fragment on the main thread, so both cases run where dismissing the dialog
	 * and building views are allowed.
	 */
	private Handler mHandler = new Handler(){
	
		public void handleMessage(Message msg) {
				
			if(!Thread.currentThread().isInterrupted()) { 
		
		    	switch (msg.what) { 
		    		case 0:
		    			
		    			// The dialog may already be gone (cancelled by the user, or never shown
		    			// when the list was loaded earlier), so it is dismissed only while
		    			// showing.
		    			if(mProgressDialog != null && mProgressDialog.isShowing()) {
		    				mProgressDialog.dismiss();
		    		    }
		    			isLoading = false;
			    		 show();
			    	    break;	
			    			
		              // Message 1, sent when init throws or brings no games, puts the dialog away
		              // and says so; the next view of the page loads again.
		              case 1:
		    			if(mProgressDialog != null && mProgressDialog.isShowing()) {
		    				mProgressDialog.dismiss();
		    		    }
		    			isLoading = false;
		    			Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
		                 break;
		    	}
		        super.handleMessage(msg);
			}	
			
		}
			
	};

}
