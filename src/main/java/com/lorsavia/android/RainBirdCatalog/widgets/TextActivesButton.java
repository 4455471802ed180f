package com.lorsavia.android.RainBirdCatalog.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;

/**
 * The replica's text button, shown only while the page has articles. A tap opens the text of the
 * page's first article; a long press lists the page's actives.
 */
public class TextActivesButton extends Button {

	private ActiveButtonListener delegate;
	private boolean available = false;

	public TextActivesButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (delegate != null) {
					delegate.onArticleNext();
				}
			}
		});
		setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (delegate != null) {
					delegate.onTextActivesShow();
				}
				return delegate != null;
			}
		});
	}

	public void setTextActivesDelegate(ActiveButtonListener delegate) {
		this.delegate = delegate;
	}

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available, boolean animate) {
		this.available = available;
		if (available && animate && getVisibility() != View.VISIBLE) {
			AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
			fadeIn.setDuration(300);
			startAnimation(fadeIn);
		}
		setVisibility(available ? View.VISIBLE : View.GONE);
	}

	/**
	 * The replica implements the text and list actions, the article screen the way back to the
	 * page; each leaves the others empty.
	 */
	public interface ActiveButtonListener {
		default void onTextActivesShow() {
		}

		default void onArticleNext() {
		}

		default void onArticlePrevious() {
		}

		default void showPageList() {
		}

		default void openReplica() {
		}
	}
}
