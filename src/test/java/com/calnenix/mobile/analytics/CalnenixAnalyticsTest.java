/*
 * Robolectric tests of the analytics entry point: actions sent through the JavaScript bridge
 * singleton either become rows in the events database or are refused by an exception. One test
 * checks the logger instead, which passes messages to observers when it has any and otherwise
 * writes to the Android log. Each test reads the database afresh through storedEvents, so
 * assertions see only what the dispatch under test committed.
 */
package com.calnenix.mobile.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.calnenix.mobile.analytics.android.bridge.JsBridge;
import com.calnenix.mobile.analytics.database.DatabaseContract;
import com.calnenix.mobile.analytics.logging.LogEvent;
import com.calnenix.mobile.analytics.logging.LogLevel;
import com.calnenix.mobile.analytics.logging.LogTag;
import com.calnenix.mobile.analytics.logging.ObservableLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CalnenixAnalyticsTest {

    private Context app;

    /** The application's start (AppInitializer) opens the events database. */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Rows of the events table as "payload|retry count", and checks each event time is recent. */
    private List<String> storedEvents(long since) {
        List<String> rows = new ArrayList<String>();
        // The database is opened read-only under the path the app uses, so this check cannot
        // change the rows it counts.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(CalnenixAnalytics.DATABASE_NAME).getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        // Rows come back oldest first; column 1 is the event time, column 2 the payload and column
        // 3 the retry count.
        try (Cursor c = db.query(DatabaseContract.eventsTable, DatabaseContract.eventColumns, null, null, null, null,
                DatabaseContract.eventUtcAscending)) {
            while (c.moveToNext()) {
                // The time must fall between `since` and now, so a row written before the test
                // started would fail here; passing 0 accepts any past time.
                assertTrue(c.getLong(1) >= since && c.getLong(1) <= System.currentTimeMillis());
                rows.add(c.getString(2) + "|" + c.getInt(3));
            }
        } finally {
            db.close();
        }
        return rows;
    }

    @Test
    public void dispatchedActionIsStoredAsAnEventRow() throws Exception {
        long before = System.currentTimeMillis();
        // The arguments map to the payload in order: uri (url-encoded as %2FSearch), title, an
        // empty event value, the custom parameter map (appended last), the search term (space
        // encoded as +) and the result count; a new row starts with retry count 0.
        assertEquals("OK", JsBridge.getInstance().dispatch("onSearchEvent",
                new JSONArray("[\"/Search\", \"Search\", \"\", {\"WT.z_vt\": \"Library\"}, \"drip line\", 3]")));
        assertEquals(List.of("dcsuri=%2FSearch&WT.ti=Search&WT.ev=&WT.oss=drip+line&WT.oss_r=3&WT.z_vt=Library|0"),
                storedEvents(before));
    }

    @Test
    public void argumentOfTheWrongTypeThrowsAndStoresNothing() throws Exception {
        try {
            // The fifth argument is a string where an array of ad names belongs, so parsing throws
            // before anything is written.
            JsBridge.getInstance().dispatch("onAdImpressionEvent",
                    new JSONArray("[\"Advertisement/Library\", \"AdImpression\", \"view\", {}, \"ad-phone\"]"));
            fail("a string where the ad names array belongs");
        } catch (JSONException expected) {
        }
        // Passing 0 as `since` means any leftover row, however old, would fail this count.
        assertEquals(0, storedEvents(0).size());
    }

    @Test(expected = IllegalCalnenixParameterValueException.class)
    public void eventWithoutNameIsRefused() throws Exception {
        // The empty second argument is the event name, and the bridge refuses it with this
        // exception.
        JsBridge.getInstance().dispatch("onCustomEvent", new JSONArray("[\"/FeedView\", \"\", {}]"));
    }

    @Test
    public void loggerNotifiesItsObserversElseWritesTheLog() {
        ObservableLogger logger = new ObservableLogger(new LogTag("calnenix-test"));
        List<LogEvent> seen = new ArrayList<LogEvent>();
        // An observer receives each LogEvent the logger emits.
        Observer observer = (o, event) -> seen.add((LogEvent) event);
        logger.addObserver(observer);
        logger.error("upload failed: ", new IllegalStateException("disk full"));
        assertEquals(1, seen.size());
        assertEquals(LogLevel.ERROR, seen.get(0).getLevel());
        // The message is the given text with the exception's message appended: "upload failed: "
        // plus "disk full".
        assertEquals("upload failed: disk full", seen.get(0).getMessage());
        // While an observer is attached, nothing reaches the Android log for this tag.
        assertTrue(ShadowLog.getLogsForTag("calnenix-test").isEmpty());

        logger.deleteObserver(observer);
        // With no observer left, alwaysLog writes to the Android log at VERBOSE, and the removed
        // observer sees nothing (the count stays 1).
        logger.alwaysLog("stored");
        assertEquals(1, seen.size());
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("calnenix-test").get(0);
        assertEquals(Log.VERBOSE, item.type);
        assertEquals("stored", item.msg);
    }
}
