/*
 * Library tile for one document, built in one of four layouts chosen by CoverState: a plain cover
 * that opens the issue or asks for sign-in, a panel with subscribe and sign-in buttons, and two
 * single-button panels over the collection's fanned-covers image. The full constructor stores its
 * inputs and calls bindState, which inflates the layout for the state. Only the normal layout
 * leaves imageView and thumbnailUrl set, so only it gets the shared cover setup and thumbnail
 * load. resolveState picks the state from the document's access rules and the stored email
 * address, and image callbacks refresh the sash.
 */
package com.lorsavia.android.RainBirdCatalog.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsavia.android.RainBirdCatalog.R;
import com.lorsavia.android.RainBirdCatalog.activities.LibraryActivity;
import com.lorsavia.android.RainBirdCatalog.activities.LorsaviaActivity;
import com.lorsavia.android.RainBirdCatalog.auth.AuthenticationHelper;
import com.lorsavia.android.RainBirdCatalog.ecommerce.PurchaseHelper;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaService;
import com.lorsavia.android.RainBirdCatalog.service.WSImageLoader;
import com.lorsavia.android.RainBirdCatalog.util.AdSizes;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

/**
 * Each layout sets AbsListView.LayoutParams of maxWidth by wrap_content, so the tile is meant to
 * sit inside a list or grid.
 */
public class IssueView extends LinearLayout implements WSImageLoader {

	private static final String logTag = "IssueView"; //$NON-NLS-1$

	/**
	 * NORMAL shows the cover, ECOMMERCE offers subscribe and sign-in, ECOMMERCE_SIGNED_IN offers
	 * only subscribe, and REF_URL offers only sign-in.
	 */
	public static enum CoverState {
		NORMAL, ECOMMERCE, ECOMMERCE_SIGNED_IN, REF_URL
	}

	/**
	 * Cover image of the normal layout; stays null in the other layouts.
	 */
	private WSImageView imageView = null;
	/**
	 * Download or purchase badge; present only in the normal layout, so updateSash does nothing
	 * elsewhere.
	 */
	private ImageView sashView = null;
	private TextView titleView;
	private TextView subtitleView;
	private Button subscribeButton;
	private Button signInButton;

	private DocumentMetadata metadata;
	/**
	 * Non-null only after the normal layout; bindState loads the cover only when it is set.
	 */
	private String thumbnailUrl;
	private LorsaviaService service;
	private int maxWidth;
	private int maxHeight;
	/**
	 * Kept apart from LinearLayout's own orientation; the overrides below read and write only this
	 * field.
	 */
	private int orientation;
	private boolean autoLoadImage = true;
	/**
	 * Defaults to NORMAL, but bindState runs only from the full constructor.
	 */
	private CoverState state = CoverState.NORMAL;

	/**
	 * Neither short constructor calls bindState, so no layout is inflated and metadata stays null.
	 */
	public IssueView(Context context) {
		super(context);
	}

	public IssueView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IssueView(CoverState state, Context context, DocumentMetadata metadata, LorsaviaService service,
			boolean autoLoadImage, int maxWidth, int maxHeight) {
		super(context);

		this.metadata = metadata;
		this.service = service;
		this.autoLoadImage = autoLoadImage;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.state = state;

		// Must run after every field above is set, because the inflate methods read metadata,
		// service and maxWidth.
		bindState();
	}

	@Override
	public int getOrientation() {
		Log.d(logTag, "getOrientation: " + orientation);
		return orientation;
	}

	@Override
	public void setOrientation(int orientation) {
		Log.d(logTag, "setOrientation: " + orientation);
		// Only records the value; the layout direction of the LinearLayout is not changed.
		this.orientation = orientation;
	}

