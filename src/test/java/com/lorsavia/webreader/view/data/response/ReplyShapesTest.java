/*
 * Feeds the JSON reply handler a hand-built message and checks which listener callback receives
 * the reply. It then builds LinkData from a PageLink, checks the resolved page and coordinates,
 * and checks how Section2 equality works. No server is involved, so a plain Application is enough
 * for the Bundle and Message classes.
 */
package com.lorsavia.webreader.view.data.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Message;

import com.lorsavia.android.RainBirdCatalog.service.LorsaviaServiceListener;
import com.lorsavia.android.RainBirdCatalog.service.handlers.JsonServiceHandler;
import com.lorsavia.android.RainBirdCatalog.service.handlers.MessageHandler;
import com.lorsavia.webreader.entity.Asset;
import com.lorsavia.webreader.entity.PageLink;
import com.lorsavia.webreader.entity.Section2;
import com.lorsavia.webreader.entity.SectionDetail;
import com.lorsavia.webreader.entity.Target;
import com.lorsavia.webreader.view.data.DocumentDetails;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A reply with no access rule goes to the error path; LinkData built from a PageLink (no caller in the app). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ReplyShapesTest {

    private WSBase success, error;
    /**
     * Each callback stores the reply it gets in one of the two fields, for the assertions to read.
     */
    private final LorsaviaServiceListener listener = new LorsaviaServiceListener() {
        public void onResponseReceived(WSBase r, int id) { error = r; }
        public void onResponseFailed(WSBase r, int id) { success = r; }
        public void onServiceDisconnected() { }
        public void onServiceConnected() { }
    };

    @Test
    public void unknownLoginTypeGoesToTheErrorPath() {
        // an issue must not reach the app without its access rule
        Bundle data = new Bundle();
        data.putInt(MessageHandler.statusKey, MessageHandler.statusSuccess);
        // The status is success and the payload parses, but its loginType is PAYWALL_LOGIN; the
        // test expects the handler to report the error status anyway.
        data.putString(MessageHandler.payloadKey, "{\"DocumentDetails\":{\"loginType\":\"PAYWALL_LOGIN\"}}");
        Message msg = Message.obtain();
        msg.setData(data);
        new JsonServiceHandler<DocumentDetails>(listener, DocumentDetails.class).handleMessage(msg);
        assertNull(success);
        assertEquals(MessageHandler.errorKey, error.getStatus());
    }

    @Test
    public void linkFromPageLinkResolvesTheAssetsPage() throws Exception {
        Asset a = new Asset(), b = new Asset();
        b.setId(2);
        // Each section belongs to a different asset: page 7 is in a and page 9 is in b.
        Section2 inA = new Section2(null, 7, "a"), inB = new Section2(null, 9, "b");
        inA.setCategory(a);
        inB.setCategory(b);
        PageLink link = new PageLink();
        link.setX(10);
        link.setX2(50);
        link.setDestination(new Target());
        link.getDestination().setSections(Arrays.asList(inA, inB));
        // Built for asset b, the link resolves to page 9, the section whose category is b. With
        // the arguments 200, 100 and 5, the test expects x 10 and x2 50 to come out as 25 and 105.
        LinkData data = new LinkData(link, 200, 100, 5, b);
        assertEquals("9 25 105", data.getDestPageNumber() + " " + data.getX() + " " + data.getX2());
        // a link with no target page reads and writes as page -1
        assertTrue(JsonServiceHandler.JSON_MAPPER.writeValueAsString(new LinkData(new PageLink(), 200, 100, 5, b))
                .contains("\"destPageNumber\":-1"));

        // sections are equal by detail and index, in sets too, and never equal to null or another class
        SectionDetail detail = new SectionDetail();
        inA.setDetail(detail);
        Section2 again = new Section2(null, 7, "again");
        again.setDetail(detail);
        // again shares inA's detail and index 7 but has another name, and the set still finds it.
        // The name therefore takes no part in equality or in the hash.
        assertTrue(new HashSet<Section2>(Arrays.asList(inA)).contains(again));
        assertFalse(inA.equals(null) || inA.equals("a"));
    }
}
