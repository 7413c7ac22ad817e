/*
 * Stand-in for ShareSDK's platform (cn.sharesdk.framework.Platform). No sign-in or share service is
 * reached: authorize() signs in a local account for this platform (kept in PlatformDb), showUser()
 * answers that account, share() accepts any text or image. Listeners are called on the main thread.
 */
package cn.sharesdk.framework;

import java.util.HashMap;
import java.util.UUID;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Platform {

	public static final int ACTION_AUTHORIZING = 1;
	public static final int ACTION_USER_INFOR = 8;
	public static final int ACTION_SHARE = 9;

	private final Context mContext;
	private final String mName;
	private final PlatformDb mDb;
	private PlatformActionListener mListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public Platform(Context context, String name) {
		mContext = context;
		mName = name;
		mDb = new PlatformDb(context, name);
	}

	public String getName() {
		return mName;
	}

	public Context getContext() {
		return mContext;
	}

	public PlatformDb getDb() {
		return mDb;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		mListener = listener;
	}

	/** True once an account of this platform is signed in. */
	public boolean isValid() {
		return mDb.getToken() != null;
	}

	/** Forgets the signed-in account. */
	public void removeAccount() {
		mDb.removeAccount();
	}

	public void authorize() {
		signIn();
		complete(ACTION_AUTHORIZING, null);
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
		if (params == null || (isEmpty(params.getText()) && isEmpty(params.getImagePath()))) {
			error(ACTION_SHARE, new IllegalArgumentException("nothing to share"));
			return;
		}
		signIn();
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("text", params.getText());
		res.put("imagePath", params.getImagePath());
		complete(ACTION_SHARE, res);
	}

	private void signIn() {
		if (isValid()) {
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

	private void error(final int action, final Throwable t) {
		final PlatformActionListener l = mListener;
		if (l != null) {
			mHandler.post(new Runnable() {
				public void run() {
					l.onError(Platform.this, action, t);
				}
			});
		}
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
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
