package com.calnenix.mobile.analytics.logging;

public class Base64Encoder {

	private static final int SIX_BIT_MASK = 0x3f;
	private static final byte PAD_BYTE = (byte) '=';
	/**
	 * Used only in the size estimate; the encoder writes a single '\n' byte per break.
	 */
	public static int newlineSize = 1;

	private static final byte[] URL_SAFE_ALPHABET = new byte[] { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N',
			'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l',
			'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
			'-', '_' };

	private static final byte[] STANDARD_ALPHABET = new byte[] { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N',
			'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l',
			'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
			'+', '/' };

	public enum Alphabet {
		URL_SAFE, STANDARD_SET;
	}

	/**
	 * Upper bound on the output size, trimmed once encoding is done. For 57 bytes with line length
	 * 76: 57+19=76, plus 1 newline is 77, plus 1 for the remainder is 78, plus the final spare
	 * slot is 79.
	 */
	private static int encodedLength(int binaryLength, int lineLength) {
		int retval = binaryLength + (binaryLength / 3);
		if ((binaryLength % 3) != 0)
			retval++;
		if ((retval % 4) != 0)
			retval += (4 - (retval % 4));
		if (lineLength > 0) {
			retval += (retval / lineLength) * newlineSize;
			if ((retval % lineLength) != 0)
				retval += newlineSize;
		}
		// Spare slot.
		retval++;
		return retval;
	}

	/**
	 * Encodes a byte[] into a base 64 encoded byte[]. Defaults to the standard
	 * alphabet set Alphabet.STANDARD_SET and padding bytes when necessary.
	 * 
	 * @param binaryContent
	 *            the content to encode
	 * @return a base64 encoded byte[]
	 */
	public static byte[] encode(byte[] binaryContent) {
		return Base64Encoder.encode(binaryContent, true, 76, Alphabet.STANDARD_SET);
	}

	/**
	 * Encodes a byte[] into a base 64 encoded byte[]. Defaults to the specified
	 * alphabet set and padding bytes when necessary.
	 * 
	 * @param binaryContent
	 *            the content to encode
	 * @param alphabetSet
	 *            the alphabet set to use for encoding
	 * @return a base64 encoded byte[]
	 */
	public static byte[] encode(byte[] binaryContent, Alphabet alphabetSet) {
		return Base64Encoder.encode(binaryContent, true, 76, alphabetSet);
	}

	/**
	 * Encodes a byte[] into a base 64 encoded byte[]. Defaults to the URL_SAFE
	 * alphabet set and if specified adds the padding bytes when necessary.
	 * 
	 * @param binaryContent
	 *            the content to encode
	 * @param usePadding
	 *            should the padding bytes be added when necessary
	 * @return a base64 encoded byte[]
	 */
	public static byte[] encode(byte[] binaryContent, boolean usePadding) {
		// Unlike the other overloads, this one uses the URL-safe alphabet and adds no line breaks.
		return Base64Encoder.encode(binaryContent, usePadding, 0, Alphabet.URL_SAFE);
	}

