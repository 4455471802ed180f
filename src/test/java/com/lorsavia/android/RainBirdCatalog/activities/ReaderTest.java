/*
 * Robolectric tests of ReplicaActivity against the stub catalog server: page layout per
 * orientation, page links and seek bar, web links and links to other or locked issues, media
 * player and modules, article text, sharing and the links list, downloads, and touch gestures.
 * open() launches the app, clears the stored message, opens an issue through the library and waits
 * until the gallery has an adapter and a selected page. Most tests then also wait for the page's
 * link views before using them. next() polls and consumes the last activity's started intents, and
 * AppTestSupport.startActivity turns such an intent into a running activity. Offline is simulated
 * by clearing the active network, and server.hold and release delay one service's answers to set
 * their order.
 */
package com.lorsavia.android.RainBirdCatalog.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;
import android.webkit.WebView;

import com.lorsavia.android.RainBirdCatalog.AppTestSupport;
import com.lorsavia.android.RainBirdCatalog.LorsaviaApplication;
import com.lorsavia.android.RainBirdCatalog.R;
import com.lorsavia.android.RainBirdCatalog.adapters.AltPageAdapter;
import com.lorsavia.android.RainBirdCatalog.service.operations.PageLinksOperation;
import com.lorsavia.android.RainBirdCatalog.widgets.LinkView;
import com.lorsavia.android.RainBirdCatalog.widgets.WSImageView;
import com.lorsavia.stubs.CatalogServer;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.LinkData;
import com.lorsavia.webreader.view.data.response.MessageData;
import com.lorsavia.webreader.view.data.response.PageMetadata;

