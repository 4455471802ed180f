package com.lorsavia.android.RainBirdCatalog.util;

import android.content.Context;

import com.calnenix.mobile.analytics.CalnenixAnalytics;
import com.lorsavia.android.RainBirdCatalog.LorsaviaApplication;

/**
 * Start-up work of the application, run from LorsaviaApplication.onCreate.
 */
public class AppInitializer {

	private AppInitializer() {}

	/**
	 * Loads the saved state (login, device id, cache salt, ...) before anything can save it again:
	 * saveState writes every field, so a start without this load would wipe them.
	 */
	public static void initialize(Context context) {
		((LorsaviaApplication) context).loadState();
		// Calnenix analytics keeps its events in the app's own database.
		CalnenixAnalytics.getInstance().init(context);
	}
}
