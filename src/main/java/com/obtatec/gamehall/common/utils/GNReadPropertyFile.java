/*
 * Loads the settings file once, on the first lookup, into a shared Properties object, and answers
 * each lookup by expanding ${key} references recursively against that same object.
 */
package com.obtatec.gamehall.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the app's settings, assets/gamehall.properties, from the class path (no Context is needed,
 * as for assets/area.properties). A value may name another key as ${key}.
 */
public class GNReadPropertyFile {
	private static final String SETTINGS = "/assets/gamehall.properties";
	private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^}]+)\\}");
	private static Properties sProperties;

	/**
	 * Synchronized so two threads can't load the file twice; if the resource is absent the object
	 * stays empty and every key gives null.
	 */
	private static synchronized Properties getProperties() {
		if (sProperties == null) {
			sProperties = new Properties();
			try {
				InputStream in = GNReadPropertyFile.class.getResourceAsStream(SETTINGS);
				if (in != null) {
					sProperties.load(in);
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sProperties;
	}

	public static String getPropertyUrl(String key) {
		String value = getProperties().getProperty(key);
		if (value == null) {
			return null;
		}
		Matcher m = REFERENCE.matcher(value);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String ref = getPropertyUrl(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(ref == null ? "" : ref));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** Values are kept in plain form: this reads them as getPropertyUrl does. */
	public static String getPropertyDecodeValue(String key) {
		return getPropertyUrl(key);
	}
}
