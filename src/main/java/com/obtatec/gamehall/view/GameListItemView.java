/*
 * List row for one game, showing its icon, texts, rating and an action button whose label and
 * background follow a numeric state held in curStatus. Callers fill the row through the setters
 * and setStatusShow. changeLoadStatus performs the action for the current state: it asks the
 * shared DownloadInfoManager to download, pause, resume or cancel, and updates the button through
 * setStatusShow. Download and key-behaviour statistics are logged along the way. When
 * isStartAnimation is set, starting a download pulses an overlay on the icon and then flies a
 * second overlay toward the manager icon.
 */
package com.obtatec.gamehall.view;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtatec.gamehall.R;
import com.obtatec.gamehall.common.utils.Utils;
import com.obtatec.gamehall.common.utils.ViewAnimUtil;
import com.obtatec.gamehall.logic.download.DownloadInfoManager;
import com.obtatec.gamehall.logic.statistic.DownloadStatistic;
import com.obtatec.gamehall.logic.statistic.KeyBehaviorsStatistic;
import com.obtatec.gamehall.logic.statistic.ModuleClickStatistic;
import com.obtatec.gamehall.logic.statistic.StatisticFactory;
import com.obtatec.gamehall.logic.statistic.StatisticInterface;

public class GameListItemView extends RelativeLayout
{
    /**
     * Status code for the Wait label; the other states appear as bare numbers in both switches.
     */
    private static final int    GAME_STATE_WAITING = 1;

    private Context context;
    private RelativeLayout view;
    private RoundedImageView img = null;
    private ImageView animationView = null;
    private ImageView scaleView = null;
    private TextView name;
    private TextView resume;
    private TextView size;
    private Button button;
    private TextView rate;
    private TextView status;
    private ImageView loading;
    private RatingBar ratingBar;
    private TextView download;
    private RelativeLayout mManagerview;
    private ImageView managerimg;
    public int curStatus = -2;
    /**
     * Last non-empty percent passed to setStatusShow. It is reused when a download starts or
     * resumes, so the button shows the earlier progress.
     */
    private String curPercent = "0";
    private StatisticInterface mDownloadStatistic = null;
    private StatisticInterface mClickStatistic = null;
    private DownloadInfoManager mDownloadMgr = null;

    private String gameId;
    private String tabId;
    private String tabName;
    private String packageName;
    private String price;
    private boolean isJump;
    public boolean isStartAnimation = false;
	KeyBehaviorsStatistic mKeyBehaviorsStatistic;
    private ViewAnimUtil mViewAnim;
    
