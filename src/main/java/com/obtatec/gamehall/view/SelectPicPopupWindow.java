/*
 * Inflates a full-screen popup whose content view catches every touch. A release above the
 * pop_layout panel, or a tap on cancel, dismisses it.
 */
package com.obtatec.gamehall.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.obtatec.gamehall.R;

/**
 * Pop-up panel (layout user_popup) that fills the screen's width; its cancel button and a touch
 * outside the panel close it.
 */
public class SelectPicPopupWindow extends PopupWindow {

	public SelectPicPopupWindow(Activity context) {
		super(context);
		final View menuView = LayoutInflater.from(context).inflate(R.layout.user_popup, null);
		menuView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		menuView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int top = menuView.findViewById(R.id.pop_layout).getTop();
				// Example: with the panel top at 600 px, a finger lifted at y 400 dismisses the
				// popup, and one lifted at 700 doesn't.
				if (event.getAction() == MotionEvent.ACTION_UP && event.getY() < top) {
					dismiss();
				}
				// Every touch is consumed, so nothing behind the popup receives it.
				return true;
			}
		});
		setContentView(menuView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		// Focusable, so the popup receives key events such as Back while it is shown.
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(0x80000000));
	}
}
