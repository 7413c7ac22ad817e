/*
 * Opens a game's detail screen in response to the "com.obtatec.gamezone.opengame" broadcast. A
 * background thread looks up the broadcast's "gnid" extra with AppGameManager.getAppGameId and
 * stores the result in the gameid field. When that result is non-empty, it posts message 0 to
 * mHandler, which reads gameid and mcontext and starts DetailAssessActivity.
 */
package com.obtatec.gamehall.logic.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obtatec.gamehall.activities.DetailAssessActivity;
import com.obtatec.gamehall.logic.AppGameManager;

/*
 * 广播接收
 */
public class AppGameReciver extends BroadcastReceiver {

	AppGameManager mAppGameManager;
	protected Context mcontext;

	@Override
	public void onReceive(final Context context, Intent intent) {
		mAppGameManager = AppGameManager.getInstance(context);
		// Kept in a field because the Handler runs after onReceive returns and still needs a
		// context to start the activity.
		mcontext = context;
		if (intent.getAction().equals("com.obtatec.gamezone.opengame")) {
			Bundle bundle = intent.getExtras();
			final String gnidString = bundle.getString("gnid");

			// The id lookup runs off the receiving thread, and the result reaches the Handler
			// through the shared gameid field.
			new Thread() {
				@Override
				public void run() {
					gameid = mAppGameManager.getAppGameId(gnidString);
					// A null or empty id ends the work silently, and no screen opens.
					if ((gameid != null) && (!gameid.equals(""))) {
						Message msg = new Message();
						msg.what = 0;
						mHandler.sendMessage(msg);
					}
					super.run();
				}
			}.start();

		}
	}

	String gameid = null;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				Intent showDetailintent = new Intent();
				// Required here because mcontext is the receiver's context, not an Activity.
				showDetailintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				showDetailintent.putExtra("gnid", gameid);
				showDetailintent.setClass(mcontext, DetailAssessActivity.class);
				mcontext.startActivity(showDetailintent);
			}
		}
	};
}