    public GameListItemView(Context ct)
    {
        super(ct);
        context = ct;
        mDownloadStatistic = StatisticFactory.getInstance(context,
                DownloadStatistic.sName);
        mClickStatistic = StatisticFactory.getInstance(context,
                ModuleClickStatistic.sName);
        mDownloadMgr = DownloadInfoManager.getInstance(context);
        // Inflated without a parent and added to this layout at the end of the constructor; every
        // lookup below runs on this inflated tree.
        view = (RelativeLayout) LayoutInflater.from(context).inflate(
                R.layout.allgame_items, null);
        name = (TextView) view.findViewById(R.id.name);
        resume = (TextView) view.findViewById(R.id.resume);
        img = (RoundedImageView) view.findViewById(R.id.pic);
        size = (TextView) view.findViewById(R.id.gamesize);
        button = (Button) view.findViewById(R.id.view_btn);
        rate = (TextView) view.findViewById(R.id.tvProgress);
        status = (TextView) view.findViewById(R.id.btn_status);
        loading = (ImageView) view.findViewById(R.id.btn_laoding);
        ratingBar = (RatingBar) view.findViewById(R.id.ratingbar_star);
        download = (TextView) view.findViewById(R.id.txt_down_count);
        rate.setVisibility(VISIBLE);
        // Both overlays are added to the icon's parent with the icon's layout params, so they
        // cover the same area. They stay GONE until an animation shows them.
        ViewGroup vg = (ViewGroup) img.getParent();
        animationView = new ImageView(context);
        animationView.setLayoutParams(img.getLayoutParams());
        vg.addView(animationView);
        animationView.setVisibility(GONE);
        scaleView = new ImageView(context);
        scaleView.setLayoutParams(img.getLayoutParams());
        vg.addView(scaleView);
        scaleView.setVisibility(GONE);
        
        mManagerview = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.manager_titlebar, null);
        managerimg = (ImageView) mManagerview.findViewById(R.id.img_manager);
        mViewAnim = new ViewAnimUtil(context);
        this.addView(view);
    }
    /**
     * Applies the background to the inflated row rather than to this wrapper.
     */
    @Override
    public void setBackgroundResource(int resid)
    {
        view.setBackgroundResource(resid);
    }
    
    /**
     * Pulses scaleView while the real icon is hidden, then restores the icon and starts
     * moveAnimation from the end callback.
     */
    public void startDownloadAnimation(){
    	scaleView.setVisibility(VISIBLE);
    	float scaleToX = 0.9F, scaleToY = 0.9F;
    	// Shrinks to 90% in both directions around the pixel point (1, 1), near the view's
    	// top-left corner. With one repeat, the shrink plays twice.
    	Animation anim = new ScaleAnimation(1.0f, scaleToX, 1.0f, scaleToY, 1.0f, 1.0f);
    	anim.setDuration(100);
    	anim.setRepeatCount(1);
    	anim.setInterpolator(new DecelerateInterpolator());
        AnimationSet mAnimationSet = new AnimationSet(false);
        mAnimationSet.setFillAfter(false);
        mAnimationSet.setFillBefore(true);
        // The set's 500 ms is applied to its child too, replacing the 100 ms set above.
        mAnimationSet.setDuration(500);
        mAnimationSet.addAnimation(anim);
        scaleView.startAnimation(mAnimationSet);
        mAnimationSet.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				img.setVisibility(GONE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			// The fly-out is started here, so it follows the pulse rather than running alongside
			// it.
			@Override
			public void onAnimationEnd(Animation animation) {
				System.out.println("tracer onAnimationEnd ");
				img.setVisibility(VISIBLE);
				scaleView.setVisibility(GONE);
				moveAnimation();
			}
		});

    }
    /**
     * Flies a half-size copy of the icon from img toward the manager icon over 1000 ms. context
     * must be an Activity, or the cast throws ClassCastException.
     */
    public void moveAnimation(){
    	System.out.println("tracer startAnimation ");
    	animationView.setVisibility(VISIBLE);
    	int[] start_location = new int[2];
    	img.getLocationInWindow(start_location);
    	int[] end_location = new int[2];
    	// The manager icon the activity shows in its title bar; the inflated copy, which is never
    	// attached, only stands in where the activity has none.
    	View shownManager = ((Activity) context).findViewById(R.id.img_manager);
    	(shownManager != null ? shownManager : managerimg).getLocationInWindow(end_location);
    	
        DisplayMetrics dm = new DisplayMetrics();      
        Activity activity = (Activity) context; 
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int nowWidth = dm.widthPixels;
        int heightPixels = dm.heightPixels;
        
        System.out.println("tracer nowWidth= "+nowWidth);
    	float scaleToX = 0.5F, scaleToY = 0.5F;
    	// endX depends only on the screen width, not on the start or end positions. On a 1080 px
    	// wide screen it is (1080 - 100) * 2 = 1960.
    	float  endX = (nowWidth - 100) * (1.0f/scaleToX);
    	// Vertical gap from the icon to the manager icon plus 60, doubled by the inverse of the
    	// 0.5 scale. An icon at y 800 and a manager icon at y 50 give (50 - 800 + 60) * 2 = -1380,
    	// an upward move.
    	float  endY = (end_location[1]-start_location[1]+60)* (1.0f/scaleToY);
    	System.out.println("tracer end_location[0]= "+end_location[0]+";end_location[1] = "+end_location[1]);
    	System.out.println("tracer endX= "+endX+";endY = "+endY);
    	Animation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
    			Animation.ABSOLUTE, endX, Animation.RELATIVE_TO_SELF,
    			0f, Animation.ABSOLUTE, endY);
    	translateAnimation.setInterpolator(new DecelerateInterpolator());
    	// Shrinks to half size around pixel (1, 1) while the translation runs; both children take
    	// the set's 1000 ms.
    	Animation scaleAnimation = new ScaleAnimation(1.0f, scaleToX, 1.0f, scaleToY, 1.0f, 1.0f);
    	scaleAnimation.setInterpolator(new DecelerateInterpolator());
        AnimationSet mAnimationSet = new AnimationSet(false);
        mAnimationSet.setFillAfter(false);
        mAnimationSet.setFillBefore(true);
        mAnimationSet.setDuration(1000);
        mAnimationSet.addAnimation(translateAnimation);
        mAnimationSet.addAnimation(scaleAnimation);
        mViewAnim.startAnim(animationView, mAnimationSet);
    }

    /**
     * Runs the action for the current state and moves the row to its next state. 0 and 7 start a
     * download, with 7 cancelling the existing one first. 1 only redisplays Wait, 2 pauses, 3
     * resumes, and 4 and 6 log install or launch before passing the game to downloading. Any other
     * value, including the initial -2, does nothing.
     */
    public void changeLoadStatus()
    {
    	// A new KeyBehaviorsStatistic is built on every call; only cases 4 and 6 use it.
    	mKeyBehaviorsStatistic = new KeyBehaviorsStatistic(context);
        switch (curStatus)
        {
            case 0:
                // With isJump set and the app named by this package installed, the row opens that
                // app's details page for packageName through an explicit component, and no local
                // download starts.
                if (isJump && Utils.checkApkExist(context, "com.android.vending") ) {   
                	String pkg = "com.android.vending";
                	String cls = "com.google.android.finsky.activities.MainActivity";
    					ComponentName componet = new ComponentName(pkg,cls);
    					Intent intent = new Intent(
    							Intent.ACTION_VIEW);
    					intent.setData(Uri.parse("market://details?id=" + packageName));
    					intent.setComponent(componet);
    					context.startActivity(intent);
    			} else {
                if(isStartAnimation){
                	startDownloadAnimation();
                }
                // The button shows status 2 with the stored percent when the manager's isCango is
                // true, and Wait otherwise. In both cases downloading is then requested.
                if(mDownloadMgr.isCango()){
                    setStatusShow(curPercent, 2); 
                }else{
                    setStatusShow(1);
                }
                mDownloadMgr.downloading(gameId);
    			}
                // Logged after either branch above, but only for rows with a non-empty tab name
                // and a price of "Free", empty or null. The literal-first equals calls return
                // false rather than throw on a null price.
                if(getTabName() != null && !"".equals(getTabName())
                		&&( "Free".equals(price) 
                		|| "".equals(price) || price == null ) ){
                    mDownloadStatistic.statistic(gameId, getTabName(),
                            "list",
                            "0",
                            "0",
                            "default");
                }
                break;

            // A waiting row only refreshes its Wait label; the manager is not called.
            case GAME_STATE_WAITING:
                setStatusShow(1);
                break;
            // The button switches to Continue (status 3) before the manager is told to pause.
            case 2:
                setStatusShow(3);
                mDownloadMgr.pauseLoading(gameId);
                break;
            // Resuming follows the start branch of case 0 but calls goLoading instead of
            // downloading.
            case 3:
                if(mDownloadMgr.isCango()){
                    setStatusShow(curPercent, 2); 
                }else{
                    setStatusShow(1);
                }
                mDownloadMgr.goLoading(gameId);
                break;
            // Install and launch both go through downloading(gameId). Case 4 leaves the button as
            // it is, while case 6 redraws it with the Launch label.
            case 4:
            	mKeyBehaviorsStatistic.statistic(getTabName(), gameId, "install", "1",getTabName(),"2");
                mDownloadMgr.downloading(gameId);
                
                break;
            case 6:
            	mKeyBehaviorsStatistic.statistic(getTabName(), gameId, "launch", "1",getTabName(),"");
                setStatusShow(6);
                mDownloadMgr.downloading(gameId);
                break;
            // Resets the button to Download at 0 and cancels the current download, then repeats
            // case 0's start logic and its statistic.
            case 7:
            	setStatusShow("0", 0);
                mDownloadMgr.cancelLoading(gameId);
                if (isJump && Utils.checkApkExist(context, "com.android.vending") ) {   
                	String pkg = "com.android.vending";
                	String cls = "com.google.android.finsky.activities.MainActivity";
    					ComponentName componet = new ComponentName(pkg,cls);
    					Intent intent = new Intent(
    							Intent.ACTION_VIEW);
    					intent.setData(Uri.parse("market://details?id=" + packageName));
    					intent.setComponent(componet);
    					context.startActivity(intent);
    			} else {
                if(isStartAnimation){
                	startDownloadAnimation();
                }
                if(mDownloadMgr.isCango()){
                    setStatusShow(curPercent, 2); 
                }else{
                    setStatusShow(1);
                }
                mDownloadMgr.downloading(gameId);
    			}
                if(getTabName() != null && !"".equals(getTabName())
                		&&( "Free".equals(price) 
                		|| "".equals(price) || price == null ) ){
                    mDownloadStatistic.statistic(gameId, getTabName(),
                            "list",
                            "0",
                            "0",
                            "default");
                }
                break;
            default:
                break;
        }
    }

    public void setRating(String avgscore)
    {
        // A null or empty score leaves the bar unchanged; a non-numeric score throws
        // NumberFormatException from parseFloat.
        if (null != avgscore && !avgscore.isEmpty())
        {
            float step = Float.parseFloat(avgscore);
            ratingBar.setRating(step);
        }
    }

    /**
     * Passes an empty percent, so curPercent is kept and setPercent writes no percent text.
     */
    public void setStatusShow(int dowloadstatus)
    {
        setStatusShow("", dowloadstatus );
    }
    public void setStatusShow(String strPrecent, int dowloadstatus)
    {
        // curStatus takes the new status even when no percent is given; only a non-empty percent
        // replaces curPercent.
        curStatus = dowloadstatus;
        if(null != strPrecent && !strPrecent.isEmpty()){
			curPercent = strPrecent;
		}
        if("100".equals(strPrecent)){
        	setPercentImg(strPrecent);
            button.setText(R.string.Install);
            button.setBackgroundResource(R.drawable.btn_slidingmenu);
        }
        // Status 2 keeps whatever text setPercent wrote, so status 2 with an empty percent leaves
        // the previous button text in place.
        switch (dowloadstatus)
        {
            case 0:
                setPercent(strPrecent);
                button.setText(R.string.Download);
                button.setBackgroundResource(R.layout.btn_gray_style);
                break;

            case GAME_STATE_WAITING:
                setPercent(strPrecent);
                button.setText(R.string.Wait);
                button.setBackgroundResource(R.layout.btn_gray_style);
                break;

            case 2:
                 setPercent(strPrecent);
                button.setBackgroundResource(R.layout.btn_gray_style);
                break;

            case 3:
            	 setPercentImg(strPrecent);
                button.setText(R.string.Continue);
                button.setBackgroundResource(R.layout.btn_gray_style);
                break;
            case 4:
            	 setPercentImg(strPrecent);
                button.setText(R.string.Install);
                button.setBackgroundResource(R.drawable.btn_slidingmenu);
                break;
            case 6:
            	 setPercentImg(strPrecent);
                button.setText(R.string.Launch);
                button.setBackgroundResource(R.drawable.btn_slidingmenu);
                break;
            case 7:
            	setPercent("0");
                button.setText(R.string.Download);
            	button.setBackgroundResource(R.layout.btn_gray_style);
                break;
            default:
                button.setText(R.string.Download);
                button.setBackgroundResource(R.layout.btn_gray_style);
                break;
        }

    }

    /**
     * Maps the real percent onto the displayed label. Null or empty input leaves the text
     * untouched, and non-numeric input throws NumberFormatException.
     */
    public void setPercent(String strPrecent)
    {
        if(strPrecent == null || strPrecent.equals("")){
			return;
		}
        int precent = Integer.parseInt(strPrecent);
        
        // Out-of-range values are clamped first: -5 becomes 0 and 120 becomes 100.
        if(precent < 0 ){
        	precent = 0;
        }else if(precent > 100 ){
        	precent = 100;
        }
        // Below 45 the value is doubled, from 45 to 90 it is pinned at 90, and above 90 it is
        // shown as is. So 30 shows "60%", 44 "88%", 50 "90%" and 95 "95%".
        if(precent < 45 ){
        	precent = precent * 2;
        }else if(precent >= 45 && precent <= 90){
        	precent = 90;
        }
        
        button.setText(precent + "%");
    }
    
    public void setPercentImg(String strPrecent)
    {
    	// Returns at once on null or empty input. Otherwise it only parses the value, which throws
    	// NumberFormatException for a non-integer, and changes no view.
    	if(strPrecent == null || strPrecent.equals("")){
			return;
		}
    	Integer.parseInt(strPrecent);
    }

    public ImageView getImg()
    {
        return img;
    }

    public TextView getName()
    {
        return name;
    }

    public TextView getResume()
    {
        return resume;
    }

    public TextView getSize()
    {
        return size;
    }

    public Button getButton()
    {
        return button;
    }

    public TextView getRate()
    {
        return rate;
    }

    public TextView getStatus()
    {
        return status;
    }

    public ImageView getLoading()
    {
        return loading;
    }

    public RatingBar getRatingBar()
    {
        return ratingBar;
    }

    public TextView getDownload()
    {
        return download;
    }

    public void setGameId(String gameId)
    {
        this.gameId = gameId;
    }

    public String getGameId()
    {
        return gameId;
    }

    public void setTabId(String tabId)
    {
        this.tabId = tabId;

    }

    /**
     * @return the tabname
     */
    public String getTabName()
    {
        return tabName;
    }

    /**
     * @param tabname the tabname to set
     */
    public void setTabName(String tabName)
    {
        this.tabName = tabName;
    }

    public ImageView getAnimationView()
    {
        return animationView;
    }

    /**
     * Replaces the view that moveAnimation shows and animates; the new view is not added to the
     * layout here.
     */
    public void setAnimationView(ImageView animationView)
    {
        this.animationView = animationView;
    }

    public ImageView getScaleView()
    {
        return scaleView;
    }

    /**
     * Replaces the view that startDownloadAnimation pulses; the new view is not added to the
     * layout here.
     */
    public void setScaleView(ImageView scaleView)
    {
        this.scaleView = scaleView;
    }
    /**
     * 包名
     * 
     * @return 包名
     */
    public String getPackageName()
    {
        return packageName;
    }

    /**
     * @param packageName the packageName to set
     */
    public void setPackageName(String packageName)
    {
        this.packageName = packageName;
    }

    /**
     * @return whether to jump to Google Play or not
     */
    public boolean getIsJump()
    {
        return isJump;
    }

    /**
     * @param isJump  the isJump to set
     */
    public void setIsjump(boolean isJump)
    {
        this.isJump = isJump;
    }
    
    /**
     * Sets the flag that changeLoadStatus checks before starting the pulse and fly-out.
     */
    public void isStartAnimation(boolean isAni)
    {
        this.isStartAnimation = isAni;
    }

    /**
     * @return the price
     */
    public String getPrice()
    {
        return price;
    }

    /**
     * @param price the price to set
     */
    public void setPrice(String price)
    {
        this.price = price;
    }
    
}
