/*
 * Derives one AES key per process from SECRET, the device id and a stored random 4-byte salt, and
 * uses it to encrypt strings and streams. getSecretKey keeps the key in a static cache, so every
 * cipher made by createEncryptCipher and getDecryptCipher shares it after the first call.
 * encryptString zero-pads text to 128 bytes, encrypts it and Base64-encodes the result, and
 * decryptString reverses those steps. Helpers for SHA-1 hex and XOR-to-string also serve
 * AuthenticationHelper's signing salt.
 */
package com.lorsavia.android.RainBirdCatalog.auth;

import android.util.Log;

import com.lorsavia.android.RainBirdCatalog.LorsaviaApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionHelper {
	
	private static final String TAG = "EncryptionHelper";

	/**
	 * Set by the first getSecretKey call and never cleared here, so later changes to the salt or
	 * device id do not affect the key.
	 */
	private static SecretKeySpec cachedKey = null;
	
	public static boolean encryptionEnabled = true;
	
	// broken into two pieces to obfuscate the secret
	
	// placeholder
	static final byte[] keySeedA = new byte[24];
	// placeholder
	static final byte[] keySeedB = new byte[24];
	
	/**
	 * Built at class load by XOR, so keySeedB must be at least as long as keySeedA.
	 */
	public static final String SECRET = xorBytesToString(keySeedA, keySeedB);

	private final ThreadLocal<Cipher> encryptCipher = new ThreadLocal<Cipher>();
	private final ThreadLocal<Cipher> decryptCipher;
	
	public EncryptionHelper() {
		// this needs to be created on the thread that it will be used on
		this.encryptCipher.set(createEncryptCipher());

		// When getDecryptCipher runs on the next line it finds this ThreadLocal empty and builds a
		// fresh cipher, which is then stored for the constructing thread only. Other threads see
		// an empty slot.
		this.decryptCipher = new ThreadLocal<Cipher>();
		this.decryptCipher.set(getDecryptCipher());
	}
	
	/**
	 * The salt is read as Base64 from the app, or 4 random bytes are made, stored and saved. Any
	 * failure there leaves salt null, and hashing goes on without it. The digest covers salt and
	 * then the UTF-8 secret. If hashing fails, the raw bytes of encodedSalt plus secret are used.
	 * The result is fitted to 32 bytes: longer input is cut, and shorter input is padded with 1,
	 * so a 20-byte digest gets 12 bytes of 1.
	 */
	public static SecretKey getSecretKey() throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, UnsupportedEncodingException {

		// return the cached key if it's available
		if (cachedKey != null) return cachedKey;
		
		String secret = SECRET + AuthenticationHelper.getDeviceId();
		byte[] salt = null;
		String encodedSalt = "";
		try {

			LorsaviaApplication app = (LorsaviaApplication)LorsaviaApplication.getAppContext();
			encodedSalt = app.getSaltKey();
			if (encodedSalt == null) {
				Log.d(TAG, "generating new salt ");
				SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
				salt = new byte[4]; // 4 bytes = 32 bits
				random.nextBytes(salt);
				encodedSalt = com.android.vending.licensing.util.Base64.encode(salt);
				app.setSaltKey(encodedSalt);
				app.saveState();
			} else {
				salt = com.android.vending.licensing.util.Base64.decode(encodedSalt);
			}
			Log.d(TAG, "salt: "+encodedSalt);
		} catch (Exception e) {
			salt = null;
			e.printStackTrace();
		}
		
		// our key is meant to be a SHA2-256 encoding (256 bits = 32 bytes)
		byte[] dk = null;
		try {
			MessageDigest md = null;
			try {
				md = MessageDigest.getInstance("SHA256");
			} catch (Exception e) {
				md = MessageDigest.getInstance("SHA128");
			}
			md.reset();
			if (salt != null) md.update(salt);
			md.update(secret.getBytes("UTF-8"));
			dk = md.digest();
		} catch (Exception e) {
			dk = (encodedSalt + secret).getBytes("UTF-8");
		}
		
		byte[] k = new byte[32];
		if (dk.length != k.length) {
			for (int i = 0; i < k.length; i++) {
				if (dk.length > i) {
					k[i] = dk[i];
				} else {
					k[i] = (byte)1;
				}
			}
		} else {
			k = dk;
		}

		cachedKey = new SecretKeySpec(k, "AES");
		return cachedKey;
	}
	
	private static Cipher newAesCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
		// Uses the provider's default mode and padding for AES. Encrypt and decrypt match because
		// both ciphers come from this one method.
		return Cipher.getInstance("AES");
	}
	
	/**
	 * Returns null if key or cipher setup fails. A caller such as encryptString then fails on
	 * doFinal and falls back to its input.
	 */
	public static Cipher createEncryptCipher() {
		Cipher ci = null;
		try {
			SecretKey key = getSecretKey();
			ci = newAesCipher();
			ci.init(Cipher.ENCRYPT_MODE, key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ci;
	}
	
	/**
	 * Reuses the cipher stored for the current thread if there is one. Otherwise it builds a new
	 * one each call without storing it.
	 */
	public Cipher getDecryptCipher() {
		Cipher ci = null;
		try {
			
			if (this.decryptCipher != null && this.decryptCipher.get() != null) {
				ci = this.decryptCipher.get();
			} else {
				SecretKey key = getSecretKey();
				ci = newAesCipher();
				ci.init(Cipher.DECRYPT_MODE, key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ci;
	}
	
	/**
	 * Input under 128 UTF-8 bytes is zero-filled to 128, so "abc" becomes 3 bytes plus 125 zeros;
	 * longer input is left as is. A fresh encrypt cipher is made each call. On any failure the
	 * plain input is returned, and null input returns null.
	 */
	public synchronized String encryptString(String s) {
		String ret = null;
		try {
			byte[] b = s.getBytes("UTF-8"); 
			if (b.length < 128) {
				byte[] t = new byte[128];
				for (int i = 0; i < t.length; i++) {
					if (i < b.length) {
						t[i] = b[i];
					} else {
						t[i] = 0;
					}
				}
				b = t;
			}
			// The ciphertext is binary, so it is kept as Base64 text.
			ret = com.android.vending.licensing.util.Base64.encode(createEncryptCipher().doFinal(b));
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
			ret = s;
		}
		return ret;
	}
	
	/**
	 * Takes the Base64 text of encryptString and drops its zero padding. On failure the input is
	 * returned unchanged, so callers cannot tell it apart from decrypted text.
	 */
	public synchronized String decryptString(String s) {
		String ret = null;
		try {
			// Strips every trailing NUL left by the padding, so text that ended in NUL characters
			// before encryption loses them.
			ret = new String(this.getDecryptCipher().doFinal(com.android.vending.licensing.util.Base64.decode(s)),
					"UTF-8").replaceAll("\\x00+$", "");
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
			ret = s;
		}
		return ret;
	}
	
	/**
	 * Each character is drawn from the 62 digits and ASCII letters. Length 0 gives an empty
	 * string, and a negative length throws.
	 */
	public static String randomString(SecureRandom g, int length) {
		char[] charset = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
		char[] text = new char[length];
		for (int i = 0; i < length; i++) {
			text[i] = charset[g.nextInt(charset.length)];
		}
		return new String(text);
	}
	
	/**
	 * Both streams are closed in every case. Closing the CipherOutputStream writes the final
	 * padded block, so the output is complete only after the finally block. Errors are only
	 * logged.
	 */
	public static void encryptStream(InputStream in, OutputStream out, Cipher ci) {
		Log.d(TAG, "Encrypting "+out.toString());
		try {
			byte[] b = new byte[1024];
			out = new CipherOutputStream(out, ci);
			int r = -1;
			while ((r = in.read(b)) >= 0) out.write(b, 0, r);
			Log.d(TAG, "Encrypted "+out.toString());
		} catch (Exception e) {
			Log.w(TAG, e.getMessage());
		} finally {
			try { out.close(); } catch (IOException e) { Log.w(TAG, e.getMessage()); }
			try { in.close(); } catch (IOException e) { Log.w(TAG, e.getMessage()); }
		}
	}
	
	/**
	 * out is closed only after the whole input is read. An IOException is dropped without closing
	 * either stream, and in is never closed here.
	 */
	public static void decryptStream(InputStream in, OutputStream out, Cipher ci) {
		try {
			byte[] b = new byte[1024];
			in = new CipherInputStream(in, ci);
			int r = -1;
			while ((r = in.read(b)) >= 0) out.write(b, 0, r);
			out.close();
		} catch (IOException e) {}
	}
	
	/**
	 * Each byte becomes two lowercase hex digits, high nibble first, so 0xA7 gives "a7". The mask
	 * removes sign extension from the shift.
	 */
	private static String toHex(byte[] binary) {
		StringBuffer output = new StringBuffer();
		for (int i = 0; i < binary.length; i++) {
			int high = (binary[i] >>> 4) & 0x0F;
			int low = binary[i] & 0x0F;
			for (int j = 0, v = high; j < 2; j++, v = low) {
				if ((v >= 0) && (v <= 9)) {
					output.append((char)('0' + v));
				} else {
					output.append((char)('a' + (v - 10)));
				}
			}
		}
		return output.toString();
	}
	
	/**
	 * Gives the 40-character lowercase hex SHA-1 of the UTF-8 bytes, or null if hashing fails.
	 */
	public static String sha1Hex(String s) {
		String ret = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(s.getBytes("UTF-8"));
			ret = toHex(md.digest());
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
		return ret;
	}
	
	/**
	 * The output length follows a, so a shorter b throws. The XOR bytes are decoded as UTF-8, and
	 * invalid sequences become replacement characters.
	 */
	public static String xorBytesToString(byte[] a, byte[] b) {
		byte[] xor = new byte[a.length];
		for (int i = 0; i < a.length; i++) {
			xor[i] = (byte)(a[i]^b[i]);
		}
		String ret = null;
		try {
			ret = new String(xor, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Returns a unchanged when UTF-8 encoding is unavailable.
	 */
	public static String xorStrings(String a, String b) {
		String ret = null;
		try {
			ret = xorBytesToString(a.getBytes("UTF-8"), b.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			ret = a;
		}
		return ret;
	}
	
	/**
	 * Logs each byte as a signed decimal value separated by spaces.
	 */
	public static void logBytes(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			sb.append((int)b[i]+" ");
		}
		Log.d(TAG,"BYTES: "+sb.toString());
	}
}
