/*
 * Checks the ad banner on the launcher and on the article screen. It covers which ad is picked for
 * the screen size, what a tap opens and logs to Flurry, how repeated requests rotate through the
 * ads that fit, and that an empty ad list hides the banner. Most tests launch the app and wait in
 * shownBanner until an ad image is drawn. They then replace the app's ad list through
 * setAdvertisements to control which ad comes next. The last two tests also count WSAdvertisement
 * requests on the server, showing that ads are fetched once and later rotation uses the stored
 * list.
 */
package com.lorsavia.android.RainBirdCatalog.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.lorsavia.android.RainBirdCatalog.AppTestSupport;
import com.lorsavia.android.RainBirdCatalog.LorsaviaApplication;
import com.lorsavia.android.RainBirdCatalog.R;
import com.lorsavia.android.RainBirdCatalog.activities.ArticleActivity;
import com.lorsavia.android.RainBirdCatalog.activities.BrowserActivity;
import com.lorsavia.android.RainBirdCatalog.activities.LorsaviaActivity;
import com.lorsavia.android.RainBirdCatalog.activities.LorsaviaTabActivity;
import com.lorsavia.stubs.CatalogServer;
import com.lorsavia.webreader.view.data.response.AdvertisementMetadata;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The ad banner of the launcher: ads from the service (op 1), by device, in rotation, tracked. */
@RunWith(RobolectricTestRunner.class)
public class AdvertisementViewTest {
    private CatalogServer server;
    private LorsaviaApplication app;

    @Before
    public void setUp() {
        app = (LorsaviaApplication) RuntimeEnvironment.getApplication();
        server = AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
        // emptyAdListLeavesNoBannerAndNoNewRequest points the server at a copied data folder
        // through this property. Clearing it lets servers in later tests use the default data.
        System.clearProperty("catalog.data");
    }

