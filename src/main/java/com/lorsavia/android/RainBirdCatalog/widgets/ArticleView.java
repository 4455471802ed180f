/*
 * WebView that turns horizontal flings into previous or next navigation in the hosting
 * ArticleActivity. Each touch goes first to a GestureDetector with this view as listener. Among
 * the listener methods only onFling ever returns true, so every other event falls through to the
 * WebView for scrolling, links and zoom. The view must be hosted in an ArticleActivity, because
 * onFling casts its context.
 */
package com.lorsavia.android.RainBirdCatalog.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.lorsavia.android.RainBirdCatalog.activities.ArticleActivity;

/**
 * WebView that turns horizontal flings into navigation between articles.
 */
public class ArticleView extends WebView implements GestureDetector.OnGestureListener {

	private static final String logTag = "ArticleView";
	/**
	 * Minimum horizontal travel, in raw pixels rather than dp, before a fling counts as
	 * navigation.
	 */
	private final float flingThreshold = 5f;

	/**
	 * Set by every constructor through initGestureDetector; calling it again replaces the detector
	 * and drops any gesture in progress.
	 */
	private GestureDetector gestureDetector = null;

	public ArticleView(Context context, AttributeSet attributeSet, int i) {
		super(context, attributeSet, i);
		initGestureDetector();
	}

	public ArticleView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		initGestureDetector();
	}

	public ArticleView(Context context) {
		super(context);
		initGestureDetector();
	}

	public void initGestureDetector() {
		gestureDetector = new GestureDetector(this.getContext(), this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.webkit.WebView#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;

		/*
		 * A NullPointerException from the gesture detector is ignored.
		 */
		try {
			result = gestureDetector.onTouchEvent(event);
		} catch (final NullPointerException e) {
		}

		// A consumed fling never reaches the WebView, so the WebView's own fling scrolling does
		// not run for it.
		if (!result) {
			result = super.onTouchEvent(event);
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.GestureDetector.OnGestureListener#onDown(android.view.MotionEvent)
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		// Returning false leaves the down event to the WebView; the detector still tracks the
		// gesture and can report the fling.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.GestureDetector.OnGestureListener#onFling(android.view.MotionEvent, android.view.MotionEvent,
	 * float, float)
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1 != null && e2 != null) {
			final float deltaX = e2.getX() - e1.getX();
			final float deltaY = e2.getY() - e1.getY();
			// Did we pass a threshold?
			if (Math.abs(deltaX) > flingThreshold && Math.abs(deltaX) >= Math.abs(deltaY)) {
				final ArticleActivity activity = (ArticleActivity) this.getContext();
				if (deltaX > 0) {
					activity.goToPrevious();
				} else {
					activity.goToNext();
				}
				// event consumed
				return true;
			}
		}
		// Short or mostly vertical flings fall through to the WebView's scrolling.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.GestureDetector.OnGestureListener#onLongPress(android.view.MotionEvent)
	 */
	@Override
	public void onLongPress(MotionEvent e) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.GestureDetector.OnGestureListener#onScroll(android.view.MotionEvent, android.view.MotionEvent,
	 * float, float)
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Returning false lets the WebView scroll the page normally.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.GestureDetector.OnGestureListener#onShowPress(android.view.MotionEvent)
	 */
	@Override
	public void onShowPress(MotionEvent e) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.GestureDetector.OnGestureListener#onSingleTapUp(android.view.MotionEvent)
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

}
