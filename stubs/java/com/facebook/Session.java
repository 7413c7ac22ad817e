/*
 * Stand-in for the Facebook Android SDK 3.x login session (com.facebook.Session). No sign-in service
 * is reached: opening a session signs in a fixed local test user at once (see Request.newMeRequest).
 * The token is cached in the app's preferences, so a new Session finds it as CREATED_TOKEN_LOADED
 * until closeAndClearTokenInformation(). Callbacks are called on the main thread.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {

	private static final String TOKEN_CACHE = "com.facebook.stub.TokenCache";
	private static final String KEY_TOKEN = "token";
	private static Session sActiveSession;

	private final SharedPreferences mTokenCache;
	private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private SessionState mState;
	private String mAccessToken;

	public Session(Context context) {
		mTokenCache = context.getApplicationContext().getSharedPreferences(TOKEN_CACHE,
				Context.MODE_PRIVATE);
		mAccessToken = mTokenCache.getString(KEY_TOKEN, null);
		mState = mAccessToken != null ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	public static void setActiveSession(Session session) {
		sActiveSession = session;
	}

	/**
	 * A session saved in the bundle; this stand-in saves none in bundles, so it answers null and
	 * callers create a new Session, which finds the cached token.
	 */
	public static Session restoreSession(Context context, Object tokenCachingStrategy,
			StatusCallback callback, Bundle bundle) {
		return null;
	}

	public SessionState getState() {
		return mState;
	}

	public boolean isOpened() {
		return mState.isOpened();
	}

	public boolean isClosed() {
		return mState == SessionState.CLOSED;
	}

	/** Opens the session for the local test user, reusing a cached token. */
	public void openForRead(OpenRequest request) {
		if (request != null && request.mCallback != null && !mCallbacks.contains(request.mCallback)) {
			mCallbacks.add(request.mCallback);
		}
		// Unlike the SDK, no login screen is shown and no permissions are asked: OPENING and then
		// OPENED are reported at once.
		setState(SessionState.OPENING);
		if (mAccessToken == null) {
			mAccessToken = UUID.randomUUID().toString();
			mTokenCache.edit().putString(KEY_TOKEN, mAccessToken).commit();
		}
		setState(SessionState.OPENED);
	}

	public void closeAndClearTokenInformation() {
		mTokenCache.edit().remove(KEY_TOKEN).commit();
		mAccessToken = null;
		setState(SessionState.CLOSED);
	}

	private void setState(final SessionState state) {
		mState = state;
		for (final StatusCallback callback : new ArrayList<StatusCallback>(mCallbacks)) {
			mHandler.post(new Runnable() {
				public void run() {
					callback.call(Session.this, state, null);
				}
			});
		}
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private StatusCallback mCallback;

		/**
		 * The activity is ignored here, while the SDK uses it to start the login.
		 */
		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			mCallback = callback;
			return this;
		}
	}
}
