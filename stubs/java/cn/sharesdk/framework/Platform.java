/*
 * Stand-in for ShareSDK's platform (cn.sharesdk.framework.Platform). No sign-in or share service is
 * reached: showUser() signs in a local account for this platform (kept in PlatformDb) and answers
 * it, share() shares as that account. Listeners are called on the main thread.
 */
package cn.sharesdk.framework;

import java.util.HashMap;
import java.util.UUID;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Platform {

	private static final int ACTION_USER_INFOR = 8;
	private static final int ACTION_SHARE = 9;

	private final String mName;
	private final PlatformDb mDb;
	private PlatformActionListener mListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public Platform(Context context, String name) {
		mName = name;
		mDb = new PlatformDb(context, name);
	}

	public String getName() {
		return mName;
	}

	public PlatformDb getDb() {
		return mDb;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		mListener = listener;
	}

	/** Answers the signed-in user (signing in first): keys "id" and "name". */
	public void showUser(String account) {
		signIn();
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("id", mDb.getUserId());
		res.put("name", mDb.getUserName());
		complete(ACTION_USER_INFOR, res);
	}

	public void share(ShareParams params) {
		signIn();
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("text", params.getText());
		res.put("imagePath", params.getImagePath());
		complete(ACTION_SHARE, res);
	}

	/**
	 * Unlike ShareSDK, whose sign-in goes through the platform's own service and can end in
	 * onError or onCancel, this stub creates a random local id, name and token and always
	 * completes.
	 */
	private void signIn() {
		if (mDb.getToken() != null) {
			return;
		}
		String id = UUID.randomUUID().toString();
		if (mDb.getUserId() == null) {
			mDb.putUserId(id.substring(0, 8));
		}
		if (mDb.getUserName() == null) {
			mDb.putUserName(mName + " user " + mDb.getUserId());
		}
		mDb.putToken(id);
	}

	private void complete(final int action, final HashMap<String, Object> res) {
		final PlatformActionListener l = mListener;
		if (l != null) {
			mHandler.post(new Runnable() {
				public void run() {
					l.onComplete(Platform.this, action, res);
				}
			});
		}
	}

	/** What is shared: a text and/or the path of a picture. */
	public static class ShareParams {
		private String mText;
		private String mImagePath;

		public void setText(String text) {
			mText = text;
		}

		public String getText() {
			return mText;
		}

		public void setImagePath(String imagePath) {
			mImagePath = imagePath;
		}

		public String getImagePath() {
			return mImagePath;
		}
	}
}
