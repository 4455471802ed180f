/*
 * Requests the list of in-app products for the store the app was installed through. The
 * constructor marks the request as encrypted without requiring authentication. The factory still
 * adds authentication parameters through AuthenticationHelper, then a store value, and builds the
 * URL from the resulting map.
 */
package com.lorsavia.android.RainBirdCatalog.service.operations;

import android.content.Context;

import com.lorsavia.android.RainBirdCatalog.LorsaviaApplication;
import com.lorsavia.android.RainBirdCatalog.auth.AuthenticationHelper;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaService;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaServiceListener;
import com.lorsavia.android.RainBirdCatalog.service.handlers.JsonServiceHandler;
import com.lorsavia.android.RainBirdCatalog.service.remote.JsonServiceOperation;
import com.lorsavia.webreader.view.data.response.InAppProductsMetadata;

import java.util.Map;

public class InAppProductListOperation extends JsonServiceOperation {

    @SuppressWarnings("unused")
    private static final String TAG = "WSInAppProductListOperation";
    
    private static final String FILE_NAME = "WSInAppProductList.json";
    
    private static final Class DATA_CLASS = InAppProductsMetadata.class;

    public InAppProductListOperation(Context context, LorsaviaService service, LorsaviaServiceListener delegate) {
        super(service, OPERATION_IN_APP_PRODUCT_LIST);
        this.handler = new JsonServiceHandler<InAppProductsMetadata>(delegate, DATA_CLASS);
        this.setAuthRequired(false);
        this.setEncrypted(true);
    }
    
    public static InAppProductListOperation create(Context context, LorsaviaService service,
            LorsaviaServiceListener delegate) {
        InAppProductListOperation operation = new InAppProductListOperation(context, service, delegate);
    	// The map returned by addAuthParams is the one filled and sent, so store is added after
    	// the auth parameters.
    	Map<String, String> params = AuthenticationHelper.addAuthParams(operation.getParams());
    	// Only two values are possible: amazon when the app is the Amazon marketplace build, and
    	// google otherwise.
    	if (LorsaviaApplication.isAmazonMarketplace()) {
    		params.put("store", "amazon");
    	}
    	else {
    		params.put("store", "google");
    	}
        operation.url = buildUrl(context, FILE_NAME, null, params);
        return operation;
    }

}
