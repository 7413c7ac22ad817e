/*
 * Shows a horizontally swipeable ad carousel that advances by itself every three seconds, with a
 * row of dot indicators and tap-to-open behaviour. setData lays N ads out as N+2 image children: a
 * copy of the last ad, the ads themselves, then a copy of the first ad. A scroll can therefore
 * pass either end and then jump by N widths to the matching real child without a visible change.
 * Movement runs through one Scroller: scrollToScreen starts an animation and moves the focused
 * dot, and computeScroll applies it and, when it ends, carries out any pending wrap recorded in
 * mMoveDirection. Touch handling pauses the Handler's tagged auto-scroll ticks, then snaps or
 * opens the tapped ad, then restarts them. Images come from a file cache on external storage or
 * are downloaded on a worker thread and handed back through a Handler to an ImageCallBack.
 */
package com.obtatec.gamehall.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.obtatec.gamehall.R;
import com.obtatec.gamehall.activities.DetailAssessActivity;
import com.obtatec.gamehall.activities.MainActivity;
import com.obtatec.gamehall.common.entity.AdBannerEntity;
import com.obtatec.gamehall.common.utils.BitMapUtils;
import com.obtatec.gamehall.common.utils.GNDialogHelper;
import com.obtatec.gamehall.common.utils.GNReadPropertyFile;
import com.obtatec.gamehall.common.utils.Utils;
import com.obtatec.gamehall.logic.statistic.AdClickStatistic;
import com.obtatec.gamehall.logic.statistic.DownloadStatistic;
import com.obtatec.gamehall.logic.statistic.ModuleClickStatistic;
import com.obtatec.gamehall.logic.statistic.SlideStatistic;
import com.obtatec.gamehall.logic.statistic.StatisticFactory;
import com.obtatec.gamehall.logic.statistic.StatisticInterface;
import com.obtatec.gamehall.logic.statistic.StatisticUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BannerLayout extends ViewGroup {

    /**
     * Set once a move in the current gesture is judged horizontal, so later vertical-looking moves
     * no longer clear mFlagConsume; reset on up and cancel.
     */
    private boolean mBeginDirect = false;

    /**
     * One indicator per ad, built by setData; while null, scrollToScreen does nothing.
     */
    private List<View> mDots;

    private float mLastMotionX, mLastMotionY;

    /**
     * X at touch down, compared with mXup: a horizontal travel of 20 px or less counts as a tap.
     */
    float mXdown = 0;

    float mXup = 0;

    /**
     * Cleared at touch down and set again on up or cancel; ticks arriving while it is false are
     * dropped.
     */
    private boolean mAutoScroll = true;

    /* 切换时间 */
    private final int scrollTime = 3000;

    private Scroller mScroller;

    /**
     * Token carried as the what of every auto-scroll tick. Each touch down increments it, so a
     * tick queued before the touch no longer matches and is ignored, and only the chain posted
     * with the new token runs.
     */
    private int mCurrentWhat = 0;

    /**
     * Child index on screen: 0 only before the first layout, real ads at 1..N, N+1 for the copy of
     * the first ad.
     */
    private int mCurrentScreenIndex = 0;

    /**
     * Scroll X at down and at up; the sign of their difference gives the swipe direction in
     * snapToDestinationup.
     */
    private int mScrolldown = 0;

    private int mScrollup = 0;

    private boolean mFlagConsume = false;

    /**
     * The Handler is bound to the thread that constructs the view; each tick reposts itself with
     * the same token, keeping one tick chain alive.
     */
    private Handler mHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            if (mAutoScroll && mCurrentWhat == msg.what){
                if (getChildCount() != 0) {
                    // With N=3 ads there are 5 children, so ticks step the index 1, 2, 3, 4.
                    mCurrentScreenIndex = (mCurrentScreenIndex + 1) % (getChildCount());
                }
                scrollToScreen(mCurrentScreenIndex);
                // Landing on the last child, the copy of the first ad, flags moveCycle so that
                // computeScroll, once the animation ends, jumps to child 1, which looks the same.
                if ((getChildCount() - 1) == mCurrentScreenIndex) {
                    mMoveDirection = moveCycle;
                }
                Log.i("TAG", "handleMessage scrollToScreen:" + mCurrentScreenIndex);

                if (mAutoScroll){
                  mHandler.sendEmptyMessageDelayed(mCurrentWhat, scrollTime);
                }
            }            
        }};

    /**
     * Child count cached at layout, including both copies.
     */
    private int mCount;

    /**
     * Number of ads N; while 0, touches are ignored.
     */
    int mCountSize = 0;

    /**
     * Pending actions that computeScroll performs after the running scroll finishes.
     */
    private final int moveIdle = 0;

    private final int moveLeft = -1;
    private final int moveRight = 1;
    private final int moveCycle = 2;
    View containerView = null;

    private int mMoveDirection = moveIdle;

    Context mContext;

    MainActivity mIndexActivity;

    AdClickStatistic mAdClickStatistic;

    /**
     * The context must be a MainActivity, and v must contain the R.id.dotts LinearLayout that
     * setData fills with dots.
     */
    public BannerLayout(Context context, View v) {
        super(context);
        containerView = v;
        mIndexActivity = (MainActivity) context;
        mContext = context;
        initView(context);
    }

    public BannerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public BannerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Shared by every loader thread of this layout, so only one image load runs at a time.
     */
    Object mLock = new Object();

    private void initView(Context context) {
        mScroller = new Scroller(context, new DecelerateInterpolator(2f));
        // Posts the first tick; onAttachedToWindow removes and reposts it, so attaching does not
        // add a second chain.
        mHandler.sendEmptyMessageDelayed(mCurrentWhat, scrollTime);
    }

    /**
     * The auto-scroll timer runs only while the view is attached: attaching restarts it and
     * detaching drops its queued tick.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mHandler.removeMessages(mCurrentWhat);
        if (mAutoScroll) {
            mHandler.sendEmptyMessageDelayed(mCurrentWhat, scrollTime);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes every queued message of this Handler, including the pending tick.
        mHandler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    /**
     * Ads count N, the children minus the two copies, or 0 with two or fewer children; used as the
     * jump distance when wrapping.
     */
    private int getVirtualChildCount() {
        return getChildCount() > 2 ? getChildCount() - 2 : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightint = 0;
        // 获取屏幕尺寸
        DisplayMetrics dm = new DisplayMetrics();
        mIndexActivity.getWindowManager().getDefaultDisplay()
                .getMetrics(dm);
        int nowHeigth = dm.heightPixels;
        
            // The banner height in pixels comes from the display height band; for example a 1280
            // px display gives 280, and a 600 px or 350 px display falls to the default 170.
            if(nowHeigth>=700&&nowHeigth<900){
                heightint = 170;
            }else if(nowHeigth>=400&nowHeigth<=500){
                heightint = 120;
            }else if(nowHeigth>=900&&nowHeigth<=1000){
                heightint = 190;
            }else if(nowHeigth>1000&&nowHeigth<=1300){
                heightint = 280;
            }else if (nowHeigth>1300) {
                heightint = 428;
            }else{
                heightint = 170;
            }
        
        int h = -1;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            // The band value is passed as the height spec itself; a value this small has no mode
            // bits set, so it reads as UNSPECIFIED with that size.
            getChildAt(i).measure(widthMeasureSpec, heightint);

            h = Math.max(h, getChildAt(i).getMeasuredHeight());
        }
        // The result is the tallest child, capped at the band height.
        h = Math.min(h, MeasureSpec.getSize(heightint));

        Log.e("TAG", "onMeasure Height:"+h);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mCount = getChildCount();
        int cLeft = 0;
        // Children are placed edge to edge from x = 0, skipping GONE ones; the screen arithmetic
        // elsewhere divides scroll X by the view width, so it assumes every child is one view
        // width wide.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                int childWidth = child.getMeasuredWidth();

                child.layout(cLeft, 0, cLeft + childWidth,
                        child.getMeasuredHeight());

                cLeft += childWidth;

            }
        }

        // A zero-duration scroll by one width shows child 1, the first real ad, instead of the
        // copy at child 0.
        if (mCurrentScreenIndex == 0) { // 首次布局
            mScroller.startScroll(0, 0, getWidth(), 0, 0); // 滚动到初始位置
            invalidate();
            mCurrentScreenIndex = 1;
        }

    }

    @Override
    public void computeScroll() {
        // While animating, apply the Scroller position and request another frame.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            postInvalidate();
        } else {
            // moveRight follows an instant jump back by N widths; the view now sits between the
            // copy of the last ad and the first ad, so it animates one screen forward onto the
            // matching real child.
            if (moveRight == mMoveDirection) {
                mMoveDirection = moveIdle;
                int screen = getScrollX() / getWidth();
                scrollToScreen(screen + 1);
            } else if (moveCycle == mMoveDirection) {
                mCurrentScreenIndex = 1;
                mMoveDirection = moveIdle;
                mScroller.startScroll(0, 0, getWidth(), 0, 0); // 滚动到初始位置
                invalidate();
            } else if (moveLeft == mMoveDirection) {
                mMoveDirection = moveIdle;
                int screen = getScrollX() / getWidth();
                scrollToScreen(screen);
            }

        }
    }

    /**
     * An empty list changes nothing. Each dot is a 15 by 15 px view with 10 px side margins, and
     * the first one starts focused.
     */
    public void setData(List<AdBannerEntity> ADBanner) {
        if (ADBanner.size() != 0) {
            mCountSize = ADBanner.size();
            // 动态创建几个底部的点
            LinearLayout mDotLinearLayout = (LinearLayout) containerView
                    .findViewById(R.id.dotts);
            mDots = new ArrayList<View>();
            mDots.clear();
            mDotLinearLayout.removeAllViews();

            for (int i = 0; i < ADBanner.size(); i++) {
                View view = new View(mIndexActivity);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        15, 15);
                lp.setMargins(10, 0, 10, 0);
                view.setLayoutParams(lp);
                view.setBackgroundResource(R.drawable.dot_normal);
                mDots.add(view);
                mDotLinearLayout.addView(view);
            }
            if (0 != ADBanner.size()) {
                mDots.get(0).setBackgroundResource(R.drawable.dot_focused);
            }

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            // Child 0 is a copy of the last ad. It shows the placeholder until a cached or
            // downloaded bitmap arrives through the callback.
            ImageView imageStart = new ImageView(mContext);
            imageStart.setId(ADBanner.get(ADBanner.size() - 1).mGameid);
            imageStart.setLayoutParams(lp);
            imageStart.setImageResource(R.drawable.pic_ad);

            if (!("".equals(ADBanner.get(ADBanner.size() - 1).mImg))
                    && null != ADBanner.get(ADBanner.size() - 1).mImg) {
                imageStart.setImageBitmap(ADBanner.get(ADBanner.size() - 1).mImg);
            } else {
                AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader();
                asyncBitmapLoader.loadBitmap(imageStart,ADBanner.get(ADBanner.size() - 1),
                        new ImageCallBack() {
                            public void imageLoad(ImageView imageView,
                                    Bitmap bitmap) {
                                imageView.setImageBitmap(bitmap);
                            }
                        });
            }

            imageStart.setScaleType(ImageView.ScaleType.FIT_START);
            addView(imageStart);

            // The arrays are indexed by ad position; ad i is child i+1, so tap code reads index
            // count-1.
            jump = new String[ADBanner.size()];
            packageName = new String[ADBanner.size()];
            titleName = new String[ADBanner.size()];
            int i = 0;
            for (AdBannerEntity entity : ADBanner) {
                ImageView image = new ImageView(mContext);
                image.setId(entity.mGameid);
                // The ad link is stored as content description; the tap handler reads it back to
                // choose between opening the link and opening the in-app detail.
                image.setContentDescription(entity.mLink);
                image.setLayoutParams(lp);
                image.setImageResource(R.drawable.pic_ad);
                if (!("".equals(entity.mImg)) && null != entity.mImg) {
                    image.setImageBitmap(entity.mImg);
                } else {
                    AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader();
                    asyncBitmapLoader.loadBitmap(image,entity, new ImageCallBack() {
                        public void imageLoad(ImageView imageView, Bitmap bitmap) {
                            imageView.setImageBitmap(bitmap);
                        }
                    });

                }
                image.setScaleType(ImageView.ScaleType.FIT_START);

                jump[i] = entity.getmJump();
                packageName[i] = entity.getmPackageName();
                titleName[i] = entity.getmTitle();
                i++;
                addView(image);
            }

            // Child N+1 is a copy of the first ad; like child 0 it has no content description.
            ImageView imageEnd = new ImageView(mContext);
            imageEnd.setId(ADBanner.get(0).mGameid);
            imageEnd.setLayoutParams(lp);
            imageEnd.setImageResource(R.drawable.pic_ad);

            if (!("".equals(ADBanner.get(0).mImg)) && null != ADBanner.get(0).mImg) {
                imageEnd.setImageBitmap(ADBanner.get(0).mImg);
            } else {
                AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader();
                asyncBitmapLoader.loadBitmap(imageEnd, ADBanner.get(0),
                        new ImageCallBack() {
                            public void imageLoad(ImageView imageView,
                                    Bitmap bitmap) {
                                imageView.setImageBitmap(bitmap);
                            }
                        });
            }           
            imageEnd.setScaleType(ImageView.ScaleType.FIT_START);
            addView(imageEnd);
        }
    }

    /**
     * Clears all children before setData rebuilds the copies, the ads and the dots.
     */
    public void setUpdata(List<AdBannerEntity> ADBanner){
        removeAllViews();
        
        setData(ADBanner);
    }

    /**
     * The click is reported only while a network connection is available; otherwise it is dropped.
     */
    public void statisticAdClick(String appId,String type){
        StatisticInterface mModuleClickStatistic = StatisticFactory.getInstance(mContext, ModuleClickStatistic.sName);
        if(Utils.checkNetworkState(mContext)){ 
            mModuleClickStatistic.statistic(appId,type,"default","", "");
        }
    }

    private StatisticInterface mDownloadStatistic = null;

    String jump[] = null;
    String packageName[] = null;
    String titleName[] = null;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches are ignored until setData has added ads.
        if (0 == getChildCount() || 0 == mCountSize) {
            return false;
        }
        int action = ev.getAction();
        float x = ev.getX();
        float y = ev.getY();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            mBeginDirect = false;
            mFlagConsume = true;
            mAutoScroll = false;
            mScrolldown = getScrollX();
            mXdown = ev.getX();
            mLastMotionX = x;
            mLastMotionY = y;
            mCurrentWhat++;
            // Stops the Scroller so computeScroll no longer moves the view under the finger.
            if (!mScroller.isFinished()) {
                mScroller.abortAnimation();
            }
            return true;
        case MotionEvent.ACTION_MOVE:
            // deltaX is positive when the finger moves left, which scrolls the content right.
            int deltaX = (int)(mLastMotionX -x);
            mLastMotionX = x;
            int deltaY = (int)(mLastMotionY -y);
            mLastMotionY = y;
            // Until the gesture is locked horizontal, a move with at least as much vertical as
            // horizontal travel clears mFlagConsume.
            if (Math.abs(deltaY) >= Math.abs(deltaX) && !mBeginDirect) {
                mFlagConsume = false;
                mBeginDirect = false;
            } else {
                mFlagConsume = true;
                mBeginDirect = true;
            }
            
            // At the first real ad dragging toward the copy of the last, or at the last real ad
            // dragging toward the copy of the first, the view follows at a quarter of the finger:
            // 40 px of travel scrolls 10 px. The index still holds the screen from before the
            // drag.
            if ((deltaX < 0 && 1 == mCurrentScreenIndex)
                    || (deltaX > 0 && (getChildCount() - 2) == mCurrentScreenIndex)) {
                scrollBy(deltaX / 4, 0);
            } else {
                scrollBy(deltaX, 0);
            }
            return true;
        case MotionEvent.ACTION_CANCEL:
            mBeginDirect = false;
            mFlagConsume = false;
            snapToDestination();
            if (!mAutoScroll) {
                mAutoScroll = true;
                mHandler.sendEmptyMessageDelayed(mCurrentWhat, scrollTime);
            }
            break;
        case MotionEvent.ACTION_UP:
            mBeginDirect = false;
            mFlagConsume = false;
            mScrollup = getScrollX();
            mXup = ev.getX();

            // More than 20 px of horizontal travel is a swipe; anything less is handled as a tap
            // on the ad under the finger.
            if (Math.abs(mXup-mXdown)>20){
                snapToDestinationup();
                if (!mAutoScroll) {
                    mAutoScroll = true;
                    mHandler.sendEmptyMessageDelayed(mCurrentWhat, scrollTime);
                    SlideStatistic slidestatistic = new SlideStatistic(mContext);
                    slidestatistic.statistic("ad");
                }
            }else{
                if (Utils.checkNetworkState(mContext)) {
                    // The tapped child is (tap X + scroll X) / width; for example W=720, scroll
                    // 1440 and tap X 300 give 1740 / 720 = 2, the second ad, array index 1.
                    int scroll = (int)mXup + mScrollup;
                    int count = scroll/getWidth();           
                    // Rejects the two wrap copies, at child 0 and child N+1, after snapping to a
                    // screen and restarting the auto-scroll.
                    if(count> mCountSize || count<1){
                        snapToDestination();
                        if (!mAutoScroll) {
                            mAutoScroll = true;
                            mHandler.sendEmptyMessageDelayed(mCurrentWhat, scrollTime);
                        }
                        return false;
                    }
                    ImageView view = (ImageView) (getChildAt(count));
                    String gameid = String.valueOf(view.getId());
                    String channel = StatisticUtils.getAppChannel();
                    String contents = (String)view.getContentDescription();
                    if("".equals(contents) || null == contents){
                        // The store page opens only when the ad's jump flag is "1", the store app
                        // is installed and the app channel is one of the three listed; every other
                        // case opens the in-app detail screen.
                        if ("1".equals(jump[count-1]) && Utils.checkApkExist(mContext, "com.android.vending") && ("googleplay".equals(channel) || "nqsecurity".equals(channel) || "nqbrowser".equals(channel))) {
                            String pkg = "com.android.vending"; // pkg为Android包名
                            String cls = "com.google.android.finsky.activities.MainActivity"; //cls为指定Activity
                            ComponentName componet = new ComponentName(pkg, cls);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // The details URI carries this ad's package name.
                            intent.setData(Uri.parse("market://details?id=" + packageName[count-1]));
                            intent.setComponent(componet);
                            mContext.startActivity(intent);
                            mDownloadStatistic = StatisticFactory.getInstance(mContext, DownloadStatistic.sName);
                            mDownloadStatistic.statistic(gameid,"ad","ad","0","free","default");
                        }else{
                            Intent intent = new Intent();
                            // The detail screen receives the child's id, which setData set to the
                            // ad's game id, and the type "ad".
                            intent.putExtra("gnid", gameid);
                            intent.putExtra("type", "ad");
                            intent.setClass( mIndexActivity, DetailAssessActivity.class );
                            mIndexActivity.startActivity( intent );                           
                        }                       
                    }else{
                        // An ad with a link opens it with ACTION_VIEW and records an ad click
                        // under its title.
                        Uri uri = Uri.parse(contents);
                        Intent it = new Intent(Intent.ACTION_VIEW,uri);
                        mIndexActivity.startActivity(it);
                        
                        mAdClickStatistic = new AdClickStatistic(mContext);
                        mAdClickStatistic.statistic(titleName[count-1]);
                    }
                    // Every accepted tap, whichever branch opened it, is also reported as a module
                    // click.
                    statisticAdClick(gameid,"ad");

                    snapToDestinationup();
                    if (!mAutoScroll) {
                        mAutoScroll = true;
                        mHandler.sendEmptyMessageDelayed(mCurrentWhat, scrollTime);
                    }                   
                } else {
                    // Without a network connection the tap shows a dialog and restarts the
                    // auto-scroll.
                    GNDialogHelper.showSetNetDialog(mContext);
                    if (!mAutoScroll) {
                        mAutoScroll = true;
                        mHandler.sendEmptyMessageDelayed(mCurrentWhat, scrollTime);
                    }
                    return false;
                }
            }           
            break;
        }

        // Up and cancel end here and return false; down and move return true above.
        return false;
    }

    /**
     * True from touch down until a move is judged vertical, and cleared on up or cancel.
     */
    public boolean isConsume() {
        return mFlagConsume;
    }

    /**
     * Does nothing before setData. Child k focuses dot (k-1) mod N, with child 0 mapped to dot 0;
     * with N=3, child 4, the copy of the first ad, focuses dot 0. The move lasts 1000 ms.
     */
    private void scrollToScreen(int whichScreen) {

        if (mDots == null) {
            return;
        }

        for (int i = 0; i < mDots.size(); i++) {
            mDots.get(i).setBackgroundResource(R.drawable.dot_normal);
        }
        int virtualScreen = 0;

        if (whichScreen > 0) {
            virtualScreen = whichScreen - 1;
        }
        mDots.get(virtualScreen % mCountSize).setBackgroundResource(
                R.drawable.dot_focused);

        int newX = whichScreen * getWidth();
        int delta = newX - getScrollX();
        mScroller.startScroll(getScrollX(), 0, delta, 0, 1000);
        invalidate();
        // The index changes when the animation starts, not when it ends.
        mCurrentScreenIndex = whichScreen;
    }

    private void snapToDestination() {
        final int screenWidth = getWidth();
        final int scrollX = getScrollX();
        // Rounds to the nearest screen: with W=720, a scroll of 1100 gives (1100+360)/720 = 2.
        final int whichScreen = (scrollX + (screenWidth / 2)) / screenWidth;
        scrollToScreen(whichScreen);
    }

    private void snapToDestinationup() {
        // A positive num means the content moved left, toward later ads; count is the child under
        // the lifting finger.
        final int num = mScrollup-mScrolldown;
        final int count = ((int)mXup+ getScrollX())/getWidth();
        int delta = 0;
        // Away from the ends, the banner animates one screen on in the swipe direction. For
        // example with N=3, mCount is 5, so a forward swipe over child 1 or 2 moves on.
        if (num>0 && count<(mCount-2)){
            scrollToScreen(count+1);
        }else if(num<0 && count>1){
            scrollToScreen(count-1);
        }else if(num>0){
            mMoveDirection = moveRight;
            delta = getVirtualChildCount() * getWidth();
            mScroller.startScroll(getScrollX(), 0, -delta, 0, 0);
            invalidate();
        }else if(num<0){
            mMoveDirection = moveLeft;
            delta = getVirtualChildCount() * getWidth();
            mScroller.startScroll(getScrollX(), 0, delta, 0, 0);
            invalidate();
        }
        
    }


    @Override
    protected void finalize() throws Throwable {
        // Only logs when the view is collected.
        Log.e("TAG", "finalize===");
        super.finalize();
    }

    //图片加载回调接口
    public interface ImageCallBack {
        /**
         * Called on the thread that created the loader's Handler. The bitmap is null when neither
         * the cache nor the download produced one.
         */
        public void imageLoad(ImageView imageView, Bitmap bitmap);
    }

    //异步加载图片
    public class AsyncBitmapLoader {
        /**
         * Entity of the latest loadBitmap call. The worker thread reads this field rather than the
         * argument; each call site here builds a new loader per image.
         */
        private AdBannerEntity mGameInfo = null;
        /**
         * 保存本地图片
         */
        private void saveImageToLocal(String PicLink, Bitmap bm) {
            // A null bitmap or an already cached file is skipped, so the first saved copy is kept.
            if (bm != null) {
                File bitmapFile = new File(getLocalImageFilePath(PicLink));
                if (!bitmapFile.exists()) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Quality steps down 99, 94, …, 9, 4 while the JPEG is 51 KB or more (length /
                    // 1024 > 50, that is at least 52224 bytes), so the lowest quality tried is 4.
                    int options = 99;

                    bm.compress(Bitmap.CompressFormat.JPEG, options, baos);
                    // 循环判断如果压缩后图片是否大于50kb,大于继续压缩
                    while ((baos.toByteArray().length / 1024) > 50
                            && options > 5) {
                        baos.reset();// 重置baos即清空baos
                        options -= 5;// 每次都减少5
                        bm.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
                    }
                    FileOutputStream fos = null;

                    try {
                        // I/O errors are only printed, and the stream is closed in every case.
                        bitmapFile.createNewFile();
                        fos = new FileOutputStream(bitmapFile);
                        fos.write(baos.toByteArray());
                        fos.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (fos != null)
                                fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        /**
         * 获取本地图片
         * 
         * @param PicLink
         *            -- 图片链接
         */
        private Bitmap getImageFromLocal(String PicLink) {
            // Returns null when no cached file exists or decoding throws.
            Bitmap bitmap = null;
            String picFilePath = getLocalImageFilePath(PicLink);
            if (isImageFileExit(picFilePath)) {
                try {
                    bitmap = BitmapFactory.decodeFile(picFilePath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return bitmap;
        }

        /**
         * 判断本地图片是否存在
         * 
         * @param picFilePath
         *            本地图片存放路径
         */
        private Boolean isImageFileExit(String picFilePath) {
            // True for any existing path, file or directory.
            File dir = new File(picFilePath);
            if (!dir.exists())
                return false;
            return true;
        }

        /**
         * 获取本地图片的完整路径
         * 
         * @param PicLink
         *            -- 图片链接
         */
        private String getLocalImageFilePath(String PicLink) {
            // Both directories are created on every call if missing, but the returned file always
            // lies in GameZone/.imageCache.
            String localDirPath = Environment.getExternalStorageDirectory().getPath() + "/" + GNReadPropertyFile.getPropertyDecodeValue("download.game.folder") + "/";
            String localImageFilePath = Environment.getExternalStorageDirectory().getPath() + "/GameZone/" + ".imageCache/";

            File dir = new File(localDirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            File imageCahceDir = new File(localImageFilePath);
            if (!imageCahceDir.exists()) {
                imageCahceDir.mkdirs();
            }
            // Cache file name is the link key followed by "_AD.jpg".
            String picFilePath = localImageFilePath + PicLink + "_AD.jpg";
            return picFilePath;
        }

        public void loadBitmap(final ImageView imageView, AdBannerEntity Info, final ImageCallBack imageCallBack) {
            mGameInfo = Info;
            // The Handler is bound to the thread calling loadBitmap, so the callback runs there;
            // that thread needs a Looper.
            final Handler handler = new Handler() {
                public void handleMessage(Message msg) {
                    imageCallBack.imageLoad(imageView, (Bitmap) msg.obj);
                }
            };
            new Thread() {
                public void run() {
                    synchronized (mLock) {
                        String PicLink = ".";
                        StringBuffer str = new StringBuffer();
                        str.append(PicLink);
                        // Cache name is "." plus the encoded image URL, one file name per URL.
                        // Example: "http://h/a12/b34.jpg" → ".http%3A%2F%2Fh%2Fa12%2Fb34.jpg".
                        str.append(Uri.encode(mGameInfo.getmImgUrl()));
                        PicLink = str.toString();
                        // Checks the local cache first and downloads only on a miss.
                        Bitmap bmp = getImageFromLocal(PicLink);
                        if (bmp == null) {
                            String PicUrl = mGameInfo.getmImgUrl();
                            bmp = BitMapUtils.returnBitMap(PicUrl);
                            // Saves the download only when the storage check passes; the bitmap is
                            // delivered either way.
                            if (Utils.isAvaiableSpace(1))
                                saveImageToLocal(PicLink, bmp);
                        }
                        // Storing the bitmap on the entity lets a later setData with the same
                        // entity show it directly, without another load.
                        mGameInfo.setmImg(bmp);
                        // Sent even when the bitmap is null; the callback then receives null.
                        Message msg = handler.obtainMessage(0, bmp);
                        handler.sendMessage(msg);
                    }
                }
            }.start();
        }
    }

    
}