	/**
	 * Initializes the UI elements to reflect the state of the view. Binds to the content as needed.
	 */
	private void bindState() {
		// With null metadata nothing is inflated and the tile stays empty.
		if (metadata != null) {
			final Context context = getContext();
			switch (state) {
			case ECOMMERCE:
				inflateEcommerceLayout();
				break;
			case ECOMMERCE_SIGNED_IN:
				inflateSignedInLayout();
				break;
			case REF_URL:
				inflateReferenceLayout();
				break;
			default: // case NORMAL:
				inflateNormalLayout();
				bindNormalCover(metadata);
				break;
			}

			// Only the normal layout reaches this block, since the other three clear thumbnailUrl.
			if (imageView != null && thumbnailUrl != null) {
				imageView.setMaxWidth(maxWidth);
				imageView.setMaxHeight(maxHeight);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setService(service);
				imageView.setDelegate(this);
				imageView.setAutoLoadImage(autoLoadImage);
				imageView.setImageLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT));
				imageView.setFitHeight(true);
				imageView.loadImage(context, thumbnailUrl);
				imageView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void inflateEcommerceLayout() {
		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated into this view, so its children become this tile's children.
		inflater.inflate(R.layout.library_2_button, this);
		titleView = (TextView) findViewById(R.id.subscribe_text);
		subscribeButton = (Button) findViewById(R.id.subscribe_button);
		subtitleView = (TextView) findViewById(R.id.sign_in_text);
		signInButton = (Button) findViewById(R.id.sign_in_button);
		final Resources res = getContext().getResources();
		titleView.setText(res.getText(R.string.not_a_subscriber_yet));
		subscribeButton.setText(res.getText(R.string.subscribe_button));
		subtitleView.setText(res.getText(R.string.already_a_subscriber));
		signInButton.setText(res.getText(R.string.sign_in));

		if (imageView != null) {
			imageView.setVisibility(GONE);
		}
		// Clearing the URL keeps bindState from setting up and loading a cover in this state.
		thumbnailUrl = null;

		subscribeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The context must be a LorsaviaActivity for this cast.
				PurchaseHelper.getInstance().startPurchase((LorsaviaActivity) getContext(), metadata, "subscription");
			}
		});
		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// the account screen is picked for the current document: this panel's issue
				((LorsaviaActivity) getContext()).getLorsaviaApplication().setCurrentDocument(metadata);
				AuthenticationHelper.launchAccountManagement(getContext());
			}
		});

		setLayoutParams(new AbsListView.LayoutParams(maxWidth, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * The cover area shows the collection's fanned-covers image. Its load reports to
	 * onImageLoaded, whose updateSash does nothing here because sashView stays null.
	 */
	private void inflateSignedInLayout() {
		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.library_1_button, this);

		// Clearing both skips bindState's shared cover setup for this layout.
		imageView = null;
		thumbnailUrl = null;

		final WSImageView coverImageView = (WSImageView) findViewById(R.id.fanned_covers);

		coverImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		coverImageView.setFitHeight(true);
		coverImageView.setAutoLoadImage(true);
		coverImageView.setService(service);
		coverImageView.setDelegate(this);
		coverImageView.setAutoLoadImage(true);
		// The context must be a LorsaviaActivity for these casts.
		coverImageView.loadImage(getContext(), ((LorsaviaActivity) getContext()).getLorsaviaApplication()
				.getCollectionMetadata().getFannedCoversImage());
		coverImageView.setVisibility(View.VISIBLE);

		titleView = (TextView) findViewById(R.id.subscribe_text);
		subscribeButton = (Button) findViewById(R.id.subscribe_button);
		final Resources res = getContext().getResources();
		titleView.setText(res.getText(R.string.not_a_subscriber_yet));
		subscribeButton.setText(res.getText(R.string.subscribe_button));
		subscribeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((LibraryActivity) getContext()).startPurchase(metadata, "subscription");
			}
		});

		setLayoutParams(new AbsListView.LayoutParams(maxWidth, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Uses the same layout and cover image as the signed-in panel, but the single button starts
	 * sign-in instead of a purchase.
	 */
	private void inflateReferenceLayout() {
		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.library_1_button, this);

		thumbnailUrl = null;
		imageView = null;

		final WSImageView conversionImageView = (WSImageView) findViewById(R.id.fanned_covers);

		conversionImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		conversionImageView.setFitHeight(true);
		conversionImageView.setAutoLoadImage(true);
		conversionImageView.setService(service);
		conversionImageView.setDelegate(this);
		conversionImageView.setAutoLoadImage(true);
		conversionImageView.loadImage(getContext(), ((LorsaviaActivity) getContext()).getLorsaviaApplication()
				.getCollectionMetadata().getFannedCoversImage());
		conversionImageView.setVisibility(View.VISIBLE);

		titleView = (TextView) findViewById(R.id.subscribe_text);
		subscribeButton = (Button) findViewById(R.id.subscribe_button);
		final Resources res = getContext().getResources();
		titleView.setText(res.getText(R.string.sign_in_text));
		subscribeButton.setText(res.getText(R.string.sign_in));

		subscribeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AuthenticationHelper.startAuthentication((LorsaviaActivity) getContext(), metadata, false);
			}
		});

		setLayoutParams(new AbsListView.LayoutParams(maxWidth, LayoutParams.WRAP_CONTENT));
	}

	private void inflateNormalLayout() {
		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.issue_view, this);
		imageView = (WSImageView) findViewById(R.id.issue_view_image);

		titleView = (TextView) findViewById(R.id.short_title);
		titleView.setText(metadata.getShortTitle());

		thumbnailUrl = metadata.getThumbnailImage();

		// A cover tap asks for sign-in when the document is not accessible, otherwise it resets
		// the last position to -1 and opens the issue; the context must be a LibraryActivity.
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final LibraryActivity ctx = (LibraryActivity) getContext();
				if (!AuthenticationHelper.isDocumentAccessible(metadata)) {
					AuthenticationHelper.startAuthentication(ctx, metadata, true);

				} else {
					ctx.getLorsaviaApplication().setLastPosition(-1);
					ctx.openReplica(metadata);
				}
			}
		});

		sashView = (ImageView) findViewById(R.id.sash);
		// Right after inflation the cover's width is still 0, so this does nothing until
		// onImageLoaded calls updateSash again.
		updateSash();
		setLayoutParams(new AbsListView.LayoutParams(maxWidth, LayoutParams.WRAP_CONTENT));
	}

	private void bindNormalCover(DocumentMetadata metadata) {
		titleView.setText(metadata.getShortTitle());
		thumbnailUrl = metadata.getThumbnailImage();
		Log.d(logTag, "initNormalCover thumbnail: " + metadata.getThumbnailImage());
	}

	/**
	 * Fits the bitmap inside a width by width square at its own aspect ratio. Example: 400 by 600
	 * into 200 gives scales 0.5 and 0.333, the smaller is used, giving 133 by 200. Needs a
	 * BitmapDrawable and RelativeLayout params.
	 */
	private void scaleImageToWidth(ImageView image, int width) {
		Log.d(logTag, "scaleImage: " + width);
		if (image != null) {
			final Drawable d = image.getDrawable();
			if (d != null) {
				final Bitmap b = ((BitmapDrawable) d).getBitmap();
				final int bmpWidth = b.getWidth();
				final int bmpHeight = b.getHeight();
				float scaleX = (float) (width) / (float) bmpWidth;
				final float scaleY = (float) width / (float) bmpHeight;
				if (scaleX > scaleY) {
					scaleX = scaleY;
				}
				final Matrix mat = new Matrix();
				mat.postScale(scaleX, scaleX);
				final Bitmap fitBmp = Bitmap.createBitmap(b, 0, 0, bmpWidth, bmpHeight, mat, true);
				final BitmapDrawable fitDrawable = new BitmapDrawable(fitBmp);
				final int fitWidth = fitBmp.getWidth();
				final int fitHeight = fitBmp.getHeight();
				image.setImageDrawable(fitDrawable);
				final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) image.getLayoutParams();
				lp.width = fitWidth;
				lp.height = fitHeight;
				image.setLayoutParams(lp);
			}
		}
	}

	private int dpToPx(int dp) {
		// Example: 60 dp at density 2.0 gives 120 px.
		final float scale = getContext().getResources().getDisplayMetrics().density;
		return Math.round(dp * scale);
	}

	/**
	 * The sash is a 60 dp square; downloaded takes precedence over purchased, and otherwise it is
	 * hidden.
	 */
	public void updateSash() {
		if (sashView != null && imageView.getWidth() > 0) {
			final int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources()
					.getDisplayMetrics());
			final android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) sashView
					.getLayoutParams();
			params.width = width;
			params.height = width;
			// The context must be a LorsaviaActivity for this cast.
			if (((LorsaviaActivity) getContext()).getLorsaviaApplication().isDocumentDownloaded(
					metadata.getDocumentId())) {
				sashView.setImageResource(R.drawable.sash_downloaded);
				sashView.setLayoutParams(params);
				sashView.setVisibility(View.VISIBLE);
			} else {
				if (AuthenticationHelper.isEcommerceDocument(metadata)
						&& AuthenticationHelper.isDocumentAccessible(metadata)) {
					sashView.setImageResource(R.drawable.sash_purchased);
					sashView.setLayoutParams(params);
					sashView.setVisibility(View.VISIBLE);
				} else {
					sashView.setVisibility(View.GONE);
				}
			}
		}
	}

	public WSImageView getImageView() {
		return imageView;
	}

	public void setService(LorsaviaService service) {
		this.service = service;
	}

	/** WSImageLoader's failure callback. */
	@Override
	public void onImageFailed(String url, WSImageView origin) {
		// Only logs; the tile keeps its layout and the sash is not refreshed.
		Log.e(logTag, "failed to load image: " + url); //$NON-NLS-1$
	}

	/** WSImageLoader's success callback. */
	@Override
	public void onImageLoaded(String url, WSImageView origin) {
		updateSash();
	}

	public TextView getTitleView() {
		return titleView;
	}

	public TextView getSubtitleView() {
		return subtitleView;
	}

	public Button getSubscribeButton() {
		return subscribeButton;
	}

	public Button getSignInButton() {
		return signInButton;
	}

	public void setTitleView(TextView view) {
		this.titleView = view;
	}

	public void setSubtitleView(TextView view) {
		this.subtitleView = view;
	}

	public void setSignInButton(Button signInButton) {
		this.signInButton = signInButton;
	}

	public void setSubscribeButton(Button subscribeButton) {
		this.subscribeButton = subscribeButton;
	}

	public void setImageView(WSImageView imageView) {
		this.imageView = imageView;
	}

	public DocumentMetadata getDocumentMetadata() {
		return metadata;
	}

	public void setDocumentMetadata(DocumentMetadata metadata) {
		// Skipped when there is no cover view, the same object is passed again, or there is no
		// metadata or thumbnail. The check is by reference, so an equal but distinct object still
		// reloads.
		if (imageView == null || this.metadata == metadata || metadata == null || metadata.getThumbnailImage() == null)
			return;
		this.metadata = metadata;
		Log.d(logTag, "reloading image");
		// The sash is not updated here; it changes when the new image reports back through
		// onImageLoaded.
		imageView.loadImage(metadata.getThumbnailImage());
		titleView.setText(metadata.getShortTitle());
	}

	public static CoverState resolveState(LorsaviaActivity context, DocumentMetadata metadata) {
		// Checks run in order: accessible gives NORMAL, referrer gives REF_URL, and e-commerce
		// documents give ECOMMERCE or ECOMMERCE_SIGNED_IN. Anything else is NORMAL.
		if (AuthenticationHelper.isDocumentAccessible(metadata)) {
			return CoverState.NORMAL;
		} else if (AuthenticationHelper.isReferrerDocument(metadata)) {
			return CoverState.REF_URL;
		} else if (AuthenticationHelper.isEcommerceDocument(metadata)) {
			if (AuthenticationHelper.isDocumentAccessible(metadata)) {
				return CoverState.NORMAL;
			} else {
				// ECOMMERCE when AdSizes.isEmpty holds for the application's stored email address,
				// else ECOMMERCE_SIGNED_IN.
				return (AdSizes.isEmpty(context.getLorsaviaApplication().getEmailAddress())) ? CoverState.ECOMMERCE
						: CoverState.ECOMMERCE_SIGNED_IN;
			}
		} else {
			return CoverState.NORMAL;
		}
	}
}
