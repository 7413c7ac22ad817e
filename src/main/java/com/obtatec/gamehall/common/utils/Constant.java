package com.obtatec.gamehall.common.utils;

/** App-wide switches. */
public class Constant {
	/** Turns on the lists' debug logging. */
	public static final boolean LOG_FLAG = false;
}
