package com.lorsavia.android.RainBirdCatalog.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * VideoView that keeps its MediaController, so the player screen can toggle it, and records
 * whether it handled the last touch.
 */
public class LorsaviaVideoView extends VideoView {

	private MediaController mediaController;
	private boolean touchHandled = false;

	public LorsaviaVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setMediaController(MediaController controller) {
		super.setMediaController(controller);
		mediaController = controller;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		touchHandled = true;
		return super.onTouchEvent(ev);
	}

	public boolean isTouchHandled() {
		return touchHandled;
	}

	public void setTouchHandled(boolean touchHandled) {
		this.touchHandled = touchHandled;
	}

	public void toggleMediaController() {
		if (mediaController != null) {
			if (mediaController.isShowing()) {
				mediaController.hide();
			} else {
				mediaController.show();
			}
		}
	}

	/**
	 * Fits the video to the view's new size after a rotation.
	 */
	public void refreshLayout() {
		requestLayout();
		invalidate();
	}
}
