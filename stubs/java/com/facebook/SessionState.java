/*
 * Stand-in for the Facebook Android SDK 3.x session states (com.facebook.SessionState).
 */
package com.facebook;

/**
 * Lacks the SDK's OPENED_TOKEN_UPDATED and CLOSED_LOGIN_FAILED states.
 */
public enum SessionState {
	CREATED,
	CREATED_TOKEN_LOADED,
	OPENING,
	OPENED,
	CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}
}
