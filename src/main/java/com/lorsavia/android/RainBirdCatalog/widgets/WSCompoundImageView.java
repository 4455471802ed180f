package com.lorsavia.android.RainBirdCatalog.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView.ScaleType;

import com.lorsavia.android.RainBirdCatalog.service.LorsaviaService;
import com.lorsavia.android.RainBirdCatalog.service.handlers.CompoundImageServiceHandler;
import com.lorsavia.android.RainBirdCatalog.service.remote.BitmapMerger;

import java.util.ArrayList;

/**
 * Shows several images (the pages of a spread) merged left to right into one: one image job per
 * url, all reporting to one CompoundImageServiceHandler, which merges once every url has arrived.
 */
public class WSCompoundImageView extends WSImageView {

	private ArrayList<String> imageUrls = new ArrayList<String>();

	public WSCompoundImageView(Context context, AttributeSet attrs, LorsaviaService service, boolean autoLoadImage,
			ScaleType scaleType, int maxWidth, int maxHeight) {
		super(context, attrs, service, autoLoadImage, scaleType, maxWidth, maxHeight);
	}

	public ArrayList<String> getImageUrls() {
		return imageUrls;
	}

	/**
	 * Loads the urls in their display order; the first one is the view's url.
	 */
	public void loadImages(ArrayList<String> urls) {
		imageUrls = new ArrayList<String>(urls);
		setImageUrl(urls.isEmpty() ? null : urls.get(0));
		LorsaviaService s = loaderService();
		if (s == null || urls.isEmpty()) {
			return;
		}
		CompoundImageServiceHandler handler = new CompoundImageServiceHandler(this, delegate);
		handler.requestGeneration = ++requestGeneration;
		for (String url : imageUrls) {
			BitmapMerger op = new BitmapMerger(s, url, handler);
			op.setAttached(true);
			op.requestedWidth = getMaxWidth() > 0 ? getMaxWidth() / imageUrls.size() : -1;
			op.requestedHeight = getMaxHeight() > 0 ? getMaxHeight() : -1;
			s.submitRequest(op, getContext());
		}
	}
}
