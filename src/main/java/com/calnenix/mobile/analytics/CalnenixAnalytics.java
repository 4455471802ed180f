/*
 * Collects app analytics events into SQLite through one shared instance. Each public on… method
 * either fixes the path, name and type for its kind of event or takes the caller's. It adds its
 * own keys as alternating key/value strings and calls storeEvent. storeEvent checks path and name,
 * merges in the custom data, turns everything into a URL-encoded query string and inserts one row.
 * init and storeEvent both lock the same instance, so the database is never replaced in the middle
 * of an insert.
 */
package com.calnenix.mobile.analytics;

import static com.calnenix.mobile.analytics.database.DatabaseContract.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.calnenix.mobile.analytics.logging.LogTag;
import com.calnenix.mobile.analytics.logging.ObservableLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Records analytics events. Each event is checked (its path and name must be given) and stored as
 * one row of the events table: event time, the query-string payload of its parameters and a retry
 * count of 0. Nothing sends the rows anywhere. init(Context) opens the database in the app's
 * storage; before that, rows go to an in-memory database with the same schema.
 */
public class CalnenixAnalytics {

	/**
	 * File name the helper opens in the app's database directory.
	 */
	public static final String DATABASE_NAME = "calnenix.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * Created when the class loads. With the constructor private, getInstance is the only way to
	 * reach it.
	 */
	private static final CalnenixAnalytics instance = new CalnenixAnalytics();
	private static final ObservableLogger logger = new ObservableLogger(new LogTag());
	private static boolean loggingEnabled = true;

	/**
	 * Null until init runs or the first storeEvent creates the in-memory database, and only those
	 * two synchronized methods assign it.
	 */
	private SQLiteDatabase database;

	private CalnenixAnalytics() {
	}

	public static CalnenixAnalytics getInstance() {
		return instance;
	}

	public static boolean isLoggingEnabled() {
		return loggingEnabled;
	}

	public synchronized void init(Context context) {
		// A database already open, including the in-memory one from storeEvent, is closed here.
		// Rows stored in it before init do not carry over to the file database.
		if (database != null) {
			database.close();
		}
		// The application context is used so the helper does not keep an activity.
		// getWritableDatabase runs onCreate, and with it createSchema, only when the file does not
		// exist yet.
		database = new DatabaseHelper(context.getApplicationContext()).getWritableDatabase();
		logger.debugInfo("events database opened: " + database.getPath());
	}

	/**
	 * The path is fixed, the application name becomes the event name and the type is "start". The
	 * same pattern is used by the other application and activity events below.
	 */
	public void onApplicationStart(String applicationName, Map<String, String> parameters)
			throws IllegalCalnenixParameterValueException {
		storeEvent("/application/start", applicationName, "start", parameters);
	}

	public void onApplicationError(String errorMessage, Map<String, String> parameters)
			throws IllegalCalnenixParameterValueException {
		storeEvent("/application/error", errorMessage, "error", parameters);
	}

	public void onApplicationTerminate(String applicationName, Map<String, String> parameters)
			throws IllegalCalnenixParameterValueException {
		storeEvent("/application/terminate", applicationName, "terminate", parameters);
	}

	public void onActivityStart(String activityName, Map<String, String> parameters)
			throws IllegalCalnenixParameterValueException {
		storeEvent("/activity/start", activityName, "start", parameters);
	}

	public void onActivityEnd(String activityName, Map<String, String> parameters)
			throws IllegalCalnenixParameterValueException {
		storeEvent("/activity/end", activityName, "end", parameters);
	}

	public void onAdClickEvent(String eventPath, String eventDesc, String eventType, Map<String, String> customData,
			String adName) throws IllegalCalnenixParameterValueException {
		storeEvent(eventPath, eventDesc, eventType, customData, "WT.a_an", adName);
	}

	public void onAdImpressionEvent(String eventPath, String eventDesc, String eventType, Map<String, String> customData,
			String[] adNames) throws IllegalCalnenixParameterValueException {
		// The ad names are joined with semicolons: {"a", "b"} becomes "a;b", stored encoded as
		// "a%3Bb". A null array leaves the value null, so WT.a_an is left out.
		String names = null;
		if (adNames != null) {
			names = TextUtils.join(";", adNames);
		}
		storeEvent(eventPath, eventDesc, eventType, customData, "WT.a_an", names);
	}

	public void onButtonClick(String eventPath, String eventDesc, String eventType, Map<String, String> customData)
			throws IllegalCalnenixParameterValueException {
		storeEvent(eventPath, eventDesc, eventType, customData);
	}

	public void onConversionEvent(String eventPath, String eventDesc, String eventType, Map<String, String> customData,
			String contentGroup, String conversionName) throws IllegalCalnenixParameterValueException {
		storeEvent(eventPath, eventDesc, eventType, customData, "WT.cg_n", contentGroup, "WT.conv", conversionName);
	}

	public void onCustomEvent(String eventPath, String eventDesc, Map<String, String> customData)
			throws IllegalCalnenixParameterValueException {
		// A null event type makes toQueryString leave WT.ev out of the payload.
		storeEvent(eventPath, eventDesc, null, customData);
	}

