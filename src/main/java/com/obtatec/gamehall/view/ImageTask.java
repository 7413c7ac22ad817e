/*
 * Loads a bitmap for an ImageView off the main thread, then sizes the view and shows the image.
 * doInBackground reads the view's tag. A tag URLUtil.isHttpUrl accepts is downloaded and
 * re-encoded as JPEG until it fits about 50 KB, and the decoded width and height are kept in
 * layoutwidth and layoutheight. Any other tag is decoded as a file path. onPostExecute runs on the
 * main thread after that, reads those fields and mGView, swaps in fixed pixel sizes picked by
 * screen height and image orientation, and casts the context to DetailAssessActivity.
 */
package com.obtatec.gamehall.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obtatec.gamehall.activities.DetailAssessActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageTask extends AsyncTask<ImageView, Void, Bitmap> {

	private Context mContext;
	/**
	 * Set in doInBackground for onPostExecute to fill; cleared once the bitmap is shown.
	 */
	private ImageView mGView;
	DetailAssessActivity mIndexActivity;
	/**
	 * Hold the downloaded image's size; they stay 0 on the file path, which sends onPostExecute to
	 * the landscape table.
	 */
	int layoutheight = 0;
	int layoutwidth = 0;

	public ImageTask(Context context) {
		mContext = context;
	}

	// 耗时的操作
	@Override
	protected Bitmap doInBackground(ImageView... params) {
		Bitmap bm = null;
		Bitmap bitmap2= null;
		ImageView mView = params[0];
		HttpURLConnection mConn = null;

		try {
			// 判断tag是否存在
			if (mView.getTag() != null) {
				if (URLUtil.isHttpUrl(mView.getTag().toString())) {
					URL mUrl = new URL(mView.getTag().toString());
					mConn = (HttpURLConnection) mUrl
							.openConnection();
					mConn.setDoInput(true);
					mConn.connect();
					InputStream is = mConn.getInputStream(); // 获得图片的数据流
                    BitmapFactory.Options options = new BitmapFactory.Options(); 
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = 2;
                    //从网络上获取原图
                    Bitmap oldBitmap = BitmapFactory.decodeStream(is);
	        		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        		// Starts from a quality-100 encoding; the loop re-encodes the original at
	        		// qualities 100, 100, 95 and so on down to 10. It stops at the first result
	        		// that passes or after quality 10. length / 1024 is integer division, so
	        		// anything up to 52,223 bytes (50 × 1024 + 1023) already passes.
	        		oldBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
	        		int options1 = 100;
	        		//判断如果图片大于50k,进行压缩
	        		while ( baos.toByteArray().length / 1024>50 && options1>5) {  
	        			baos.reset();//重置baos即让下一次的写入覆盖之前的内容
	        			oldBitmap.compress(Bitmap.CompressFormat.JPEG, options1, baos);//如果不满足要求，则以options1的质量压缩
	        			options1 -= 5;//每次都减少5
	        		}
	        		// Decoding the compressed bytes means the shown bitmap carries the JPEG loss,
	        		// not the original download.
	        		ByteArrayInputStream compressedStream = new ByteArrayInputStream(baos.toByteArray());
	        		bitmap2 = BitmapFactory.decodeStream(compressedStream, null, null);
	        		layoutheight = bitmap2.getHeight();
	        		layoutwidth = bitmap2.getWidth();
					is.close();
					bm = bitmap2;
				} else {
					// decodeFile returns null for a path it cannot read, and the view is then left
					// as it was.
					bm = BitmapFactory.decodeFile(mView.getTag().toString());
				}
			}
			
			mGView = mView;
		} catch (Exception e) {
			// Any failure leaves bm null, so onPostExecute does not touch the view.
			e.printStackTrace();
		} finally {
			// Releases the connection, and with it a stream left open by an exception.
			if (mConn != null) {
				mConn.disconnect();
			}
		}
		return bm;
	}

	// 耗时操作完成后执行 相当于主线程中的 Handler
	@Override
	protected void onPostExecute(Bitmap result) {
		// The cast and the display query run before the null check, so they happen even when
		// nothing was loaded.
		mIndexActivity = (DetailAssessActivity)mContext;
		DisplayMetrics dm = new DisplayMetrics(); 
		mIndexActivity.getWindowManager().getDefaultDisplay().getMetrics(dm); 
		int nowHeigth = dm.heightPixels;
		// Taller-than-wide images use the portrait sizes; equal or zero sizes fall to the else
		// branch. Screen heights of 501 to 699, below 400 or above 1920 take the last default.
		// Example: a 300×500 download on a 1280-pixel-high screen becomes 250 wide by 400 high.
		if(layoutheight > layoutwidth){
			if(nowHeigth >= 700 && nowHeigth <=900){
				layoutheight = 250;                                              
				layoutwidth = 150;
			}else if(nowHeigth >= 400 && nowHeigth <=500) {
				layoutheight = 180;
				layoutwidth = 100;
			}else if(nowHeigth > 900 && nowHeigth <=1300) {                          
				layoutheight = 400;
				layoutwidth = 250;
			}else if(nowHeigth > 1300 && nowHeigth <=1920) {
				layoutheight = 600;
				layoutwidth = 350;
			}else{
				layoutheight = 250;
				layoutwidth = 150;
			}
		}else{
			if(nowHeigth >= 700 && nowHeigth <=900){
				layoutheight = 250;
				layoutwidth = 450;
			}else if(nowHeigth >= 400 && nowHeigth <=500) {
				layoutheight = 180;
				layoutwidth = 380;
			}else if(nowHeigth > 900 && nowHeigth <=1300) {
				layoutheight = 400;
				layoutwidth = 600;
			}else if(nowHeigth > 1300 && nowHeigth <=1920) {
				layoutheight = 600;
				layoutwidth = 800;
			}else{
				layoutheight = 250;
				layoutwidth = 350;
			}
		}
		if (result != null) {
			// LayoutParams takes raw pixels, so these sizes and the 10-pixel left margin do not
			// scale with density.
			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(layoutwidth, layoutheight);
			layout.setMargins(10, 0, 0, 0);
			mGView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			mGView.setLayoutParams(layout);
			mGView.setImageBitmap(result);
			mGView = null;
		}
	}
}
