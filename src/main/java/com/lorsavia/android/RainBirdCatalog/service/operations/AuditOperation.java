/*
 * Reports one stored audit entry (a document URL, its access time and the device id) to the audit
 * service, and updates local audit storage once the server accepts it. The factory builds the URL,
 * and the constructor installs AuditServiceHandler, which holds the row id and the AuditsHelper.
 * When the reply message arrives, handleMessage lets the base handler process it first. It then
 * reads the status from the message bundle and, only on success, asks the helper to update or
 * delete that row.
 */
package com.lorsavia.android.RainBirdCatalog.service.operations;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.lorsavia.android.RainBirdCatalog.service.LorsaviaService;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaServiceListener;
import com.lorsavia.android.RainBirdCatalog.service.handlers.JsonServiceHandler;
import com.lorsavia.android.RainBirdCatalog.service.handlers.MessageHandler;
import com.lorsavia.android.RainBirdCatalog.service.remote.JsonServiceOperation;
import com.lorsavia.android.RainBirdCatalog.util.AuditsHelper;
import com.lorsavia.android.RainBirdCatalog.auth.AuthenticationHelper;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.Map;

public class AuditOperation extends JsonServiceOperation {

    private static final String TAG = "WSAuditOperation";
    
    private static final String FILE_NAME = "WSAudit.json";

    private static final Class<WSBase> DATA_CLASS = WSBase.class;

    public AuditOperation(Context context, LorsaviaService service, LorsaviaServiceListener delegate, 
            AuditsHelper helper, long rowId) {
        super(service, OPERATION_AUDIT);
        // The row id travels with the handler so the reply can be tied back to the local audit
        // record.
        this.handler = new AuditServiceHandler(delegate, DATA_CLASS, helper, rowId);
        Log.d(TAG, "Creating handler");
        this.setAuthRequired(false);
    }
    
    public static AuditOperation create(Context context, LorsaviaService service, String docUrl,
    		String accessedTime, LorsaviaServiceListener delegate, AuditsHelper helper, long rowId) {
        Log.d(TAG, "createAuditOperation: row_id: " + rowId + " doc_url: " + docUrl);
        AuditOperation operation = new AuditOperation(context, service, delegate, helper, rowId);
    	Map<String, String> params = operation.getParams();
    	params.put("accessedTime", accessedTime);
    	params.put("phoneId", AuthenticationHelper.getDeviceId());
        operation.url = buildUrl(context, FILE_NAME, docUrl, params);
        return operation;
    }
    
    static class AuditServiceHandler extends JsonServiceHandler {

        /**
         * Row of the audit record in local storage; a value below zero skips the storage update.
         */
        private long rowId;
        private AuditsHelper auditsHelper;
        
        public AuditServiceHandler(LorsaviaServiceListener delegate, Class dataClass,
                AuditsHelper helper, long rowId) {
            super(delegate, dataClass);
            Log.d(TAG, "AuditServiceHandler delegate=" + delegate + " row_id=" + rowId);
            this.rowId = rowId;
            this.auditsHelper = helper;
        }

        @Override
        public void handleMessage(Message msg) {
            // The base handling runs first, so the listener is notified before the local record
            // changes.
            super.handleMessage(msg);
            
            Log.d(TAG, "AuditServiceHandler.handleMessage " + msg + " row_id=" + rowId);
            // Starts as failure, so a message without a data bundle never touches local storage.
            int result = MessageHandler.statusFailure;

            Bundle b = msg.getData();
            if (b != null) {
                // A bundle without the status key yields 0, the Bundle default for a missing int.
                result = b.getInt(MessageHandler.statusKey);
            }
            
            // a success status means the audit was accepted
            if (result == MessageHandler.statusSuccess) {
                if (rowId > -1) auditsHelper.updateOrDeleteAudit(rowId);
            }
            // The helper reference is dropped after the first reply, whatever its status.
            auditsHelper = null;
        }
    }

}
