package com.lorsavia.android.RainBirdCatalog.util;

import android.app.Activity;

import com.lorsavia.android.RainBirdCatalog.adapters.PageAdapter;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaService;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaServiceListener;
import com.lorsavia.android.RainBirdCatalog.service.WSImageLoader;
import com.lorsavia.android.RainBirdCatalog.service.operations.ArticleOperation;
import com.lorsavia.android.RainBirdCatalog.service.remote.BitmapMerger;
import com.lorsavia.android.RainBirdCatalog.service.remote.ServiceJob;
import com.lorsavia.android.RainBirdCatalog.widgets.WSImageView;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.PageMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads an issue for offline reading: the page images not yet in the image cache (download
 * only, nothing decoded) and the articles (into the encrypted reply cache), as service jobs tagged
 * with this downloader. Each finished job is a step of progress; the first failure ends it.
 */
public class PageDownloader implements WSImageLoader, LorsaviaServiceListener {

	public interface DownloadListener {
		void onDownloadProgress();

		void onDownloadDone();

		void onDownloadFailed();
	}

	private DocumentMetadata document;
	private Activity context;
	private DownloadListener listener;
	private LorsaviaService service;
	private List<ServiceJob> jobs = new ArrayList<ServiceJob>();
	private int progress;
	private boolean failed;

	public PageDownloader(DocumentMetadata document, Activity context, DownloadListener listener, LorsaviaService service) {
		this.document = document;
		this.context = context;
		this.listener = listener;
		this.service = service;
	}

	/**
	 * Builds the jobs (on the main thread, as their handlers need its looper); returns how many.
	 */
	public int queuePages(List<String> articleIds, List<PageMetadata> pages, PageAdapter adapter) {
		if (pages != null) {
			for (PageMetadata page : pages) {
				String url = page.getImage();
				if (url != null && !new File(BitmapMerger.getCachePath(url)).exists()) {
					BitmapMerger op = BitmapMerger.create(null, service, url, this);
					op.decodeBitmap = false;
					jobs.add(op);
				}
			}
		}
		if (articleIds != null) {
			for (String articleId : articleIds) {
				jobs.add(ArticleOperation.createForArticle(context, service, this, document, articleId, false));
			}
		}
		return jobs.size();
	}

	public void start() {
		for (ServiceJob job : jobs) {
			service.submitRequest(job, this);
		}
	}

	public void stop() {
		service.cancelRequestsByTag(this);
	}

	public int getTotal() {
		return jobs.size();
	}

	public int getProgress() {
		return progress;
	}

	private void stepDone() {
		if (failed) {
			return;
		}
		progress++;
		listener.onDownloadProgress();
		if (progress == jobs.size()) {
			listener.onDownloadDone();
		}
	}

	private void stepFailed() {
		if (!failed) {
			failed = true;
			stop();
			listener.onDownloadFailed();
		}
	}

	// image loaded (see ImageServiceHandler)
	@Override
	public void onImageLoaded(String url, WSImageView view) {
		stepDone();
	}

	// image failed
	@Override
	public void onImageFailed(String url, WSImageView view) {
		stepFailed();
	}

	// article reply parsed (success, see JsonServiceHandler)
	@Override
	public void onResponseFailed(WSBase response, int operation) {
		stepDone();
	}

	@Override
	public void onResponseReceived(WSBase response, int operation) {
		stepFailed();
	}

	@Override
	public void onServiceConnected() {
	}

	@Override
	public void onServiceDisconnected() {
	}
}
