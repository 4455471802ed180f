/*
 * Names the SQLite tables, index and columns of the analytics store as string constants, together
 * with column projections and sort clauses built from them; _ID comes from BaseColumns.
 */
package com.calnenix.mobile.analytics.database;

import android.provider.BaseColumns;

public interface DatabaseContract extends BaseColumns {

    String eventsTable = "tbl_calnenix_events";
    String retryEventsTable = "tbl_calnenix_retry_events";
    String eventsIndex = "idxl_calnenix_events";
    String stateVarsTable = "tbl_calnenix_state_vars";

    // Columns
    String eventUtc = "event_utc";
    String appUri = "wt_app_uri";
    String querystringPayload = "querystring_payload";
    String retryCount = "retry_count";
    String responseCode = "response_code";

    String stateVarName = "state_var_name";
    String stateVarValue = "state_var_value";

    // Sorting
    String eventUtcAscending = eventUtc + " ASC ";
    /**
     * Both sort strings are padded with spaces on each side.
     */
    String eventUtcDescending = eventUtc + " DESC ";

    /**
     * Projection for event rows, which leaves out appUri.
     */
    String[] eventColumns = {
            _ID,
            eventUtc,
            querystringPayload,
            retryCount,
            responseCode
    };

    /**
     * Projection for rows that hold named state variables.
     */
    String[] stateVarColumns = {
        _ID,
        stateVarName,
        stateVarValue
    };

}
