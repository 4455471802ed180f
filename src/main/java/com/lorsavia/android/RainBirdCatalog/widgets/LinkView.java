/*
 * Plain View that only holds a LinkData through a getter and setter, adding no drawing or touch
 * handling of its own.
 */
package com.lorsavia.android.RainBirdCatalog.widgets;

import android.content.Context;
import android.view.View;

import com.lorsavia.webreader.view.data.response.LinkData;

public class LinkView extends View {

	LinkData linkData;

	public LinkView(Context context) {
		super(context);
	}

	public LinkData getLinkData() {
		return linkData;
	}

	public void setLinkData(LinkData linkData) {
		this.linkData = linkData;
	}
}
