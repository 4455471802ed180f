/*
 * Fetches the subscriber's collection for this device and stores it in the application state.
 * create puts the device id in the parameters and builds the URL. CollectionServiceHandler parses
 * the response, and whenever the result is a CollectionMetadata it writes that result and its
 * subscriber id into LorsaviaApplication, then saves state. Because of this, both the handler path
 * and the synchronous getCollectionMetadata call update the application.
 */
package com.lorsavia.android.RainBirdCatalog.service.operations;

import android.content.Context;

import com.lorsavia.android.RainBirdCatalog.LorsaviaApplication;
import com.lorsavia.android.RainBirdCatalog.auth.AuthenticationHelper;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaService;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaServiceListener;
import com.lorsavia.android.RainBirdCatalog.service.handlers.JsonServiceHandler;
import com.lorsavia.android.RainBirdCatalog.service.remote.JsonServiceOperation;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class CollectionOperation extends JsonServiceOperation {

	@SuppressWarnings("unused")
	private static final String TAG = "CollectionOperation";
	
    private static final String FILE_NAME = "WSCollection.json";
    
    private static final Class<CollectionMetadata> DATA_CLASS = CollectionMetadata.class;

	public CollectionOperation(Context context, LorsaviaService service, LorsaviaServiceListener delegate) {
		super(service, OPERATION_COLLECTION);
		this.handler = new CollectionServiceHandler(delegate, DATA_CLASS);
		this.setAuthRequired(false);
	}

	public static CollectionOperation create(Context context, LorsaviaService service, LorsaviaServiceListener delegate) {
		CollectionOperation operation = new CollectionOperation(context, service, delegate);
		Map<String, String> params = operation.getParams();
		params.put("phoneId", AuthenticationHelper.getDeviceId());
		operation.url = buildUrl(context, FILE_NAME, null, params);
		return operation;
	}
	
	/**
	 * Synchronous path: fetches into collectionJson only while it is still null, then parses
	 * whatever readCache returns through the handler, which also updates application state.
	 * Returns null if the cache is empty or any step throws, since exceptions are printed and
	 * swallowed.
	 */
	public CollectionMetadata getCollectionMetadata() {
	    try {
	        if (collectionJson == null) {
	            // fetch the response once, then parse the cached JSON
	            collectionJson = fetchResponse(url, isStaging());
	        }
	        String jsonString = readCache();
	        if (jsonString != null) {
	            return (CollectionMetadata)((JsonServiceHandler<CollectionMetadata>)handler).parseResponse(jsonString, JsonServiceHandler.JSON_MAPPER);
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return null;
	}
	
    /**
     * An inner, non-static class, so each handler holds a reference to its enclosing operation.
     */
    class CollectionServiceHandler extends JsonServiceHandler<CollectionMetadata> {

        public CollectionServiceHandler(LorsaviaServiceListener delegate,
        		Class<CollectionMetadata> dataClass) {
            super(delegate, dataClass);
        }

        @Override
        public WSBase parseResponse(String jsonString, ObjectMapper mapper) throws Exception {
            // Parse regular object/payload handling...
            WSBase data = super.parseResponse(jsonString, mapper);
            // The instanceof check also rules out null, so a parse that yields no
            // CollectionMetadata leaves application state untouched.
            if (data != null && data instanceof CollectionMetadata) {
                LorsaviaApplication ctx = (LorsaviaApplication)LorsaviaApplication.getAppContext();
                ctx.setCollectionMetadata((CollectionMetadata)data);
                ctx.setSubscriptionId(((CollectionMetadata)data).getSubscriberId());
                // Saving comes after both setters, so the stored state holds the collection and
                // the subscriber id together.
                ctx.saveState();
            }
            return data;
        }
    }

	
}
