/*
 * Runs a text search through the search service, scoped to a document when one is given, and
 * parses the results into SearchMetadata. The factory puts the term and a fixed character limit
 * into the parameters. Both branches pass these to buildUrl, so the query is sent with or without
 * a document.
 */
package com.lorsavia.android.RainBirdCatalog.service.operations;

import android.content.Context;

import com.lorsavia.android.RainBirdCatalog.service.LorsaviaService;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaServiceListener;
import com.lorsavia.android.RainBirdCatalog.service.handlers.JsonServiceHandler;
import com.lorsavia.android.RainBirdCatalog.service.remote.JsonServiceOperation;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.SearchMetadata;

import java.util.Map;

public class SearchOperation extends JsonServiceOperation {

    @SuppressWarnings("unused")
    private static final String TAG = "WSSearchOperation";

    private static final String FILE_NAME = "WSSearch.json";

    private static final Class DATA_CLASS = SearchMetadata.class;

    public SearchOperation(Context context, LorsaviaService service, LorsaviaServiceListener delegate) {
        super(service, OPERATION_SEARCH);
        this.handler = new JsonServiceHandler<SearchMetadata>(delegate, DATA_CLASS);
        this.setAuthRequired(false);
    }

    public static SearchOperation create(Context context, LorsaviaService service,
            LorsaviaServiceListener delegate, DocumentMetadata document, String term) {
        SearchOperation operation = new SearchOperation(context, service, delegate);
    	Map<String, String> params = operation.getParams();
    	params.put("searchQuery", term);
    	// Sent as the fixed text 30 on every search; callers cannot change it.
    	params.put("maxCharacters", "30");
        if (document != null) {
            operation.url = buildUrl(context, FILE_NAME, document.getUrl(), params);
        }
        else {
            // With no document, the same parameters go to buildUrl without a document URL.
            operation.url = buildUrl(context, FILE_NAME, null, params);
        }
        return operation;
    }

}
