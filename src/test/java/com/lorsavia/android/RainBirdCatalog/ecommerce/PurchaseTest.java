/*
 * Robolectric tests of the purchase screen a locked single-issue edition leads to: product lookup,
 * email sign-in, restore, account creation and the timing of subscription revalidation. The public
 * static helpers here (newProcess, app, doc, library, purchaseScreen) are shared with AccessTest.
 * library() launches the app and returns only once PurchaseHelper holds document products.
 * purchaseScreen then follows AuthenticationHelper's route for the locked issue. Checks read the
 * CatalogServer's recorded requests, grouped by endpoint as parameter maps, together with the
 * application's stored state and its SharedPreferences.
 */
package com.lorsavia.android.RainBirdCatalog.ecommerce;

import static com.lorsavia.android.RainBirdCatalog.AppTestSupport.nextStartedActivity;
import static com.lorsavia.android.RainBirdCatalog.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsavia.android.RainBirdCatalog.AppTestSupport;
import com.lorsavia.android.RainBirdCatalog.LorsaviaApplication;
import com.lorsavia.android.RainBirdCatalog.R;
import com.lorsavia.android.RainBirdCatalog.activities.InAppPurchaseActivity;
import com.lorsavia.android.RainBirdCatalog.activities.LibraryActivity;
import com.lorsavia.android.RainBirdCatalog.activities.NoAccessDialog;
import com.lorsavia.android.RainBirdCatalog.auth.AuthenticationHelper;
import com.lorsavia.stubs.CatalogServer;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Buying, restoring and re-validating, from a locked issue of the library. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    static final int SUMMER = 103; // ECOMMERCE_INAPP_LOGIN, sold as a single issue
    static final int SPRING = 102; // SUBSCRIBER_LOGIN

    /**
     * Each test gets a fresh server, so request counts start at zero.
     */
    private CatalogServer server;

    @Before
    public void setUp() throws Exception {
        newProcess();
        server = AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** A test is a fresh start of the app: the process-wide product catalogue is gone. */
    public static void newProcess() throws Exception {
        // The field is private, so reflection is needed; NoSuchFieldException propagates if the
        // field is renamed.
        Field instance = PurchaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public static LorsaviaApplication app() {
        // The Robolectric application cast to the app's own class; this fails with
        // ClassCastException if the manifest names another class.
        return (LorsaviaApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Scans the collection the app currently holds, so callers use it after library() has loaded
     * it. An unknown id fails the test with an AssertionError.
     */
    public static DocumentMetadata doc(int id) {
        for (DocumentMetadata d : app().getCollectionMetadata().getDocuments()) {
            if (d.getDocumentId() == id) {
                return d;
            }
        }
        throw new AssertionError("no document " + id);
    }

    public static LibraryActivity library() {
        LibraryActivity library = (LibraryActivity) AppTestSupport.launch().getCurrentActivity();
        // Waiting for the products means that later getProductId lookups and purchase screens see
        // the issue's product list.
        waitFor(() -> PurchaseHelper.getInstance().hasDocumentProducts());
        return library;
    }

    /** The route AuthenticationHelper gives a locked e-commerce issue. */
    public static InAppPurchaseActivity purchaseScreen(LibraryActivity library) {
        DocumentMetadata summer = doc(SUMMER);
        // The locked check comes first, so startAuthentication takes the locked-issue route; it
        // must return true for an activity to have been started.
        assertFalse(AuthenticationHelper.isDocumentAccessible(summer));
        assertTrue(AuthenticationHelper.startAuthentication(library, summer, true));
        return nextStartedActivity(library);
    }

    private long purchasesSent(String mode) {
        // Counts WSInAppPurchase.json requests whose "mode" parameter equals `mode`. Calling
        // equals on `mode` gives false, not an exception, for requests without that parameter.
        return server.requests("WSInAppPurchase.json").stream().filter(r -> mode.equals(r.get("mode"))).count();
    }

    @Test
    public void purchaseScreenListsTheIssuesProductsAndSubscribeAndBuyEndUnpaid() {
        InAppPurchaseActivity screen = purchaseScreen(library());
        assertEquals("Summer 2026", ((TextView) screen.findViewById(R.id.short_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.subscribe_button).getVisibility());
        PurchaseHelper products = PurchaseHelper.getInstance();
        assertEquals("com.lorsavia.android.RainBirdCatalog.summer2026", products.getProductId(doc(SUMMER), "single_issue"));
        assertEquals("com.lorsavia.android.RainBirdCatalog.subscription.year1", products.getProductId(doc(SUMMER), "subscription"));

        // Both purchase flows are started, but no purchase result ever comes back, so neither
        // completes.
        for (int button : new int[] { R.id.subscribe_button, R.id.buy_button }) {
            screen.findViewById(button).performClick();
        }
        // Validate requests are left out because revalidation can send them in the background at
        // launch; any other mode would mean a purchase was sent.
        assertEquals(0, server.requests("WSInAppPurchase.json").stream().filter(r -> !"validate".equals(r.get("mode"))).count());
        assertFalse(AuthenticationHelper.isDocumentAccessible(doc(SUMMER)));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void emailSignInOnThePurchaseScreenStoresTheSubscriberAndRefreshesTheCollection() {
        LibraryActivity library = library();
        InAppPurchaseActivity screen = purchaseScreen(library);
        // The baseline lets the refresh after sign-in show up as a larger count.
        int collections = server.requests("WSCollection.json").size();

        ((EditText) screen.findViewById(R.id.email_field)).setText("subscriber@example.com");
        screen.findViewById(R.id.login_button).performClick();
        waitFor(screen::isFinishing);

        assertEquals("S-1001", app().getSubscriptionId());
        assertEquals("subscriber@example.com", app().getEmailAddress());
        Map<String, ?> saved = app().getSharedPreferences(LorsaviaApplication.PREFS_NAME, 0).getAll();
        // Checking the values rather than the keys keeps the test independent of the preference
        // key names.
        assertTrue(saved.containsValue("S-1001") && saved.containsValue("subscriber@example.com"));
        List<Map<String, String>> refreshes = server.requests("WSCollection.json");
        assertTrue(refreshes.size() > collections);
        // The latest collection request carries the new subscriber id, so the refresh is made as
        // that subscriber.
        assertEquals("S-1001", refreshes.get(refreshes.size() - 1).get("subscriberId"));
        // the subscriber's issue opens; the one sold singly stays locked and says so
        assertTrue(AuthenticationHelper.isDocumentAccessible(doc(SPRING)));
        assertFalse(AuthenticationHelper.isDocumentAccessible(doc(SUMMER)));
        assertEquals(NoAccessDialog.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void restoreWithNoPurchasesEndsWithItsFailureMessageAndANewEmailCreatesAnAccount() {
        LibraryActivity library = library();
        // The returned screen is not used; the call is here so that SUMMER becomes the current
        // document.
        purchaseScreen(library); // the issue in hand becomes the current document
        shadowOf(library).clickMenuItem(R.id.account);
        // With no one signed in, the account menu opens the purchase screen rather than the
        // account screen, with the buy section hidden.
        InAppPurchaseActivity account = nextStartedActivity(library);
        assertEquals(View.GONE, account.findViewById(R.id.submgmt_buy_layout).getVisibility());

        account.findViewById(R.id.restore_button).performClick();
        String failed = account.getString(R.string.restore_failed);
        // The failure shows up only as a toast; the screen stays open and the issue stays locked.
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(account.isFinishing());
        assertFalse(AuthenticationHelper.isDocumentAccessible(doc(SUMMER)));

        ((EditText) account.findViewById(R.id.email_field)).setText("new@example.com");
        account.findViewById(R.id.create_account_button).performClick();
        waitFor(account::isFinishing);
        // get(0) works because restore sent nothing to WSSubscriber.json, so account creation is
        // the first request there.
        assertEquals("createAccount", server.requests("WSSubscriber.json").get(0).get("mode"));
        assertEquals("S-1004", app().getSubscriptionId());
        assertEquals("new@example.com", app().getEmailAddress());
    }

    @Test
    public void revalidationIsSentWhenDueAndNotBefore() throws Exception {
        // a fresh start, never validated: due once the collection gives the frequency, whether the
        // product list comes before the collection or after it
        library();
        // Exactly one validate request is expected after a fresh start.
        waitFor(() -> purchasesSent("validate") == 1);

        // the library again in this process, the products in hand: validated two days ago is due
        app().saveState();
        // saveState runs before the edit, so the backdated time is the last value written before
        // loadState reads the preferences back.
        app().getSharedPreferences(LorsaviaApplication.PREFS_NAME, 0).edit()
                .putLong("subValTime", new Date().getTime() - 2 * 86_400_000L).commit();
        app().loadState();
        AppTestSupport.startCurrentTab(app().getTabActivity());
        waitFor(() -> purchasesSent("validate") == 2);

        // just validated: not due
        AppTestSupport.startCurrentTab(app().getTabActivity());
        // A request that should not happen cannot be waited for, so the test waits 1.5 s and then
        // checks that the count is still 2.
        long settled = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > settled);
        assertEquals(2, purchasesSent("validate"));
    }
}
