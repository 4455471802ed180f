/*
 * Pins the rules of several small helpers, each test calling one helper with fixed inputs and
 * comparing exact outputs. No server or activity is involved, so a plain Application is enough.
 */
package com.lorsavia.android.RainBirdCatalog.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.lorsavia.android.RainBirdCatalog.service.LorsaviaServiceIntent;
import com.lorsavia.url.ParameterizedUrl;
import com.lorsavia.webreader.entity.Asset;
import com.lorsavia.webreader.entity.PopupCard;
import com.lorsavia.webreader.util.BillingConstants.PurchaseState;
import com.lorsavia.webreader.util.BillingConstants.ResponseCode;
import com.lorsavia.webreader.util.DeviceCheck;
import com.lorsavia.webreader.util.Patterns;
import com.lorsavia.webreader.util.Percent;
import com.lorsavia.webreader.util.Values;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rule of each helper class that has no caller in the app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HelperRulesTest {

    @Test
    public void movingAverageOverwritesTheOldestSample() {
        MovingAverage average = new MovingAverage(4);
        average.fill(10);
        // fill(10) gives four samples of 10, and update(2) overwrites one of them: (2+10+10+10)/4
        // = 8.
        assertEquals(8f, average.update(2), 0.001f);
        for (int i = 0; i < 3; i++) {
            average.update(2);
        }
        // After three more updates of 2, all four samples are 2. update(6) then replaces the
        // oldest: (6+2+2+2)/4 = 3.
        assertEquals(3f, average.update(6), 0.001f);
    }

    @Test
    public void parameterizedUrlPairsTemplateKeysWithValuesInOrder() {
        ParameterizedUrl url = new ParameterizedUrl();
        url.setBaseUrl("http://127.0.0.1:18089/rainbird/page");
        url.setTemplate("&a=##PARAM##&u1=##PARAM##");
        url.setValues(new String[] { "1", "joe", "unused" });
        // Each ##PARAM## takes the next value in order, so the third value is dropped. The query
        // is joined to the base URL with "?".
        assertEquals("http://127.0.0.1:18089/rainbird/page?&a=1&u1=joe", url.getFullUrl());
        // The user id is the value paired with the u1 key, here the second value.
        assertEquals("joe", url.getUserId());
    }

    @Test
    public void patternsFindPlaceholdersWithSpaces() {
        // The u1 pattern matches with spaces inside the brackets, and the folio placeholder is
        // left as it is.
        assertEquals("id=42&f=[%folio%]", Patterns.replace(Patterns.U1_PLACEHOLDER, "id=[% u1 %]&f=[%folio%]", "42"));
        // One placeholder has no spaces and the other has them, and both count.
        assertEquals(2, Patterns.countMatches(Patterns.FOLIO_PLACEHOLDER, "[%folio%] of [% folio %]"));
        assertFalse(Patterns.contains(Patterns.META_TAG_START, "<metadata>"));
        assertTrue(Patterns.matches(Patterns.ROBOTS_META, "name = \"ROBOTS\""));
    }

    @Test
    public void percentRoundsHalvesUp() {
        // 5% of 90 is 4.5, which rounds up to 5; 11% of 80 is 8.8, which rounds to 9.
        assertEquals(5, Percent.roundedPercent(90, 5));
        assertEquals(9, Percent.roundedPercent(80, 11));
        assertEquals(8.8f, Percent.percentOf(80, 11), 0.001f);
        // 2.3% of 90 is 2.07, giving 2 with true. With false the test expects the base value 90
        // back.
        assertEquals(2, Percent.applyPercent(90, 2.3f, true));
        assertEquals(90, Percent.applyPercent(90, 2.3f, false));
    }

    @Test
    public void valuesTreatTheTextNullAsAbsent() {
        // The text "NULL" counts as absent, while the empty string counts as present but empty.
        assertFalse(Values.isPresent("NULL"));
        assertTrue(Values.isPresent(""));
        assertTrue(Values.isEmpty(""));
        assertEquals(7, Values.toIntOrDefault(null, 7));
        assertEquals("x", Values.orDefault(null, "x"));
    }

    @Test
    public void deviceCheckNeedsVersionSixAndAnAppleAgent() {
        assertTrue(DeviceCheck.isSupported(0, "android"));
        // 6.0 with an ipad agent passes, while 5.1 with an iphone agent and 7.0 with android both
        // fail.
        assertTrue(DeviceCheck.isSupported(6.0f, "ipad"));
        assertFalse(DeviceCheck.isSupported(5.1f, "iphone"));
        assertFalse(DeviceCheck.isSupported(7.0f, "android"));
    }

    @Test
    public void popupCardWithoutUrlPointsAtItsModule() {
        Asset book = new Asset();
        book.setBaseUrl("/books/7");
        PopupCard card = new PopupCard(42, book, " ", 0, 0, 10, 10, "Slides", 1, "popup", 0, "module",
                3, 3, 3, null, null, null, null, null, null, null, null, null, null);
        // With no url set, the card builds one from its asset's base URL and its id 42.
        assertEquals("/books/7/Module.action?popupcardId=42", card.getUrl());
        card.setUrl("http://127.0.0.1:18089/rainbird/web/slideshow.html");
        assertEquals("http://127.0.0.1:18089/rainbird/web/slideshow.html", card.getUrl());
        // a card with neither a url nor a module has no url
        assertNull(new PopupCard().getUrl());
    }

    @Test
    public void billingCodesMapByPositionWithAFallback() {
        assertEquals(PurchaseState.REFUNDED, PurchaseState.fromIndex(2));
        // Index 9 is past the known states, and the test expects CANCELED as the fallback; for
        // response codes, -1 falls back to RESULT_ERROR.
        assertEquals(PurchaseState.CANCELED, PurchaseState.fromIndex(9));
        assertEquals(ResponseCode.RESULT_ITEM_UNAVAILABLE, ResponseCode.fromIndex(4));
        assertEquals(ResponseCode.RESULT_ERROR, ResponseCode.fromIndex(-1));
    }

    @Test
    public void serviceIntentKeepsItsFlagsBesideTheExtras() {
        Bundle extras = new Bundle();
        extras.putString(LorsaviaServiceIntent.EXTRA_URL, "summer2026");
        // The three booleans after the request type are read back as retry on failure, show dialog
        // and cache result, in that order.
        LorsaviaServiceIntent intent = new LorsaviaServiceIntent(4, null, false, true, false, extras);
        assertEquals(4, intent.getRequestType());
        assertFalse(intent.isRetryOnFailure());
        assertTrue(intent.isShowDialog());
        assertFalse(intent.isCacheResult());
        assertEquals("summer2026", intent.getStringExtra(LorsaviaServiceIntent.EXTRA_URL));
        // The three-argument constructor stores its last argument as the page index.
        assertEquals(5, new LorsaviaServiceIntent(null, 7, 5).getPageIndex());
    }
}
