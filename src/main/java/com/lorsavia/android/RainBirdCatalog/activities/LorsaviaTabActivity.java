package com.lorsavia.android.RainBirdCatalog.activities;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import com.lorsavia.android.RainBirdCatalog.LorsaviaApplication;
import com.lorsavia.android.RainBirdCatalog.R;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaServiceConnector;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaServiceListener;
import com.lorsavia.android.RainBirdCatalog.widgets.AdvertisementView;
import com.lorsavia.webreader.view.data.response.WSBase;

/**
 * The launcher: hosts the Library (tab 0), the Feeds and the Bookmarks (tab 2) screens above the
 * ad banner, and registers itself with the application.
 */
public class LorsaviaTabActivity extends TabActivity implements LorsaviaServiceListener {
	private AdvertisementView advertisementView;
	private LorsaviaServiceConnector serviceHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LorsaviaApplication app = (LorsaviaApplication) getApplication();
		app.setTabActivity(this);

		setContentView(R.layout.tabs);
		advertisementView = (AdvertisementView) findViewById(R.id.advertisement);

		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("library").setIndicator(getString(R.string.tab_library))
				.setContent(new Intent(this, LibraryActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("feeds").setIndicator(getString(R.string.tab_feeds))
				.setContent(new Intent(this, FeedsActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("bookmarks").setIndicator(getString(R.string.tab_bookmarks))
				.setContent(new Intent(this, ArticleListActivity.class)));

		// openDocumentTabs asks for a tab through the application; the request is used once.
		if (app.getSelectedTabId() >= 0) {
			tabHost.setCurrentTab(app.getSelectedTabId());
			app.setSelectedTabId(-1);
		} else {
			tabHost.setCurrentTab(0);
		}

		// The banner gets its ads from the service this screen binds.
		serviceHelper = new LorsaviaServiceConnector(this, this);
		serviceHelper.bind();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (serviceHelper != null) {
			serviceHelper.unbind();
			serviceHelper = null;
		}
		LorsaviaApplication app = (LorsaviaApplication) getApplication();
		if (app.getTabActivity() == this) {
			app.setTabActivity(null);
		}
	}

	public AdvertisementView getAdvertisementView() {
		return advertisementView;
	}

	/**
	 * No network: the banner is hidden.
	 */
	public void onOffline() {
		if (advertisementView != null) {
			advertisementView.setVisibility(View.GONE);
		}
	}

	/**
	 * Back online: the banner shows the next ad.
	 */
	public void onOnline() {
		if (advertisementView != null && serviceHelper != null && serviceHelper.getService() != null) {
			advertisementView.getNewAdvertisement();
		}
	}

	/**
	 * The current tab's screen opens the url.
	 */
	public void openUrl(String url) {
		((LorsaviaActivity) getCurrentActivity()).openUrl(url);
	}

	@Override
	public void onServiceConnected() {
		if (advertisementView != null) {
			// the location follows the current tab; attaching the service fetches the ads
			advertisementView.loadAd(null, serviceHelper.getService(), this);
			advertisementView.attachService(serviceHelper.getService(), this);
		}
	}

	@Override
	public void onServiceDisconnected() {
		// nothing to do: the banner keeps its ad
	}

	@Override
	public void onResponseReceived(WSBase response, int id) {
		// this screen sends no request of its own
	}

	@Override
	public void onResponseFailed(WSBase response, int id) {
		// this screen sends no request of its own
	}
}
