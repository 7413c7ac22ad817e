/*
 * Stand-in for the Facebook Android SDK 3.x Graph API request (com.facebook.Request): only the "me"
 * request, answered locally with the fixed test user while the session is open, without network.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

	/** The local test user every opened session signs in. */
	static final String TEST_USER_ID = "100000000000001";
	static final String TEST_USER_NAME = "Local Test User";

	private final Session mSession;
	private final GraphUserCallback mCallback;

	private Request(Session session, GraphUserCallback callback) {
		mSession = session;
		mCallback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	/** Answers on the main thread: the user when the session is open, else null. */
	public void executeAsync() {
		// Unlike the SDK's executeAsync, which sends a Graph API request and returns its task,
		// this answers locally and returns nothing.
		final GraphUser user = mSession != null && mSession.isOpened()
				? new GraphUser(TEST_USER_ID, TEST_USER_NAME) : null;
		final Response response = new Response();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (mCallback != null) {
					mCallback.onCompleted(user, response);
				}
			}
		});
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}
}
