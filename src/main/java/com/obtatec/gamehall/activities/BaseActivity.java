/*
 * Sets up the sliding side menu shared by its subclasses: a subclass passes its title resource to
 * the constructor, and onCreate applies it, installs menu_frame as the behind view and sizes the
 * shadow and offset from dimension resources.
 */
package com.obtatec.gamehall.activities;

import android.os.Bundle;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.obtatec.gamehall.R;

/**
 * Base of the screens with the side menu: menu_frame lies behind the content and slides out with
 * toggle(). onCreate leaves the window alone, so a subclass can still request window features
 * (MainActivity's custom title) after calling it.
 */
public class BaseActivity extends SlidingFragmentActivity {

	private int mTitleRes;

	public BaseActivity(int titleRes) {
		mTitleRes = titleRes;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mTitleRes is set only by the constructor, so the title is fixed for the life of the
		// screen.
		setTitle(mTitleRes);
		setBehindContentView(R.layout.menu_frame);
		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
	}

	/** Whether the side menu is open. */
	public boolean isShowingMenu() {
		return getSlidingMenu().isMenuShowing();
	}
}
