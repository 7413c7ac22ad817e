/*
 * Holds the image, the text and the click handler for one custom share entry.
 */
package com.obtatec.gamehall.onekeyshare;

import android.graphics.Bitmap;
import android.view.View;

public class CustomerLogo {
	public Bitmap logo;
	public String label;
	public View.OnClickListener listener;
}
