/*
 * Launches the app against the catalog server and checks that Flurry records an "Issues View"
 * event among the events logged during that launch.
 */
package com.lorsavia.android.RainBirdCatalog.util;

import static org.junit.Assert.assertTrue;

import com.flurry.android.FlurryAgent;
import com.lorsavia.android.RainBirdCatalog.AppTestSupport;
import com.lorsavia.stubs.CatalogServer;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    @Test
    public void libraryScreenEventReachesFlurry() {
        // Only events logged after this count are checked, so events from before the launch cannot
        // satisfy the assertion.
        int before = FlurryAgent.getLoggedEvents().size();
        CatalogServer server = AppTestSupport.startServer();
        try {
            AppTestSupport.launch();
        } finally {
            // The server is stopped even if the launch throws.
            server.stop();
        }
        List<Map<String, String>> events = FlurryAgent.getLoggedEvents();
        assertTrue(events.subList(before, events.size()).stream().anyMatch(e -> "Issues View".equals(e.get("event"))));
    }
}
