/*
 * Turns an int or a string into a short identifier: the text is hashed to a 64-bit value, split
 * into eight big-endian bytes and Base64-encoded with the URL-safe alphabet, with no padding and
 * no line breaks. encodeToBase64 instead encodes the string's own ISO-8859-1 bytes without
 * hashing.
 */
package com.calnenix.mobile.analytics.logging;

import java.io.UnsupportedEncodingException;

public class EncodingUtil {
	
	private static final String ISO_8859_1_CHARSET = "ISO-8859-1";
	private static final String UTF_8_CHARSET = "UTF-8";
	private static final String UTF_16BE_CHARSET = "UTF-16BE";
	private static final String US_ASCII_CHARSET = "US-ASCII";
	
	private static final String ISO_8859_1_ALIAS = ISO_8859_1_CHARSET;

	public static String encodeInt(int id) {
		String idString = Integer.toString(id);
		return encodeString(idString);
	}

	public static String encodeString(String idString) {
		return encodeString(idString, ISO_8859_1_ALIAS);
	}

	public static String encodeString(String stringToEncode, String charset) {
		long hash = hash(stringToEncode);
		byte[] bytes = toBytes(hash);
		return encodeBase64(bytes);
	}

	/**
	 * Passing false to Base64Encoder.encode selects the URL-safe alphabet, no padding and line
	 * length 0, so the output has no newlines; the eight bytes from toBytes become 11 characters.
	 * A null input makes the encoder return null, and the String constructor then throws, so the
	 * marker text is returned.
	 */
	public static String encodeBase64(byte[] idBytes) {
		String b64String = "BASE64_CONVERSION_FAILED";
		try {
			b64String = new String(Base64Encoder.encode(idBytes, false));
		} catch (Exception cause) {
		}
		return b64String;
	}

	/**
	 * Writes the long most significant byte first, shifting by 56, 48 and so on down to 0; for
	 * example, 1L gives seven zero bytes followed by 1.
	 */
	public static byte[] toBytes(long id) {
		byte ret[] = new byte[8];
		int offset = 0;
		for (int i = 56; i >= 0; i -= 8) {
			ret[offset++] = (byte) (id >>> i);
		}
		return ret;
	}

	public static String encodeToBase64(String idString) {
		String encodedString = null;
		try {
			byte[] idBytes = idString.getBytes(ISO_8859_1_CHARSET);
			encodedString = encodeBase64(idBytes);
		} catch (UnsupportedEncodingException unsupportedEncoding) {
			byte[] idBytes = idString.getBytes();
			encodedString = encodeBase64(idBytes);
		}
		return encodedString;
	}

	public static long hash(String s) {
		return computeHash(s);
	}

	/**
	 * Starts from a fixed seed and mixes in each char, using a left shift by 7 and a multiply at
	 * even indexes and a left shift by 11 and a complement at odd ones, so character order changes
	 * the result. An empty key returns the seed, and a null key throws NullPointerException.
	 */
	public static long computeHash(String key) {
		long hash = -1431655766L;
		for (int i = 0; i < key.length(); i++) {
			if ((i & 1) == 0)
				hash ^= ((hash << 7) ^ ((key.charAt(i)) * (hash >> 3)));
			else
				hash ^= (~((hash << 11) + (key.charAt(i)) ^ (hash >> 5)));
		}
		return hash;
	}
}
