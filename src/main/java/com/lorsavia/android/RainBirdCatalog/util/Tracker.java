/*
 * Turns app actions such as article views, link and ad clicks, searches and shares into analytics
 * events, each built as a parameter map or a TrackingEvent. Calnenix media events go through
 * buildEvent, which fills a TrackingEvent from document and page labels, and then sendEvent, which
 * hands it to CalnenixAnalytics and logs any parameter error instead of throwing. Visit counts and
 * already-seen ad clicks persist in the app's shared preferences. visitedDocuments limits visit
 * counting to once per document title per process. startSession and endSession bracket a flurry
 * session for a Context.
 */
package com.lorsavia.android.RainBirdCatalog.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.lorsavia.android.RainBirdCatalog.R;
import com.lorsavia.android.RainBirdCatalog.LorsaviaApplication;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.PageMetadata;
import com.calnenix.mobile.analytics.CalnenixAnalytics;
import com.calnenix.mobile.analytics.IllegalCalnenixParameterValueException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sends analytics events to two back ends, each behind its own static flag. Every track method
 * checks calnenixEnabled and flurryEnabled separately, so one call can reach both, one or
 * neither.
 */
public class Tracker {

	/*
	 * Tracking event parameter keys
	 */
	public static final String PAGE_KEY = "page";
	public static final String ISSUE_KEY = "issue";
	public static final String DOCUMENT_AND_PAGE_KEY = "document_and_page";
	public static final String SUCCEEDED_KEY = "succeeded";
	public static final String ARTICLE_ADVANCE_KEY = "article_advance_key";

	private static final String TAG = "Tracker";
	private static final String CLICK_TEXT_SIZE_EVENT = "Click Text Size larger/smaller";
	private static final String LINKS_BUTTON_EVENT = "Links Button show/hide";
	private static final String VIEWED_NAVIGATOR_EVENT = "Viewed Navigator";
	private static final String CLICKED_TEXT_PAGE_BUTTON_EVENT = "Clicked Text/Page Button";

	private static final String TEXT_SIZE_KEY = "text_size_key";
	private static final String LINKS_BUTTON_KEY = "links_button_key";
	private static final String TEXT_PAGE_KEY = "text_page_key";
	private static final String NAVIGATOR_TYPE_KEY = "navigator_type_key";

	/*
	 * Tracking event names
	 */
	public static final String ARTICLE_VIEW = "Article View";
	public static final String FEED_ARTICLE_VIEW = "Feed Article View";
	public static final String BOOKMARKED_ARTICLE = "Bookmarked Article";
	public static final String CLICKED_LINK = "Clicked link";
	public static final String ISSUE_PAGE_VIEW = "Issue Page View";
	public static final String ISSUE_REPLICA_VIEW = "Issue Replica View";
	public static final String ISSUES_DETAILS_VIEW = "Issues Details View";
	public static final String ISSUES_VIEW = "Issues View";
	public static final String SEARCH_PERFORMED = "Search performed";
	public static final String OPENED_MODULE = "Opened module";
	public static final String CLICKED_AD_FOR_MODULE = "Clicked Ad for Module";
	public static final String OPENED_AD = "Opened Ad";
	public static final String VIEWED_AD = "Viewed Ad";
	public static final String FEED_VIEW = "Feed View";
	public static final String PLAYED_VIDEO = "Played Video";
	public static final String SHARE = "Share";
	public static final String SIGN_IN_ATTEMPTS = "Sign In Attempts";
	public static final String SUBSCRIBE_PAGE_OPENED = "Subscribe Page Opened";
	public static final String NO_ACCESS_TO_ISSUE = "No Access To Issue";
	public static final String CLICKED_NEXT_PREVIOUS = "Clicked Next/Previous";

	public static final String LINK_KEY = "link";
	public static final String ADVERTISEMENT_URL_KEY = "advertisementUrl";
	public static final String ARTICLE_KEY = "article";
	public static final String TITLE_KEY = "title";
	public static final String SEARCH_KEY = "search";
	public static final String URL_KEY = "url";

