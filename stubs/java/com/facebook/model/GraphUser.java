/*
 * Stand-in for the Facebook Android SDK 3.x Graph user (com.facebook.model.GraphUser): id and name.
 */
package com.facebook.model;

/**
 * A class with only an id and a name, whereas the SDK's GraphUser is an interface.
 */
public class GraphUser {
	private final String mId;
	private final String mName;

	public GraphUser(String id, String name) {
		mId = id;
		mName = name;
	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}
}
