/*
 * Shows one advertisement banner as a web-service image and opens its link when tapped. The ad
 * list lives in the application object: a result with id 1 carrying AdvertisementMetadata stores
 * the list, marks the app licensed and calls getNewAdvertisement. getNewAdvertisement takes the
 * next ad from the application and loads its image, or hides the view when there is none. When the
 * image arrives, onImageLoaded sets the application-wide zoom from the screen size, resizes the
 * image and reports a view to Tracker, while loadAd wires the click handler that reports clicks.
 */
package com.lorsavia.android.RainBirdCatalog.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lorsavia.android.RainBirdCatalog.LorsaviaApplication;
import com.lorsavia.android.RainBirdCatalog.activities.LorsaviaActivity;
import com.lorsavia.android.RainBirdCatalog.activities.LorsaviaTabActivity;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaService;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaServiceListener;
import com.lorsavia.android.RainBirdCatalog.service.WSImageLoader;
import com.lorsavia.android.RainBirdCatalog.service.operations.AdvertisementOperation;
import com.lorsavia.android.RainBirdCatalog.util.Tracker;
import com.lorsavia.webreader.view.data.response.AdvertisementMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

/**
 * AdvertisementView is a widget which provides ads which are loaded from the web service.
 */
public class AdvertisementView extends WSImageView implements LorsaviaServiceListener, WSImageLoader {

	private static final String logTag = "AdvertisementView"; //$NON-NLS-1$

	/**
	 * Application object cast from the context in init. It holds the ad list, the license flag and
	 * the zoom, shared with other views of the same application.
	 */
	private LorsaviaApplication appContext;
	/**
	 * Ad currently shown. getNewAdvertisement replaces it, and it is null when the application had
	 * none to give.
	 */
	private AdvertisementMetadata advertisement;

	private boolean autoLoadImage = true;
	/**
	 * Pixel screen size captured in init, so zoom uses the size from the last init call, not the
	 * current one.
	 */
	private int screenWidth;
	private int screenHeight;
	/**
	 * Built once by the first loadAd call and reused by later calls.
	 */
	private OnClickListener clickListener;
	/**
	 * Location label sent to Tracker; if still null when an image loads, onImageLoaded fills it in
	 * from the current tab.
	 */
	private String adLocation;
	/**
	 * Ad type label sent with every tracking event; setAdType overrides it.
	 */
	private String adType = "In-App Banner";

