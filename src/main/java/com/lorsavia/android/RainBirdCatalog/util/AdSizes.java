package com.lorsavia.android.RainBirdCatalog.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import android.text.Html;
import android.util.Patterns;

import com.calnenix.mobile.analytics.logging.EncodingUtil;
import com.lorsavia.webreader.util.Values;

/**
 * Static helpers for ad sizes, strings, urls and html used across the app.
 */
public class AdSizes {

	private AdSizes() {}

	/**
	 * True for an ad size meant for a phone ("iphone", ...), false for the tablet sizes ("ipad",
	 * "ipad-landscape") and for no size at all.
	 */
	public static boolean isPhoneSize(String size) {
		if (isEmpty(size)) {
			return false;
		}
		String s = size.toLowerCase();
		return !s.contains("ipad") && !s.contains("tablet");
	}

	public static boolean isEmpty(String s) {
		return Values.isEmpty(s);
	}

	/**
	 * Wraps an article body into a whole html page; a body that is already a page is kept.
	 */
	public static String formatHtml(String body) {
		if (body == null) {
			body = "";
		}
		if (body.toLowerCase().contains("<html")) {
			return body;
		}
		return "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body>"
				+ body + "</body></html>";
	}

	public static boolean isValidEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
	}

	/**
	 * The account management url, or the contact url when there is none.
	 */
	public static String getAccountUrl(String manageAccountUrl, String contactUs) {
		return isEmpty(manageAccountUrl) ? contactUs : manageAccountUrl;
	}

	/**
	 * Appends name=value to the url's query (value url-encoded).
	 */
	public static String appendParameter(String url, String name, String value) {
		String encoded;
		try {
			encoded = URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			encoded = value;
		}
		return url + (url.indexOf('?') >= 0 ? "&" : "?") + name + "=" + encoded;
	}

	/**
	 * Replaces at most max occurrences of search in text (all of them when max is negative).
	 */
	public static String replace(String text, String search, String replacement, int max) {
		if (text == null || Values.isEmpty(search) || replacement == null || max == 0) {
			return text;
		}
		StringBuilder sb = new StringBuilder();
		int start = 0;
		int end = text.indexOf(search, start);
		while (end >= 0) {
			sb.append(text, start, end).append(replacement);
			start = end + search.length();
			if (--max == 0) {
				break;
			}
			end = text.indexOf(search, start);
		}
		sb.append(text.substring(start));
		return sb.toString();
	}

	/**
	 * Turns a teaser holding html markup or entities into the plain text it shows.
	 */
	public static String escapeHtml(String html) {
		if (html == null) {
			return null;
		}
		return Html.fromHtml(html).toString().trim();
	}

	/**
	 * An old-style article body is already the article's html; it is used as it comes.
	 */
	public static String processBody(String body) {
		return body;
	}

	/**
	 * A short stable hash (11 url-safe characters, never ':').
	 */
	public static String hash(String s) {
		return EncodingUtil.encodeString(s == null ? "" : s);
	}
}