	public void onMediaEvent(String eventPath, String eventDesc, String eventType, Map<String, String> customData,
			String contentGroup, String mediaName, String mediaType, String mediaEventType)
			throws IllegalCalnenixParameterValueException {
		storeEvent(eventPath, eventDesc, eventType, customData, "WT.cg_n", contentGroup, "WT.clip_n", mediaName,
				"WT.clip_t", mediaType, "WT.clip_ev", mediaEventType);
	}

	public void onProductView(String eventPath, String eventDesc, String eventType, Map<String, String> customData,
			String contentGroup, String productId, String productSku) throws IllegalCalnenixParameterValueException {
		storeEvent(eventPath, eventDesc, eventType, customData, "WT.cg_n", contentGroup, "WT.pn_id", productId,
				"WT.pn_sku", productSku);
	}

	public void onScreenView(String eventPath, String eventDesc, String eventType, Map<String, String> customData,
			String contentGroup) throws IllegalCalnenixParameterValueException {
		storeEvent(eventPath, eventDesc, eventType, customData, "WT.cg_n", contentGroup);
	}

	public void onSearchEvent(String eventPath, String eventDesc, String eventType, Map<String, String> customData,
			String searchPhrase, String searchResult) throws IllegalCalnenixParameterValueException {
		storeEvent(eventPath, eventDesc, eventType, customData, "WT.oss", searchPhrase, "WT.oss_r", searchResult);
	}

	/**
	 * Checks the event, then stores it. extras are key/value pairs; the custom data comes last and
	 * wins over a fixed key of the same name. Null values are left out of the payload.
	 */
	private synchronized void storeEvent(String eventPath, String eventDesc, String eventType,
			Map<String, String> customData, String... extras) throws IllegalCalnenixParameterValueException {
		// The name goes into the message even when it is null, which prints as "null".
		if (eventPath == null || eventPath.length() == 0) {
			throw new IllegalCalnenixParameterValueException("event path is missing (event " + eventDesc + ")");
		}
		if (eventDesc == null || eventDesc.length() == 0) {
			throw new IllegalCalnenixParameterValueException("event name is missing (event " + eventPath + ")");
		}
		// Insertion order sets the payload order, and replacing an existing key keeps its first
		// position. Custom data holding "dcsuri" changes that value but still lists it first.
		Map<String, String> query = new LinkedHashMap<String, String>();
		query.put("dcsuri", eventPath);
		query.put("WT.ti", eventDesc);
		query.put("WT.ev", eventType);
		// Reads extras two at a time. An odd trailing string has no partner and is dropped.
		// ("WT.cg_n", "News", "WT.conv", null) adds both keys, but the null value is later
		// skipped.
		for (int i = 0; i + 1 < extras.length; i += 2) {
			query.put(extras[i], extras[i + 1]);
		}
		if (customData != null) {
			// The TreeMap copy sorts the custom keys, so {b=2, a=1} is appended as a=1 then b=2,
			// whatever the caller's map order.
			query.putAll(new TreeMap<String, String>(customData));
		}
		String payload = toQueryString(query);

		// SQLiteDatabase.create(null) opens a database held only in memory, so the schema must be
		// built here by hand.
		if (database == null) {
			database = SQLiteDatabase.create(null);
			createSchema(database);
		}
		ContentValues values = new ContentValues();
		values.put(eventUtc, System.currentTimeMillis());
		values.put(querystringPayload, payload);
		values.put(retryCount, 0);
		// insert returns -1 when the row cannot be written. That value is only logged; no
		// exception reaches the caller.
		long rowId = database.insert(eventsTable, null, values);
		logger.debugInfo("stored event " + rowId + ": " + payload);
	}

	/**
	 * Entries with a null key or value are skipped, and '&' goes only between written pairs. Path
	 * "/a", name "Home", type null gives "dcsuri=%2Fa&WT.ti=Home".
	 */
	private static String toQueryString(Map<String, String> query) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : query.entrySet()) {
			if (entry.getKey() == null || entry.getValue() == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
		}
		return sb.toString();
	}

	/**
	 * URLEncoder turns a space into '+' and '/' into "%2F". The raw value is returned only if
	 * UTF-8 were not available.
	 */
	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	private static void createSchema(SQLiteDatabase db) {
		// Both event tables get the same columns. Only eventUtc and the payload must be present,
		// and retryCount defaults to 0.
		for (String table : new String[] { eventsTable, retryEventsTable }) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ eventUtc + " INTEGER NOT NULL, " + appUri + " TEXT, " + querystringPayload + " TEXT NOT NULL, "
					+ retryCount + " INTEGER DEFAULT 0, " + responseCode + " INTEGER)");
		}
		// Indexes the events table by event time; IF NOT EXISTS lets this run on a database that
		// already has it.
		db.execSQL("CREATE INDEX IF NOT EXISTS " + eventsIndex + " ON " + eventsTable + " (" + eventUtc + ")");
		// Each state variable name may appear only once.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + stateVarsTable + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ stateVarName + " TEXT UNIQUE NOT NULL, " + stateVarValue + " TEXT)");
	}

	/**
	 * Opens the file database by name and version. Only the first creation builds the schema.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createSchema(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
