/*
 * Robolectric tests that launch the app against a stub catalog server, started before each test
 * and stopped after it, and check the library grid, the offline layout and its reload, server
 * messages and their view counts, taps on covers, and login state across a restart. Small helpers
 * take the library out of the tab host and read a grid cell's title or metadata by position.
 * Network state is driven through the shadow ConnectivityManager: null active network info means
 * offline, and online() sets a connected Wi-Fi network and broadcasts the change. Tests that count
 * server requests first reset the subscription validation time so that no re-validation adds a
 * request.
 */
package com.lorsavia.android.RainBirdCatalog.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.GridView;
import android.widget.TextView;

import com.lorsavia.android.RainBirdCatalog.AppTestSupport;
import com.lorsavia.android.RainBirdCatalog.LorsaviaApplication;
import com.lorsavia.android.RainBirdCatalog.R;
import com.lorsavia.android.RainBirdCatalog.auth.AuthenticationHelper;
import com.lorsavia.android.RainBirdCatalog.auth.LoginActivity;
import com.lorsavia.android.RainBirdCatalog.widgets.IssueView;
import com.lorsavia.stubs.CatalogServer;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * The offline test replaces this with a new instance partway through, so tearDown stops
     * whichever server is current.
     */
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
    }

    /**
     * The cast holds only while the library tab is the current tab; any other tab fails with a
     * ClassCastException.
     */
    private static LibraryActivity library(LorsaviaTabActivity tabs) {
        return (LibraryActivity) tabs.getCurrentActivity();
    }

    private static GridView grid(LibraryActivity library) {
        return (GridView) library.findViewById(R.id.library_root_layout);
    }

    /**
     * Returns null for a cell with no short_title view. The position is a child index of the
     * laid-out grid, so it matches the adapter position only while the first issue is the first
     * child.
     */
    private static String title(GridView grid, int position) {
        TextView title = (TextView) grid.getChildAt(position).findViewById(R.id.short_title);
        return title == null ? null : title.getText().toString();
    }

    /**
     * The cast fails if the cell at that child index is not an IssueView.
     */
    private static DocumentMetadata cover(GridView grid, int position) {
        return ((IssueView) grid.getChildAt(position)).getDocumentMetadata();
    }

    @Test
    public void launcherShowsTheLibraryWithOneCellPerIssue() {
        // no subscription re-validation due: it would ask for the collection once more
        app.resetSubscriptionValidationTime();
        LorsaviaTabActivity tabs = AppTestSupport.launch();
        assertTrue(app.getTabActivity() == tabs);
        GridView grid = grid(library(tabs));

        // Four issues in the grid come from a single collection request.
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals(1, server.requests("WSCollection.json").size());
        // the free and the subscriber issue show their covers; the issue for sale and the
        // partner issue show their subscribe and sign-in panels
        assertEquals("Winter 2026", title(grid, 0));
        assertEquals("Spring 2026", title(grid, 1));
        // Cells 2 and 3 show panels instead of titles, so their issues are identified through the
        // adapter's items, ids 103 and 104.
        assertEquals(103, ((DocumentMetadata) grid.getAdapter().getItem(2)).getDocumentId());
        assertEquals(104, ((DocumentMetadata) grid.getAdapter().getItem(3)).getDocumentId());
    }

    @Test
    public void collectionWithNoIssuesHasNoCurrentIssue() {
        // An empty document list must leave the current document null rather than fail on the
        // missing first issue.
        CollectionMetadata empty = new CollectionMetadata();
        empty.setDocuments(new ArrayList<DocumentMetadata>());
        app.setCollectionMetadata(empty);
        assertNull(app.getCurrentDocument());
    }

    @Test
    public void offlineLibraryGivesWayToTheOfflineLayoutAndReloadsOnline() {
        // The server is stopped and the active network cleared before the launch, so the first
        // load can only fail.
        server.stop();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(null);
        AppTestSupport.bindService();
        // The launch intent is started by hand here rather than through AppTestSupport.launch.
        LorsaviaTabActivity tabs = AppTestSupport.startActivity(
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        LibraryActivity library = (LibraryActivity) AppTestSupport.startCurrentTab(tabs);
        // Waiting for the receiver makes sure the activity is listening for connectivity before
        // the test relies on it. With no network, no grid is laid out yet.
        AppTestSupport.waitFor(() -> library.connectivityReceiver != null);
        assertNull(grid(library));

        // A fresh server has to be up before the broadcast, because the reload sends its requests
        // as soon as the network returns.
        server = AppTestSupport.startServer();
        online(cm);
        // The adapter is set before the children are laid out, so all three conditions are needed
        // before cells can be read.
        AppTestSupport.waitFor(() -> grid(library) != null && grid(library).getAdapter() != null
                && grid(library).getChildCount() > 0);
        assertEquals(4, grid(library).getAdapter().getCount());
        assertEquals("Winter 2026", title(grid(library), 0));

        // offline again, a new start shows the grid from the cache; after an issue was opened over
        // it and closed, the library still reloads when the network returns
        shadowOf(cm).setActiveNetworkInfo(null);
        // Restarting the tab while offline must fill the grid from the cache, since the server is
        // never asked.
        LibraryActivity cached = (LibraryActivity) AppTestSupport.startCurrentTab(tabs);
        AppTestSupport.waitFor(() -> cached.connectivityReceiver != null && grid(cached).getChildCount() > 0);
        // Pausing and resuming stands in for an issue opened over the library and then closed; the
        // receiver must still react after this.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(cached);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(cached);
        // The count is taken before going online so that the wait below sees a new collection
        // request, not the earlier ones.
        int collections = server.requests("WSCollection.json").size();
        online(cm);
        AppTestSupport.waitFor(() -> server.requests("WSCollection.json").size() > collections);
    }

    /**
     * Setting the network info alone notifies nobody; the CONNECTIVITY_ACTION broadcast is what
     * reaches the registered receivers.
     */
    private static void online(ConnectivityManager cm) {
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The dialogs shown so far, but the loading ones. */
    private static List<AlertDialog> messageDialogs() {
        List<AlertDialog> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // ProgressDialog extends AlertDialog, so the second check is what keeps the loading
            // dialogs out.
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog)) {
                shown.add((AlertDialog) d);
            }
        }
        return shown;
    }

    @Test
    public void serverMessageShowsWithItsButtonsAndCountsItsViews() {
        // no subscription re-validation due: it would ask for the messages once more
        app.resetSubscriptionValidationTime();
        LorsaviaTabActivity tabs = AppTestSupport.launch();
        // Messages arrive asynchronously after the launch, so the test waits for the dialog
        // instead of asserting at once.
        AppTestSupport.waitFor(() -> messageDialogs().size() == 1);
        AlertDialog dialog = messageDialogs().get(0);
        assertEquals("The Summer 2026 catalogue is out.", shadowOf(dialog).getMessage().toString());
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Message 7 counts one view as soon as its dialog is shown.
        assertEquals(1, app.getMessageDisplayCount(7));

        // the button with a link opens it in the browser and clears the message
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // peek waits without consuming, and the following get then takes the intent off the queue.
        AppTestSupport.waitFor(() -> shadowOf(library(tabs)).peekNextStartedActivity() != null);
        Intent started = shadowOf(library(tabs)).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(app.getBrowserUrl().endsWith("/rainbird/web/summer.html"));
        assertNull(app.getMessage());

        // a second start, offline, shows it once more from the cache (2 views)
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        // The second start happens offline, so the message shown comes from the cache and raises
        // the view count of message 7 to 2.
        shadowOf(cm).setActiveNetworkInfo(null);
        AppTestSupport.startCurrentTab(tabs);
        AppTestSupport.waitFor(() -> messageDialogs().size() == 2);
        assertEquals(2, app.getMessageDisplayCount(7));
        // Later dismisses this dialog without clearing anything, which leaves the screen ready for
        // the reload below.
        messageDialogs().get(1).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // back online, the same screen gets the messages again and shows the next one as its own
        online(cm);
        AppTestSupport.waitFor(() -> messageDialogs().size() == 3);
        AlertDialog next = messageDialogs().get(2);
        assertEquals("Drip kits ship in May.", shadowOf(next).getMessage().toString());
        assertEquals("OK", next.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Message 9 has just had its first view.
        assertEquals(1, app.getMessageDisplayCount(9));
        next.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The OK click clears the message asynchronously, so the test waits for it.
        AppTestSupport.waitFor(() -> app.getMessage() == null);

        // a third start shows none: both have had their views
        AppTestSupport.startCurrentTab(tabs);
        // No dialog appears here, so there is nothing to wait on. The fourth "received messages"
        // log from LibraryActivity marks that this start has handled its messages, so the dialog
        // count can be checked without racing it.
        AppTestSupport.waitFor(() -> ShadowLog.getLogsForTag("LibraryActivity").stream()
                .filter(log -> "received messages".equals(log.msg)).count() == 4);
        // No new dialog opened, and message 7 still has its two views.
        assertEquals(3, messageDialogs().size());
        assertEquals(2, app.getMessageDisplayCount(7));
    }

    @Test
    public void tapOnAnOpenCoverOpensTheReaderAndOnALockedOneTheSignIn() {
        // Cell 0 is the free issue and opens the reader, with 101 set as the current document. In
        // this test nobody is signed in, so cell 1 leads to the sign-in screen, carrying its
        // cover's URL.
        LibraryActivity library = library(AppTestSupport.launch());
        GridView grid = grid(library);

        ((IssueView) grid.getChildAt(0)).getImageView().performClick();
        Intent started = shadowOf(library).getNextStartedActivity();
        assertEquals(ReplicaActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(101, app.getCurrentDocument().getDocumentId());

        ((IssueView) grid.getChildAt(1)).getImageView().performClick();
        started = shadowOf(library).getNextStartedActivity();
        assertEquals(SubMgmtLoginActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(cover(grid, 1).getUrl(), started.getStringExtra(LoginActivity.EXTRA_DOCUMENT_URL));
    }

    @Test
    public void loginAndDeviceIdSurviveARestart() {
        app.setEmailAddress("subscriber@example.com");
        // Read after an email is set, this gives the id that must come back after the restart.
        String deviceId = AuthenticationHelper.getDeviceId();

        // a new process: the in-memory state is gone and the application starts again
        app.setEmailAddress(null);
        app.setPhoneDeviceId(null);
        // After the fields are cleared, only values that were persisted can come back from
        // onCreate; the asserts require both the device id and the email.
        app.onCreate();

        assertEquals(deviceId, AuthenticationHelper.getDeviceId());
        assertEquals("subscriber@example.com", app.getEmailAddress());
    }
}
