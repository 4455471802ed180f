/*
 * Requests the details of one publication from the document service, parsed into DocumentDetails.
 * The constructor marks every request as requiring authentication and as encrypted. The factory
 * passes the publication string as the document part of buildUrl and sends the parameter map
 * without adding entries of its own.
 */
package com.lorsavia.android.RainBirdCatalog.service.operations;

import android.app.Activity;
import android.content.Context;

import com.lorsavia.android.RainBirdCatalog.service.LorsaviaService;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaServiceListener;
import com.lorsavia.android.RainBirdCatalog.service.handlers.JsonServiceHandler;
import com.lorsavia.android.RainBirdCatalog.service.remote.JsonServiceOperation;
import com.lorsavia.webreader.view.data.DocumentDetails;

public class DocumentOperation extends JsonServiceOperation {

    @SuppressWarnings("unused")
    private static final String TAG = "DocumentOperation";
    
    private static final String FILE_NAME = "WSDocument.json";
    
    private static final Class DATA_CLASS = DocumentDetails.class;

    public DocumentOperation(Context context, LorsaviaService service, LorsaviaServiceListener delegate, String publication) {
        super(service, OPERATION_DOCUMENT);
        this.handler = new JsonServiceHandler<DocumentDetails>(delegate, DATA_CLASS);
        // Both flags are fixed here, and the factory does not change them.
        this.setAuthRequired(true);
        this.setEncrypted(true);
    }
    
    public static DocumentOperation create(Context context, LorsaviaService service,
            LorsaviaServiceListener delegate, String publication, Activity activity) {
        DocumentOperation operation = new DocumentOperation(context, service, delegate, publication);
        operation.url = buildUrl(context, FILE_NAME, publication, operation.getParams());
        return operation;
    }

}
