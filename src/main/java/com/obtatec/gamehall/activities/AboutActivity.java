/*
 * Shows the about screen: a version line built from the about_ver label plus Upgrade.getVersion
 * (which gets a fallback string), a back arrow that finishes, and two follow buttons. Both follow
 * buttons go through follow(). It either starts the installed social app by its explicit component
 * or opens a URL read from the property file. It records which of the two paths was taken through
 * LocationClickStatistic.
 */
package com.obtatec.gamehall.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtatec.gamehall.R;
import com.obtatec.gamehall.common.utils.GNReadPropertyFile;
import com.obtatec.gamehall.common.utils.Utils;
import com.obtatec.gamehall.logic.appupdate.Upgrade;
import com.obtatec.gamehall.logic.statistic.LocationClickStatistic;

/**
 * About screen: the app's version and the links to follow GameZone on Facebook and Twitter. A link
 * opens the platform's app when it is installed, else its page in the browser.
 */
public class AboutActivity extends Activity {

	/**
	 * Created in onCreate before any listener is set, so follow() never runs with it unset.
	 */
	private LocationClickStatistic mLocationClickStatistic;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
		mLocationClickStatistic = new LocationClickStatistic(this);

		ImageView back = (ImageView) findViewById(R.id.img_reg_back);
		TextView version = (TextView) findViewById(R.id.about_version);
		Button facebook = (Button) findViewById(R.id.facebook);
		Button twitter = (Button) findViewById(R.id.twitter);

		// The version is appended straight after the label, so any space between them has to come
		// from the about_ver string itself.
		version.setText(getString(R.string.about_ver)
				+ Upgrade.getVersion(this, getString(R.string.version_unknown)));
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		facebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				follow("com.facebook.katana", "com.facebook.katana.LoginActivity",
						"URL_CONTACTS_FACEBOOK_ADDR", "FACEBOOK");
			}
		});
		twitter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				follow("com.twitter.android", "com.twitter.android.StartActivity",
						"URL_CONTACTS_TWITTER_ADDR", "TWITTER");
			}
		});
	}

	/** Opens the app pkg/cls when installed ("C" statistic), else the page of urlKey ("D"). */
	private void follow(String pkg, String cls, String urlKey, String name) {
		Intent intent;
		// The statistic key is the prefix plus name, e.g. "CFACEBOOK" when the app is installed
		// and "DFACEBOOK" otherwise, so the reports separate app launches from browser fallbacks.
		if (Utils.checkApkExist(this, pkg)) {
			mLocationClickStatistic.statistic("C" + name);
			intent = new Intent();
			// The intent carries no action or data, only the package and the activity class to
			// start in it.
			intent.setComponent(new ComponentName(pkg, cls));
		} else {
			mLocationClickStatistic.statistic("D" + name);
			intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(GNReadPropertyFile.getPropertyUrl(urlKey)));
		}
		startActivity(intent);
	}
}
