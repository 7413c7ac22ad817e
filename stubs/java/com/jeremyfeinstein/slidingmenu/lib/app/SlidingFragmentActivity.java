/*
 * Stand-in for the SlidingMenu library's SlidingFragmentActivity (com.jeremyfeinstein.slidingmenu.lib.app):
 * the members the app calls, written from its callers. The subclass gives the menu with
 * setBehindContentView in onCreate; once onCreate is over the window's content, with its title bar (the
 * app calls setSlidingActionBarEnabled(true)), is moved into a SlidingMenu above that menu. Nothing here touches the
 * window during onCreate, so a subclass may still request window features after super.onCreate.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

	private SlidingMenu mSlidingMenu;
	private View mBehindView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The whole window below the decor, title bar included, slides.
		ViewGroup decor = (ViewGroup) getWindow().getDecorView();
		// Unlike the library, which throws when setBehindContentView was not called in onCreate,
		// this moves the content into the SlidingMenu even when no menu was given.
		View decorChild = decor.getChildAt(0);
		decor.removeView(decorChild);
		mSlidingMenu.setContent(decorChild);
		decor.addView(mSlidingMenu, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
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

	/** Whether the title bar slides with the content: the app always has it slide. */
	public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled) {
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
