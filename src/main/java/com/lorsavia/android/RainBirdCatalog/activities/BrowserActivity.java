/*
 * Shows one web page in a WebView with back, forward, reload and close buttons. onCreate wires the
 * buttons, then loads the url held by the application. The back key walks the page history first
 * and leaves the screen only when no page is left.
 */
package com.lorsavia.android.RainBirdCatalog.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorsavia.android.RainBirdCatalog.R;
import com.lorsavia.webreader.view.data.response.WSBase;

/**
 * Shows in a WebView the url that openUrl handed over through LorsaviaApplication.setBrowserUrl.
 */
public class BrowserActivity extends LorsaviaActivity {
	private static final String TAG = "BrowserActivity";

	private WebView webView;

	/**
	 * The anchor markup of a link, for text shown through Html.fromHtml.
	 */
	public static String createLink(String url, String label) {
		// The url and label are inserted as given: url "u" and label "L" give <a href="u">L</a>.
		return "<a href=\"" + url + "\">" + label + "</a>";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser);

		webView = (WebView) findViewById(R.id.browser_view);
		// JavaScript is on for every page this view loads.
		webView.getSettings().setJavaScriptEnabled(true);
		// links inside the page open in this view
		webView.setWebViewClient(new WebViewClient());

		// the bar of the browser layout (shared with RefUrlLoginActivity)
		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (webView.canGoBack()) {
					webView.goBack();
				}
			}
		});
		findViewById(R.id.forward_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (webView.canGoForward()) {
					webView.goForward();
				}
			}
		});
		findViewById(R.id.reload_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				webView.reload();
			}
		});
		findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		String url = getLorsaviaApplication().getBrowserUrl();
		Log.d(TAG, "loading " + url);
		// With no url handed over, the view stays blank and only the bar works.
		if (url != null) {
			webView.loadUrl(url);
		}
	}

	@Override
	public void onBackPressed() {
		// The history is used first, so the back key leaves the screen only from the first page
		// loaded.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onResponseReceived(WSBase response, int id) {
	}

	@Override
	public void onResponseFailed(WSBase response, int id) {
	}
}