	/**
	 * Encodes a byte[] into a base 64 encoded byte[].
	 * 
	 * @param binaryContent
	 *            the content to encode
	 * @param usePadding
	 *            should the padding bytes be added when necessary
	 * @param maxLineLength
	 *            when specified adds a new line character at every X multiples
	 *            of bytes
	 * @param alphabetSet
	 *            the alphabet set to use for encoding
	 * @see Alphabet
	 * 
	 * @return a base64 encoded byte[]
	 */
	public static byte[] encode(byte[] binaryContent, boolean usePadding, int maxLineLength, Alphabet alphabetSet) {
		// Null or empty input is returned as the same reference, with no newline added.
		if ((binaryContent == null) || (binaryContent.length == 0)) {
			return binaryContent;
		}

		// Breaks are checked only after whole 4-character groups, so the length is rounded down to
		// a multiple of 4, e.g. 78 becomes 76. A value of 0 becomes -1, which lineLength never
		// equals, so no breaks are written.
		if (maxLineLength % 4 != 0) {
			maxLineLength = maxLineLength / 4 * 4;
		} else if (maxLineLength == 0) {
			maxLineLength = -1;
		}

		byte[] alphabet;
		if (alphabetSet == Alphabet.STANDARD_SET) {
			alphabet = STANDARD_ALPHABET;
		} else {
			alphabet = URL_SAFE_ALPHABET;
		}

		int encodedLength = encodedLength(binaryContent.length, maxLineLength);
		byte[] encodedContent = new byte[encodedLength];

		int byteCount = 0, accumulator = 0, writePos = 0, lineLength = 0;
		for (int readPos = 0; readPos < binaryContent.length; readPos++) {
			int currentByte = binaryContent[readPos];

			// Java bytes are signed; lifting them into 0..255 keeps sign bits out of the shifted
			// accumulator.
			if (currentByte < 0) {
				currentByte += 256;
			}

			// Position within the current 3-byte group. The switch maps 0 to 3 so a full group
			// reads as 3.
			byteCount = (readPos + 1) % 3;

			// Older bytes move past bit 23 and are never read again; the masks only look at the
			// last one to three bytes.
			accumulator = (accumulator << 8) + currentByte;

			switch (byteCount) {
			case 0:
				byteCount = 3;
				break;
			case 1:
				byteCount = 1;
				break;
			case 2:
				byteCount = 2;
				break;

			}

			if (byteCount == 3) {
				encodedContent[writePos++] = alphabet[(accumulator >> 18) & SIX_BIT_MASK];
				encodedContent[writePos++] = alphabet[(accumulator >> 12) & SIX_BIT_MASK];
				encodedContent[writePos++] = alphabet[(accumulator >> 6) & SIX_BIT_MASK];
				encodedContent[writePos++] = alphabet[(accumulator >> 0) & SIX_BIT_MASK];
				lineLength += 4;
			}

			// With the default 76, a newline follows every 19 groups, which is 57 input bytes.
			if (lineLength == maxLineLength) {
				encodedContent[writePos++] = '\n';
				lineLength = 0;
			}
		}

		// Leftover bytes become 2 or 3 characters. For example, 4 input bytes give 4 characters,
		// plus 2 for the last byte, plus 2 '=' when padding is on: 8 in all.
		int padCount = 0;
		switch (byteCount) {
		case 1:
			encodedContent[writePos++] = alphabet[(accumulator >> 2) & SIX_BIT_MASK];
			encodedContent[writePos++] = alphabet[(accumulator << 4) & SIX_BIT_MASK];
			padCount = 2;
			break;
		case 2:
			encodedContent[writePos++] = alphabet[(accumulator >> 10) & SIX_BIT_MASK];
			encodedContent[writePos++] = alphabet[(accumulator >> 4) & SIX_BIT_MASK];
			encodedContent[writePos++] = alphabet[(accumulator << 2) & SIX_BIT_MASK];
			padCount = 1;
			break;

		}

		if (usePadding) {
			for (int i = 0; i < padCount; i++) {
				encodedContent[writePos++] = PAD_BYTE;
			}
		}

		if (maxLineLength > 0 && encodedContent[writePos - 1] != '\n') {
			encodedContent[writePos++] = '\n';
		}

		// Copies out exactly writePos bytes, dropping the unused slack from the estimate.
		byte[] encodeBuffer = new byte[writePos];
		System.arraycopy(encodedContent, 0, encodeBuffer, 0, writePos);

		return encodeBuffer;

	}

	/**
	 * Same as the full overload, with breaks every 76 characters.
	 */
	public static byte[] encode(byte[] binaryContent, boolean usePadding, Alphabet alphabetSet) {
		return Base64Encoder.encode(binaryContent, usePadding, 76, alphabetSet);
	}

}
