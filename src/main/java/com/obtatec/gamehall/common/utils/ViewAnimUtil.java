/*
 * Moves a view into a transparent full-window overlay, runs an animation on it there, then puts it
 * back. The constructor adds the overlay to the Activity's decor view once, hidden. startAnim
 * records the view's parent, index and layout params, then moves the view into the overlay at the
 * same window position and shows the overlay. When the animation ends, the overlay and the view
 * are hidden, and the view is reattached to its old parent, still GONE.
 */
package com.obtatec.gamehall.common.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.LinearLayout;

import com.obtatec.gamehall.R;

public class ViewAnimUtil {
	private Activity mContext;
	private ViewGroup mAnimLayout;
	private int mViewLocation[] = new int[4];
	private ViewGroup mAnimViewParent = null;
	private View mAnimView = null;
	private ViewGroup.LayoutParams mAnimViewParams = null;
	private int mAnimViewIndex = -1;

	public ViewAnimUtil(Context context) {
		// The context must be an Activity, because the overlay is added to its window.
		mContext = (Activity) context;
		createAnimLayout();
	}

	private void setAnimView(View view) {
		mAnimView = view;
		// The view must already have a parent, since its index and params are read from it.
		mAnimViewParent = (ViewGroup) view.getParent();
		mAnimViewParams = view.getLayoutParams();
		mAnimViewIndex = mAnimViewParent.indexOfChild(view);
		mViewLocation[0] = mAnimView.getLeft();
		mViewLocation[1] = mAnimView.getTop();
		mViewLocation[2] = mAnimView.getWidth();
		mViewLocation[3] = mAnimView.getHeight();
	}

	private void addViewToAnimLayout() {
		int x = 0;
		int y = 0;
		int[] start_location = new int[2];
		// The window position must be read before removeView, while the view is still attached in
		// place.
		mAnimView.getLocationInWindow(start_location);
		mAnimViewParent.removeView(mAnimView);
		mAnimLayout.addView(mAnimView);
		x = start_location[0];
		y = start_location[1];
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The overlay fills the decor view from its origin, so window coordinates used as margins
		// keep the view at the same spot on screen.
		lp.leftMargin = x;
		lp.topMargin = y;
		mAnimView.setLayoutParams(lp);
	}

	private void createAnimLayout() {
		ViewGroup rootView = (ViewGroup) mContext.getWindow().getDecorView();
		mAnimLayout = new LinearLayout(mContext);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		mAnimLayout.setLayoutParams(lp);
		mAnimLayout.setId(R.id.anim_mask_layout);
		mAnimLayout.setBackgroundResource(android.R.color.transparent);
		// Kept GONE until an animation runs, so it doesn't cover or intercept the normal UI.
		mAnimLayout.setVisibility(View.GONE);
		rootView.addView(mAnimLayout);
	}

	public void startAnim(View view, AnimationSet animSet) {
		setAnimView(view);
		addViewToAnimLayout();
		mAnimLayout.setVisibility(View.VISIBLE);
		// The listener is attached just after the animation starts, before it can end.
		mAnimView.startAnimation(animSet);

		animSet.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// 全部清除动画
				mAnimView.clearAnimation();
				mAnimLayout.setVisibility(View.GONE);
				mAnimView.setVisibility(View.GONE);
				// Back to its own parent, at its old place and with its old layout params. Posted,
				// because this can run while the overlay is still drawing its children, and checked,
				// because clearAnimation above runs this listener a second time.
				mAnimLayout.post(new Runnable() {
					@Override
					public void run() {
						// The parent check stops a second pass from removing and adding the view
						// again.
						if (mAnimView.getParent() == mAnimLayout) {
							mAnimLayout.removeView(mAnimView);
							mAnimViewParent.addView(mAnimView, mAnimViewIndex, mAnimViewParams);
						}
					}
				});
			}
		});
	}
}
