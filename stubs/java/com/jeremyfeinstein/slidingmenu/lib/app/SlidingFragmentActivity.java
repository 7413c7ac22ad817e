/*
 * Stand-in for the SlidingMenu library's SlidingFragmentActivity (com.jeremyfeinstein.slidingmenu.lib.app):
 * the members the app calls, written from its callers. The subclass gives the menu with
 * setBehindContentView in onCreate; once onCreate is over the window's content (with its title bar when
 * setSlidingActionBarEnabled(true)) is moved into a SlidingMenu above that menu. Nothing here touches the
 * window during onCreate, so a subclass may still request window features after super.onCreate.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

	private SlidingMenu mSlidingMenu;
	private View mBehindView;
	private boolean mSlidingActionBarEnabled = false;
	private boolean mAttached = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (mBehindView == null) {
			throw new IllegalStateException("setBehindContentView must be called in onCreate");
		}
		attachSlidingMenu();
	}

	private void attachSlidingMenu() {
		if (mAttached) {
			return;
		}
		mAttached = true;
		if (mSlidingActionBarEnabled) {
			// The whole window below the decor, title bar included, slides.
			ViewGroup decor = (ViewGroup) getWindow().getDecorView();
			View decorChild = decor.getChildAt(0);
			decor.removeView(decorChild);
			mSlidingMenu.setContent(decorChild);
			decor.addView(mSlidingMenu, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		} else {
			// Only the content view slides; the title bar stays.
			ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
			FrameLayout above = new FrameLayout(this);
			while (content.getChildCount() > 0) {
				View child = content.getChildAt(0);
				content.removeViewAt(0);
				above.addView(child);
			}
			mSlidingMenu.setContent(above);
			content.addView(mSlidingMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}

	public void setBehindContentView(int layoutResID) {
		setBehindContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	public void setBehindContentView(View view) {
		mBehindView = view;
		mSlidingMenu.setMenu(view);
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	/** Whether the title bar slides with the content; only before onCreate has returned. */
	public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled) {
		if (mAttached) {
			throw new IllegalStateException("enable/disable sliding the title bar in onCreate");
		}
		mSlidingActionBarEnabled = slidingActionBarEnabled;
	}

	public void toggle() {
		mSlidingMenu.toggle();
	}

	/** Views of the menu behind are found as well as those of the content. */
	@Override
	@SuppressWarnings("unchecked")
	public <T extends View> T findViewById(int id) {
		T view = super.findViewById(id);
		if (view == null && mBehindView != null) {
			view = (T) mBehindView.findViewById(id);
		}
		return view;
	}
}
