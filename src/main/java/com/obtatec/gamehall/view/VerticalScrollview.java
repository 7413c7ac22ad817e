/*
 * Overrides interception only. It remembers where a gesture started and claims it for scrolling
 * once the finger has moved more vertically than horizontally and past the touch slop.
 */
package com.obtatec.gamehall.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

/**
 * ScrollView of the Featured page. It takes over a gesture only when the drag is mostly
 * vertical, so horizontal swipes reach the banner and the outer pager.
 */
public class VerticalScrollview extends ScrollView {

	private float mDownX;
	private float mDownY;
	private final int mTouchSlop;

	public VerticalScrollview(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public VerticalScrollview(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public VerticalScrollview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			// ScrollView still sees the down event to record its own starting state, but the
			// children keep the gesture for now.
			super.onInterceptTouchEvent(ev);
			return false;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mDownX);
			float dy = Math.abs(ev.getY() - mDownY);
			// Example: dx 30 and dy 20 stay with the child, and so do dx 2 and dy 5 with a slop of
			// 8.
			if (dx > dy || dy < mTouchSlop) {
				return false;
			}
			return super.onInterceptTouchEvent(ev);
		default:
			// Other actions are left to ScrollView.
			return super.onInterceptTouchEvent(ev);
		}
	}
}