    /** Launches the app and waits for the banner to show its ad's image. */
    private static AdvertisementView shownBanner() {
        AdvertisementView banner = AppTestSupport.launch().getAdvertisementView();
        // setImageBitmap(null) leaves an empty BitmapDrawable, so wait for one with a bitmap
        AppTestSupport.waitFor(() -> banner.getVisibility() == View.VISIBLE
                && banner.getImageView().getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) banner.getImageView().getDrawable()).getBitmap() != null);
        return banner;
    }

    private static boolean flurryGot(List<Map<String, String>> events, String event, String url) {
        // True when any event has both the given event name and the given ad URL.
        return events.stream().anyMatch(e -> event.equals(e.get("event")) && url.equals(e.get("advertisementUrl")));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void phoneShowsThePhoneAdAndATapOpensItsTarget() {
        // 960 pixels but 320 dp wide: a phone
        int before = FlurryAgent.getLoggedEvents().size();
        AdvertisementView banner = shownBanner();
        String url = banner.getAdvertisement().getUrl();
        assertEquals("iphone", banner.getAdvertisement().getSize());
        assertTrue(url.endsWith("/rainbird/web/rotors.html"));
        assertTrue(banner.getAdvertisement().getImageLink().endsWith("/ad-phone.png"));

        banner.performClick();
        LorsaviaTabActivity tabs = app.getTabActivity();
        // The tap starts the browser through the tab activity, so the started intent is read from
        // that activity's shadow.
        Intent started = shadowOf(tabs).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());
        // The application also holds the browser's URL, and it must be the ad's URL.
        assertEquals(url, app.getBrowserUrl());
        List<Map<String, String>> events = FlurryAgent.getLoggedEvents();
        events = events.subList(before, events.size());
        assertTrue(flurryGot(events, "Viewed Ad", url));
        assertTrue(flurryGot(events, "Opened Ad", url));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void tabletInLandscapeShowsTheLandscapeAd() {
        // A screen of 1280 by 800 dp in landscape gets the ad sized ipad-landscape.
        assertEquals("ipad-landscape", shownBanner().getAdvertisement().getSize());
    }

    @Test
    public void consecutiveCallsRotateOverTheAdsThatFit() {
        AdvertisementView banner = shownBanner();
        AdvertisementMetadata first = banner.getAdvertisement();
        AdvertisementMetadata second = new AdvertisementMetadata();
        second.setSize("iphone");
        second.setUrl(first.getUrl().replace("rotors", "drip"));
        second.setImageLink(first.getImageLink());
        // The second ad has the same iphone size, so it also fits this screen. The test builds a
        // new list from the app's list and sets it back, rather than adding to the list the app
        // holds.
        List<AdvertisementMetadata> ads = new ArrayList<AdvertisementMetadata>(app.getAdvertisements());
        ads.add(second);
        app.setAdvertisements(ads);

        List<AdvertisementMetadata> shown = new ArrayList<AdvertisementMetadata>();
        for (int i = 0; i < 4; i++) {
            banner.getNewAdvertisement();
            shown.add(banner.getAdvertisement());
        }
        assertTrue(shown.containsAll(List.of(first, second)));
        // With two fitting ads, the four picks repeat every two, for example first, second, first,
        // second, and the banner stays visible.
        assertEquals(shown.subList(0, 2), shown.subList(2, 4));
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void emptyAdListLeavesNoBannerAndNoNewRequest() throws Exception {
        Path data = Files.createTempDirectory("catalog");
        // Files.walk yields the root and each folder before its contents, so every folder exists
        // in the copy before its files are copied in. The root itself maps onto the temporary
        // folder.
        Path original = Paths.get("stubs/server/data");
        try (Stream<Path> files = Files.walk(original)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, data.resolve(original.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Only ads.json changes, to an empty list; every other file keeps the default data.
        Files.write(data.resolve("ads.json"), "[]".getBytes());
        server.stop();
        // The property is set before the new server starts, so that server is pointed at the
        // copied data.
        System.setProperty("catalog.data", data.toString());
        server = AppTestSupport.startServer();

        AdvertisementView banner = AppTestSupport.launch().getAdvertisementView();
        // The ad is requested again only once the app is licensed.
        AppTestSupport.waitFor(() -> app.isLicensed());
        banner.getNewAdvertisement();
        AppTestSupport.waitFor(() -> true);
        assertEquals(View.GONE, banner.getVisibility());
        assertNull(banner.getAdvertisement());
        // The single request is the launch's own; getNewAdvertisement on the empty list adds no
        // second one.
        assertEquals(1, server.requests("WSAdvertisement.json").size());
    }

    @Test
    public void articleArrowShowsTheNextAdOnceWithNoFurtherRequest() {
        LorsaviaActivity library = (LorsaviaActivity) AppTestSupport.launch().getCurrentActivity();
        // Two articles are opened at w-1, and the article screen's banner is read from
        // R.id.ad_switcher.
        library.openArticles("w-1", false, new String[] { "w-1", "w-2" }, new int[] { 101, 101 });
        ArticleActivity article = AppTestSupport.nextStartedActivity(library);
        AppTestSupport.waitFor(() -> ((AdvertisementView) article.findViewById(R.id.ad_switcher))
                .getAdvertisement() != null);
        AdvertisementMetadata phone = app.getAdvertisements().get(0);
        List<AdvertisementMetadata> ads = new ArrayList<AdvertisementMetadata>();
        for (String name : new String[] { "a", "b", "c" }) {
            AdvertisementMetadata ad = new AdvertisementMetadata();
            ad.setSize("iphone");
            ad.setUrl(phone.getUrl() + "?" + name);
            ad.setImageLink(phone.getImageLink());
            ads.add(ad);
        }
        // Three phone-sized ads named a, b and c replace the app's list, so the next picks come
        // from them.
        app.setAdvertisements(ads);

        AdvertisementMetadata before = null;
        for (int arrow : new int[] { R.id.article_right_arrow, R.id.article_left_arrow }) {
            article.findViewById(arrow).performClick();
            AdvertisementView banner = (AdvertisementView) article.findViewById(R.id.ad_switcher);
            AppTestSupport.waitFor(() -> banner.getImageView().getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) banner.getImageView().getDrawable()).getBitmap() != null);
            if (before != null) {
                // On the second click, the ad must be the one after the previous ad, wrapping
                // round. After c (index 2) comes a, since (2 + 1) % 3 = 0.
                assertEquals(ads.get((ads.indexOf(before) + 1) % ads.size()), banner.getAdvertisement());
            }
            before = banner.getAdvertisement();
        }
        // Both arrow clicks rotate through the stored list, so the server still has only the
        // launch's single request.
        assertEquals(1, server.requests("WSAdvertisement.json").size());
    }
}
