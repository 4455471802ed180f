package com.lorsavia.android.RainBirdCatalog.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.lorsavia.android.RainBirdCatalog.touch.ZoomTouchListener;
import com.lorsavia.android.RainBirdCatalog.touch.ZoomTouchListener.ZoomListener;

/**
 * Gallery that moves one item per fling and forwards zoom and tap events to a delegate.
 * 
 */
public class ImageGallery extends Gallery implements GestureDetector.OnGestureListener, ZoomListener {

	private static final String logTag = "ImageGallery";

	/**
	 * Set from the context when it implements GalleryDelegate, otherwise only through setDelegate.
	 * Each forward checks for null.
	 */
	private GalleryDelegate delegate;
	private int selectedPosition;
	private boolean userChangedSelection = false;

	/**
	 * Constructor that takes Context as a param
	 */
	public ImageGallery(Context ctx) {
		super(ctx);
		if (ctx instanceof GalleryDelegate) {
			delegate = (GalleryDelegate) ctx;
		}
	}

	/**
	 * Constructor that takes Context and AttributeSet
	 */
	public ImageGallery(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		if (ctx instanceof GalleryDelegate) {
			delegate = (GalleryDelegate) ctx;
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1 != null && e2 != null) {
			if (ZoomTouchListener.isSwipe(e1, e2, velocityX)) {
				// The velocity passed on is cut to ±1 so the Gallery does not scroll several
				// items. The one-item step is done by setSelection below.
				super.onFling(e1, e2, velocityX > 0 ? 1 : -1, velocityY);

				// A finger moving right selects the previous item. Position is clamped to
				// 0..getCount()-1, and a fling at either end still counts as consumed.
				if (e2.getX() > e1.getX()) {
					if (selectedPosition > 0) {
						selectedPosition--;
						setSelection(selectedPosition);
						// Set only when a fling actually moved the selection. Callers clear it
						// with setUserChangedSelection.
						userChangedSelection = true;
					}
				} else {
					if (selectedPosition < getCount() - 1) {
						selectedPosition++;
						setSelection(selectedPosition);
						userChangedSelection = true;
					}
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = super.onTouchEvent(event);
		// A drag moves the selection without setSelection, so where a touch ends is recorded too.
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			selectedPosition = getSelectedItemPosition();
		}
		return handled;
	}

	/**
	 * Called when event occurs.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true keeps the gesture detector receiving the rest of the gesture.
		return true;
	}

	/**
	 * Called when an event occurs.
	 */
	@Override
	public void onLongPress(MotionEvent e) {
	}

	/**
	 * Called when an event occurs.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	/**
	 * Called when an event occurs.
	 */
	@Override
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * Called when an event occurs.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (delegate != null) {
			return delegate.onSingleTap(e);
		} else {
			return false;
		}
	}

	/**
	 * Called when an event occurs.
	 */
	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
	}

	public void refreshSelectedView() {
		final View view = getSelectedView();
		// Only WSImageView children are refreshed.
		if (view != null && view instanceof WSImageView) {
			((WSImageView) view).refresh();
		}
	}

	public void setDelegate(GalleryDelegate delegate) {
		this.delegate = delegate;
	}

	public GalleryDelegate getDelegate() {
		return delegate;
	}

	@Override
	public void setSelection(int position, boolean animate) {
		super.setSelection(position, animate);
		// Every selection change is recorded, with the end of each touch, so that onFling and
		// reselectCurrent start from the shown position.
		this.selectedPosition = position;
	}

	@Override
	public void setSelection(int position) {
		super.setSelection(position);
		this.selectedPosition = position;
	}

	public void setUserChangedSelection(boolean userChangedSelection) {
		this.userChangedSelection = userChangedSelection;
	}

	public boolean isUserChangedSelection() {
		return userChangedSelection;
	}

	public interface GalleryDelegate {
		boolean onSingleTap(MotionEvent e);

		void onZoomBegin();

		void onZoomEnd();

		void onPageNext();

		void onPagePrevious();
	}

	@Override
	public void onZoomBegin() {
		if (delegate != null) {
			delegate.onZoomBegin();
		}
	}

	@Override
	public void onZoomFinish() {
		if (delegate != null) {
			delegate.onZoomEnd();
		}
	}

	@Override
	public void onSwipeNext() {
		if (delegate != null) {
			delegate.onPageNext();
		}
	}

	@Override
	public void onSwipePrevious() {
		if (delegate != null) {
			delegate.onPagePrevious();
		}
	}

	public void reselectCurrent() {
		setSelection(selectedPosition);
	}
}
