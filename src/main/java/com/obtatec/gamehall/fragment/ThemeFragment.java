package com.obtatec.gamehall.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.obtatec.gamehall.R;
import com.obtatec.gamehall.activities.MainActivity;
import com.obtatec.gamehall.activities.ThemeGameListActivity;
import com.obtatec.gamehall.common.entity.GamePicInfoEntity;
import com.obtatec.gamehall.common.utils.BitMapUtils;
import com.obtatec.gamehall.common.utils.GNDialogHelper;
import com.obtatec.gamehall.common.utils.GNReadPropertyFile;
import com.obtatec.gamehall.common.utils.Utils;
import com.obtatec.gamehall.logic.ThemeGameManager;
import com.obtatec.gamehall.logic.statistic.ModuleClickStatistic;
import com.obtatec.gamehall.logic.statistic.StatisticFactory;
import com.obtatec.gamehall.logic.statistic.StatisticInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ThemeFragment extends Fragment {
    /**
     * The fragment's root view, built in code instead of from a layout; show() replaces its
     * content.
     */
    public ScrollView view = null;
    private ThemeGameManager mThemeGameManager;
    private ProgressDialog mProgressDialog = null;
    Object mLock = new Object();
    private boolean isLoading = false;
    private Context mContext;
    /** 上下文对象 */
    public MainActivity mMainActivity;
    /** 统计 */
    private StatisticInterface mClickStatistic = null;

    public ThemeFragment() {
    }

    /**
     * The context must be a MainActivity, or the cast throws a ClassCastException.
     */
    public ThemeFragment(Context context) {
        this.mContext = context;
        this.mMainActivity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = inflater.getContext();
        mThemeGameManager = ThemeGameManager.getInstance(mContext);
        /* 点击统计统计 */
        mClickStatistic = StatisticFactory.getInstance(mContext, ModuleClickStatistic.sName);
        // A new ScrollView is built on each onCreateView, so show() always draws into the view
        // currently returned.
        this.view = new ScrollView(mContext);
        view.setPadding(10, 10, 10, 0);
        view.setBackgroundResource(R.color.background);
        view.setVerticalScrollBarEnabled(false);
        // 如果当前主题为空，则重新获取网络数据
        if (mThemeGameManager.mThemePicList.size() == 0 && !isLoading) {
            isLoading = true;
            new Thread(mRunnable).start();
        } else {
            // When a fetch is still running nothing is drawn here; the handler calls show() once
            // message 0 arrives.
            if (!isLoading) {
                show();
            }
        }
        return view;
    }

    /**
     * 显示加载框
     */
    public void displayGames() {
        // Shows the dialog only while the shared list is empty; cancelling it only closes the
        // dialog.
        if (this.mThemeGameManager != null && this.mThemeGameManager.mThemePicList.size() == 0) {
            this.mProgressDialog = ProgressDialog.show(mContext, null, getString(R.string.Loading), true, false);
            this.mProgressDialog.setCancelable(true);
            this.mProgressDialog.setCanceledOnTouchOutside(false);
            this.mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                }
            });
        }
    }

    /**
     * 用于显示网络请求的结果
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Messages reaching an interrupted thread are dropped, including the super call.
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                case 0:
                    isLoading = false;
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    show();// 显示主题界面
                    break;
                // Message 1, posted by the runnable on an exception or an empty result, clears
                // isLoading and the dialog without drawing, so the next view asks again.
                case 1:
                    isLoading = false;
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    break;

                }
                super.handleMessage(msg);
            }
        }

    };

    public void show() {
        // A ScrollView holds only one direct child, so old content must be removed before the new
        // layout is added.
        view.removeAllViewsInLayout();
        view.removeAllViews();

        LinearLayout layout = new LinearLayout(mContext);
        // Rows needed for two images each, rounded up: 5 pictures give (5 + 1) / 2 = 3 rows, the
        // last with one image.
        int layoutnum = (mThemeGameManager.mThemePicList.size() + 1) / 2;
        LinearLayout[] linelayout = new LinearLayout[layoutnum];
        layout.setOrientation(LinearLayout.VERTICAL);
        final ImageView[] mImage = new ImageView[mThemeGameManager.mThemePicList.size()];

        DisplayMetrics dm = new DisplayMetrics();
        // Without an attached activity the metrics keep their default width of 0.
        if (getActivity() != null) {
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        }
        int width = dm.widthPixels;

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 0);
        // Each image is a square of (width - 25) / 2 pixels: a 720 pixel wide screen gives 347 by
        // 347.
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams((width - 25) / 2, (width - 25) / 2);
        lp1.setMargins(0, 0, 5, 0);

        for (int i = 0; i < mThemeGameManager.mThemePicList.size(); i++) {
            mImage[i] = new ImageView(mContext);

            final GamePicInfoEntity themePic = mThemeGameManager.mThemePicList.get(i);
            final int mSubjectID = themePic.mSubjectId;
            final int mFinalIndex = i;
            // Entries without a bitmap are loaded in the background; the callback puts the bitmap
            // on this same ImageView.
            if ("".equals(mThemeGameManager.mThemePicList.get(i).getmIcon())
                    || null == mThemeGameManager.mThemePicList.get(i).getmIcon()) {
                // A new loader per image, since a loader keeps the entity in a field that its
                // thread reads later.
                AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader();
                asyncBitmapLoader.loadBitmap(mImage[i], mThemeGameManager.mThemePicList.get(i),
                        new ImageCallBack() {
                            @Override
                            public void imageLoad(ImageView imageView, Bitmap bitmap) {
                                imageView.setImageBitmap(bitmap);
                            }
                        });
            } else {
                mImage[i].setImageBitmap(mThemeGameManager.mThemePicList.get(i).getmIcon());
            }
            mImage[i].setLayoutParams(lp1);
            mImage[i].setPadding(5, 5, 5, 5);
            mImage[i].setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A subject id of 0 leads to the same network dialog as having no connection,
                    // and no list opens.
                    if (!Utils.checkNetworkState(mContext) || mSubjectID == 0) {
                        GNDialogHelper.showSetNetDialog(mContext);
                        return;
                    } else {
                        // 游戏绑定游戏大厅中被点击专题 统计 参数、
                        mClickStatistic.statistic(
                                "",
                                /** 内容：所点击专题名称 */
                                themePic.getmTitle(),
                                /** 列表：默认标记 default */
                                "default",
                                /** 位置：无位置为空串 */
                                "", "");

                        Intent intent = new Intent(mContext, ThemeGameListActivity.class);
                        Bundle bundle = new Bundle();
                        // The list activity receives the subject id as a string under "mId" and
                        // the position in the shared list under "EntiId".
                        String id = Integer.toString(mSubjectID);
                        bundle.putString("mId", id);
                        bundle.putInt("EntiId", mFinalIndex);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            });
        }
        // Row j takes images 2j and 2j + 1, so the order of the shared list is kept left to right
        // and top to bottom.
        for (int j = 0; j < layoutnum; j++) {
            linelayout[j] = new LinearLayout(mContext);
            mImage[j * 2].setScaleType(ImageView.ScaleType.CENTER_CROP);
            linelayout[j].addView(mImage[j * 2]);
            // Skips the second slot when the picture count is odd.
            if (j * 2 + 1 < mThemeGameManager.mThemePicList.size()) {
                mImage[j * 2 + 1].setScaleType(ImageView.ScaleType.CENTER_CROP);
                linelayout[j].addView(mImage[j * 2 + 1]);
            }
            linelayout[j].setLayoutParams(lp);
            layout.addView(linelayout[j]);
        }
        view.addView(layout);
    }

    /**
     * Recycles each icon in the manager's shared list and clears it, so a later show() reloads
     * these pictures through AsyncBitmapLoader.
     */
    public void onDestroy() {
        if (mThemeGameManager.mThemePicList.size() != 0) {
            for (int i = 0; i < mThemeGameManager.mThemePicList.size(); i++) {
                if (mThemeGameManager.mThemePicList.get(i).getmIcon() != null
                        && mThemeGameManager.mThemePicList.get(i).getmIcon().isRecycled() == false) {
                    mThemeGameManager.mThemePicList.get(i).getmIcon().recycle();
                    mThemeGameManager.mThemePicList.get(i).setmIcon(null);
                    System.gc();
                }
            }
        }
        super.onDestroy();
    }

    /**
     * 网络线程，获取网络数据
     */
    Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                // The same lock guards every image loader thread, so init() never runs while a
                // picture is being loaded.
                synchronized (mLock) {
                    // init() fills the manager's list; an empty result posts message 1, so show()
                    // is not called.
                    mThemeGameManager.init();
                    if (mThemeGameManager.mThemePicList.size() != 0) {
                        Message msg = new Message();
                        msg.what = 0;
                        mHandler.sendMessage(msg);
                    } else {
                        mHandler.sendEmptyMessage(1);
                    }
                }
            } catch (Exception localException) {
                // Any failure in init() posts message 1, which clears the loading state without
                // drawing.
                localException.printStackTrace();
                Message msg = new Message();
                msg.what = 1;
                mHandler.sendMessage(msg);
            }
        }
    };

    /**
     * 异步加载图片
     */
    public class AsyncBitmapLoader {
        /**
         * Set by loadBitmap and read by its thread, so each loader serves only one picture.
         */
        private GamePicInfoEntity mGameInfo = null;

        /**
         * 缓存图片到相应的目录
         */
        private void saveImageToLocal(final String picLink, Bitmap bm) {
            // A missing bitmap writes nothing, so no empty cache file is made.
            if (null == bm) {
                return;
            }
            File bitmapFile = new File(getLocalImageFilePath(picLink));
            // Failing to create the file is only logged; the FileOutputStream below opens the same
            // path again.
            if (!bitmapFile.exists()) {
                try {
                    bitmapFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Starts at quality 100 and lowers it by 10 while the output is over 50 KB, stopping
            // at 10: 100, 90 and so on down to 10 is at most nine more passes.
            int options = 100;
            bm.compress(Bitmap.CompressFormat.PNG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
            // 循环判断如果压缩后图片是否大于50kb,大于继续压缩
            while (baos.toByteArray().length / 1024 > 50 && options > 10) {
                // 重置baos即清空baos
                baos.reset();
                options -= 10;// 每次都减少10
                bm.compress(Bitmap.CompressFormat.PNG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
            }
            // The bytes of the last pass are written in one go, and the stream is closed in
            // finally even after a failed write.
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(bitmapFile);
                fos.write(baos.toByteArray());
                fos.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fos != null)
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        }

        /**
         * 从本地获取图片
         * 
         * @param picLink
         *            图片的link
         * @return 对应的图片
         */
        private Bitmap getImageFromLocal(final String picLink) {
            // Returns null when the file is missing, when decoding throws, or when BitmapFactory
            // cannot decode the file.
            Bitmap bitmap = null;
            String filePath = getLocalImageFilePath(picLink);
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
         * 判断图片文件是否存在
         * 
         * @param filePath
         *            文件路径
         */
        private Boolean isImageFileExit(final String filePath) {
            File dir = new File(filePath);
            if (!dir.exists()) {
                return false;
            }
            return true;
        }

        /**
         * 获取本地图片缓存的路径
         * 
         * @param picLink
         *            图片的图片连接，当作文件名称
         * @return 文件的路径
         */
        private String getLocalImageFilePath(String picLink) {
            // Both directories are made if missing, but the cached file always goes under
            // imageCachePath.
            String rootPath = Environment.getExternalStorageDirectory().getPath() + "/"
                    + GNReadPropertyFile.getPropertyDecodeValue("download.game.folder") + "/";
            String imageCachePath = Environment.getExternalStorageDirectory().getPath() + "/GameZone/.imageCache/";

            File dir = new File(rootPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File imageCacheDir = new File(imageCachePath);
            if (!imageCacheDir.exists()) {
                imageCacheDir.mkdirs();
            }
            // Example: "." plus the encoded link "a%2F1" becomes ".a%2F1_theme.png".
            String filePath = imageCachePath + picLink + "_theme.png";
            return filePath;
        }

        /**
         * The handler is created on the calling thread, which is the UI thread when called from
         * show(), so imageLoad runs there.
         */
        public void loadBitmap(final ImageView imageView, GamePicInfoEntity gameInfo,
                final ImageCallBack imageCallBack) {
            mGameInfo = gameInfo;
            final String imagePath = ".";
            final Handler handler = new Handler() {
                public void handleMessage(Message msg) {
                    imageCallBack.imageLoad(imageView, (Bitmap) msg.obj);
                }
            };
            new Thread() {
                public void run() {
                    synchronized (mLock) {
                        StringBuffer buffer = new StringBuffer();
                        buffer.append(imagePath);
                        // The whole link, encoded as one file name, names the file, so each link
                        // has its own cache file.
                        buffer.append(Uri.encode(mGameInfo.getmLink()));
                        String path = buffer.toString();
                        // A cache hit skips the download and the save.
                        Bitmap bm = getImageFromLocal(path);
                        if (null == bm) {
                            bm = BitMapUtils.returnFeaturedBitMap(mGameInfo.getmLink(), 2);
                            // Saves only when Utils.isAvaiableSpace(1) passes and the download
                            // gave a bitmap.
                            if (Utils.isAvaiableSpace(1) && null != bm) {
                                saveImageToLocal(path, bm);
                            }
                        }

                        // The bitmap, null included, is stored in the entity, so the next show()
                        // sets it directly instead of loading again.
                        mGameInfo.setmIcon(bm);
                        // The bitmap may be null, in which case the callback sets a null image.
                        Message msg = handler.obtainMessage(0, bm);
                        handler.sendMessage(msg);
                    }
                };
            }.start();
        }
    }

    /**
     * Interface callback
     *
     */
    public interface ImageCallBack {
        /**
         * Called through the loader's handler with the target view and the loaded bitmap, which
         * may be null.
         */
        public void imageLoad(ImageView imageView, Bitmap bitmap);
    }
}
