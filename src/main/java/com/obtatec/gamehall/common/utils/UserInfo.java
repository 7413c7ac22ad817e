/*
 * Builds account request URLs by appending query parameters to base URLs read from the settings,
 * checks password characters, and URL-encodes values for those URLs. Each base URL must already
 * end with ? or &, since the first parameter is appended directly as email=.
 */
package com.obtatec.gamehall.common.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

/**
 * Account links and checks. Each link is its settings key's URL with the values appended: the
 * callers pass some values already encoded (getURLEncoder), and the ones they pass as typed are
 * encoded here.
 */
public class UserInfo {
	/** Printable ASCII without spaces: letters, digits and symbols. */
	private static final Pattern PASSWORD = Pattern.compile("^[\\x21-\\x7E]+$");

	/** Whether the password uses only allowed characters (its length is checked by the callers). */
	public static boolean validate(String password) {
		// The range 0x21 to 0x7E leaves out the space and control characters, and + rejects the
		// empty string: "abc!9" passes, while "abc 9" and "" fail.
		return password != null && PASSWORD.matcher(password).matches();
	}

	/** UTF-8 URL encoding; null gives "". */
	public static String getURLEncoder(String value) {
		if (value == null) {
			return "";
		}
		try {
			// URLEncoder turns a space into + and @ into %40, so "a b@c" becomes a+b%40c.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this fallback is not reached in practice.
			return value;
		}
	}

	/** Creates an account; the answer's data.result is 1 when made, -1 when the email is taken. */
	public static String getRegisterLink(String email, String password, String question,
			String answer, String type) {
		// Every value here goes in as the caller passed it.
		return GNReadPropertyFile.getPropertyUrl("URL_REGISTER_ADDR") + "email=" + email
				+ "&password=" + password + "&question=" + question + "&answer=" + answer
				+ "&type=" + type;
	}

	/** Checks the security answer (passed as typed); data.result is 1 when it matches. */
	public static String getForgetPWLink(String email, String question, String answer) {
		return GNReadPropertyFile.getPropertyUrl("URL_FORGETPW_ADDR") + "email=" + email
				+ "&question=" + question + "&answer=" + getURLEncoder(answer);
	}

	/**
	 * Looks an account up by email (passed as typed); data.list holds its username, password and
	 * question.
	 */
	public static String queryUserInLink(String email, String type) {
		return GNReadPropertyFile.getPropertyUrl("URL_QUERYUSER_ADDR") + "email=" + getURLEncoder(email)
				+ "&type=" + type;
	}

	/** Sets a new password (passed as typed); data.result is 1 when changed. */
	public static String getChangePassLink(String userId, String newPassword) {
		return GNReadPropertyFile.getPropertyUrl("URL_CHANGEPASS_ADDR") + "email=" + userId
				+ "&password=" + getURLEncoder(newPassword);
	}
}
