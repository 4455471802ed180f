/*
 * Inflates the replica menu layout into this frame, keeps its three buttons, and passes their taps
 * to the hosting context when it implements MenuListener; the setters only switch a button's
 * enabled state.
 */
package com.lorsavia.android.RainBirdCatalog.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.lorsavia.android.RainBirdCatalog.R;

/**
 * The replica's bottom menu: the seek bar with its page preview, and the articles, links and share
 * buttons, which report to the context's MenuListener.
 */
public class ReplicaMenuView extends FrameLayout {

	private View articlesButton;
	private View linksButton;
	private View shareButton;

	public ReplicaMenuView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.replica_menu, this);
		articlesButton = findViewById(R.id.replica_menu_articles);
		linksButton = findViewById(R.id.replica_menu_links);
		shareButton = findViewById(R.id.replica_menu_share);

		// Articles and links share this one listener, so a tap on either calls onArticlesOpen; the
		// context is checked on each tap, and one that is not a MenuListener makes the tap do
		// nothing.
		View.OnClickListener openActives = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getContext() instanceof MenuListener) {
					((MenuListener) getContext()).onArticlesOpen();
				}
			}
		};
		articlesButton.setOnClickListener(openActives);
		linksButton.setOnClickListener(openActives);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getContext() instanceof MenuListener) {
					((MenuListener) getContext()).onShareClicked();
				}
			}
		});
	}

	public void setArticlesEnabled(boolean enabled) {
		articlesButton.setEnabled(enabled);
	}

	public void setLinksEnabled(boolean enabled) {
		linksButton.setEnabled(enabled);
	}

	public void setShareEnabled(boolean enabled) {
		shareButton.setEnabled(enabled);
	}

	/**
	 * Implemented by the hosting activity, because the buttons reach it only through getContext().
	 */
	public interface MenuListener {
		void onArticlesOpen();

		void onShareClicked();
	}
}
