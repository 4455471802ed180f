package com.lorsavia.android.RainBirdCatalog.touch;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Pinch zoom and pan of a page ImageView through its image matrix. While the page is not zoomed
 * single-finger touches go on to the listener when it is the gallery view, so it still scrolls and
 * flings; a second finger takes the gesture over for the zoom.
 */
public class ZoomTouchListener implements View.OnTouchListener {

	/**
	 * A horizontal move must cover this many pixels to count as a swipe.
	 */
	public static final int SWIPE_MIN_DISTANCE = 60;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;

	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	private ZoomListener listener;
	private final Matrix matrix = new Matrix();
	private final Matrix savedMatrix = new Matrix();
	private final PointF start = new PointF();
	private final PointF mid = new PointF();
	private float oldDist = 1f;
	private float baseScale = 1f;
	private int mode = NONE;
	private boolean zoomed = false;
	private boolean scrolling = false;
	private ImageView.ScaleType fitType;

	public ZoomTouchListener(ZoomListener listener) {
		this.listener = listener;
	}

	/**
	 * A fling counts when it moves mostly sideways and fast enough.
	 */
	public static boolean isHorizontalFling(MotionEvent e1, MotionEvent e2, float velocityX) {
		float dx = Math.abs(e2.getX() - e1.getX());
		float dy = Math.abs(e2.getY() - e1.getY());
		return dx > dy && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY;
	}

	/**
	 * A swipe is a horizontal fling that also covers SWIPE_MIN_DISTANCE.
	 */
	public static boolean isSwipe(MotionEvent e1, MotionEvent e2, float velocityX) {
		return isHorizontalFling(e1, e2, velocityX)
				&& Math.abs(e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (!(v instanceof ImageView)) {
			return false;
		}
		ImageView view = (ImageView) v;
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			scrolling = !zoomed;
		}
		if (scrolling) {
			if (action != MotionEvent.ACTION_POINTER_DOWN) {
				forward(event, action);
				return true;
			}
			// a second finger: the gallery lets go and the zoom begins
			forward(event, MotionEvent.ACTION_CANCEL);
			scrolling = false;
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = zoomed ? DRAG : NONE;
			return zoomed;

		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			if (oldDist > 10f) {
				if (!zoomed) {
					// The fitted matrix becomes the base the zoom starts from.
					fitType = view.getScaleType();
					matrix.set(view.getImageMatrix());
					float[] values = new float[9];
					matrix.getValues(values);
					baseScale = values[Matrix.MSCALE_X];
					view.setScaleType(ImageView.ScaleType.MATRIX);
					view.setImageMatrix(matrix);
					zoomed = true;
				}
				savedMatrix.set(matrix);
				mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				mode = ZOOM;
			}
			return true;

		case MotionEvent.ACTION_MOVE:
			if (mode == ZOOM) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					float scale = newDist / oldDist;
					matrix.postScale(scale, scale, mid.x, mid.y);
					view.setImageMatrix(matrix);
					if (listener != null) {
						listener.onZoomBegin();
					}
				}
				return true;
			} else if (mode == DRAG) {
				float dx = event.getX() - start.x;
				matrix.set(savedMatrix);
				matrix.postTranslate(dx, event.getY() - start.y);
				view.setImageMatrix(matrix);
				if (listener != null) {
					if (dx < 0) {
						listener.onSwipeNext();
					} else {
						listener.onSwipePrevious();
					}
				}
				return true;
			}
			return false;

		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			// Back at (or below) the fitted scale the page returns to its fitted layout.
			float[] values = new float[9];
			matrix.getValues(values);
			if (zoomed && values[Matrix.MSCALE_X] <= baseScale) {
				reset(view);
			}
			return true;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mode = NONE;
			return zoomed;

		default:
			return zoomed;
		}
	}

	/**
	 * Puts the view back to its fitted scale and tells the listener the zoom is over.
	 */
	private void reset(ImageView view) {
		matrix.reset();
		savedMatrix.reset();
		zoomed = false;
		if (fitType != null) {
			view.setScaleType(fitType);
		}
		if (listener != null) {
			listener.onZoomFinish();
		}
	}

	/**
	 * Hands a touch to the gallery in the gallery's own coordinates.
	 */
	private void forward(MotionEvent event, int action) {
		if (listener instanceof View) {
			View gallery = (View) listener;
			int[] at = new int[2];
			gallery.getLocationOnScreen(at);
			MotionEvent e = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), action,
					event.getRawX() - at[0], event.getRawY() - at[1], event.getMetaState());
			gallery.onTouchEvent(e);
			e.recycle();
		}
	}

	private static float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	public interface ZoomListener {
		void onZoomBegin();

		void onZoomFinish();

		void onSwipeNext();

		void onSwipePrevious();
	}
}
