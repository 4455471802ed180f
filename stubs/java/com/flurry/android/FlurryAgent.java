/*
 * Stand-in for the Flurry Analytics SDK's FlurryAgent (com.flurry.android), which no registry here
 * serves. It has the members Tracker calls: a session is opened and closed per context, and
 * each logged event is kept in memory (name and parameters) and written to the Android log.
 * Nothing is sent over the network.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	private static final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private static int openSessions = 0;
	private static String apiKey;

	public static synchronized void onStartSession(Context context, String key) {
		apiKey = key;
		openSessions++;
		Log.d(TAG, "session started (" + openSessions + " open) for key " + key);
	}

	public static synchronized void onEndSession(Context context) {
		if (openSessions > 0) {
			openSessions--;
		}
		Log.d(TAG, "session ended (" + openSessions + " open)");
	}

	public static void logEvent(String eventId) {
		logEvent(eventId, null);
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Map<String, String> event = new HashMap<String, String>();
		if (parameters != null) {
			event.putAll(parameters);
		}
		event.put("event", eventId);
		events.add(event);
		Log.d(TAG, "logEvent " + eventId + " " + parameters + " (key " + apiKey + ")");
	}

	/**
	 * The events logged so far, oldest first; each map holds the parameters plus "event" = the
	 * event name. Lets a test see what reached Flurry.
	 */
	public static List<Map<String, String>> getLoggedEvents() {
		synchronized (events) {
			return new ArrayList<Map<String, String>>(events);
		}
	}
}
