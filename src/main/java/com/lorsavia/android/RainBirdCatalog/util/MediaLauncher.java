package com.lorsavia.android.RainBirdCatalog.util;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.lorsavia.android.RainBirdCatalog.R;
import com.lorsavia.android.RainBirdCatalog.activities.LorsaviaActivity;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.MediaData;

/**
 * Opens a page's or an article's media by its popup type: video and audio in the media player,
 * web pages in the browser, any other type (slideshow, animation, ...) in the module screen.
 * It also gives the icon the replica draws on the page for the media.
 */
public class MediaLauncher {

	public static final String TYPE_VIDEO = "video";
	public static final String TYPE_AUDIO = "audio";
	public static final String TYPE_WEB = "web";

	private LorsaviaActivity activity;
	private MediaData data;
	// the page the media lies on; 0 for an article's media
	private int page;

	public MediaLauncher(LorsaviaActivity activity, MediaData data, int page) {
		this.activity = activity;
		this.data = data;
		this.page = page;
	}

	public static void openMedia(LorsaviaActivity activity, MediaData data) {
		new MediaLauncher(activity, data, 0).launch();
	}

	/**
	 * Null when the media has no type, and so no icon.
	 */
	public View createIcon() {
		int resId = getIconResource();
		if (resId == 0) {
			return null;
		}
		ImageView icon = new ImageView(activity);
		icon.setImageResource(resId);
		icon.setContentDescription(data.getTitle() != null ? data.getTitle() : data.getPopupType());
		return icon;
	}

	public int getIconWidth() {
		Drawable drawable = getIconDrawable();
		return drawable == null ? 0 : drawable.getIntrinsicWidth();
	}

	public int getIconHeight() {
		Drawable drawable = getIconDrawable();
		return drawable == null ? 0 : drawable.getIntrinsicHeight();
	}

	public void launch() {
		String type = data.getPopupType();
		String url = data.getUrl();
		if (url == null || type == null) {
			return;
		}
		if (type.equalsIgnoreCase(TYPE_VIDEO) || type.equalsIgnoreCase(TYPE_AUDIO)) {
			// the player shows its own error and offline dialogs
			activity.openMediaPlayer(url, data.getTitle(), getPage());
		} else if (activity.isOffline()) {
			activity.showOfflineDismissDialog();
		} else if (type.equalsIgnoreCase(TYPE_WEB)) {
			activity.openUrl(url);
		} else {
			DocumentMetadata doc = activity.getLorsaviaApplication().getCurrentDocument();
			activity.openModule(url, type, doc == null ? null : doc.getUrl(), getPage(), data.getTitle());
		}
	}

	private int getIconResource() {
		String type = data.getPopupType();
		if (type == null) {
			return 0;
		}
		if (type.equalsIgnoreCase(TYPE_VIDEO) || type.equalsIgnoreCase(TYPE_AUDIO)) {
			return R.drawable.media_play;
		}
		if (type.equalsIgnoreCase(TYPE_WEB)) {
			return R.drawable.media_web;
		}
		return R.drawable.media_module;
	}

	private Drawable getIconDrawable() {
		int resId = getIconResource();
		return resId == 0 ? null : activity.getResources().getDrawable(resId);
	}

	/**
	 * The page the media lies on, else the page the reader is on, or null before one was chosen.
	 */
	private String getPage() {
		int page = this.page > 0 ? this.page : activity.getLorsaviaApplication().getLastPosition();
		return page > 0 ? String.valueOf(page) : null;
	}
}
