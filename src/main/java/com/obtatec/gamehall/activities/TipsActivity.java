/*
 * Shows the tips screen: it drops the window title, sets the tips layout and puts the tips picture
 * held by the WelcomeManager instance into its image view. Nothing else happens here, so the
 * screen stays until the user leaves it.
 */
package com.obtatec.gamehall.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import com.obtatec.gamehall.R;
import com.obtatec.gamehall.logic.WelcomeManager;

/**
 * Shown instead of the store when the server refuses this device's area: the tips picture that
 * WelcomeManager fetched, over the bundled tips background when there is none. There is no way on
 * from here; leaving returns to the welcome screen, which then finishes.
 */
public class TipsActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws an exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tips_pager);
		ImageView tipsImage = (ImageView) findViewById(R.id.welcomeImage);
		Bitmap tipsPic = WelcomeManager.getInstance(this).tipsPic;
		if (tipsPic != null) {
			tipsImage.setImageBitmap(tipsPic);
		}
	}
}
