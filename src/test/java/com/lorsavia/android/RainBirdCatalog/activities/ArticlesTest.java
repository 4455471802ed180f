package com.lorsavia.android.RainBirdCatalog.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsavia.android.RainBirdCatalog.AppTestSupport;
import com.lorsavia.android.RainBirdCatalog.R;
import com.lorsavia.android.RainBirdCatalog.widgets.ArticleView;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.stubs.CatalogServer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Jobs 11 to 14: the article reader, bookmarks, feeds and the browser, from the launcher with the
 * catalogue stand-in (the free Winter 2026 issue, id 101, has articles w-1 and w-2).
 */
@RunWith(RobolectricTestRunner.class)
public class ArticlesTest {
	private CatalogServer server;
	private LorsaviaTabActivity tabs;
	private LorsaviaActivity library;
	private String domain;

	@Before
	public void setUp() {
		// The server must be up before launch, because launch waits until the Library grid has
		// been filled from it.
		server = AppTestSupport.startServer();
		tabs = AppTestSupport.launch();
		library = (LorsaviaActivity) tabs.getCurrentActivity();
		// Expected share, media and browser urls are all built on this domain.
		domain = library.getString(R.string.serviceDomain);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static String html(LorsaviaActivity activity, int webViewId) {
		// The article text is read from the last loadDataWithBaseURL call, not from a loaded url.
		ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) activity.findViewById(webViewId))
				.getLastLoadDataWithBaseURL();
		// An empty string before any load lets waitFor conditions simply return false.
		return data == null ? "" : data.data;
	}

	private static String counter(ArticleActivity article) {
		// The counter reads "position of total", for example "1 of 2".
		return ((TextView) article.findViewById(R.id.article_counter)).getText().toString();
	}

	private static ArticleActivity waitForText(final ArticleActivity article, final String text) {
		AppTestSupport.waitFor(() -> html(article, R.id.article_view).contains(text));
		return article;
	}

	private ArticleActivity openWinterArticle(String id) {
		// The two arrays run in parallel: article ids and the document each belongs to, here issue
		// 101 for both.
		library.openArticles(id, false, new String[] { "w-1", "w-2" }, new int[] { 101, 101 });
		// Waits until the Library starts the article screen, then builds and resumes it.
		return AppTestSupport.nextStartedActivity(library);
	}

	private static AlertDialog shownDialog(String message) {
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Only a dialog that is still showing and has exactly this message matches; null when
			// none does.
			if (dialog instanceof AlertDialog && dialog.isShowing()
					&& message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	private static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void articleOpensAndStepsThroughItsList() {
		ArticleActivity article = waitForText(openWinterArticle("w-1"), "Our rotors keep working through frost.");
		assertEquals("1 of 2", counter(article));
		// On the first article the left arrow is disabled, and on the last the right arrow is.
		assertFalse(article.findViewById(R.id.article_left_arrow).isEnabled());

		article.findViewById(R.id.article_right_arrow).performClick();
		waitForText(article, "Drip zones put water at the roots.");
		assertEquals("2 of 2", counter(article));
		assertFalse(article.findViewById(R.id.article_right_arrow).isEnabled());

		article.findViewById(R.id.article_left_arrow).performClick();
		waitForText(article, "Our rotors keep working through frost.");
		assertEquals("1 of 2", counter(article));

		// a fling to the left on the article goes to the next one
		ArticleView view = (ArticleView) article.findViewById(R.id.article_view);
		// The pointer goes down at x=200 and up at x=20 with x velocity -2000, which is a leftward
		// fling.
		view.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 100, 0),
				MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 20, 110, 0), -2000, 0);
		waitForText(article, "Drip zones put water at the roots.");
		assertEquals("2 of 2", counter(article));
	}

	@Test
	public void textSizeButtonsChangeTheArticleText() {
		ArticleActivity article = waitForText(openWinterArticle("w-1"), "Our rotors");
		WebView webView = (WebView) article.findViewById(R.id.article_view);
		int normal = webView.getSettings().getTextZoom();

		// One larger press followed by two smaller presses must leave the zoom below where it
		// started.
		article.findViewById(R.id.menu_larger_button).performClick();
		assertTrue(webView.getSettings().getTextZoom() > normal);
		article.findViewById(R.id.menu_smaller_button).performClick();
		article.findViewById(R.id.menu_smaller_button).performClick();
		assertTrue(webView.getSettings().getTextZoom() < normal);
	}

	@Test
	public void shareWaitsForTheArticleThenSendsItsLink() {
		// Holding the article reply keeps the article unloaded, so the first share press must
		// start nothing.
		server.hold("WSArticle.json");
		ArticleActivity article = openWinterArticle("w-1");
		article.findViewById(R.id.menu_share_button).performClick();
		assertNull(shadowOf(article).getNextStartedActivity());
		server.release("WSArticle.json");
		waitForText(article, "Our rotors");
		article.findViewById(R.id.menu_share_button).performClick();
		Intent share = shadowOf(article).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		// The chooser wraps the real share Intent, whose text begins with the article's web url.
		assertTrue(share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT)
				.startsWith(domain + "/rainbird/web/rotors.html"));
	}

	@Test
	public void savedArticleShowsInBookmarksAndOpensFromThere() {
		ArticleActivity article = waitForText(openWinterArticle("w-2"), "Drip zones put water");
		article.findViewById(R.id.menu_save_button).performClick();
		// The first save shows the save dialog and a second save of the same article shows the
		// already-saved one.
		assertEquals(article.getString(R.string.save_dialog_text), dialogMessage());
		article.findViewById(R.id.menu_save_button).performClick();
		assertEquals(article.getString(R.string.already_saved_dialog_text), dialogMessage());

		// Tab 2 is the bookmarks list; its activity is started by hand, as the host would do it.
		tabs.getTabHost().setCurrentTab(2);
		ArticleListActivity bookmarks = (ArticleListActivity) AppTestSupport.startCurrentTab(tabs);
		final ListView list = (ListView) bookmarks.findViewById(R.id.article_list_view);
		AppTestSupport.waitFor(() -> list.getChildCount() == 1);
		assertEquals("Drip zones", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());

		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		ArticleActivity reopened = waitForText(AppTestSupport.nextStartedActivity(bookmarks), "Drip zones put water");
		// Opened from bookmarks, the article is the only one in its list.
		assertEquals("1 of 1", counter(reopened));
	}

	private static Intent tapLink(ArticleActivity article, int hitType, String hrefPrefix) {
		// The prefix is quoted so that its characters match literally, and the first href starting
		// with it is taken.
		Matcher m = Pattern.compile("href=\"(" + Pattern.quote(hrefPrefix) + "[^\"]*)\"").matcher(html(article, R.id.article_view));
		assertTrue(m.find());
		WebView webView = (WebView) article.findViewById(R.id.article_view);
		shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(hitType, m.group(1)));
		// true means the app handles the url itself, which shows up as a started Intent.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, m.group(1)));
		return shadowOf(article).getNextStartedActivity();
	}

	@Test
	public void linksInsideAnArticleOpenMediaMailAndTheBrowser() {
		ArticleActivity article = waitForText(openWinterArticle("w-1"), "Watch the video");
		Intent player = tapLink(article, WebView.HitTestResult.SRC_ANCHOR_TYPE, "lorsaviaActive://");
		assertEquals(MediaPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(domain + "/rainbird/media/rotor.mp4", player.getStringExtra("URL"));
		Intent mail = tapLink(article, WebView.HitTestResult.EMAIL_TYPE, "mailto:");
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());

		article.findViewById(R.id.article_right_arrow).performClick();
		waitForText(article, "More on the web");
		// The http link is in the second article; its Intent is built into a BrowserActivity to
		// check which url it loads.
		BrowserActivity browser = AppTestSupport.startActivity(
				tapLink(article, WebView.HitTestResult.SRC_ANCHOR_TYPE, "http"));
		assertEquals(domain + "/rainbird/web/drip.html",
				shadowOf((WebView) browser.findViewById(R.id.browser_view)).getLastLoadedUrl());
	}

	@Test
	public void articleOfflineShowsTheOfflineDialog() {
		ConnectivityManager cm = (ConnectivityManager) library.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app treat the device as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		final ArticleActivity article = openWinterArticle("w-2");
		// another screen's dialog may come later, so look among all that are shown
		AppTestSupport.waitFor(() -> shownDialog(article.getString(R.string.offline_dialog_text)) != null);

		// The positive button must finish the article screen.
		shownDialog(article.getString(R.string.offline_dialog_text)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitFor(() -> article.isFinishing());
	}

	@Test
	public void feedArticleOpensInFeedModeAndShowsVisited() {
		tabs.getTabHost().setCurrentTab(1);
		Intent intent = shadowOf(shadowOf(tabs.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		// The feeds activity is built through a controller so the test can pause and resume it
		// later.
		ActivityController<FeedsActivity> controller = Robolectric.buildActivity(FeedsActivity.class, intent).setup();
		FeedsActivity feeds = controller.get();
		final ListView list = (ListView) feeds.findViewById(R.id.article_list_view);
		// two feeds with two and three articles, each under its header
		AppTestSupport.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 3);
		// Two headers plus five articles make 7 rows, with header rows at positions 0 and 3.
		assertEquals(7, list.getAdapter().getCount());
		assertEquals("Company news", text(list, 0, R.id.feed_section_view));
		assertEquals("New factory opens", text(list, 1, R.id.article_item_view));
		assertEquals("Water week", text(list, 2, R.id.article_item_view));
		assertEquals("Product updates", text(list, 3, R.id.feed_section_view));
		// Position 6 may not have a child view yet, so its title is read from the adapter.
		assertEquals("Smart controller app", ((ArticleData) list.getAdapter().getItem(6)).getTitle());

		list.getChildAt(1).performClick();
		ArticleActivity article = waitForText(AppTestSupport.nextStartedActivity(feeds), "Our new factory in Tucson");
		assertTrue(article.getIntent().getBooleanExtra(ArticleActivity.EXTRA_IS_FEED, false));
		// An article opened from a feed steps through that feed's articles only, which here are
		// the first feed's two.
		assertEquals("1 of 2", counter(article));
		article.finish();

		// Pausing and resuming the feeds screen makes it redraw its rows, so the visited colour
		// shows.
		controller.pause().resume();
		int visited = feeds.getResources().getColor(R.color.visitedTeaser);
		AppTestSupport.waitFor(() -> teaserColor(list, 1) == visited);
		// Only the opened article turns visited; its neighbour keeps the unvisited colour.
		assertEquals(feeds.getResources().getColor(R.color.unvisitedTeaser), teaserColor(list, 2));
	}

	private static String text(ListView list, int position, int id) {
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
	}

	private static int teaserColor(ListView list, int position) {
		// The teaser is the row's second text view, and its colour marks whether the article was
		// opened.
		return ((TextView) list.getChildAt(position).findViewById(R.id.article_item_view2)).getCurrentTextColor();
	}
}
