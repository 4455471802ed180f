/*
 * Robolectric tests that drive the library screen into each sign-in route and check what gets
 * unlocked. Each test resets the PurchaseHelper singleton, starts a local CatalogServer and uses
 * PurchaseTest's static helpers to reach the LibraryActivity and look up issues by id. Control
 * moves from a cover's button to the next started activity, where the test fills fields or feeds
 * WebView page events. Results are read from the application's stored email, subscription id and
 * end date, from AuthenticationHelper.isDocumentAccessible, and from the toasts, dialogs and
 * server requests that Robolectric and the server record.
 */
package com.lorsavia.android.RainBirdCatalog.auth;

import static com.lorsavia.android.RainBirdCatalog.AppTestSupport.nextStartedActivity;
import static com.lorsavia.android.RainBirdCatalog.AppTestSupport.startActivity;
import static com.lorsavia.android.RainBirdCatalog.AppTestSupport.waitFor;
import static com.lorsavia.android.RainBirdCatalog.ecommerce.PurchaseTest.app;
import static com.lorsavia.android.RainBirdCatalog.ecommerce.PurchaseTest.doc;
import static com.lorsavia.android.RainBirdCatalog.ecommerce.PurchaseTest.library;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsavia.android.RainBirdCatalog.AppTestSupport;
import com.lorsavia.android.RainBirdCatalog.R;
import com.lorsavia.android.RainBirdCatalog.activities.InAppPurchaseActivity;
import com.lorsavia.android.RainBirdCatalog.activities.LibraryActivity;
import com.lorsavia.android.RainBirdCatalog.activities.ManageAccountActivity;
import com.lorsavia.android.RainBirdCatalog.activities.NoAccessDialog;
import com.lorsavia.android.RainBirdCatalog.activities.ReplicaActivity;
import com.lorsavia.android.RainBirdCatalog.activities.SubMgmtLoginActivity;
import com.lorsavia.android.RainBirdCatalog.ecommerce.PurchaseTest;
import com.lorsavia.android.RainBirdCatalog.widgets.IssueView;
import com.lorsavia.stubs.CatalogServer;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Subscriber sign-in, referrer login, the no-access dialog and the account screen. */
@RunWith(RobolectricTestRunner.class)
public class AccessTest {

    /**
     * Document ids of three issues in the served collection; the trailing notes give the login
     * type each test relies on that issue having.
     */
    static final int SPRING = 102; // SUBSCRIBER_LOGIN
    static final int SUMMER = 103; // ECOMMERCE_INAPP_LOGIN
    static final int PARTNER = 104; // REFERRER_LOGIN

    /**
     * Created in setUp and stopped in tearDown, so each test talks to its own server and sees only
     * its own recorded requests.
     */
    private CatalogServer server;

    @Before
    public void setUp() throws Exception {
        PurchaseTest.newProcess();
        server = AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        // The check covers setUp throwing in newProcess before the server was assigned.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Returns the first direct child of the library root whose metadata has the given document id,
     * or fails the test with an AssertionError. Every child is cast to IssueView, so any other
     * kind of child would throw ClassCastException.
     */
    private static IssueView cover(LibraryActivity library, int documentId) {
        ViewGroup grid = (ViewGroup) library.findViewById(R.id.library_root_layout);
        for (int i = 0; i < grid.getChildCount(); i++) {
            IssueView view = (IssueView) grid.getChildAt(i);
            if (view.getDocumentMetadata().getDocumentId() == documentId) {
                return view;
            }
        }
        throw new AssertionError("no cover for " + documentId);
    }

    /**
     * An empty email is allowed here on purpose, so the screen's own validation can be exercised.
     */
    private void signIn(SubMgmtLoginActivity screen, String email) {
        ((EditText) screen.findViewById(R.id.email_field)).setText(email);
        screen.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void subscriberIssueOpensAfterSignInWithAKnownAccountOnly() {
        LibraryActivity library = library();
        cover(library, SPRING).findViewById(R.id.issue_view_image).performClick();
        SubMgmtLoginActivity screen = nextStartedActivity(library);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.email_field).getVisibility());

        // An empty email is refused on the device: a toast appears and nothing reaches
        // WSSubscriber.json.
        signIn(screen, "");
        assertEquals(screen.getString(R.string.email_error_text), ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests("WSSubscriber.json").isEmpty());

        signIn(screen, "nobody@example.com");
        // ProgressDialog is an AlertDialog subclass, so while the request is in flight the latest
        // dialog can be the spinner; the wait holds out for the real result dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.login_failed, "nobody@example.com"),
                shadowOf(failed).getMessage().toString());
        // A failed sign-in stores no email and leaves the issue locked.
        assertNull(app().getEmailAddress());
        assertFalse(AuthenticationHelper.isDocumentAccessible(doc(SPRING)));
        failed.dismiss();

