/*
 * Requests the link data for a single page of a document, sized to the space it will be shown in,
 * and parsed into PagesMetadata. Both factories ask for one page starting at currentPage and add
 * the display size through putPageSizes before building the URL against the document's URL. The
 * page-mode factory takes the size from the activity's visible frame and adds a page mode derived
 * from the orientation. The adapter factory takes the size from the PageAdapter and sends no page
 * mode.
 */
package com.lorsavia.android.RainBirdCatalog.service.operations;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;

import com.lorsavia.android.RainBirdCatalog.LorsaviaApplication;
import com.lorsavia.android.RainBirdCatalog.adapters.PageAdapter;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaService;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaServiceListener;
import com.lorsavia.android.RainBirdCatalog.service.handlers.JsonServiceHandler;
import com.lorsavia.android.RainBirdCatalog.service.remote.JsonServiceOperation;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.PagesMetadata;

import java.util.Map;

public class PageLinksOperation extends JsonServiceOperation {

	@SuppressWarnings("unused")
	private static final String TAG = "PageLinksOperation";

	private static final String FILE_NAME = "WSPageLinks.json";

	private static final Class DATA_CLASS = PagesMetadata.class;

	public PageLinksOperation(Context context, LorsaviaService service, LorsaviaServiceListener delegate) {
		super(service, OPERATION_PAGE_LINKS);
		this.handler = new JsonServiceHandler<PagesMetadata>(delegate, DATA_CLASS);
		// Both factories inherit this, so every page-links request requires authentication.
		this.setAuthRequired(true);
	}

	public static PageLinksOperation createForPageMode(Context context, LorsaviaService service,
			LorsaviaServiceListener delegate, DocumentMetadata document, int currentPage, int orientation,
			Activity activity) {
		PageLinksOperation operation = new PageLinksOperation(context, service, delegate);
		Map<String, String> params = operation.getParams();
		// Only portrait gives 1; landscape and any other orientation value give 2.
		params.put("pageMode", orientation == Configuration.ORIENTATION_PORTRAIT ? "1" : "2");
		params.put("startPage", "" + currentPage);
		params.put("batchSize", "1");
		// Add the visible frame's width/height to the request parameters
		Rect visibleFrame = LorsaviaApplication.readVisibleFrame(activity);
		// The size comes from the rect edges; for example, left 0, top 48, right 1080 and bottom
		// 1920 give width 1080 and height 1872.
		int width = visibleFrame.right - visibleFrame.left;
		int height = visibleFrame.bottom - visibleFrame.top;
		// Height is passed before width, here and in createForAdapter.
		putPageSizes(params, height, width, context);
		// Build the request URL with parameters
		operation.url = buildUrl(context, FILE_NAME, document.getUrl(), params);
		return operation;
	}

	/**
	 * Same request as createForPageMode without the pageMode parameter; document must not be null,
	 * since its URL is read without a check.
	 */
	public static PageLinksOperation createForAdapter(Context context, LorsaviaService service,
			LorsaviaServiceListener delegate, DocumentMetadata document, int currentPage, PageAdapter adapter) {
		PageLinksOperation operation = new PageLinksOperation(context, service, delegate);
		Map<String, String> params = operation.getParams();
		params.put("startPage", "" + currentPage);
		params.put("batchSize", "1");
		// Add page width/height from the PageAdapter to the request parameters
		int width = adapter.getPageWidth();
		int height = adapter.getPageHeight();
		putPageSizes(params, height, width, context);
		// Build the request URL with parameters
		operation.url = buildUrl(context, FILE_NAME, document.getUrl(), params);
		return operation;
	}

}
