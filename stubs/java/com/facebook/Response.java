/*
 * Stand-in for the Facebook Android SDK 3.x request response (com.facebook.Response); callers only
 * receive it.
 */
package com.facebook;

/**
 * Holds nothing, unlike the SDK's Response, which carries a Graph object or an error.
 */
public class Response {
	Response() {
	}
}