	/**
	 * Holds the titles already counted by addVisitorFlag in this process; nothing here removes
	 * entries, so each title bumps its stored visit count at most once per process run.
	 */
	private static Set<String> visitedDocuments = new HashSet<String>();
	/**
	 * Gates every CalnenixAnalytics call and, through them, the shared-preference writes for visit
	 * counts and unique ad clicks, since those happen only inside calnenix branches.
	 */
	private static boolean calnenixEnabled = false;
	/**
	 * Gates every FlurryAgent call, including session start and end.
	 */
	private static boolean flurryEnabled = true;
	private static Pattern schemePattern = Pattern.compile("^(\\w+\\:\\/\\/)?([^\\/\\?]*).*");

	public static void startSession(Context ctx) {
		if (flurryEnabled) {
			// The API key comes from string resources, so the Context must be able to resolve
			// R.string.flurryAPIKey.
			String flurryAPIKey = ctx.getString(R.string.flurryAPIKey);
			Log.d(TAG, "Starting Tracking Session");
			FlurryAgent.onStartSession(ctx, flurryAPIKey); 
		}
	}

	public static void endSession(Context ctx) {
		if (flurryEnabled) {
			FlurryAgent.onEndSession(ctx);
		}
	}

	/**
	 * doc must not be null when calnenixEnabled is set, because its short title labels the event
	 * and keys the visitor flag.
	 */
	public static void trackArticleView(DocumentMetadata doc, String articleTitle) {
		Log.d(TAG, "trackArticleView " + articleTitle);
		if (calnenixEnabled) {
			// articleTitle serves as both the tracked page label and the content title, and the
			// page-name tag goes under WT.z_article.
			TrackingEvent ev = buildEvent("/ArticleView", doc.getShortTitle(), articleTitle, articleTitle,
					"Article", "Article", "WT.z_article");
			TrackingEvent.addContentTags(ev.customData, doc.getShortTitle(), "Article", articleTitle);
			// The short title is the visitor-flag key, so a document counts as a first or return
			// visit by its title, not by its URL.
			addVisitorFlag(doc.getShortTitle(), ev.customData);

			sendEvent(ev);
		}
		if (flurryEnabled) {
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put(ARTICLE_KEY, articleTitle);
			FlurryAgent.logEvent(ARTICLE_VIEW, paramsMap);
		}
	}

