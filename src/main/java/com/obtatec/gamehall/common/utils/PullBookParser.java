/*
 * Fetches a price document over HTTP and reads the first price element with an XmlPullParser; the
 * public parse manages the connection and stream, and the private parse walks the events and fills
 * a ChargeDataEntity.
 */
package com.obtatec.gamehall.common.utils;

import android.content.Context;
import android.util.Xml;

import com.obtatec.gamehall.common.entity.ChargeDataEntity;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the price of a paid service from its price document (XML) at the given URL. The first
 * price element gives the price: its text is the amount and its "currency" attribute, when there
 * is one, is shown after it. Any fetch or parse failure is thrown to the caller.
 */
public class PullBookParser {

	private static final int TIMEOUT = 10000;

	public ChargeDataEntity parse(Context context, String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		try {
			InputStream in = conn.getInputStream();
			try {
				return parse(in);
			} finally {
				// The stream is closed before the connection is dropped, even when parsing throws.
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	private ChargeDataEntity parse(InputStream in) throws Exception {
		ChargeDataEntity charge = new ChargeDataEntity();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, "UTF-8");
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG && "price".equals(parser.getName())) {
				// The attribute is read first because nextText moves the parser to the end tag,
				// where attributes are no longer available.
				String currency = parser.getAttributeValue(null, "currency");
				String amount = parser.nextText().trim();
				if (amount.length() > 0) {
					// Example: <price currency="EUR">1.99</price> gives "1.99 EUR"; without the
					// attribute it gives "1.99"; empty text leaves the price null.
					charge.setPrice(currency == null ? amount : amount + " " + currency);
				}
				// Stops at the first price element, even when its text is empty.
				break;
			}
			event = parser.next();
		}
		return charge;
	}
}
