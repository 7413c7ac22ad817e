/*
 * Shows the fixed guide pictures in a ViewPager, with one gray dot per picture and a cur_dot
 * overlay that slides as the user swipes. The adapter builds a fresh full-size ImageView for each
 * position and removes it when the pager lets it go. The start button is the only way on: it
 * launches MainActivity and finishes this screen, so back does not return to the guide.
 */
package com.obtatec.gamehall.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obtatec.gamehall.R;

/**
 * First-run guide: a few pages to swipe through, a row of dots with the current one marked, and
 * a button that opens the main screen. The welcome screen has already finished, so this one
 * starts MainActivity itself and finishes.
 */
public class GuidePagerActivity extends Activity {

	/**
	 * The length of this array sets both the page count and the number of dots, so adding a
	 * picture needs no other change.
	 */
	private static final int[] GUIDE_PICS = {
		R.drawable.guidepage_pic1, R.drawable.guidepage_pic2, R.drawable.guidepage_pic3
	};
	private ViewPager mPager;
	private LinearLayout mDotContain;
	private ImageView mCurDot;
	private Button mBtnStart;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_pager);
		mPager = (ViewPager) findViewById(R.id.contentPager);
		mDotContain = (LinearLayout) findViewById(R.id.dot_contain);
		mCurDot = (ImageView) findViewById(R.id.cur_dot);
		mBtnStart = (Button) findViewById(R.id.BtnStart);
		for (int i = 0; i < GUIDE_PICS.length; i++) {
			ImageView dot = new ImageView(this);
			dot.setImageResource(R.drawable.gray_point);
			// The padding is in pixels and spaces the dots; moveCurDot measures that spacing from
			// the laid-out dots rather than computing it.
			dot.setPadding(8, 0, 8, 0);
			mDotContain.addView(dot);
		}
		mPager.setAdapter(new GuideAdapter());
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Called on every scroll frame, so the overlay glides between dots instead of
				// jumping when a page is selected.
				moveCurDot(position, positionOffset);
			}

			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		mBtnStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(GuidePagerActivity.this, MainActivity.class);
				startActivity(intent);
				GuidePagerActivity.this.finish();
			}
		});
	}

	/** Puts the current-page dot over the dot of the page shown, following the swipe. */
	private void moveCurDot(int position, float positionOffset) {
		if (mDotContain.getChildCount() < 2) {
			return;
		}
		// The dots are equally spaced, so the gap between the first two left edges is the step;
		// e.g. a step of 40 px, position 1 and offset 0.5 put the overlay at 60 px, halfway
		// between the second and third dots. Before layout both edges are 0, so the overlay stays
		// at 0.
		int step = mDotContain.getChildAt(1).getLeft() - mDotContain.getChildAt(0).getLeft();
		mCurDot.setTranslationX((position + positionOffset) * step);
	}

	private class GuideAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return GUIDE_PICS.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView page = new ImageView(GuidePagerActivity.this);
			page.setScaleType(ImageView.ScaleType.FIT_XY);
			page.setImageResource(GUIDE_PICS[position]);
			container.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