	public AdvertisementView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		init();
	}

	/**
	 * Simple constructor to use when creating a view from code.
	 * 
	 * @param context
	 *            The Context the view is running in, through which it can access the current theme, resources, etc.
	 * @param service
	 *            Not used by this constructor.
	 */
	public AdvertisementView(Context context, LorsaviaService service) {
		super(context);
		init();
	}

	/**
	 * Initializes the advertisement view (set scaling type, delegate, autoLoadImage).
	 */
	private void init() {
		Log.d(logTag, "init"); //$NON-NLS-1$
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		final Context context = getContext();
		// The application class must be LorsaviaApplication, or this cast throws
		// ClassCastException.
		appContext = (LorsaviaApplication) context.getApplicationContext();
		setScaleType(ImageView.ScaleType.FIT_CENTER);
		setDelegate(this);
		setAutoLoadImage(autoLoadImage);
		// Without a service no ad list is requested here; a later init with a service set, such as
		// from getNewAdvertisement, sends it.
		if (getService() != null) {
			// This view is passed as the listener, so the reply arrives in onResponseReceived or
			// onResponseFailed.
			final AdvertisementOperation request = AdvertisementOperation.createAllTypes(context, getService(), this);
			getService().submitRequest(request, getContext());
		}
	}

	public void loadAd(String advertisementLocation, LorsaviaService service, final Context activityContext) {
		setAdLocation(advertisementLocation);
		setService(service);
		loadImage(activityContext, null);

		// The listener captures the activityContext of the first call, so that context decides the
		// activity cast on every later click, even if loadAd is called again with another context.
		if (clickListener == null) {
			clickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clicks before an ad arrives, or on an ad without a URL, do nothing.
					if (v != null && advertisement != null && advertisement.getUrl() != null) {
						final String url = ((AdvertisementView) v).getAdvertisement().getUrl();
						Tracker.trackClickedAd(adType, adLocation, advertisement.getTrackingId(), url);
						// Both activity kinds expose openUrl; the view's own context must match
						// the branch taken, or the cast throws.
						if (activityContext instanceof LorsaviaTabActivity) {
							((LorsaviaTabActivity) v.getContext()).openUrl(url);
						} else {
							((LorsaviaActivity) v.getContext()).openUrl(url);
						}
					}
				}
			};
		}
		setOnClickListener(clickListener);
	}

	/**
	 * The context argument is not used; this only stores the service and shows the next ad.
	 */
	public void attachService(LorsaviaService service, final Context context) {
		onServiceAttached(service);
	}

	@Override
	public void onServiceConnected() {
		Log.d(logTag, "serviceConnected"); //$NON-NLS-1$
		// Each new connection shows the next ad from the list stored in the application.
		getNewAdvertisement();
	}

	@Override
	public void onServiceDisconnected() {
		Log.d(logTag, "serviceDisconnected"); //$NON-NLS-1$
	}

	@Override
	public void onResponseReceived(WSBase result, int id) {
		Log.e(logTag, "service operation failed "); //$NON-NLS-1$
		switch (id) {
		case 1:
			// Clearing the license flag means a later getNewAdvertisement that finds no ad calls
			// init and requests the list again.
			appContext.setLicensed(false);
			break;
		default:
			break;
		}
	}

	@Override
	public void onResponseFailed(WSBase result, int id) {
		Log.d(logTag, "service operation finished " + id); //$NON-NLS-1$
		switch (id) {
		case 1: {
			// The flag is set before the list is stored, so an empty list only hides the view and
			// sends no new request.
			appContext.setLicensed(true);
			if (result instanceof AdvertisementMetadata) {
				// store the ads in the application context, then show one
				final AdvertisementMetadata metaData = (AdvertisementMetadata) result;
				appContext.setAdvertisements(metaData.getAdvertisements());
				getNewAdvertisement();
			}
			break;
		}
		default:
			break;
		}
	}

	public void onServiceAttached(LorsaviaService service) {
		// Writes the inherited field directly.
		this.service = service;
		getNewAdvertisement();
	}

	public void getNewAdvertisement() {
		Log.d(logTag, "getNewAdvertisement"); //$NON-NLS-1$

		if (appContext == null && getService() == null) {
			Log.e(logTag, "No appContext or service"); //$NON-NLS-1$
		} else {
			advertisement = appContext.getNextAdvertisement();
			// If the app is unlicensed and has no ad, the view is hidden and init sends the ad
			// request again. A successful reply comes back through onResponseFailed. If the app
			// is licensed but has no ads, the view is only hidden, with no new request, so there
			// is no request loop.
			if (advertisement == null && !appContext.isLicensed()) {
				Log.w(logTag, "could not get advertisement, calling init"); //$NON-NLS-1$
				setVisibility(GONE);
				init();
			} else if (advertisement == null) {
				Log.w(logTag, "Looks like there are no ads configured."); //$NON-NLS-1$
				setVisibility(GONE);
			} else {
				Log.d(logTag, "got new advertisement"); //$NON-NLS-1$
				setVisibility(VISIBLE);
				if (getImageView() != null) {
					// Clears the previous bitmap so the old ad is not shown while the new image
					// loads.
					getImageView().setImageBitmap(null);
				}
				final String imageUrl = advertisement.getImageLink();
				// A missing, empty or whitespace-only image link hides the view instead of
				// loading.
				if (imageUrl == null || imageUrl.trim().equals("")) {
					setVisibility(GONE);
				} else {
					loadImage(advertisement.getImageLink(), true);
				}
			}
		}
	}

	@Override
	public void onImageFailed(String url, WSImageView origin) {
		setVisibility(GONE);
		Log.e(logTag, "failed to load image: " + url); //$NON-NLS-1$
	}

	@Override
	public void onImageLoaded(String url, WSImageView origin) {
		if (origin.getImageView() != null && origin.getImageView().getDrawable() != null) {
			// Example in portrait: screen 720 px wide, ad intrinsic width 480, zoom 720/480 = 1.5,
			// so scaleImage makes the ad fill the screen width.
			final int adWidth = origin.getImageView().getDrawable().getIntrinsicWidth();
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				Log.d(logTag, "Orientation is vertical");
				// The zoom is stored in the application, so other readers of getZoom see this
				// value too.
				appContext.setZoom((float) screenWidth / adWidth);
			} else {
				// images sized for landscape keep the current zoom
				String configuredOrientation = advertisement.getSize();
				// Any size string containing "landscape" keeps the earlier zoom; a null size
				// counts as not landscape.
				final boolean landscape = configuredOrientation != null && configuredOrientation.contains("landscape");
				if (!landscape) {
					appContext.setZoom((float) screenHeight / adWidth);
				}
			}
			scaleImage();
		}

		setVisibility(VISIBLE);

		if (adLocation == null) {
			// Tab index 2 is reported as "Bookmarks" and any other tab as "Library"; the
			// application must already hold a tab activity.
			if (appContext.getTabActivity().getTabHost().getCurrentTab() == 2) {
				adLocation = "Bookmarks";
			} else {
				adLocation = "Library";
			}
		}
		Tracker.trackViewedAd(adType, adLocation, advertisement.getTrackingId(), advertisement.getUrl());

		Log.d(logTag, "finished loading image: " + url); //$NON-NLS-1$
	}

	/**
	 * Scale the image by the application's zoom factor, keeping the aspect ratio.
	 */
	public void scaleImage() {
		// Example: intrinsic 300 by 50 at zoom 2.4 gives 720 by 120; fractions are cut off by the
		// int cast. A zoom of zero or below only logs a warning.
		if (getImageView() != null && getImageView().getDrawable() != null && appContext.getZoom() > 0f) {
			final float width = getImageView().getDrawable().getIntrinsicWidth() * appContext.getZoom();
			final float height = getImageView().getDrawable().getIntrinsicHeight() * appContext.getZoom();
			// New FrameLayout params replace any existing ones, so margins or gravity set earlier
			// are lost.
			getImageView().setLayoutParams(new FrameLayout.LayoutParams((int) width, (int) height));
		} else {
			Log.w(logTag, "couldn't scaleImage");
		}
	}

	public AdvertisementMetadata getAdvertisement() {
		return advertisement;
	}

	public String getAdLocation() {
		return adLocation;
	}

	public void setAdLocation(String adLocation) {
		this.adLocation = adLocation;
	}

	public void setAdType(String adType) {
		this.adType = adType;
	}

	/**
	 * Unlike setAdLocation, this also reports a new view at the new location when an ad is
	 * present.
	 */
	public void updateAdLocation(String adLocation) {
		this.adLocation = adLocation;
		if (advertisement != null) {
			Tracker.trackViewedAd(adType, adLocation, advertisement.getTrackingId(), advertisement.getUrl());
		}
	}
}