import java.util.ArrayList;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/** The replica reader from the library's openReplica: pages, links, media, text, actives, download. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    /**
     * Document ids of the issues in the stub server's collection, looked up through doc().
     */
    private static final int WINTER = 101, SPRING = 102, SUMMER = 103;
    private CatalogServer server;
    private LorsaviaApplication app;
    /**
     * Set by open() and by the test that opens a replica by hand; the reader is started from this
     * activity.
     */
    private LorsaviaActivity library;

    @Before
    public void setUp() {
        app = (LorsaviaApplication) RuntimeEnvironment.getApplication();
        server = AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Searches the collection the app holds, so it works only after a launch has loaded it. An
     * unknown id fails the test with the id in its message.
     */
    private DocumentMetadata doc(int id) {
        for (DocumentMetadata doc : app.getCollectionMetadata().getDocuments()) {
            if (doc.getDocumentId() == id) {
                return doc;
            }
        }
        throw new AssertionError("no issue " + id);
    }

    /** Launches the app and opens the issue from the library, as a tap on its cover does. */
    private ReplicaActivity open(int id) {
        // The message is cleared right after the launch and before the reader is opened.
        library = (LorsaviaActivity) AppTestSupport.launch().getCurrentActivity();
        app.setMessage((MessageData) null);
        library.openReplica(doc(id));
        ReplicaActivity replica = AppTestSupport.nextStartedActivity(library);
        // A selected view means the first page is laid out, not just that the adapter exists.
        AppTestSupport.waitFor(() -> replica.pageAdapter != null && replica.pagesGallery.getSelectedView() != null);
        return replica;
    }

    /** Shows the page as the gallery does after a fling, and waits for its links. */
    private static void showPage(ReplicaActivity replica, int page) {
        // getPosition maps a page number to a gallery position. The two differ in landscape, where
        // two pages share a spread.
        replica.pagesGallery.setUserChangedSelection(true);
        replica.pagesGallery.setSelection(replica.pageAdapter.getPosition(page));
        // The page counts as shown only once the activity has caught up with the selection and
        // laid out at least one link for it.
        AppTestSupport.waitFor(() -> replica.currentPosition == replica.pageAdapter.getPosition(page)
                && ((ViewGroup) replica.findViewById(R.id.links_layout)).getChildCount() > 0);
    }

    /**
     * Returns the first link view on the current page whose data matches, or fails the test when
     * none does.
     */
    private static LinkView link(ReplicaActivity replica, Predicate<LinkData> which) {
        ViewGroup links = (ViewGroup) replica.findViewById(R.id.links_layout);
        for (int i = 0; i < links.getChildCount(); i++) {
            LinkView view = (LinkView) links.getChildAt(i);
            if (which.test(view.getLinkData())) {
                return view;
            }
        }
        throw new AssertionError("no such link on the page");
    }

    private static Intent next(Activity from) {
        // A one-element array lets the lambda store the intent it polled, since a captured local
        // must be effectively final. Each intent is consumed, so it is returned once.
        Intent[] started = new Intent[1];
        AppTestSupport.waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    private static String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /**
     * Only the app's connectivity check sees offline; the stub server keeps running.
     */
    private void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    private void assertDialogShown(int titleId) {
        // Only the most recent dialog is checked, so it must be the one the step just before
        // opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(titleId), shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void portraitShowsOnePagePerPositionFromTheInitialPage() {
        ReplicaActivity replica = open(WINTER);
        assertFalse(replica.pageAdapter instanceof AltPageAdapter);
        // Four pages plus two more positions. The cover sits at position 1, so in portrait page n
        // is at position n.
        assertEquals(4 + 2, replica.pageAdapter.getCount());
        assertEquals(1, replica.pagesGallery.getSelectedItemPosition());
        assertEquals(1, replica.pageAdapter.getPagesAt(1).size());
        assertEquals("Cover", replica.pageAdapter.getPagesAt(1).get(0).getFolio());
        // The cover carries two links, one to a page and one to the web, and its pages come from a
        // single pages request.
        AppTestSupport.waitFor(() -> ((ViewGroup) replica.findViewById(R.id.links_layout)).getChildCount() == 2);
        assertEquals(1, server.requests("WSPages.json").size());
        // links of a page asked for in portrait are those of the single page
        assertEquals("1", PageLinksOperation.createForPageMode(replica, replica.getService(), replica, replica.document, 3,
                Configuration.ORIENTATION_PORTRAIT, replica).getParams().get("pageMode"));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsSpreads() {
        ReplicaActivity replica = open(WINTER);
        assertTrue(replica.pageAdapter instanceof AltPageAdapter);
        // the cover alone, then 2-3, then the back page
        assertEquals(3 + 2, replica.pageAdapter.getCount());
        // Page 3 maps to position 2, whose first page number is 2, the left page of the 2-3
        // spread.
        assertEquals(2, replica.pageAdapter.getPagesAt(2).size());
        assertEquals(2, replica.pageAdapter.getPosition(3));
        assertEquals(2, replica.pageAdapter.getPageNumberAt(2));
        showPage(replica, 3);
        assertEquals(2, replica.currentPosition);
        // the right-hand page's link lies over that page, right of the left-hand page's link
        AppTestSupport.waitFor(() -> ((ViewGroup) replica.findViewById(R.id.links_layout)).getChildCount() == 2);
        LinkData left = link(replica, l -> l.getLink() != null && l.getLink().contains("summer2026")).getLinkData();
        LinkData right = link(replica, l -> l.getDestPageNumber() == 1).getLinkData();
        // Link coordinates are laid out across the whole spread, so the right page's link starts
        // no further left than where the left page's link ends.
        assertTrue(right.getX() >= left.getX2());
    }

    @Test
    public void pageLinkAndSeekBarGoToTheirPages() {
        ReplicaActivity replica = open(WINTER);
        AppTestSupport.waitFor(() -> ((ViewGroup) replica.findViewById(R.id.links_layout)).getChildCount() == 2);
        // The link with no URL is the page link; on the cover it leads to page 3.
        link(replica, l -> l.getLink() == null).performClick();
        AppTestSupport.waitFor(() -> replica.pagesGallery.getVisibility() == View.VISIBLE
                && replica.currentPosition == 3);
        // The application also records the position as the last one read.
        assertEquals(3, app.getLastPosition());
        SeekBar seekBar = (SeekBar) replica.findViewById(R.id.replica_seek_bar);
        // The seek bar's progress is zero-based: page 3 at position 3 gives progress 2.
        assertEquals(2, seekBar.getProgress());
        assertEquals("3", replica.pageAdapter.getPagesAt(replica.pagesGallery.getSelectedItemPosition())
                .get(0).getFolio());

        // dragging the seek bar previews the page's thumbnail and folio; letting go shows the page
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        // Progress 1 stands for page 2, so the preview shows folio "2" and the tn-2.png thumbnail,
        // and releasing the bar moves to position 2.
        seekBar.setProgress(1);
        drag.onStartTrackingTouch(seekBar);
        assertEquals(View.VISIBLE, replica.findViewById(R.id.replica_seek_preview).getVisibility());
        assertEquals("2", ((TextView) replica.findViewById(R.id.replica_seek_page)).getText().toString());
        assertTrue(((WSImageView) replica.findViewById(R.id.replica_seek_thumb)).getImageUrl().endsWith("tn-2.png"));
        drag.onStopTrackingTouch(seekBar);
        AppTestSupport.waitFor(() -> replica.currentPosition == 2);
    }

    @Test
    public void webLinkOpensTheBrowserAndOfflineADialog() {
        ReplicaActivity replica = open(WINTER);
        AppTestSupport.waitFor(() -> ((ViewGroup) replica.findViewById(R.id.links_layout)).getChildCount() == 2);
        // The first link with a URL opens the browser, and the URL is handed over through the
        // application.
        LinkView web = link(replica, l -> l.getLink() != null);
        web.performClick();
        assertEquals(BrowserActivity.class.getName(), target(next(replica)));
        assertTrue(app.getBrowserUrl().endsWith("/rainbird/web/rotors.html"));

        goOffline();
        // Offline, the same click starts nothing and shows the offline dialog.
        web.performClick();
        assertNull(shadowOf(replica).getNextStartedActivity());
        assertDialogShown(R.string.offline_dialog_title);
    }

    @Test
    public void issueLinkOpensTheOtherIssueAtItsPageAndBackReturns() {
        // a subscriber's spring issue links to the free winter issue at page 3
        app.setSubscriptionId("S-1001");
        app.setEmailAddress("subscriber@example.com");
        ReplicaActivity spring = open(SPRING);
        showPage(spring, 2);
        link(spring, l -> l.getLink() != null && l.getLink().contains("winter2026")).performClick();
        // The link's intent is run to get the second reader, which opens winter at position 3,
        // that is page 3.
        ReplicaActivity winter = AppTestSupport.startActivity(next(spring));
        AppTestSupport.waitFor(() -> winter.pageAdapter != null && winter.pagesGallery.getSelectedView() != null);
        assertEquals(WINTER, winter.document.getDocumentId());
        assertEquals(3, winter.pagesGallery.getSelectedItemPosition());

        // Back makes spring the current document again and finishes the winter reader.
        winter.onBackPressed();
        assertEquals(SPRING, app.getCurrentDocument().getDocumentId());
        assertTrue(winter.isFinishing());
    }

    @Test
    public void lockedIssueDoesNotOpenNorAfterBackFromItsPurchaseScreen() {
        // the free winter issue's page 2 links to the summer issue, which is for sale
        ReplicaActivity winter = open(WINTER);
        showPage(winter, 2);
        link(winter, l -> l.getLink() != null && l.getLink().contains("summer2026")).performClick();
        // The reader started for the summer issue finishes itself without ever making a page
        // adapter.
        ReplicaActivity replica = AppTestSupport.startActivity(next(winter));
        AppTestSupport.waitFor(replica::isFinishing);
        assertNull(replica.pageAdapter);
        // the issue for sale goes to the purchase screen
        assertEquals(InAppPurchaseActivity.class.getName(), target(next(replica)));

        // back from the purchase screen the first reader resumes: nothing of the summer issue
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(winter);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(winter);
        // The wait ends when the resumed reader either finishes or asks for pages again. None of
        // these services may have had a request for the summer issue's path, which the stub
        // records under "_path".
        AppTestSupport.waitFor(() -> winter.isFinishing() || server.requests("WSPages.json").size() > 1);
        for (String service : new String[] { "WSPages.json", "WSPageLinks.json", "WSArticle.json" }) {
            assertTrue(server.requests(service).stream().noneMatch(r -> r.get("_path").contains("summer2026")));
        }
    }

    @Test
    public void mediaIconsOpenThePlayerOrTheModule() {
        ReplicaActivity replica = open(WINTER);
        // the first page shown hands its own page to the player
        ViewGroup media = (ViewGroup) replica.findViewById(R.id.media_layout);
        // The cover shows one media icon, and its intent carries the page on screen as PAGE "1".
        AppTestSupport.waitFor(() -> media.getChildCount() == 1);
        media.getChildAt(0).performClick();
        assertEquals("1", next(replica).getStringExtra("PAGE"));

        showPage(replica, 2);
        assertEquals(1, media.getChildCount());
        media.getChildAt(0).performClick();
        // Page 2's icon starts the player with the media URL and its title.
        Intent player = next(replica);
        assertEquals(MediaPlayerActivity.class.getName(), target(player));
        assertTrue(player.getStringExtra("URL").endsWith("/rainbird/media/rotor.mp4"));
        assertEquals("Rotor in action", player.getStringExtra("TITLE"));
        // a playback error shows a dialog whose OK closes the player
        MediaPlayerActivity playing = playAndFail(player);
        assertDialogShown(R.string.video_not_working_title);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(playing::isFinishing);

        // Page 3's icon opens a module whose web view loads the slideshow with platform=android
        // appended.
        showPage(replica, 3);
        media.getChildAt(0).performClick();
        ModuleActivity module = AppTestSupport.startActivity(next(replica));
        WebView web = (WebView) module.findViewById(R.id.module_web_view);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/rainbird/web/slideshow.html?platform=android"));

        // offline, the module is not opened but a dialog says why
        goOffline();
        media.getChildAt(0).performClick();
        assertNull(shadowOf(replica).getNextStartedActivity());
        assertDialogShown(R.string.offline_dialog_title);
        // and a player that fails offline says so
        playing = playAndFail(player);
        assertDialogShown(R.string.offline_dialog_title);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(playing::isFinishing);
    }

    /**
     * Starts the player and calls its VideoView's error listener directly with a null player, what
     * 1 (MEDIA_ERROR_UNKNOWN) and extra 0, so the listener must cope without the player.
     */
    private static MediaPlayerActivity playAndFail(Intent player) {
        MediaPlayerActivity playing = AppTestSupport.startActivity(player);
        VideoView video = (VideoView) playing.findViewById(R.id.surface);
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        return playing;
    }

    @Test
    public void textButtonOpensThePagesArticleAndTheMenuSharesAndListsLinks() {
        ReplicaActivity replica = open(WINTER);
        View text = replica.findViewById(R.id.replica_text_actives);
        // The text button is shown once the page has an article. The link wait makes sure the
        // page's links are loaded before the list of links is opened.
        AppTestSupport.waitFor(() -> text.getVisibility() == View.VISIBLE
                && ((ViewGroup) replica.findViewById(R.id.links_layout)).getChildCount() == 2);
        text.performClick();
        Intent article = next(replica);
        assertEquals(ArticleActivity.class.getName(), target(article));
        // The article opened is the one for the page on screen, w-1 on the cover.
        assertEquals("w-1", article.getStringExtra("currentArticleId"));

        // The menu key opens the reader's own menu, whose share and links entries are clicked
        // next.
        replica.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        replica.findViewById(R.id.replica_menu_share).performClick();
        Intent share = next(replica);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps the send intent, whose text is the service domain plus the issue path
        // and the current page.
        assertTrue(share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT)
                .startsWith(app.getString(R.string.serviceDomain) + "/rainbird/winter2026?page=1"));
        replica.findViewById(R.id.replica_menu_links).performClick();
        ActivesActivity actives = AppTestSupport.startActivity(next(replica));
        // the web links of the page on screen, as the replica fetched them
        ListView list = (ListView) ((ViewGroup) actives.findViewById(android.R.id.content)).getChildAt(0);
        // The cover shows two links but the list has one entry: only the web link is listed, not
        // the page link.
        assertEquals(1, list.getAdapter().getCount());
        AppTestSupport.waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        assertEquals(BrowserActivity.class.getName(), target(next(actives)));
        assertTrue(app.getBrowserUrl().endsWith("/rainbird/web/rotors.html"));

        // pages with no links give an empty list
        replica.openActives(new ArrayList<PageMetadata>());
        ActivesActivity none = AppTestSupport.startActivity(next(replica));
        assertEquals(0, ((ListView) ((ViewGroup) none.findViewById(android.R.id.content)).getChildAt(0)).getAdapter().getCount());
    }

    @Test
    public void downloadMarksTheIssueDownloadedWithItsArticles() {
        // the article list answers after the pages
        server.hold("WSArticle.json");
        ReplicaActivity replica = open(WINTER);
        server.release("WSArticle.json");
        // Only the opened issue is marked downloaded, and the progress bar is hidden once the
        // download is done.
        AppTestSupport.waitFor(() -> app.isDocumentDownloaded(WINTER));
        assertFalse(app.isDocumentDownloaded(SPRING));
        assertEquals(View.GONE, replica.findViewById(R.id.replica_progressbar).getVisibility());
        // back in the library the issue wears the downloaded sash, the others do not
        GridView grid = (GridView) AppTestSupport.launch().getCurrentActivity().findViewById(R.id.library_root_layout);
        View sash = grid.getChildAt(0).findViewById(R.id.sash);
        AppTestSupport.waitFor(() -> sash.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.sash).getVisibility());

        // offline, the page's article opens from what the download stored
        goOffline();
        // Offline, the article comes from stored data through loadDataWithBaseURL rather than a
        // URL load.
        replica.findViewById(R.id.replica_text_actives).performClick();
        ArticleActivity article = AppTestSupport.startActivity(next(replica));
        WebView web = (WebView) article.findViewById(R.id.article_view);
        AppTestSupport.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null
                && shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Our rotors keep working through frost."));
    }

    @Test
    public void pinchZoomsThePageWithItsLinksAndAFlingTurnsIt() {
        ReplicaActivity replica = open(WINTER);
        ViewGroup links = (ViewGroup) replica.findViewById(R.id.links_layout);
        WSImageView image = (WSImageView) ((ViewGroup) replica.pagesGallery.getSelectedView()).getChildAt(0);
        AppTestSupport.waitFor(() -> links.getChildCount() == 2 && image.isImageLoaded());
        // The first link's width before zooming is the baseline for both checks below.
        int width = links.getChildAt(0).getLayoutParams().width;
        View page = image.getImageView();
        page.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // The second pointer's index, 1, goes into the action bits. Spreading the fingers from 100
        // px to 200 px apart on each axis doubles their distance, so the page and its links scale
        // up.
        page.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 200));
        page.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 50, 250, 250));
        assertTrue(links.getChildAt(0).getLayoutParams().width > width);
        // pinching back to the fitted page ends the zoom and puts the links back
        page.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 200, 200));
        page.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 200));
        assertEquals(width, links.getChildAt(0).getLayoutParams().width);
        page.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100));

        // unzoomed, a one-finger fling on the page turns it
        page.dispatchTouchEvent(timed(1000, MotionEvent.ACTION_DOWN, 300, 400));
        page.dispatchTouchEvent(timed(1020, MotionEvent.ACTION_MOVE, 200, 400));
        page.dispatchTouchEvent(timed(1040, MotionEvent.ACTION_MOVE, 100, 400));
        page.dispatchTouchEvent(timed(1050, MotionEvent.ACTION_UP, 50, 400));
        AppTestSupport.waitFor(() -> replica.currentPosition == 2);

        // a slow drag moves on a page, and the next fling turns on from there
        int w = replica.pagesGallery.getSelectedView().getWidth();
        for (MotionEvent drag : new MotionEvent[] { timed(2000, MotionEvent.ACTION_DOWN, w, 400),
                timed(2100, MotionEvent.ACTION_MOVE, w / 2, 400), timed(2200, MotionEvent.ACTION_MOVE, 0, 400),
                timed(2700, MotionEvent.ACTION_MOVE, 0, 400), timed(2750, MotionEvent.ACTION_UP, 0, 400) }) {
            replica.pagesGallery.onTouchEvent(drag);
        }
        AppTestSupport.waitFor(() -> replica.currentPosition == 3);
        // as a fling that starts on a link hands it on
        replica.pagesGallery.onFling(timed(3000, MotionEvent.ACTION_DOWN, 300, 400),
                timed(3050, MotionEvent.ACTION_UP, 50, 400), -5000, 0);
        AppTestSupport.waitFor(() -> replica.currentPosition == 4);
    }

    @Test
    public void issueWithoutStoredDetailsShowsItsPagesOnceTheyArrive() {
        app.setSubscriptionId("S-1001");
        app.setEmailAddress("subscriber@example.com");
        library = (LorsaviaActivity) AppTestSupport.launch().getCurrentActivity();
        app.setMessage((MessageData) null);
        // the spring issue's details are on their way when the reader is paused and resumed
        server.hold("WSDocument.json");
        library.openReplica(doc(SPRING));
        ReplicaActivity replica = AppTestSupport.nextStartedActivity(library);
        // Waiting for the request ensures the pause happens after the reader has asked for the
        // details.
        AppTestSupport.waitFor(() -> server.requests("WSDocument.json").stream()
                .anyMatch(r -> r.get("_path").contains("spring2026")));
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(replica);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(replica);
        // Once released, the pages must appear at the issue's initial position, 1, even though the
        // reader was paused and resumed while waiting.
        server.release("WSDocument.json");
        AppTestSupport.waitFor(() -> replica.pageAdapter != null && replica.pagesGallery.getSelectedView() != null);
        assertEquals(SPRING, replica.document.getDocumentId());
        // shown whole: at the issue's initial page
        assertEquals(1, replica.currentPosition);
    }

    private static MotionEvent touch(int action, float... xy) {
        return timed(0, action, xy);
    }

    /**
     * Each pair in xy is one pointer, with ids 0 up to n-1. The down time is 0 for times under
     * 1000 and 1000 otherwise. The trailing arguments give no meta state, no buttons, a precision
     * of 1 and no device, edge flags, source or flags. Example: timed(1020, ACTION_MOVE, 200, 400)
     * gives pointer 0 at (200, 400) with down time 1000.
     */
    private static MotionEvent timed(long time, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(time < 1000 ? 0 : 1000, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
