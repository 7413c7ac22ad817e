/*
 * Shows a two-page manager screen. One page lists the games a local content provider records as
 * installed. The other lists the downloads held by FileService. Each page is a ListView backed by
 * a list of HashMap rows, and rows are rebuilt from scratch rather than patched: background
 * threads load data, then a Handler rebuilds the row lists on the main thread and notifies the
 * adapters. While the activity is resumed, download broadcasts arrive through mReceiver; package
 * install and removal events arrive through InstallBroadcaseReceiver for the activity's whole
 * life. Row buttons act on the string label in each row's "Operation" entry, so displayGameStatus,
 * changeLoadStatus and both adapters must spell those labels the same way.
 */
package com.obtatec.gamehall.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.gamehall.Manifest;
import com.obtatec.gamehall.R;
import com.obtatec.gamehall.common.entity.ManagerInstalledInfo;
import com.obtatec.gamehall.common.entity.ManagerLoadInfo;
import com.obtatec.gamehall.common.inter.PageInterface;
import com.obtatec.gamehall.common.inter.PageInterfaceImpl;
import com.obtatec.gamehall.common.utils.BitMapUtils;
import com.obtatec.gamehall.common.utils.GNDialogHelper;
import com.obtatec.gamehall.common.utils.Utils;
import com.obtatec.gamehall.logic.download.DownloadInfoManager;
import com.obtatec.gamehall.logic.download.FileService;
import com.obtatec.gamehall.logic.download.Status;
import com.obtatec.gamehall.logic.statistic.KeyBehaviorsStatistic;
import com.obtatec.gamehall.view.RoundedImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds all state for both pages. The adapters, receivers and pager helper are inner classes that
 * read and write these fields directly, on the main thread, apart from the loader threads started
 * in onResume and changeLoadStatus.
 */
public class ManagerViewPagerActivity extends Activity {
    /**
     * Page positions follow the order in which initManagerViewpager adds the two tab layouts to
     * the pager: installed first, downloads second.
     */
    static final int PAGE_INDEX_DOWNLOAD = 1;
    static final int PAGE_INDEX_INSTALLED = 0;

    private ImageView mImgBack;
    private ImageView mCursor;// 动画图片

    private Button mTextInstalled;
    private Button mTextDownload;

    private ProgressDialog mProgressDialog;

    private DownloadInfoManager mDownloadMgr;
    private FileService mFileService;
    private String mDownloadPercent = "0%";
    /**
     * Last download percentage computed by mReceiver from a progress broadcast, after display
     * scaling. mDownloadPercent holds the same value as text such as "60%", which updateProgress
     * copies into the matching row.
     */
    private int mResult = 0;
    private View mTabLayoutDownload;
    private View mTabLayoutInstalled;
    private DownLoadAdapter mDownloadAdapter = null;
    /**
     * One map per download row, with keys "ItemImage", "GameInfo", "GameSize", "ProgressBar",
     * "Operation", "GameId" and "DownLink". List positions are the ListView positions that every
     * click and long-click handler uses to find a row.
     */
    private ArrayList<HashMap<String, Object>> mDownloadListItem = new ArrayList<HashMap<String, Object>>();
    private InstalledAdapter mInstalledAdapter = null;
    /**
     * Rows for the installed page, built by freshInstalledInfo in reverse order from
     * mInstalledInfo.
     */
    private ArrayList<HashMap<String, Object>> mInstalledListItem = new ArrayList<HashMap<String, Object>>();;
    private List<ManagerInstalledInfo> mInstalledInfo = new ArrayList<ManagerInstalledInfo>();

    /**
     * Shared by both adapters. Every getView call reassigns it, from a fresh inflate or from the
     * recycled view's tag, before using it, so a value left by the other adapter is never read.
     */
    private ViewHolder mHolder = null;
    ListView installedlist;
    ListView downloadlist;
    TextView mTvNODownload;
    TextView mTvNOInstall;
    PageInterface mPageInterface;

    /**
     * Game id whose row must keep the "Delete" action and text on every rebuild. It is set when
     * that game's downloaded package file is missing or when Delete is pressed, and it holds one
     * id at a time.
     */
    String mDeleteGnid = "";

    private int mBmpWidth;// 动画图片宽度
    private int mOffset = 0;// 动画图片偏移量
    private int mCurrIndex = 0;// 当前页卡编号
    private boolean mIsDeletePackage = false;

    /**
     * Message codes for mFreshDownloadList; each tells the Handler which page to rebuild after a
     * loader thread has finished.
     */
    private final int FRESH_DOWNLOADLIST = 1;
    private final int FRESH_INSTALLLIST = 2;

    private SharedPreferences mSharePreference;
    BroadcastReceiver mInstallReceiver = new InstallBroadcaseReceiver();

    private ManagerViewpager mViewPager = new ManagerViewpager();

    KeyBehaviorsStatistic mKeyBehaviorsStatistic;

    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper. Loader threads post here, which keeps the row lists and adapters on the UI thread.
     * Despite its name, it handles both pages.
     */
    Handler mFreshDownloadList = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch(msg.what){
                case FRESH_DOWNLOADLIST:
                    if (mProgressDialog != null
                            && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    // freshDownloadList rebuilds rows from the FileService data that the sending
                    // thread has already loaded; it does not reload anything itself.
                    freshDownloadList();
                    mDownloadAdapter.notifyDataSetChanged();
                    break;
                case FRESH_INSTALLLIST:
                    // freshInstalledInfo queries the provider again itself, on the main thread.
                    freshInstalledInfo();
                    mInstalledAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }

    };
    /**
     * Per-row completion data, kept parallel to mDownloadListItem by index: DownLoadAdapter reads
     * entry i for row i. Every rebuild of the rows must therefore be followed by updateListData,
     * or be done by freshDownloadList, which fills both lists.
     */
    List<Map<String, Object>> mListData = new ArrayList<Map<String, Object>>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content; requesting them
        // afterwards throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.manager_vp_layout);

        mDownloadMgr = DownloadInfoManager.getInstance(this);
        mFileService = FileService.getInstance(this);

