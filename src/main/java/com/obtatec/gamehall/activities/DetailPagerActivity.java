/*
 * Builds one page and one gray dot per URL up front, starts a background fetch for every page at
 * once, and gives the prebuilt pages to a ViewPager adapter. The first position and every later
 * page change both go through moveDot, which shifts the single cur_dot overlay by a whole number
 * of dot steps. Fetched bitmaps reach the UI thread through mHandler and replace the loading
 * placeholder on the page they were started for.
 */
package com.obtatec.gamehall.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obtatec.gamehall.R;
import com.obtatec.gamehall.common.utils.BitMapUtils;

/**
 * Full-screen pager over a game's original-size screenshots (extra "url", a String[]), opened at
 * the picture that was tapped (extra "imageid"). A row of dots shows the position: cur_dot is moved
 * over the dot of the current page.
 */
public class DetailPagerActivity extends Activity {
	private static final int DOT_SIZE_DP = 8;
	private static final int DOT_MARGIN_DP = 4;
	private ViewPager mPager;
	private LinearLayout mDotContain;
	private ImageView mCurDot;
	private String[] mUrls;
	private ImageView[] mPages;
	/**
	 * Pixel distance between the left edges of neighbouring dots; with density 2.0 it is 16 + 2 *
	 * 8 = 32, so page 3's dot starts 96 px from the left of the row.
	 */
	private int mDotStep;
	private Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.detail_pager);

		mPager = (ViewPager) findViewById(R.id.contentPager);
		mDotContain = (LinearLayout) findViewById(R.id.dot_contain);
		mCurDot = (ImageView) findViewById(R.id.cur_dot);

		mUrls = getIntent().getStringArrayExtra("url");
		if (mUrls == null) {
			mUrls = new String[0];
		}
		int start = getIntent().getIntExtra("imageid", 0);
		// A missing or out-of-range extra falls back to the first page; with no URLs the pager has
		// no pages and the dot stays at 0.
		if (start < 0 || start >= mUrls.length) {
			start = 0;
		}

		// Each dot takes its own width plus a margin on both sides, so page n's dot starts n steps
		// from the left of the row.
		float density = getResources().getDisplayMetrics().density;
		int size = (int) (DOT_SIZE_DP * density);
		int margin = (int) (DOT_MARGIN_DP * density);
		mDotStep = size + 2 * margin;
		// Pages are made once and kept for the life of the screen, so the adapter only attaches
		// them in instantiateItem and detaches them in destroyItem.
		mPages = new ImageView[mUrls.length];
		for (int i = 0; i < mUrls.length; i++) {
			ImageView dot = new ImageView(this);
			dot.setImageResource(R.drawable.gray_point);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.setMargins(margin, 0, margin, 0);
			mDotContain.addView(dot, params);

			ImageView page = new ImageView(this);
			page.setScaleType(ImageView.ScaleType.FIT_CENTER);
			page.setImageResource(R.drawable.detail_loading);
			page.setTag(mUrls[i]);
			mPages[i] = page;
			loadImage(page, mUrls[i]);
		}

		mPager.setAdapter(new ImagePagerAdapter());
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				moveDot(position);
			}
		});
		// With start 0 the current item does not change, so the listener would not be told;
		// calling moveDot directly places the dot in every case.
		mPager.setCurrentItem(start, false);
		moveDot(start);
	}

	private void moveDot(int position) {
		mCurDot.setTranslationX(position * mDotStep);
	}

	/**
	 * Fetches one picture on a worker thread; the placeholder stays when the fetch fails.
	 */
	private void loadImage(final ImageView page, final String url) {
		new Thread() {
			public void run() {
				// Only the view update is posted back, because views may be touched only on the UI
				// thread.
				final Bitmap bm = BitMapUtils.returnBitMap(url);
				if (bm != null) {
					mHandler.post(new Runnable() {
						public void run() {
							page.setImageBitmap(bm);
						}
					});
				}
			}
		}.start();
	}

	class ImagePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mPages.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(mPages[position]);
			return mPages[position];
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