        signIn(screen, "crowded@example.com"); // a known account with no device left
        // Waiting for a dialog other than `failed` keeps the dismissed first dialog from
        // satisfying the wait straight away.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != failed
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(screen.getString(R.string.device_limit_reached),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(app().getEmailAddress());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Only this account succeeds: the screen finishes and the app keeps both the email and the
        // subscription id the server returned.
        signIn(screen, "subscriber@example.com");
        waitFor(screen::isFinishing);
        assertEquals("subscriber@example.com", app().getEmailAddress());
        assertEquals("S-1001", app().getSubscriptionId());
        assertTrue(AuthenticationHelper.isDocumentAccessible(doc(SPRING)));
        // The same cover click now goes straight to ReplicaActivity instead of the sign-in screen,
        // because access is checked again on each click.
        cover(library, SPRING).findViewById(R.id.issue_view_image).performClick();
        Intent opened = shadowOf(library).getNextStartedActivity();
        assertEquals(ReplicaActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void referrerLoginOpensTheIssueUntilTheEndDate() {
        LibraryActivity library = library();
        assertFalse(AuthenticationHelper.isDocumentAccessible(doc(PARTNER)));
        cover(library, PARTNER).findViewById(R.id.subscribe_button).performClick();
        Activity login = nextStartedActivity(library);
        WebView web = (WebView) login.findViewById(R.id.browser_view);
        // The login page loads asynchronously, so the URL is read only once the WebView reports
        // one.
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        String loginPage = shadowOf(web).getLastLoadedUrl();

        // A page start at the login URL itself does not count as a login, so no end date is set
        // and the issue stays locked.
        shadowOf(web).getWebViewClient().onPageStarted(web, loginPage, null);
        assertNull(app().getRfaEndDate());
        assertFalse(AuthenticationHelper.isDocumentAccessible(doc(PARTNER)));

        long now = System.currentTimeMillis();
        // The success page is derived from the loaded URL by swapping "partner-login" for
        // "partner-welcome"; a page start there finishes the login screen and sets the end date.
        String success = loginPage.replace("partner-login", "partner-welcome");
        shadowOf(web).getWebViewClient().onPageStarted(web, success, null);
        assertTrue(login.isFinishing());
        // The span is cut to whole days with 86,400,000 ms per day. An end 30 days and a few ms
        // after `now` gives 30, and the range also accepts 29.
        long days = (app().getRfaEndDate().getTime() - now) / 86_400_000L;
        assertTrue("end date in " + days + " days", days >= 29 && days <= 30);
        assertTrue(AuthenticationHelper.isDocumentAccessible(doc(PARTNER)));

        // the screen before the login previews the issue in the reader
        Activity before = startActivity(AuthenticationHelper.createAuthIntent(library, doc(PARTNER), true));
        // The preview button opens the reader without any login.
        before.findViewById(R.id.preview_button).performClick();
        assertEquals(ReplicaActivity.class.getName(), shadowOf(before).getNextStartedActivity().getComponent().getClassName());

        // once the end date has passed, the issue is locked again
        app().setRfaEndDate(new Date(now - 1000));
        // A date one second in the past locks the issue again, so access is compared with the
        // current time on every call rather than fixed at login.
        assertFalse(AuthenticationHelper.isDocumentAccessible(doc(PARTNER)));
    }

    @Test
    public void noAccessDialogAndAccountScreenOpen() {
        LibraryActivity library = library();
        // an issue with no sign-in route and no details stored gets only a message
        DocumentMetadata unknown = new DocumentMetadata();
        unknown.setUrl("/rainbird/unknown");
        unknown.setLoginType(DocumentDetails.LOGIN_TYPE.NO_LOGIN);
        // No intent is returned; the only outcome is the toast.
        assertNull(AuthenticationHelper.createAuthIntent(library, unknown, false));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("no longer supported"));
        // the in-app issue's panel: Sign in opens that issue's sign-in screen
        cover(library, SUMMER).findViewById(R.id.sign_in_button).performClick();
        InAppPurchaseActivity screen = nextStartedActivity(library);
        // Opening the sign-in panel also makes this issue the app's current document.
        assertEquals(SUMMER, app().getCurrentDocument().getDocumentId());
        ((EditText) screen.findViewById(R.id.email_field)).setText("subscriber@example.com");
        screen.findViewById(R.id.login_button).performClick();
        waitFor(screen::isFinishing);

        // signed in, but the single issue is not included
        NoAccessDialog dialog = nextStartedActivity(screen);
        assertEquals(screen.getString(R.string.no_access_this_issue),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(R.id.positive_button).performClick();
        assertTrue(dialog.isFinishing());
        // the dialog for a signed-in reader names the issue
        NoAccessDialog.start(library, true, doc(SUMMER));
        assertEquals("You are signed in, but your subscription does not include Summer 2026.",
                ((TextView) nextStartedActivity(library).findViewById(R.id.message)).getText().toString());

        // Once someone is signed in, the account menu opens ManageAccountActivity showing the
        // stored email.
        shadowOf(library).clickMenuItem(R.id.account);
        ManageAccountActivity account = nextStartedActivity(library);
        assertEquals("subscriber@example.com",
                ((TextView) account.findViewById(R.id.current_email)).getText().toString());
        assertTrue(((TextView) account.findViewById(R.id.contact_us_view)).getText().toString()
                .contains(account.getString(R.string.contact_us)));
        // Signing out finishes the account screen and hands over to the purchase screen.
        account.findViewById(R.id.sign_out_button).performClick();
        assertTrue(account.isFinishing());
        Intent next = shadowOf(account).getNextStartedActivity();
        assertEquals(InAppPurchaseActivity.class.getName(), next.getComponent().getClassName());
    }
}
