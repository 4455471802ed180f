/*
 * Builds requests to the advertisement JSON service, and a JsonServiceHandler turns each response
 * into AdvertisementMetadata for the listener. Each static factory first runs the constructor,
 * which installs the handler and turns authentication off. It then adds its own entries to the
 * operation's parameter map before calling buildUrl, so the parameters must be in place before the
 * URL is built. The sponsored variant also makes the request asynchronous and turns authentication
 * back on.
 */
package com.lorsavia.android.RainBirdCatalog.service.operations;

import android.content.Context;

import com.lorsavia.android.RainBirdCatalog.service.LorsaviaService;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaServiceListener;
import com.lorsavia.android.RainBirdCatalog.service.handlers.JsonServiceHandler;
import com.lorsavia.android.RainBirdCatalog.service.remote.JsonServiceOperation;
import com.lorsavia.webreader.view.data.response.AdvertisementMetadata;

import java.util.Map;

public class AdvertisementOperation extends JsonServiceOperation {

    @SuppressWarnings("unused")
    private static final String TAG = "AdvertisementOperation";
    
    private static final String FILE_NAME = "WSAdvertisement.json";
    
    private static final Class DATA_CLASS = AdvertisementMetadata.class;

    public AdvertisementOperation(Context context, LorsaviaService service, LorsaviaServiceListener delegate) {
        super(service, OPERATION_ADVERTISEMENT);
        this.handler = new JsonServiceHandler<AdvertisementMetadata>(delegate, DATA_CLASS);
        // This default holds for the basic and all-types requests; createSponsored overrides it
        // after construction.
        this.setAuthRequired(false);
    }

    public static AdvertisementOperation createSponsored(Context context, LorsaviaService service,
            LorsaviaServiceListener delegate) {
        AdvertisementOperation operation = new AdvertisementOperation(context, service, delegate);
    	Map<String, String> params = operation.getParams();
    	params.put("type", "sponsored");
        operation.url = buildUrl(context, FILE_NAME, null, params);
        operation.setAsync(true);
        // Overrides the false set in the constructor, so of the three factories only the sponsored
        // one requires authentication.
        operation.setAuthRequired(true);
        return operation;
    }

	public static AdvertisementOperation createBasic(Context context, LorsaviaService service,
			LorsaviaServiceListener delegate) {
		AdvertisementOperation operation = new AdvertisementOperation(context, service, delegate);
		// Null params: the basic request adds nothing of its own to the URL.
		operation.url = buildUrl(context, FILE_NAME, null, null);
		return operation;
	}

	public static AdvertisementOperation createAllTypes(Context context, LorsaviaService service,
			LorsaviaServiceListener delegate) {
		AdvertisementOperation operation = new AdvertisementOperation(context, service, delegate);
    	Map<String, String> params = operation.getParams();
		params.put("returntype", "all");
		operation.url = buildUrl(context, FILE_NAME, null, params);
		return operation;
	}

}
