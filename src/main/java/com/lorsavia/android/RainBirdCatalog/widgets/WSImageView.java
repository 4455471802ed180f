package com.lorsavia.android.RainBirdCatalog.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.ViewAnimator;

import com.lorsavia.android.RainBirdCatalog.activities.LorsaviaActivity;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaService;
import com.lorsavia.android.RainBirdCatalog.touch.ZoomTouchListener;
import com.lorsavia.android.RainBirdCatalog.service.WSImageLoader;
import com.lorsavia.android.RainBirdCatalog.service.handlers.ImageServiceHandler;
import com.lorsavia.android.RainBirdCatalog.service.remote.BitmapMerger;

/**
 * An image loaded from a url through the service: child 0 is a placeholder shown while loading,
 * child 1 the image. Each load is a BitmapMerger job tagged with the view's context, so
 * cancelRequestsByTag(activity) stops it; the delegate hears onImageLoaded or onImageFailed
 * from the ImageServiceHandler.
 */
public class WSImageView extends ViewAnimator {

	// generation of the latest load; replies of older loads are dropped by the handler
	public long requestGeneration;
	public int bitmapWidth;
	public int bitmapHeight;
	// size of the bitmap as shown at the base (fit) scale
	public int displayWidth;
	public int displayHeight;
	public float baseScaleX = 1f;
	public float baseScaleY = 1f;

	protected LorsaviaService service;
	protected WSImageLoader delegate;
	private ImageView imageView;
	private String imageUrl;
	private boolean autoLoadImage = true;
	private boolean imageLoaded;
	private boolean recycled;
	private boolean zoomable;
	private ImageGallery gallery;
	private int maxWidth;
	private int maxHeight;

	public WSImageView(Context context) {
		super(context);
		init();
	}

	public WSImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WSImageView(Context context, AttributeSet attrs, LorsaviaService service, boolean autoLoadImage,
			ScaleType scaleType, int maxWidth, int maxHeight) {
		super(context, attrs);
		init();
		this.service = service;
		this.autoLoadImage = autoLoadImage;
		setScaleType(scaleType);
		setMaxWidth(maxWidth);
		setMaxHeight(maxHeight);
	}

	private void init() {
		ProgressBar placeholder = new ProgressBar(getContext());
		addView(placeholder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
		imageView = new ImageView(getContext());
		addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setDisplayedChild(0);
	}

	public void loadImage(String url) {
		loadImage(url, true);
	}

	/**
	 * Sets the url and loads it only when the view loads by itself (setAutoLoadImage); refresh()
	 * loads it later otherwise.
	 */
	public void loadImage(Context context, String url) {
		setImageUrl(url);
		if (autoLoadImage) {
			loadImage(url, true);
		}
	}

	/**
	 * Queues the image job; useCache keeps the bitmap in the service's memory cache.
	 */
	public void loadImage(String url, boolean useCache) {
		setImageUrl(url);
		LorsaviaService s = loaderService();
		if (url == null || s == null) {
			return;
		}
		recycled = false;
		ImageServiceHandler handler = new ImageServiceHandler(this, delegate);
		handler.requestGeneration = ++requestGeneration;
		BitmapMerger op = new BitmapMerger(s, url, handler);
		op.setAttached(true);
		op.requestedWidth = maxWidth > 0 ? maxWidth : -1;
		op.requestedHeight = maxHeight > 0 ? maxHeight : -1;
		op.useCache = useCache;
		s.submitRequest(op, getContext());
	}

	public void setImage(Bitmap bitmap, boolean useCache) {
		imageView.setImageBitmap(bitmap);
		bitmapWidth = bitmap.getWidth();
		bitmapHeight = bitmap.getHeight();
		imageLoaded = true;
		updateBaseScale(getWidth(), getHeight());
	}

	public void showPlaceholder() {
		imageLoaded = false;
		setDisplayedChild(0);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateBaseScale(w, h);
	}

	private void updateBaseScale(int w, int h) {
		if (bitmapWidth > 0 && bitmapHeight > 0 && w > 0 && h > 0) {
			baseScaleX = baseScaleY = Math.min(w / (float) bitmapWidth, h / (float) bitmapHeight);
		}
		displayWidth = Math.round(bitmapWidth * baseScaleX);
		displayHeight = Math.round(bitmapHeight * baseScaleY);
	}

	/**
	 * Loads the image again when it is not shown (not loaded yet, failed or recycled).
	 */
	public void refresh() {
		if (!imageLoaded && imageUrl != null) {
			loadImage(imageUrl, true);
		}
	}

	/**
	 * Drops the shown bitmap and goes back to the placeholder; the next load starts afresh.
	 */
	public void reset() {
		imageView.setImageBitmap(null);
		bitmapWidth = bitmapHeight = displayWidth = displayHeight = 0;
		showPlaceholder();
	}

	/**
	 * A recycled view gives up its bitmap when it leaves the window and loads it again when it
	 * comes back.
	 */
	public void setRecycled(boolean recycled) {
		this.recycled = recycled;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (recycled) {
			reset();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (recycled) {
			refresh();
		}
	}

	public boolean isImageLoaded() {
		return imageLoaded;
	}

	public ImageView getImageView() {
		return imageView;
	}

	public Matrix getImageMatrix() {
		return imageView.getImageMatrix();
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public LorsaviaService getService() {
		return service;
	}

	/**
	 * The service that loads the images: the one set, else the hosting screen's (a view built from
	 * a layout has none set).
	 */
	protected LorsaviaService loaderService() {
		if (service == null && getContext() instanceof LorsaviaActivity) {
			return ((LorsaviaActivity) getContext()).getService();
		}
		return service;
	}

	public void setService(LorsaviaService service) {
		this.service = service;
	}

	public void setDelegate(WSImageLoader delegate) {
		this.delegate = delegate;
	}

	public void setLoader(WSImageLoader loader, LorsaviaService service) {
		this.delegate = loader;
		if (service != null) {
			this.service = service;
		}
	}

	public void setAutoLoadImage(boolean autoLoadImage) {
		this.autoLoadImage = autoLoadImage;
	}

	public void setScaleType(ScaleType scaleType) {
		imageView.setScaleType(scaleType);
	}

	public void setFitHeight(boolean fitHeight) {
		imageView.setAdjustViewBounds(fitHeight);
	}

	public void setImageLayoutParams(FrameLayout.LayoutParams params) {
		imageView.setLayoutParams(params);
	}

	public void setZoomable(boolean zoomable) {
		// pinch and pan of the page go to the gallery (a ZoomListener) set by setGallery
		if (zoomable && !this.zoomable) {
			imageView.setOnTouchListener(new ZoomTouchListener(gallery));
		} else if (!zoomable) {
			imageView.setOnTouchListener(null);
		}
		this.zoomable = zoomable;
	}

	public void setGallery(ImageGallery gallery) {
		this.gallery = gallery;
	}

	public int getMaxWidth() {
		return maxWidth;
	}

	public void setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
		imageView.setMaxWidth(maxWidth > 0 ? maxWidth : Integer.MAX_VALUE);
	}

	public int getMaxHeight() {
		return maxHeight;
	}

	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
		imageView.setMaxHeight(maxHeight > 0 ? maxHeight : Integer.MAX_VALUE);
	}
}
