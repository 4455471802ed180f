/*
 * Loads every feed from the bound service once and shows each as a titled section of article rows.
 * onCreate tracks the view and connects the service, and onServiceConnected sends the feed request
 * only while no feeds are held. The feed metadata arrives through onResponseFailed, which builds
 * the sections. onResponseReceived logs a failed request and may show the offline dialog.
 * openArticles records the tapped article's feed title before the inherited opening runs.
 */
package com.lorsavia.android.RainBirdCatalog.activities;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ListView;

import com.lorsavia.android.RainBirdCatalog.R;
import com.lorsavia.android.RainBirdCatalog.adapters.FeedArticleAdapter;
import com.lorsavia.android.RainBirdCatalog.adapters.FeedSectionAdapter;
import com.lorsavia.android.RainBirdCatalog.service.operations.FeedOperation;
import com.lorsavia.android.RainBirdCatalog.service.remote.ServiceJob;
import com.lorsavia.android.RainBirdCatalog.util.Tracker;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.cms.data.FeedData;
import com.lorsavia.webreader.view.data.response.FeedMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.List;

/**
 * Lists the articles of every feed under a header per feed; a tapped article opens in feed mode.
 */
public class FeedsActivity extends LorsaviaActivity {
	private static final String TAG = "FeedsActivity";

	private ListView listView;
	private FeedSectionAdapter sectionAdapter;
	private List<FeedData> feeds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article_list);
		listView = (ListView) findViewById(R.id.article_list_view);

		Tracker.trackFeedView();
		connectService();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// rows coming back from an article show it as visited
		if (sectionAdapter != null) {
			sectionAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onServiceConnected() {
		// Checking feeds keeps a reconnect of the service from sending the request again once the
		// list is built.
		if (service != null && feeds == null) {
			setLoading(true);
			service.submitRequest(FeedOperation.create(this, service, this), this);
		}
	}

	@Override
	public void onResponseFailed(WSBase response, int id) {
		// Other operations and other response types are ignored, and the loading state stays as it
		// was.
		if (id != ServiceJob.OPERATION_FEED || !(response instanceof FeedMetadata)) {
			return;
		}
		setLoading(false);
		feeds = ((FeedMetadata) response).getFeeds();
		if (feeds == null) {
			return;
		}

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		sectionAdapter = new FeedSectionAdapter(this, feeds);
		for (FeedData feed : feeds) {
			// the article ids of the feed are the list an opened article steps through
			List<ArticleData> articles = feed.getArticles();
			// A feed with no article list gets an empty id array, so its section has nothing to
			// step through.
			String[] articleIds = new String[articles == null ? 0 : articles.size()];
			for (int i = 0; i < articleIds.length; i++) {
				articleIds[i] = articles.get(i).getArticleId();
			}
			// Each section's adapter gets the screen size in pixels and only its own feed's ids.
			// An article opened there steps through its feed, not all feeds.
			sectionAdapter.addSection(feed.getTitle(), new FeedArticleAdapter(this, feed.getArticles(),
					service, metrics.widthPixels, metrics.heightPixels, articleIds));
		}
		listView.setAdapter(sectionAdapter);
	}

	@Override
	public void onResponseReceived(WSBase response, int id) {
		Log.d(TAG, "feeds failed: " + (response == null ? null : response.getMessage()));
		setLoading(false);
		if (isOffline()) {
			showOfflineDialog();
		}
	}

	/**
	 * Records the feed of the tapped article, which ArticleActivity reads for its tracking.
	 */
	@Override
	public void openArticles(String currentArticleId, boolean isFeed, String[] articleIdList,
			int[] documentIdList) {
		if (feeds != null) {
			for (FeedData feed : feeds) {
				if (feed.getArticles() != null) {
					for (ArticleData article : feed.getArticles()) {
						// The loop does not stop at a match. If one article id is in several
						// feeds, the last of those feeds is the section recorded.
						if (article.getArticleId().equals(currentArticleId)) {
							getLorsaviaApplication().setCurrentSection(feed.getTitle());
						}
					}
				}
			}
		}
		// The section is set before the inherited call starts the article screen, so that screen
		// can read it.
		super.openArticles(currentArticleId, isFeed, articleIdList, documentIdList);
	}
}
