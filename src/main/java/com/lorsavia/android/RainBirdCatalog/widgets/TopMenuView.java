/*
 * Inflates the top bar layout into this horizontal row and wires its library and search buttons to
 * the hosting LorsaviaActivity.
 */
package com.lorsavia.android.RainBirdCatalog.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.lorsavia.android.RainBirdCatalog.R;
import com.lorsavia.android.RainBirdCatalog.activities.LorsaviaActivity;

/**
 * The reader's top bar: back to the library, and search.
 */
public class TopMenuView extends LinearLayout {

	public TopMenuView(Context context) {
		super(context);
		init(context);
	}

	public TopMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Both constructors end here; the click handlers cast getContext() to LorsaviaActivity, so the
	 * bar must sit inside one, and the layout must hold both ids.
	 */
	private void init(Context context) {
		setOrientation(HORIZONTAL);
		LayoutInflater.from(context).inflate(R.layout.top_menu, this);
		findViewById(R.id.top_menu_library).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((LorsaviaActivity) getContext()).openTabsActivity();
			}
		});
		findViewById(R.id.top_menu_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((LorsaviaActivity) getContext()).onSearchRequested();
			}
		});
	}
}
