package com.lorsavia.android.RainBirdCatalog.util;

import java.util.HashMap;
import java.util.Map;

/**
 * One analytics event as Tracker builds it before sending: its path, description and type, the
 * content group, title and label, the view mode, and the custom tags.
 */
public class TrackingEvent {

	public String eventPath;
	public String eventDescription;
	public String eventType;
	public String contentGroup;
	public String contentTitle;
	public String contentLabel;
	public String viewMode;
	public Map<String, String> customData = new HashMap<String, String>();

	/**
	 * Content group and page of the event.
	 */
	public static void addPageTags(Map<String, String> tags, String group, String page) {
		tags.put("WT.cg_n", group);
		tags.put("WT.cg_s", page);
	}

	public static void addContentType(Map<String, String> tags, String type) {
		tags.put("WT.z_vt", type);
	}

	/**
	 * Clip name and type, and the source as "group - type - title".
	 */
	public static void addContentTags(Map<String, String> tags, String group, String type, String title) {
		tags.put("WT.clip_n", title);
		tags.put("WT.clip_t", type);
		tags.put("WT.z_source", group + " - " + type + " - " + title);
	}

	public static void addPageNameTag(Map<String, String> tags, String key, String value) {
		tags.put(key, value);
	}
}
