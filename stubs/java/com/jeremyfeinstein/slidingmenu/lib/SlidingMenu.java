/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib): the members the app calls,
 * written from its callers. A menu view lies behind the content; toggle() slides the content aside to
 * show it and back to hide it. A tap on the uncovered strip of content shuts it; with TOUCHMODE_MARGIN a
 * drag from the content's left edge opens it. The menu lies on the left (LEFT), the app's only mode.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	/** The menu lies on the left of the content. */
	public static final int LEFT = 0;
	/** A drag starting near the content's edge opens the menu. */
	public static final int TOUCHMODE_MARGIN = 0;

	private static final int MARGIN_DP = 24;

	private View mMenu;
	private View mContent;
	private int mTouchModeAbove = -1;
	private Drawable mShadow;
	private int mShadowWidth;
	private int mBehindOffset;
	private boolean mMenuShowing;
	private final int mTouchSlop;
	private float mDownX;
	private boolean mDragCandidate;

	public SlidingMenu(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setWillNotDraw(false);
	}

	/** The view shown behind the content when the menu is open. */
	public void setMenu(View menu) {
		if (mMenu != null) {
			removeView(mMenu);
		}
		mMenu = menu;
		mMenu.setVisibility(mMenuShowing ? VISIBLE : INVISIBLE);
		addView(mMenu, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** The view that covers the menu while it is shut. */
	public void setContent(View content) {
		if (mContent != null) {
			removeView(mContent);
		}
		mContent = content;
		addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Only LEFT is used. */
	public void setMode(int mode) {
	}

	/**
	 * Any mode but TOUCHMODE_MARGIN leaves no drag that opens the menu, whereas the library's
	 * full-screen mode allows a drag from anywhere on the content.
	 */
	public void setTouchModeAbove(int touchMode) {
		mTouchModeAbove = touchMode;
	}

	/** Drawn along the content's edge that faces the open menu. */
	public void setShadowDrawable(int resId) {
		mShadow = getContext().getResources().getDrawable(resId, getContext().getTheme());
		invalidate();
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getContext().getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	/** How much of the content stays in view while the menu is open. */
	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getContext().getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void toggle() {
		if (mMenuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	public void showMenu() {
		setMenuShowing(true);
	}

	public void showContent() {
		setMenuShowing(false);
	}

	private void setMenuShowing(boolean showing) {
		// Unlike the library, which scrolls the content aside with an animation, the content jumps
		// to its new place at the next layout.
		mMenuShowing = showing;
		if (mMenu != null) {
			mMenu.setVisibility(showing ? VISIBLE : INVISIBLE);
		}
		requestLayout();
		invalidate();
	}

	private int menuWidth(int width) {
		return Math.max(width - mBehindOffset, 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		if (mMenu != null) {
			mMenu.measure(MeasureSpec.makeMeasureSpec(menuWidth(width), MeasureSpec.EXACTLY), h);
		}
		if (mContent != null) {
			mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), h);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		int menuWidth = menuWidth(width);
		if (mMenu != null) {
			mMenu.layout(0, 0, menuWidth, height);
		}
		if (mContent != null) {
			int shift = mMenuShowing ? menuWidth : 0;
			mContent.layout(shift, 0, shift + width, height);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mMenuShowing && mShadow != null && mShadowWidth > 0 && mContent != null) {
			int left = mContent.getLeft() - mShadowWidth;
			mShadow.setBounds(left, 0, left + mShadowWidth, getHeight());
			mShadow.draw(canvas);
		}
	}

	private boolean onContent(float x) {
		return mContent != null && x >= mContent.getLeft() && x < mContent.getRight();
	}

	private boolean inOpeningArea(float x) {
		return mTouchModeAbove == TOUCHMODE_MARGIN && x < MARGIN_DP * getResources().getDisplayMetrics().density;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			// While open, the uncovered strip of content only shuts the menu.
			if (mMenuShowing) {
				return onContent(mDownX);
			}
			mDragCandidate = inOpeningArea(mDownX);
			return false;
		case MotionEvent.ACTION_MOVE:
			if (!mMenuShowing && mDragCandidate) {
				float dx = ev.getX() - mDownX;
				return dx > mTouchSlop;
			}
			return false;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return mMenuShowing ? onContent(ev.getX()) : mDragCandidate;
		case MotionEvent.ACTION_UP:
			if (mMenuShowing) {
				if (onContent(ev.getX())) {
					showContent();
				}
			} else if (mDragCandidate) {
				// Unlike the library, the content does not follow the finger during the drag; the
				// menu opens only on release past the touch slop.
				float dx = ev.getX() - mDownX;
				if (dx > mTouchSlop) {
					showMenu();
				}
			}
			mDragCandidate = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			mDragCandidate = false;
			return true;
		default:
			return true;
		}
	}
}
