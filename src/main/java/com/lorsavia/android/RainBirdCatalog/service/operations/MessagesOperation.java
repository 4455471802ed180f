/*
 * Fetches messages for this device from the messages service, parsed into MessageMetadata. The
 * factory tags the request with the platform and the device id before building the URL. The
 * constructor sends it without authentication.
 */
package com.lorsavia.android.RainBirdCatalog.service.operations;

import android.content.Context;

import com.lorsavia.android.RainBirdCatalog.auth.AuthenticationHelper;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaService;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaServiceListener;
import com.lorsavia.android.RainBirdCatalog.service.handlers.JsonServiceHandler;
import com.lorsavia.android.RainBirdCatalog.service.remote.JsonServiceOperation;
import com.lorsavia.webreader.view.data.response.MessageMetadata;

import java.util.Map;

public class MessagesOperation extends JsonServiceOperation {
    
    @SuppressWarnings("unused")
    private static final String TAG = "MessagesOperation";
    
    private static final String FILE_NAME = "WSMessages.json";
    
    private static final Class<MessageMetadata> DATA_CLASS = MessageMetadata.class;

    public MessagesOperation(Context context, LorsaviaService service, LorsaviaServiceListener delegate) {
        super(service, OPERATION_MESSAGES);
        this.handler = new JsonServiceHandler<MessageMetadata>(delegate, DATA_CLASS);
        this.setAuthRequired(false);
    }
    
    public static MessagesOperation create(Context context, LorsaviaService service,
            LorsaviaServiceListener delegate) {
        MessagesOperation operation = new MessagesOperation(context, service, delegate);
    	Map<String, String> params = operation.getParams();
    	// The platform string is constant and phoneId comes from AuthenticationHelper; no other
    	// parameter varies between calls.
    	params.put("appType", "android");
    	params.put("phoneId", AuthenticationHelper.getDeviceId());
        operation.url = buildUrl(context, FILE_NAME, null, params);
        return operation;
    }

}
