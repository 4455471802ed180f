/*
 * Pins the output of the encoding helpers: hashed ids have a fixed length and depend on character
 * order, plain Base64 matches known values, and the line-breaking encoder wraps at 76 characters,
 * with a flag that turns off padding and line breaks.
 */
package com.calnenix.mobile.analytics.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EncodingUtilTest {

    @Test
    public void hashedIdsAreElevenCharactersAndOrderSensitive() {
        assertEquals(11, EncodingUtil.encodeString("device-42").length());
        // An int and its decimal string hash to the same id.
        assertEquals(EncodingUtil.encodeInt(42), EncodingUtil.encodeString("42"));
        assertNotEquals(EncodingUtil.encodeString("ab"), EncodingUtil.encodeString("ba"));
    }

    @Test
    public void plainBase64OfKnownBytes() {
        assertEquals("TWFu", EncodingUtil.encodeToBase64("Man"));
        // The expected string has 11 characters and no padding sign.
        assertEquals("AAAAAAAAAAE", EncodingUtil.encodeBase64(EncodingUtil.toBytes(1L)));
    }

    @Test
    public void base64LinesBreakOnceAfterSeventySixCharacters() {
        String fullLine = "A".repeat(76);
        // 57 bytes are 19 groups of three, so they fill exactly one 76-character line, and a
        // newline still follows it.
        assertEquals(fullLine + "\n", new String(Base64Encoder.encode(new byte[57])));
        // A 58th byte starts a second line holding one padded group.
        assertEquals(fullLine + "\nAA==\n", new String(Base64Encoder.encode(new byte[58])));
        assertEquals("TWFu\n", new String(Base64Encoder.encode("Man".getBytes())));
        // With false, the result uses the URL-safe characters - and _ with no padding and no
        // newline: two bytes give three characters.
        assertEquals("-_8", new String(Base64Encoder.encode(new byte[] { (byte) 0xfb, (byte) 0xff }, false)));
    }
}