        // The adapters must exist before initManagerViewpager runs, because it attaches them to
        // the two lists.
        mDownloadAdapter = new DownLoadAdapter(this);
        mInstalledAdapter = new InstalledAdapter(this);

        mPageInterface = new PageInterfaceImpl(this);
        mKeyBehaviorsStatistic = new KeyBehaviorsStatistic(this);

        initManagerViewpager();

        // Package broadcasts carry a "package:" data URI, and an IntentFilter without a data
        // scheme only matches intents that have no data. The scheme is therefore required for
        // these broadcasts to arrive.
        IntentFilter gameAddFilter = new IntentFilter(
                "android.intent.action.PACKAGE_ADDED");
        gameAddFilter.addDataScheme("package");

        IntentFilter gameRemoveFilter = new IntentFilter(
                "android.intent.action.PACKAGE_REMOVED");
        gameRemoveFilter.addDataScheme("package");

        // One receiver registered twice; the single unregisterReceiver call in onDestroy removes
        // both registrations.
        registerReceiver(mInstallReceiver, gameAddFilter);
        registerReceiver(mInstallReceiver, gameRemoveFilter);
    }

    /**
     * Builds the pager from two copies of the same tab layout and finds each page's list and
     * empty-state text inside its own copy. It then hooks up the tab buttons and the page
     * listener, and measures the slider image to get the cursor offset.
     */
    private void initManagerViewpager() {
        mImgBack = (ImageView) findViewById(R.id.img_manager_back);

        mTextInstalled = (Button) findViewById(R.id.tvInstalled);
        mTextDownload = (Button) findViewById(R.id.tvDownload);

        mViewPager.mPager = (ViewPager) findViewById(R.id.vPager);
        mViewPager.mListViews = new ArrayList<View>();

        LayoutInflater mInflater = getLayoutInflater();
        // Inflated without a parent, so the two pages are separate view trees that the pager
        // adapter adds and removes.
        mTabLayoutInstalled = mInflater.inflate(R.layout.manager_tab_layouts, null);
        mTabLayoutDownload = mInflater.inflate(R.layout.manager_tab_layouts, null);

        mViewPager.mListViews.add(mTabLayoutInstalled);
        mViewPager.mListViews.add(mTabLayoutDownload);

        // An inner class of an inner class, so it must be created through the mViewPager instance.
        ManagerViewpager.ManagerPagerAdapter mpa = mViewPager.new ManagerPagerAdapter(mViewPager.mListViews);
        mViewPager.mPager.setAdapter(mpa);
        mViewPager.mPager.setCurrentItem(0);

        // Looked up inside each page's own layout, because both pages share one layout and its ids
        // repeat.
        mTvNOInstall = ((TextView) mTabLayoutInstalled
                .findViewById(R.id.tv_noinstall));
        installedlist = (ListView) mTabLayoutInstalled
                .findViewById(R.id.managerInstalledListView);

        View footerView = mInflater.inflate(R.layout.list_item_footer,null);
        installedlist.addFooterView(footerView, null, false);
        installedlist.setAdapter(mInstalledAdapter);

        mTvNODownload = (TextView) mTabLayoutDownload
                .findViewById(R.id.tv_nodown);
        downloadlist = (ListView) mTabLayoutDownload
                .findViewById(R.id.managerDownloadListView);

        // A view has one parent, so each list gets its own footer; neither footer is selectable,
        // as neither has a row in its list's data.
        downloadlist.addFooterView(mInflater.inflate(R.layout.list_item_footer, null), null, false);
        downloadlist.setAdapter(mDownloadAdapter);

        mViewPager.mPager.setOnPageChangeListener(mViewPager.new ManagerViewpagerChangeListener());

        mImgBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Only forces a redraw on press and release. Returning false leaves the event to the click
        // listener, which finishes the activity.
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

        mTextInstalled.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               mViewPager.changeViewpagerContent(PAGE_INDEX_INSTALLED);
            }
        });

        mTextDownload.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               mViewPager.changeViewpagerContent(PAGE_INDEX_DOWNLOAD);
            }
        });

        // Decodes the slider image once to get its pixel width. mOffset centres the image within
        // one tab, each tab being half the screen wide: for a 720-pixel screen and a 120-pixel
        // image, mOffset is ((720 / 2) - 120) / 2 = 120.
        mBmpWidth = BitmapFactory.decodeStream(
                getResources().openRawResource(R.drawable.slide)).getWidth();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;
        
        // 计算偏移量
        mOffset = ((screenW / 2) - mBmpWidth) / 2;
        
        Matrix matrix = new Matrix();
        matrix.postTranslate(mOffset, 0);
    }

    /**
     * Tracks which tab the cursor sits under in mCurrIndex. mOne is the distance between the two
     * cursor positions, two margins plus the image width: 120 * 2 + 120 = 360 with the numbers
     * above. A move is built only when the index changes, from 1 to 0 or from 0 to 1.
     */
    private void changeImageCursor(int item) {
        Animation animation = null;
        int mOne = mOffset * 2 + mBmpWidth;
        switch (item) {
        case 0:
            if (mCurrIndex == 1) {
                animation = new TranslateAnimation(mOne, 0, 0, 0);
                animation.setFillAfter(true);
                animation.setDuration(300);

            }
            break;
        case 1:
            if (mCurrIndex == 0) {
                animation = new TranslateAnimation(mOffset, mOne, 0, 0);
                animation.setFillAfter(true);
                animation.setDuration(300);

            }
            break;

        }
        // Set even when item equals the current index, so repeated calls for the same page leave
        // the state unchanged.
        mCurrIndex = item;
    }

    /**
     * Maps a stored download status to the action its button offers: a waiting game shows "Wait",
     * a downloading one "Pause", a paused one "Continue", a complete one "Install". Any other
     * status gives an empty label, which matches no adapter branch and ends in the log branch.
     */
    private String displayGameStatus(int status) {
        String s = "";
        switch (status) {
        case Status.WAITTING:
            s = "Wait";
            break;
        case Status.DWONLOADING:
            s = "Pause";
            break;
        case Status.PAUSE:
            s = "Continue";
            break;
        case Status.COMPLETE:
            s = "Install";
            break;
        }
        return s;
    }

    /**
     * Without a network connection, shows the network settings dialog instead of the detail
     * screen. The game id travels as the "gnid" extra.
     */
    public void showDetailPage(String gnid){
        if(!Utils.checkNetworkState(this)){
            GNDialogHelper.showSetNetDialog(this);
        }else{
            Intent intent = new Intent();
            intent.putExtra("gnid", gnid);
            intent.setClass(this, DetailAssessActivity.class);
            startActivity(intent);
        }
    }
    /**
     * Asks for confirmation before cancelling the download at row pos. The position is captured
     * when the long press happens and used later, when OK is pressed.
     */
    protected void cancelLoadDialog(final int pos) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.deletegame));
        builder.setTitle(getString(R.string.tip));
        builder.setPositiveButton(R.string.ok,
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Read before the row is removed below, because after remove(pos) the
                        // index points at the next row or past the end.
                        String gnid = (String) mDownloadListItem.get(pos)
                                .get("GameId");
                        mDownloadMgr.cancelLoading(gnid);

                        mDownloadListItem.remove(pos);
                        // freshDownloadInfo reloads FileService and rebuilds all rows.
                        // updateListData then rebuilds the parallel completion list so both lists
                        // line up again.
                        freshDownloadInfo();
                        updateListData();
                        mDownloadAdapter.notifyDataSetChanged();
                        mKeyBehaviorsStatistic.statistic("Manager", gnid,
                                "canceldownload", "-1", "Manager","");
                    }
                });

        builder.setNegativeButton(R.string.cancel,
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }

    /**
     * Carries out the action shown on row pos's button, chosen by its label. It then reloads
     * download data on a background thread and rebuilds the page through the Handler.
     */
    public void changeLoadStatus(final int pos) {
        String status = (String) mDownloadListItem.get(pos).get("Operation");
        final String gnid = (String) mDownloadListItem.get(pos).get("GameId");

        // Install and Launch work on files already on the device, so only the other actions need a
        // network connection.
        if (!Utils.checkNetworkState(this)) {
            if (!(status.equals("Install") || status.equals("Launch"))) {
                GNDialogHelper.showSetNetDialog(this);
                return;
            }
        }

        // The label flips before the download manager is called, so the button shows the next
        // action at once. The reload at the end then replaces the row from stored state.
        if (status.equals("Pause")) {
            mDownloadListItem
                    .get(pos)
                    .put("Operation",
                            displayGameStatus(Status.PAUSE));
            mDownloadAdapter.notifyDataSetChanged();
            mDownloadMgr.pauseLoading(gnid);

        } else if (status.equals("Continue")) {
            mDownloadListItem
                    .get(pos)
                    .put("Operation",
                            displayGameStatus(Status.DWONLOADING));
            mDownloadAdapter.notifyDataSetChanged();
            mDownloadMgr.goLoading(gnid);

        } else if (status.equals("Install") || status.equals("Launch")) {
            // Checks for the downloaded file whose name getPackageNameById derives from the game's
            // download link.
            boolean isExist = mFileService
                    .isFileExit(getPackageNameById(gnid));

            if (status.equals("Install")) {
                mKeyBehaviorsStatistic.statistic("Manager", gnid, "install",
                        "1", "Manager", "2");
            } else if (status.equals("Launch")) {
                mKeyBehaviorsStatistic.statistic("Manager", gnid, "launch", "1",
                        "Manager", "");
            }

            // A missing package file turns the row into a "Delete" action with the package_deleted
            // text. The id is recorded in mDeleteGnid so that later rebuilds keep the row that way
            // instead of using the status label.
            if (status.equals("Install") && isExist == false) {
                mDownloadListItem.get(pos).put("Operation", "Delete");
                mDownloadListItem.get(pos).put("ProgressBar",
                        getString(R.string.package_deleted));
                mDownloadAdapter.notifyDataSetChanged();

                mDeleteGnid = gnid;
            } else {
                // In every other case, Install and Launch both pass the id to
                // mDownloadMgr.downloading.
                mDownloadMgr.downloading(gnid);
            }
        } else if (status.equals("Delete")) {
            mDeleteGnid = gnid;
            mDownloadMgr.cancelLoading(gnid);
        }

        // Runs after every branch, including "Wait", which changes nothing else. The slow load
        // stays off the main thread, and the Handler rebuilds the rows from the loaded data.
        new Thread() {
            public void run() {
                mFileService.getAllDownLoadInfo();

                Message msg = new Message();
                msg.what = FRESH_DOWNLOADLIST;
                mFreshDownloadList.sendMessage(msg);
            };
        }.start();

    }

    /**
     * Opens the system uninstall screen for the package at row pos. This method does not refresh
     * the list; InstallBroadcaseReceiver does that later, when the removal broadcast arrives.
     */
    public void unInstall(int pos) {
        String packagename = (String) mInstalledListItem.get(pos).get(
                "PackageName");
        mKeyBehaviorsStatistic.statistic("Manager", packagename, "uninstall",
                "", "Manager", "");
        // Emptying the map keeps the row in the list but removes its "Operation" entry, which
        // InstalledAdapter checks for.
        mInstalledListItem.get(pos).clear();

        Uri packageURI = Uri.parse("package:" + packagename);
        Intent intent = new Intent(Intent.ACTION_DELETE);
        intent.setData(packageURI);
        startActivity(intent);
    }

    /**
     * Rebuilds the installed rows. It clears both lists, queries the provider again, and turns
     * each record into a row map, skipping null fields so the adapter finds those keys absent.
     */
    public void freshInstalledInfo() {

        mInstalledListItem.clear();
        mInstalledInfo.clear();
        getAllInstalledInfo();

        ManagerInstalledInfo installinfo;
        // Walks backwards, so the rows appear in the reverse of the provider's order.
        for (int i = mInstalledInfo.size() - 1; i >= 0; i--) {

            installinfo = mInstalledInfo.get(i);
            HashMap<String, Object> mDataMap = new HashMap<String, Object>();

            if (installinfo.getmIcon() != null) {
                mDataMap.put("ItemImage", BitMapUtils.StringtoBitmap(installinfo
                        .getmIcon()));
            }

            if (installinfo.getmGameName() != null) {
                mDataMap.put("GameName", installinfo.getmGameName());
            }
            if (installinfo.getmVersion() != null) {
                mDataMap.put("GameVersion", installinfo.getmVersion());
            }
            if (installinfo.getmPackageName() != null) {
                mDataMap.put("PackageName", installinfo.getmPackageName());
            }
            mDataMap.put("Operation", "unInstall");
            mInstalledListItem.add(mDataMap);
        }

        // The empty-state text shows only when the provider returned no games.
        if (mInstalledInfo.size() > 0) {
            mTvNOInstall.setVisibility(View.GONE);
        } else {
            mTvNOInstall.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Copies the name, package_name, version and icon columns of every provider row into
     * mInstalledInfo. It is called both from a loader thread in onResume and from
     * freshInstalledInfo on the main thread.
     */
    public void getAllInstalledInfo() {
        ContentResolver contentResolver = getContentResolver();
        // 使用ContentResolver查询本地游戏
        Uri uri = Uri
                .parse("content://com.obtatec.gamehall.provider.localgame/localgame");
        Cursor cursor = contentResolver.query(uri, null, null, null, null);

        // mInstalledInfo is cleared here only when the cursor has rows. freshInstalledInfo clears
        // it beforehand, so its rebuild never keeps old entries.
        if (cursor.getCount() > 0) {
            mInstalledInfo.clear();
            while (cursor.moveToNext()) {
                ManagerInstalledInfo appValue = new ManagerInstalledInfo();
                String gameName = cursor.getString(cursor
                        .getColumnIndex("name"));

                String packageNmae = cursor
                        .getString(cursor
                                .getColumnIndex("package_name"));

                String version = cursor
                        .getString(cursor
                                .getColumnIndex("version"));

                String icon = cursor.getString(cursor
                        .getColumnIndex("icon"));

                appValue.setmGameName(gameName);
                appValue.setmIcon(icon);
                appValue.setmPackageName(packageNmae);
                appValue.setmVersion(version);

                mInstalledInfo.add(appValue);
            }
        }
        // Closed on both paths, because a query cursor holds resources until it is closed.
        cursor.close();
    }

    /**
     * Caches one row's child views. It is stored as the row view's tag, so a recycled view skips
     * the findViewById calls. Each adapter fills only the fields its own row layout has.
     */
    public final class ViewHolder {
        public RoundedImageView mImg;
        public TextView mTitle;
        public TextView mProgress;
        public TextView mSize;
        public Button mViewBtn;
        public ImageView mLoading;
        public ImageView mStatus;
        public ProgressBar mItemProgress;
        public TextView mProgressTxt;
    }

    /**
     * Adapter for the download page. It reads mDownloadListItem for texts and button labels, and
     * mListData for whether each row's download is complete.
     */
    public class DownLoadAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public DownLoadAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return mDownloadListItem.size();
        }

        /**
         * Every listener looks rows up by position in the shared lists, so no item or id is
         * returned here.
         */
        public Object getItem(int arg0) {
            return null;
        }

        public long getItemId(int arg0) {
            return 0;

        }

        public View getView(final int position, View convertView,
                ViewGroup parent) {

            if (convertView == null) {
                mHolder = new ViewHolder();
                convertView = mInflater.inflate(
                        R.layout.manager_download_items, null);
                mHolder.mImg = (RoundedImageView) convertView
                        .findViewById(R.id.ItemImage);

                mHolder.mTitle = (TextView) convertView
                        .findViewById(R.id.GameInfo);

                mHolder.mProgress = (TextView) convertView
                        .findViewById(R.id.ProgressBar);
                mHolder.mItemProgress = (ProgressBar) convertView
                        .findViewById(R.id.Item_ProgressBar);

                mHolder.mSize = (TextView) convertView
                        .findViewById(R.id.GameSize);

                mHolder.mViewBtn = (Button) convertView
                        .findViewById(R.id.Operation);

                mHolder.mProgressTxt = (TextView) convertView
                        .findViewById(R.id.progress);

                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            convertView.setBackgroundResource(R.layout.listview_bg_style);
            mHolder.mImg.setImageBitmap((Bitmap) mDownloadListItem
                    .get(position).get("ItemImage"));
            mHolder.mTitle.setText((String) mDownloadListItem.get(position).get(
                    "GameInfo"));
            mHolder.mProgress.setText((String) mDownloadListItem.get(position)
                    .get("GameSize"));

            mHolder.mProgressTxt.setText((String) mDownloadListItem
                    .get(position).get("ProgressBar"));

            String s = (String) mDownloadListItem.get(position).get(
                    "ProgressBar");

            String strLoadComplete = "false";
            // When mListData has entries, it is expected to hold one entry for this position,
            // filled row for row alongside mDownloadListItem. When it is empty, every row counts
            // as incomplete.
            if (mListData.size() != 0) {
                strLoadComplete = (String) mListData.get(position).get(
                        "mComplete");
            }

            if (strLoadComplete.equals("true")) {
                mHolder.mItemProgress.setVisibility(View.GONE);
            } else {
                int progress;
                // The "ProgressBar" text is either one of these fixed messages or a percentage
                // such as "37%". Dropping the last character of "37%" gives 37, while the fixed
                // messages map to 0.
                if (s.equals("Download Complete") || s.equals("Install failed")
                        || s.equals("Package is deleted")) {
                    progress = 0;
                } else {
                    String subString = s.substring(0, s.length() - 1);
                    progress = Integer.parseInt(subString);
                }

                // Keeps the bar within 0..100; any value outside that range shows as an empty bar.
                if (progress < 0 || progress > 100) {
                    progress = 0;
                }
                mHolder.mItemProgress.setVisibility(ProgressBar.VISIBLE);
                mHolder.mItemProgress.setProgress(progress);
            }

            // These labels must match displayGameStatus and the literals in changeLoadStatus
            // exactly. Any other text only logs and leaves the button's text as it already was on
            // this view.
            String status = (String) mDownloadListItem.get(position).get(
                    "Operation");

            if (status.equals("Continue")) {
                mHolder.mViewBtn.setText(R.string.Continue);
            } else if (status.equals("Wait")) {
                mHolder.mViewBtn.setText(R.string.Wait);
            } else if (status.equals("Install")) {
                mHolder.mViewBtn.setText(R.string.Install);
                mHolder.mViewBtn.setBackgroundResource(R.drawable.btn_slidingmenu);
            } else if (status.equals("Launch")) {
                mHolder.mViewBtn.setText(R.string.Launch);
                mHolder.mViewBtn.setBackgroundResource(R.drawable.btn_slidingmenu);
            } else if (status.equals("Pause")) {
                mHolder.mViewBtn.setText(R.string.Pause);
            } else if (status.equals("Download")) {
                mHolder.mViewBtn.setText(R.string.Download);
            } else if (status.equals("unInstall")) {
                mHolder.mViewBtn.setText(R.string.unInstall);
                mHolder.mViewBtn.setTextSize(13);
            } else if (status.equals("Delete")) {
                mHolder.mViewBtn.setText(R.string.Delete);
            } else {
                Log.i("mgrlog",
                        "ManagerViewPager Operation : "+status);
            }

            // Captured so that the click listener acts on this row. Recycled views get a fresh
            // listener on every getView call.
            final int pos = position;

            mHolder.mViewBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    changeLoadStatus(pos);
                }
            });

            // The footer added in initManagerViewpager is not selectable, so the positions
            // reaching these listeners are row indices into mDownloadListItem.
            downloadlist.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    String mId = (String) mDownloadListItem.get(position).get("GameId");
                        showDetailPage(mId);
                    
                }});

            downloadlist.setOnItemLongClickListener(new OnItemLongClickListener(){
                    
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view,
                            int position, long arg3) {
                        // Returning true consumes the long press, so the ordinary click that opens
                        // the detail page does not also fire.
                        cancelLoadDialog(position);
                        return true;
                    }
                });
            return convertView;
        }
    }

    /**
     * Adapter for the installed page. Every row's button starts uninstalling that row's package.
     */
    public class InstalledAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public InstalledAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return mInstalledListItem.size();
        }

        public Object getItem(int arg0) {
            return null;
        }

        public long getItemId(int arg0) {
            return 0;
        }

        public View getView(final int position, View convertView,
                ViewGroup parent) {

            if (convertView == null) {
                mHolder = new ViewHolder();
                convertView = mInflater.inflate(
                        R.layout.manager_installed_items, null);
                mHolder.mImg = (RoundedImageView) convertView
                        .findViewById(R.id.ItemImage);

                mHolder.mTitle = (TextView) convertView
                        .findViewById(R.id.GameInfo);

                mHolder.mProgress = (TextView) convertView
                        .findViewById(R.id.ProgressBar);

                mHolder.mSize = (TextView) convertView
                        .findViewById(R.id.GameSize);

                mHolder.mViewBtn = (Button) convertView
                        .findViewById(R.id.Operation);

                mHolder.mStatus = (ImageView) convertView
                        .findViewById(R.id.btn_status);

                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }

            convertView.setBackgroundResource(R.layout.listview_bg_style);

            mHolder.mImg.setImageBitmap((Bitmap) mInstalledListItem
                    .get(position).get("ItemImage"));
            mHolder.mTitle.setText((String) mInstalledListItem.get(position)
                    .get("GameName"));
            mHolder.mProgress.setText((String) mInstalledListItem.get(position)
                    .get("GameVersion"));

            String status = null;
            final int pos = position;

            status = (String) mInstalledListItem.get(position).get("Operation");
            // A row emptied by unInstall has no "Operation" entry and takes this branch.
            if (status == null || "".equals(status)) {
                convertView = null;
                return convertView;
            }

            if (status.equals("Continue")) {
                mHolder.mViewBtn.setText(R.string.Continue);
            } else if (status.equals("Wait")) {
                mHolder.mViewBtn.setText(R.string.Wait);
            } else if (status.equals("Install")) {
                mHolder.mViewBtn.setText(R.string.Install);
                mHolder.mViewBtn.setBackgroundResource(R.drawable.btn_slidingmenu);
            } else if (status.equals("Launch")) {
                mHolder.mViewBtn.setText(R.string.Launch);
                mHolder.mViewBtn.setBackgroundResource(R.drawable.btn_slidingmenu);
            } else if (status.equals("Pause")) {
                mHolder.mViewBtn.setText(R.string.Pause);
            } else if (status.equals("Download")) {
                mHolder.mViewBtn.setText(R.string.Download);
            } else if (status.equals("unInstall")) {
                mHolder.mViewBtn.setText(R.string.unInstall);
                mHolder.mViewBtn.setTextSize(13);
            } else if (status.equals("Delete")) {
                mHolder.mViewBtn.setText(R.string.Delete);
            } else {
                Log.i("mgrlog",
                        "ManagerViewPager Operation : "+status);
            }

            // pos is captured on each getView call, as in DownLoadAdapter.
            mHolder.mViewBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    unInstall(pos);
                }
            });

            return convertView;
        }
    }

    /**
     * Copies the last computed mDownloadPercent into every row whose "GameId" equals gnid. When
     * the value is "100%", the row's action also switches to "Install" and the row is marked
     * complete. gnid must not be null, since equals is called on it.
     */
    private void updateProgress(String gnid) {
        Iterator<HashMap<String, Object>> it = mDownloadListItem.iterator();

        while (it.hasNext()) {
            HashMap<String, Object> infoPairs = it.next();
            if (gnid.equals((String) infoPairs.get("GameId"))) {

                infoPairs.put("ProgressBar", mDownloadPercent);

                if ("100%".equals(mDownloadPercent)) {
                    infoPairs.put("Operation", "Install");
                    infoPairs.put("mComplete", "true");
                } else {
                    infoPairs.put("mComplete", "false");
                }
                mDownloadAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Rebuilds mListData from FileService with one entry per download row, in the same order. Each
     * entry holds the percent and the completion flag as the strings "true" or "false", which
     * DownLoadAdapter compares against "true".
     */
    private void updateListData() {
        mListData.clear();
        for(int i=0;i<mDownloadListItem.size();i++){
            String gameId = (String) mDownloadListItem.get(i).get("GameId");
            int progress = mFileService.getPercent(gameId);
            boolean isLoadComplete = mFileService.isComplete(gameId);
            
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("mPercent", progress + "");
            map.put("mComplete", isLoadComplete + "");
            
            mListData.add(map);
        }
    }

    /**
     * A game counts as launchable when FileService knows a launch package for it and
     * mPageInterface reports that package as present. When there is no package name, the result is
     * false.
     */
    public boolean canStartApp(String gnId) {
        String packageName = mFileService.getLaunchPackage(gnId);
        if (packageName == null)
            return false;
        return mPageInterface.isExit(packageName);
    }

    /**
     * Reloads FileService's download records on the calling thread, then rebuilds every row.
     * Unlike freshDownloadList, it leaves mListData alone, so callers follow it with
     * updateListData.
     */
    public void freshDownloadInfo() {
        mDownloadListItem.clear();
        mFileService.getAllDownLoadInfo();

        ManagerLoadInfo loadinfo;

        for (int i = 0; i < mFileService.mManagerLoadInfo.size(); i++) {

            loadinfo = mFileService.mManagerLoadInfo.get(i);
            HashMap<String, Object> mDataMap = new HashMap<String, Object>();

            // When no image is stored, the row shows a default drawable, and the download manager
            // is asked about the game id, provided there is one.
            if ((loadinfo.getmImg() == null)
                    || "".equals(loadinfo.getmImg())) {

                mDataMap.put(
                        "ItemImage",
                        BitMapUtils.intToBitmap(R.drawable.default3,
                                ManagerViewPagerActivity.this));

                if ((loadinfo.getmGameId() != null)
                        && !"".equals(loadinfo.getmGameId())) {
                    mDownloadMgr.getDownLoadInfo(loadinfo.getmGameId());
                }
            } else {
                mDataMap.put(
                        "ItemImage",
                        BitMapUtils.StringtoBitmap(loadinfo.getmImg()));
            }

            if ((loadinfo.getmGameName() == null)
                    || "".equals(loadinfo.getmGameName())) {
                mDataMap.put("GameInfo", "Unknown");
            } else {
                mDataMap.put("GameInfo", loadinfo.getmGameName());
            }

            if (loadinfo.getmGameSize() == null
                    || "".equals(loadinfo.getmGameSize())) {
                mDataMap.put("GameSize", "Unknown");
            } else {
                mDataMap.put("GameSize", loadinfo.getmGameSize());
            }

            // A complete download shows the Download_Complete text instead of a percentage. When
            // no progress is stored, the row gets no "ProgressBar" entry at all.
            if (loadinfo.getmProgress() != null) {
                boolean isLoadComplete = mFileService.isComplete(loadinfo
                        .getmGameId());
                if (isLoadComplete == true) {
                    mDataMap.put("ProgressBar",
                            getString(R.string.Download_Complete));
                } else {
                    mDataMap.put("ProgressBar", loadinfo.getmProgress());
                }
            }

            // Order of precedence: a pending delete wins over launchable, which wins over the
            // stored status label.
            if (mDeleteGnid.equals(loadinfo.getmGameId())) {
                mDataMap.put("Operation", "Delete");
            } else if (canStartApp(loadinfo.getmGameId())) {
                mDataMap.put("Operation", "Launch");
            } else {
                mDataMap.put("Operation",
                        displayGameStatus(loadinfo.getmStatus()));
            }

            // The key is added only when the id is non-null; readers that cast get("GameId") then
            // receive null.
            if (loadinfo.getmGameId() != null) {
                mDataMap.put("GameId", loadinfo.getmGameId());
            }

            if (loadinfo.getmDownloadLink() != null) {
                mDataMap.put("DownLink", loadinfo.getmDownloadLink());
            }

            mDownloadListItem.add(mDataMap);
        }

        // Whether the empty-state text shows depends on FileService's record count, which equals
        // the number of rows just built.
        if (mFileService.mManagerLoadInfo.size() > 0) {
            mTvNODownload.setVisibility(View.GONE);
        } else {
            mTvNODownload.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the rows the same way as freshDownloadInfo, but from data a loader thread has already
     * put in FileService. It fills mListData in step, so both lists hold one entry per record in
     * the same order.
     */
    public void freshDownloadList() {
        mDownloadListItem.clear();
        mListData.clear();
        ManagerLoadInfo loadinfo;
        HashMap<String, Object> map;
        for (int i = 0; i < mFileService.mManagerLoadInfo.size(); i++) {

            loadinfo = mFileService.mManagerLoadInfo.get(i);

            HashMap<String, Object> mDataMap = new HashMap<String, Object>();
            map = new HashMap<String, Object>();

            if ((loadinfo.getmImg() == null)
                    || "".equals(loadinfo.getmImg())) {

                mDataMap.put(
                        "ItemImage",
                        BitMapUtils.intToBitmap(R.drawable.default3,
                                ManagerViewPagerActivity.this));

                if ((loadinfo.getmGameId() != null)
                        && !"".equals(loadinfo.getmGameId())) {
                    mDownloadMgr.getDownLoadInfo(loadinfo.getmGameId());
                }
            } else {
                mDataMap.put(
                        "ItemImage",
                        BitMapUtils.StringtoBitmap(loadinfo.getmImg()));
            }

            if ((loadinfo.getmGameName() == null)
                    || "".equals(loadinfo.getmGameName())) {
                mDataMap.put("GameInfo", "Unknown");
            } else {
                mDataMap.put("GameInfo", loadinfo.getmGameName());
            }

            if (loadinfo.getmGameSize() == null
                    || "".equals(loadinfo.getmGameSize())) {
                mDataMap.put("GameSize", "Unknown");
            } else {
                mDataMap.put("GameSize", loadinfo.getmGameSize());
            }

            if (loadinfo.getmProgress() != null) {
                boolean isLoadComplete = mFileService.isComplete(loadinfo
                        .getmGameId());
                map.put("mPercent", loadinfo.getmProgress());
                map.put("mComplete", isLoadComplete + "");
                if (isLoadComplete == true) {
                    // A complete row marked for deletion shows package_deleted rather than the
                    // completion text, matching what changeLoadStatus put in the row before the
                    // reload.
                    if (mDeleteGnid.equals(loadinfo.getmGameId())) {
                        mDataMap.put("ProgressBar",
                                getString(R.string.package_deleted));
                    } else {
                        mDataMap.put("ProgressBar",
                                getString(R.string.Download_Complete));
                    }
                } else {
                    mDataMap.put("ProgressBar", loadinfo.getmProgress());
                }
            } else {
                // Rows without stored progress count as incomplete, because DownLoadAdapter treats
                // only the exact string "true" as complete.
                map.put("mPercent", "0%");
                map.put("mComplete", "fasle");
            }
            if (mDeleteGnid.equals(loadinfo.getmGameId())) {
                mDataMap.put("Operation", "Delete");
            } else if (canStartApp(loadinfo.getmGameId())) {
                mDataMap.put("Operation", "Launch");
            } else {
                mDataMap.put("Operation",
                        displayGameStatus(loadinfo.getmStatus()));
            }

            if (loadinfo.getmGameId() != null) {
                mDataMap.put("GameId", loadinfo.getmGameId());
            }

            if (loadinfo.getmDownloadLink() != null) {
                mDataMap.put("DownLink", loadinfo.getmDownloadLink());
            }
            mDownloadListItem.add(mDataMap);
            mListData.add(map);
        }

        if (mFileService.mManagerLoadInfo.size() > 0) {
            mTvNODownload.setVisibility(View.GONE);
        } else {
            mTvNODownload.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Derives the file name from the download link: the part after the last "/" up to and
     * including ".apk", so a link ending in "/dir/game.apk" gives "game.apk". When there is no
     * link, the result is "default.apk".
     */
    public String getPackageNameById(String gnid) {
        String downloadpath = mFileService.getDownloadLink(gnid);
        String subName = "default.apk";
        if (downloadpath != null) {
            subName = downloadpath.substring(
                    downloadpath.lastIndexOf("/") + 1,
                    downloadpath.indexOf(".apk") + 4);
        }
        return subName;
    }

    /**
     * Handles download broadcasts, told apart by their action strings, while the activity is
     * resumed. Nothing happens while the download list is empty.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mDownloadListItem.isEmpty()) {
                return;
            }
            String action = intent.getAction();
            // A progress update: size over total gives the fraction done, which is then stretched
            // for display. A total of zero leaves the fraction at 0.
            if (action.equals("1")) {
                int size = intent.getExtras().getInt("size");
                
                String gnid = intent.getExtras().getString("gnid");
                int total = intent.getExtras().getInt("total");
                
                float num = 0;
                
                if(total > 0){
                    num = (float) size / total;
                }
                
                mResult = (int) (num * 100);

                // Below 45, the value is doubled; from 45 to 90 it shows as 90; above 90 it shows
                // as is. For example, size 1 of 4 shows "50%", 1 of 2 shows "90%", 15 of 16 shows
                // "93%", and 4 of 4 shows "100%". Only a size above total can go past 100, and
                // that is shown as "100%".
                if (mResult < 45) {
                    mResult = mResult * 2;
                } else if (mResult >= 45 && mResult <= 90) {
                    mResult = 90;
                }

                mDownloadPercent = mResult + "%";

                if (mResult > 100) {
                    mDownloadPercent = "100%";
                }
                updateProgress(gnid);
                Log.i("load", mDownloadPercent + " : mGn_id = " + mDownloadMgr.mWGnId);
                // Completion is also reached when size and total are both 0. The status change
                // uses mDownloadMgr.mWGnId, the id the download manager holds, while the row
                // update above used the broadcast's gnid.
                if (size == total ) {
                     String mWGnId = mDownloadMgr.mWGnId;    
                     Toast.makeText(getApplicationContext(),R.string.success,
                             Toast.LENGTH_LONG).show();   
                     mFileService.changeStatusByGnid(mDownloadMgr.mWGnId,Status.COMPLETE);
                }
            } else if (action.equals("-1")) {
                // This action and "3" both mark the download manager's current id as paused and
                // call startNext. "3" also shows the no_enough_space message.
                mFileService.changeStatusByGnid(mDownloadMgr.mWGnId,Status.PAUSE);
                mDownloadMgr.startNext();
            } else if (action.equals("2")) {
                if (mDownloadMgr.mIsShowToast) {
                    Toast.makeText(getApplicationContext(),R.string.aleradySave,
                            Toast.LENGTH_LONG).show();
                }
            } else if (action.equals("3")) {
                mFileService.changeStatusByGnid(mDownloadMgr.mWGnId,Status.PAUSE);
                mDownloadMgr.startNext();
                Toast.makeText(getApplicationContext(),R.string.no_enough_space,
                        Toast.LENGTH_LONG).show();
            } else if (action.equals("4")) {
                Toast.makeText(getApplicationContext(),R.string.loadtip,
                        Toast.LENGTH_LONG).show();

            } else if (action.equals("9")) {
                // Only sets the flag on the download manager; nothing on screen is refreshed.
                mDownloadMgr.mIsThreadCanStart = true;
            }else if(action.equals("11")){
                // The "tip" extra is a string resource id, passed to the resource-id overload of
                // makeText.
                int tip = intent.getExtras().getInt("tip");
                Toast.makeText(getApplicationContext(), tip,
                        Toast.LENGTH_LONG).show();
            }else if (action.equals("12")
                    || action.equals("14")) {

                // A full rebuild: reload the records, rebuild the rows, then rebuild the parallel
                // completion list. This order leaves both lists the same length.
                freshDownloadInfo();
                updateListData();
                mDownloadAdapter.notifyDataSetChanged();

            } else if (action.equals("10")) {
                int  status = intent.getExtras().getInt("status");
                // Any other status in this broadcast is ignored.
                if(status==Status.COMPLETE){
                    freshDownloadInfo();
                    updateListData();
                    mDownloadAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    protected void onResume() {
        // mReceiver is registered on every resume and removed in onPause, so download broadcasts
        // update the page only while it is in front. Both pages are also reloaded from stored data
        // here, which picks up changes made while the activity was paused.
        IntentFilter filter = new IntentFilter();
        filter.addAction("1");
        filter.addAction("-1");
        filter.addAction("9");
        filter.addAction("4");
        filter.addAction("3");
        filter.addAction("10");
        filter.addAction("2");
        filter.addAction("11");
        filter.addAction("12");
        filter.addAction("14");
        // Only senders that hold this permission can deliver broadcasts to mReceiver.
        registerReceiver(mReceiver, filter, Manifest.permission.PAYMENT_BROADCAST_PERMISSION, null);

        // Two independent loader threads, one per page, each finishing with its own Handler
        // message.
        new Thread() {
            public void run() {
                getAllInstalledInfo();
                
                Message msg = new Message();
                msg.what = FRESH_INSTALLLIST;
                mFreshDownloadList.sendMessage(msg);
            };
        }.start();

        new Thread() {
            public void run() {
                mFileService.getAllDownLoadInfo();
                
                Message msg = new Message();
                msg.what = FRESH_DOWNLOADLIST;
                mFreshDownloadList.sendMessage(msg);
            };
        }.start();
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume. Unregistering a receiver that is not registered
        // throws, so the two calls must stay balanced.
        unregisterReceiver(mReceiver);
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the two registrations in onCreate.
        unregisterReceiver(mInstallReceiver);
        super.onDestroy();
    }

    /**
     * Keeps both pages in step with package installs and removals for the activity's whole life.
     * On either event it updates the local game records through Utils, and deletes the downloaded
     * file whose path was saved under that package name in the "install" preferences. It then
     * rebuilds both pages.
     */
    public class InstallBroadcaseReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
                Utils.addInstallGame(context, intent);
                String packageName = intent.getDataString();
                // getDataString returns "package:" followed by the package name; cutting off that
                // 8-character prefix leaves the name used as the preferences key.
                String subPackage = packageName.substring(8);
                mSharePreference = getSharedPreferences("install",
                        Context.MODE_PRIVATE);
                String installpath = mSharePreference
                        .getString(subPackage, null);
                // A file is deleted only when a non-empty path is stored for the package.
                if (installpath != null && !"".equals(installpath)) {
                    mFileService.deletePackage(installpath);
                }

            } else if (intent.getAction().equals(
                    "android.intent.action.PACKAGE_REMOVED")) {
                Utils.deleteInstallGame(context, intent);

                String packageName = intent.getDataString();
                String subPackage = packageName.substring(8);
                mSharePreference = getSharedPreferences("install",
                        Context.MODE_PRIVATE);
                String installpath = mSharePreference
                        .getString(subPackage, null);
                if (installpath != null && !"".equals(installpath)) {
                    mFileService.deletePackage(installpath);
                }
            }
            // These rebuilds run on the main thread inside onReceive, including the provider query
            // and the FileService reload.
            updateListData();
            freshDownloadInfo();
            mDownloadAdapter.notifyDataSetChanged();

            freshInstalledInfo();
            mInstalledAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Holds the pager and its page views, and keeps the tab buttons, cursor state and visible page
     * in step. Tab clicks and swipes both go through changeViewpagerContent.
     */
    public class ManagerViewpager {
        List<View> mListViews;
        ViewPager mPager;

        /**
         * Same values as the activity's constants, which these hide inside this class.
         */
        static final int PAGE_INDEX_INSTALLED = 0;
        static final int PAGE_INDEX_DOWNLOAD = 1;

        /**
         * Updates the cursor state, shows page item, and restyles the two tab buttons so that the
         * selected one is highlighted. Indices other than 0 and 1 leave the buttons unchanged.
         */
        private void changeViewpagerContent(int item){
            changeImageCursor(item);
            mPager.setCurrentItem(item);
            // 选项卡字体切换
            if (PAGE_INDEX_INSTALLED == item) {
                mTextInstalled.setTextColor(Color.WHITE);
                mTextDownload.setTextColor(Color.parseColor("#14b9d5"));
                
                mTextInstalled.setBackgroundResource(R.drawable.installd_bg_pressed);
                mTextDownload.setBackgroundResource(R.drawable.download_bg);
            } else if (PAGE_INDEX_DOWNLOAD == item) {
                mTextInstalled.setTextColor(Color.parseColor("#14b9d5"));
                mTextDownload.setTextColor(Color.WHITE);
                
                mTextInstalled.setBackgroundResource(R.drawable.installd_bg);
                mTextDownload.setBackgroundResource(R.drawable.download_bg_pressed);
            }
        }
        
        /**
         * A click listener that switches to the page index fixed at construction.
         */
        public class MyOnClickListener implements View.OnClickListener {
            private int mIndex = 0;
            public MyOnClickListener(int index) {
                mIndex = index;
            }
            @Override
            public void onClick(View v) {
                changeViewpagerContent(mIndex);
            }
        }

        /**
         * Serves the two prebuilt page views; the pager adds and removes the same view objects as
         * it needs them.
         */
        public class ManagerPagerAdapter extends PagerAdapter {
            public List<View> mListViews;

            public ManagerPagerAdapter(List<View> mListViews) {
                this.mListViews = mListViews;
            }

            @Override
            public void destroyItem(View arg0, int arg1, Object arg2) {
                ((ViewPager) arg0).removeView(mListViews.get(arg1));
            }

            @Override
            public void finishUpdate(View arg0) {}

            @Override
            public int getCount() {
                return mListViews.size();
            }

            /**
             * The page view itself serves as the key object, which isViewFromObject checks by
             * identity.
             */
            @Override
            public Object instantiateItem(View arg0, int arg1) {
                ((ViewPager) arg0).addView(mListViews.get(arg1), 0);
                return mListViews.get(arg1);
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == (arg1);
            }

            @Override
            public void restoreState(Parcelable arg0, ClassLoader arg1) {}

            /**
             * No pager state is saved; the rows are rebuilt from stored data in onResume.
             */
            @Override
            public Parcelable saveState() {
                return null;
            }

            @Override
            public void startUpdate(View arg0) {}
        }

        public class ManagerViewpagerChangeListener
                implements
                    OnPageChangeListener {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            /**
             * Swipes arrive here, so the tab styling follows the page the user swiped to, just as
             * it does for tab clicks.
             */
            @Override
            public void onPageSelected(int arg0) {
                changeViewpagerContent(arg0);
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        }
    }

}
