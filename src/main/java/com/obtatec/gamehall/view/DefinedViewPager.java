/*
 * ViewPager that stops intercepting touches while the BannerLayout inside its bannerLayout
 * container reports that it is consuming the gesture, so the banner can scroll by itself. In all
 * other cases it uses ViewPager's own interception, and it claims every touch event that reaches
 * its onTouchEvent.
 */
package com.obtatec.gamehall.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.obtatec.gamehall.R;

/**
 * @ClassName: DefinedViewPager 
 * @Description: 当bannerLayout中的BannerLayout正在消费事件时不拦截事件，
 * 否则调用super.onInterceptTouchEvent(ev)来完成事件拦截和传递
 *
 */
public class DefinedViewPager extends ViewPager {
	public Context mContext = null;
	
	public DefinedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	public DefinedViewPager(Context context) {
		super(context);
		mContext = context;
	}
	
	/**
	 * findViewById searches this pager and its descendants, and only the first child of
	 * bannerLayout is checked. Returning false leaves the event with the children. If the
	 * superclass throws IllegalArgumentException, the exception is printed and the method returns
	 * false.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		LinearLayout mLinearLayout = null;
        boolean result = false;
		mLinearLayout = (LinearLayout) this.findViewById(R.id.bannerLayout); 
        // true,事件拦截后会调用onTouchEvent;false,事件拦截后不会调用onTouchEvent。
		try {
			if(mLinearLayout != null) {
				View linearChild = mLinearLayout.getChildAt(0);
				if(mLinearLayout.getChildAt(0) instanceof BannerLayout) {
					BannerLayout bannerLayout = (BannerLayout) mLinearLayout.getChildAt(0);
					if (bannerLayout.isConsume()){
						return result;
					}
				}
				result = super.onInterceptTouchEvent(ev);
			}else{
				result = super.onInterceptTouchEvent(ev);
			}
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		}
		return result;
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.view.ViewPager#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// ViewPager handles paging first. Returning true regardless keeps this view receiving the
		// rest of the gesture.
		super.onTouchEvent(ev);
		Log.i("DefinedViewPager", "onTouchEvent. action: " + ev.getAction());
		return true;
	}
}
