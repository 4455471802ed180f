// Stand-in for Google's licensing library class com.android.vending.licensing.util.Base64, which no
// registry here serves: the two calls EncryptionHelper makes (the key salt), handed on to
// java.util.Base64 (standard alphabet, with padding).
package com.android.vending.licensing.util;

public class Base64 {

	public static String encode(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	public static byte[] decode(String s) {
		return java.util.Base64.getDecoder().decode(s);
	}
}