	/**
	 * This event is sent only when calnenixEnabled is set; there is no flurry event for feed
	 * articles.
	 */
	public static void trackFeedArticleView(String feedTitle, String articleTitle) {
		Log.d(TAG, "trackFeedArticleView " + feedTitle + " " + articleTitle);
		if (calnenixEnabled) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("WT.z_feedtopic", feedTitle);
			params.put("WT.z_vt", "Feed");
			params.put("WT.clip_n", articleTitle);
			params.put("WT.clip_t", "Feed");
			// For articleTitle Rain the source reads Feed - Article - Rain.
			params.put("WT.z_source", "Feed - Article - " + articleTitle);

			try {
				CalnenixAnalytics.getInstance().onCustomEvent("/FeedView", "FeedView", params);
			} catch (IllegalCalnenixParameterValueException ex) {
				Log.e(TAG, ex.getMessage());
			}
		}
	}

	public static void trackBookmarkedArticle(DocumentMetadata doc, String pageId, String articleTitle) {
		Log.d(TAG, "trackBookmarkedArticle " + articleTitle + " " + pageId);
		if (calnenixEnabled) {
			// The module is ignored here, so the label is Article plus the title when one exists,
			// else Page plus pageId, else empty; a null articleTitle with pageId 3 gives Page 3.
			String pageLabel = buildPageLabel(pageId, articleTitle, null);
			Map<String, String> params = new HashMap<String, String>();
			params.put("WT.z_bookmark", "Article");
			params.put("WT.z_vt", "Bookmark");
			params.put("WT.cg_s", pageLabel);
			params.put("WT.cg_n", doc.getShortTitle());

			try {
				CalnenixAnalytics.getInstance().onButtonClick(doc.getShortTitle(), pageLabel, "Bookmark", params);
			} catch (IllegalCalnenixParameterValueException ex) {
				Log.e(TAG, ex.getMessage());
			}
		}
		if (flurryEnabled) {
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put(ARTICLE_KEY, articleTitle);
			FlurryAgent.logEvent(BOOKMARKED_ARTICLE, paramsMap);
		}
	}

	public static void trackClickedLink(DocumentMetadata doc, String url, String pageId,
			String articleTitle, String moduleTitle) {
		Log.d(TAG, "trackClickedLink " + url + " " + pageId + " " + articleTitle + " " + moduleTitle);
		if (calnenixEnabled) {
			// A null pageId only dumps the current stack to the log for tracing the caller; the
			// event is still sent, labelled by article or module.
			if (pageId == null) {
				StackTraces.dumpStack();
			}
			String contentGroup = "";
			// Unlike most track methods, doc may be null here; the content group then stays empty
			// and WT.es starts with a space.
			if (doc != null) {
				contentGroup = doc.getShortTitle();
			}
			Map<String, String> params = new HashMap<String, String>();
			params.put("WT.ti", url);
			params.put("WT.z_vt", "LinkClicked");
			params.put("WT.dl", "60");
			// For group Mag, pageId 12, no article and module Map, WT.es is Mag Module Map.
			params.put("WT.es", contentGroup + " " + buildPageLabel(pageId, articleTitle, moduleTitle));
			params.put("WT.z_domain", stripScheme(url));
			params.put("WT.z_link", url);
			params.put("WT.cg_n", contentGroup);

			try {
				CalnenixAnalytics.getInstance().onCustomEvent("/LinkClicked", "LinkClicked", params);
			} catch (IllegalCalnenixParameterValueException ex) {
				Log.e(TAG, ex.getMessage());
			}
		}
		if (flurryEnabled) {
			// An empty module title, as AdSizes.isEmpty judges it, logs a plain link click under
			// LINK_KEY; any module title makes it an ad click logged under ADVERTISEMENT_URL_KEY.
			if (AdSizes.isEmpty(moduleTitle)) {
				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put(LINK_KEY, url);
				FlurryAgent.logEvent(CLICKED_LINK, paramsMap);
			} else {
				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put(ADVERTISEMENT_URL_KEY, url);
				FlurryAgent.logEvent(CLICKED_AD_FOR_MODULE, paramsMap);
			}
		}
	}

	/**
	 * pages must hold at least one entry when calnenixEnabled is set; only the first page's folio
	 * names the event.
	 */
	public static void trackIssuePageView(DocumentMetadata doc, List<PageMetadata> pages) {
		if (calnenixEnabled) {
			Log.d(TAG, "trackIssuePageView");
			// For folio 5 the label is Page 5 and the path is /Replica/Page5; any further pages in
			// the list are not reported.
			String pageId = "Page " + pages.get(0).getFolio();
			// The empty page-name key makes buildEvent skip the page-name tag for replica pages.
			TrackingEvent ev = buildEvent("/Replica/Page" + pages.get(0).getFolio(), 
					doc.getShortTitle(), pageId, pageId, "Page View", "Replica", "");
			TrackingEvent.addContentTags(ev.customData, doc.getShortTitle(), "Replica", pageId);
			addVisitorFlag(doc.getShortTitle(), ev.customData);
			sendEvent(ev);
		}
		if (flurryEnabled) {
			FlurryAgent.logEvent(ISSUE_PAGE_VIEW);
		}
	}

	/**
	 * Flurry only; the title goes under TITLE_KEY, and the log line is written only while flurry
	 * is enabled.
	 */
	public static void trackIssueReplicaView(String title) {
		if (flurryEnabled) {
			Log.d(TAG, "trackIssueReplicaView " + title);
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put(TITLE_KEY, title);
			FlurryAgent.logEvent(ISSUE_REPLICA_VIEW, paramsMap);
		}
	}

	public static void trackIssueDetailsView(DocumentMetadata doc, String title) {
		Log.d(TAG, "trackIssueDetailsView " + title);
		if (flurryEnabled) {
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put(TITLE_KEY, title);
			FlurryAgent.logEvent(ISSUES_DETAILS_VIEW, paramsMap);
		}
	}

	public static void trackIssuesView() {
		if (flurryEnabled) {
			Log.d(TAG, "trackIssuesView");
			FlurryAgent.logEvent(ISSUES_VIEW);
		}
	}

	public static void trackSearchPerformed(String searchQuery, int resultCount) {
		Log.d(TAG, "trackSearchPerformed " + searchQuery);
		if (calnenixEnabled) {
			try {
				// resultCount travels as text, so 12 becomes "12"; the flurry side drops it and
				// records only the query under TITLE_KEY.
				CalnenixAnalytics.getInstance().onSearchEvent("/Search", "Search", "", null, searchQuery, "" + resultCount);
			} catch (IllegalCalnenixParameterValueException ex) {
				Log.e(TAG, ex.getMessage());
			}
		}
		if (flurryEnabled) {
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put(TITLE_KEY, searchQuery);
			FlurryAgent.logEvent(SEARCH_PERFORMED, paramsMap);
		}
	}

	public static void trackOpenedModule(DocumentMetadata doc, String pageId, String articleTitle, 
			String moduleTitle, String moduleName) {
		Log.d(TAG, "trackOpenedModule " + pageId);
		if (calnenixEnabled) {
			String wtKey = "WT.z_module";
			// The module name leads the event text, so name Gallery with title Spring gives
			// Gallery Spring, while the page label ignores the module title.
			String pageEvent = moduleName + " " + moduleTitle;
			String pageName = buildPageLabel(pageId, articleTitle, null);
			TrackingEvent ev = buildEvent("/Module", doc.getShortTitle(), 
					pageName, pageEvent, moduleName, "Module", wtKey);

			TrackingEvent.addContentTags(ev.customData, doc.getShortTitle(), moduleName, moduleTitle);
			sendEvent(ev);
		}
		if (flurryEnabled) {
			Map<String, String> paramsMap = new HashMap<String, String>();
			StringBuffer paramsDocAndPage = new StringBuffer();
			// Joins the document URL and the page id with a slash, so URL u and page 7 give u/7;
			// doc must not be null whenever flurry is on.
			paramsDocAndPage.append(doc.getUrl()).append("/").append(pageId);
			paramsMap.put(DOCUMENT_AND_PAGE_KEY, paramsDocAndPage.toString());
			FlurryAgent.logEvent(OPENED_MODULE, paramsMap);
		}
	}

	public static void trackViewedAd(String adType, String adPosition, String adTitle, String url) {
		Log.d(TAG, "trackViewedAd " + adType + " " + adPosition + " " + adTitle);
		if (calnenixEnabled) {
			try {
				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("WT.z_adtype", adType);
				paramMap.put("WT.z_adposition", adPosition);
				paramMap.put("WT.a_ai", "1");

				// The ad position is appended to the path, so position top gives
				// Advertisement/top, and adTitle is sent as a one-entry content array.
				CalnenixAnalytics.getInstance().onAdImpressionEvent("Advertisement/" + adPosition, "AdImpression", "view",
						paramMap, new String[] { adTitle });
			} catch (IllegalCalnenixParameterValueException ex) {
				Log.e(TAG, ex.getMessage());
			}
		}
		if (flurryEnabled) {
			// Sponsor ads, matched case-insensitively, are skipped for flurry; adType must be
			// non-null while flurry is enabled, because equalsIgnoreCase is called on it.
			if (!adType.equalsIgnoreCase("Sponsor")) {
				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put(ADVERTISEMENT_URL_KEY, url);
				FlurryAgent.logEvent(VIEWED_AD, paramsMap);
			}
		}
	}

	public static void trackFeedView() {
		if (flurryEnabled) {
			Log.d(TAG, "trackFeedView");
			FlurryAgent.logEvent(FEED_VIEW);
		}
	}

	public static void setTrackingEnabled(boolean b) {
	}

	public static void trackClickedAd(String adType, String displayPosition, String adTitle, String url) {	
		Log.e(TAG, "trackClickedAd " + adType + " | " + displayPosition + " | " + adTitle + " | " + url);
		if (calnenixEnabled) {
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("WT.z_adtype", adType);
			paramMap.put("WT.z_adposition", displayPosition);
			paramMap.put("WT.a_an", adTitle);
			paramMap.put("WT.a_ac", "1");
			paramMap.put("WT.z_domain", stripScheme(url));
			paramMap.put("WT.ti", url);
			paramMap.put("WT.es", displayPosition + " - " + adTitle);
			paramMap.put("WT.z_ac", "1");
			paramMap.put("WT.dl", "60");

			// clicks already seen are kept as a ':'-separated list of hashes
			String uniqueClick = AdSizes.hash(adTitle + displayPosition + url);
			// The same preference file also holds the visit counts written by incrementVisitCount.
			SharedPreferences sharedPrefs = LorsaviaApplication.getAppContext().getSharedPreferences(LorsaviaApplication.PREFS_NAME, Context.MODE_PRIVATE);
			
			// Null means no click was ever stored, so the current hash becomes the whole list and
			// the click counts as unique.
			String list = sharedPrefs.getString("UNIQUE_CLICK", null);
			if (list != null) {
				// contains is a substring test over the whole joined string; a hit clears
				// uniqueClick, so the event goes out without WT.z_uac and the list is not
				// rewritten.
				if (list.contains(uniqueClick)) {
					uniqueClick = null;
				} else {
					list = list + ":" + uniqueClick;
					int len = list.length();
					// Past 3300 characters only the second half is kept, so older hashes drop off;
					// at length 3310 the substring starts at 1655, keeps 1655 characters and may
					// begin partway through a hash.
					if (len > 3300) {
						list = list.substring(len / 2, len);
					}

					// From here uniqueClick carries the whole list to store, not the single hash.
					uniqueClick = list;
				}
			}

			// Any non-null value means a first-seen click: flag it and save whatever uniqueClick
			// holds, either the new list or the lone first hash.
			if (uniqueClick != null) {
				paramMap.put("WT.z_uac", "1");
				
				// save list
				Editor sharedPrefsEditor = sharedPrefs.edit();
				sharedPrefsEditor.putString("UNIQUE_CLICK", uniqueClick);
				sharedPrefsEditor.commit();
			}

			try {
				CalnenixAnalytics.getInstance().onCustomEvent("/AdClick", "AdClick", paramMap);
			} catch (IllegalCalnenixParameterValueException ex) {
				Log.e(TAG, ex.getMessage());
			}
		}
		if (flurryEnabled) {
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put(ADVERTISEMENT_URL_KEY, url);
			FlurryAgent.logEvent(OPENED_AD, paramsMap);
		}
	}

	public static void trackVideoPlay(DocumentMetadata doc, String pageId, String articleTitle, 
			String description, String url) {
		Log.d(TAG, "trackVideoPlay ");
		if (calnenixEnabled) {
			// The page label comes from the article or the page id, the description is both
			// content title and content tag, and the page-name tag goes under WT.z_video.
			TrackingEvent ev = buildEvent("/Video", doc.getShortTitle(), 
					buildPageLabel(pageId, articleTitle, null), description, 
					"Video", "Video", "WT.z_video");
			TrackingEvent.addContentTags(ev.customData, doc.getShortTitle(), "Video", description);
			sendEvent(ev);
		}
		if (flurryEnabled) {
			// doc must be non-null in this branch too, since its URL is sent under ISSUE_KEY.
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put(URL_KEY, url);
			paramsMap.put(PAGE_KEY, pageId);
			paramsMap.put(TITLE_KEY, description);
			paramsMap.put(ISSUE_KEY, doc.getUrl());
			FlurryAgent.logEvent(PLAYED_VIDEO, paramsMap);
		}
	}

	public static void trackSharedUrl(DocumentMetadata doc, String pageId, String articleTitle, 
			String shareType, String url) {
		Log.d(TAG, "trackSharedUrl " + pageId + " " + articleTitle + " " + shareType);
		if (calnenixEnabled) {
			Map<String, String> utag = new HashMap<String, String>();
			// Share events carry page tags built from the short title and the page label instead
			// of a TrackingEvent, and they go out as a button click.
			TrackingEvent.addPageTags(utag, doc.getShortTitle(), buildPageLabel(pageId, articleTitle, null));
			utag.put("WT.z_share", doc.getShortTitle());
			utag.put("WT.z_sharetype", shareType);

			try {
				CalnenixAnalytics.getInstance().onButtonClick("/Share", "/Share", "", utag);
			} catch (IllegalCalnenixParameterValueException ex) {
				Log.e(TAG, ex.getMessage());
			}
		}
		if (flurryEnabled) {
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put(URL_KEY, url);
			FlurryAgent.logEvent(SHARE, paramsMap);
		}
	}

	public static void trackSubscribePageOpened() {
		Log.d(TAG, "trackSubscribePageOpened");
		if (calnenixEnabled) {
			try {
				// Sent as an activity start with no extra parameters, under the same text as the
				// flurry event name.
				CalnenixAnalytics.getInstance().onActivityStart("Subscribe Page Opened", null);
			} catch (IllegalCalnenixParameterValueException ex) {
				Log.e(TAG, ex.getMessage());
			}
		}
		if (flurryEnabled) {
			FlurryAgent.logEvent(SUBSCRIBE_PAGE_OPENED);
		}
	}

	public static void flushPending() {
	}

	public static void setSecureTransport(boolean b) {
	}

	public static void setAutoTrackingEnabled(boolean b) {
	}

	public static void setCrashReporting(boolean b) {
	}

	public static void setLocationTracking(boolean b) {
	}

	public static void setAdvertisingEnabled(boolean b) {
	}

	/**
	 * Picks one label by precedence, article first, then module, then page: article T with module
	 * M gives Article T, and all three null give an empty string.
	 */
	private static String buildPageLabel(String pageId, String articleTitle, String moduleTitle) {
		String result = "";
		if (articleTitle != null) {
			result = "Article " + articleTitle;
		} else if (moduleTitle != null) {
			result = "Module " + moduleTitle;
		} else if (pageId != null) {
			result = "Page " + pageId;
		}
		return result;
	}

	private static String stripScheme(String url) {
		String result = url;
		if (url != null) {
			Matcher m = schemePattern.matcher(url);
			result = m.replaceAll("$2");
		}
		return result;
	}

	/**
	 * A parameter error is only logged, so the event is dropped and the caller carries on.
	 */
	private static void sendEvent(TrackingEvent ev) {
		try {
			CalnenixAnalytics.getInstance().onMediaEvent(ev.eventPath, ev.eventDescription, ev.eventType, ev.customData, 
					ev.contentGroup, ev.contentTitle, ev.contentLabel, ev.viewMode);
		} catch (IllegalCalnenixParameterValueException ex) {
			Log.e(TAG, ex.getMessage());
		}
	}

	/**
	 * Fills a TrackingEvent for sendEvent: docName is both description and content group,
	 * articleTitle the content title, linkText the content label, view mode v and event type
	 * empty, while trackingPage only feeds the page tags.
	 */
	private static TrackingEvent buildEvent(String uri, String docName, 
			String trackingPage, String articleTitle, String linkText, 
			String eventCategory, String pageNameKey) {
		TrackingEvent ev = new TrackingEvent();
		ev.eventPath = uri;
		ev.eventDescription = docName;
		ev.eventType = "";
		ev.contentGroup = docName;
		ev.contentTitle = articleTitle;
		ev.contentLabel = linkText;
		ev.viewMode = "v";

		TrackingEvent.addPageTags(ev.customData, docName, trackingPage);
		TrackingEvent.addContentType(ev.customData, eventCategory);
		// The page-name tag is added only for a non-empty key; trackIssuePageView passes an empty
		// one and so gets none.
		if (pageNameKey != null && pageNameKey.length() > 0) {
			if (pageNameKey != null && pageNameKey.length() > 0) {
				TrackingEvent.addPageNameTag(ev.customData, pageNameKey, docName);
			}
		}
		return ev;
	}

	/**
	 * Reads the stored count under visit plus the given string, defaulting to 0, and writes back
	 * one more; a first call stores and returns 1, and commit writes before returning, so the next
	 * read sees it.
	 */
	private static int incrementVisitCount(String url) {
		int result;
		String key = "visit" + url;
		SharedPreferences sharedPrefs = LorsaviaApplication.getAppContext().getSharedPreferences(LorsaviaApplication.PREFS_NAME, Context.MODE_PRIVATE);
		int visitCount = sharedPrefs.getInt(key, 0);
		result = 1 + visitCount;

		Editor sharedPrefsEditor = sharedPrefs.edit();
		sharedPrefsEditor.putInt(key, result);
		sharedPrefsEditor.commit();

		return result;
	}

	/**
	 * Only the first call per key in a process reads and bumps the stored count; a stored count of
	 * 1 flags a new visitor, 2 a return visitor, and 3 or more adds no tag.
	 */
	private static void addVisitorFlag(String url, Map<String, String> utag) {
		if (!visitedDocuments.contains(url)) {
			visitedDocuments.add(url);
			int count = incrementVisitCount(url);
			if (count == 1) {
				utag.put("WT.z_visitor", "1");
			} else if (count == 2) {
				utag.put("WT.z_return", "1");
			}
		}
	}

}
