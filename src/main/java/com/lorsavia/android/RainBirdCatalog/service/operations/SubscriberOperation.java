/*
 * Looks up subscriber details for this device from the subscriber service, parsed into
 * SubscriberMetadata. Both factories sign the request: they take the current time in milliseconds
 * and the device id, then hash their concatenation with a fixed salt through sha1Hex. They send
 * the time, the id and the hash, the hash under the name cdfdi. The plain factory fixes mode to
 * dd, while the email factory adds the address and a mode chosen by the caller.
 */
package com.lorsavia.android.RainBirdCatalog.service.operations;

import android.content.Context;

import com.lorsavia.android.RainBirdCatalog.auth.AuthenticationHelper;
import com.lorsavia.android.RainBirdCatalog.auth.EncryptionHelper;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaService;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaServiceListener;
import com.lorsavia.android.RainBirdCatalog.service.handlers.JsonServiceHandler;
import com.lorsavia.android.RainBirdCatalog.service.remote.JsonServiceOperation;
import com.lorsavia.webreader.view.data.response.SubscriberMetadata;

import java.util.Map;

public class SubscriberOperation extends JsonServiceOperation {

    @SuppressWarnings("unused")
    private static final String TAG = "WSSubscriberOperation";
    
    private static final String FILE_NAME = "WSSubscriber.json";
    
    private static final Class DATA_CLASS = SubscriberMetadata.class;

    public SubscriberOperation(Context context, LorsaviaService service, LorsaviaServiceListener delegate) {
        super(service, OPERATION_SUBSCRIBER);
        this.handler = new JsonServiceHandler<SubscriberMetadata>(delegate, DATA_CLASS);
        this.setAuthRequired(false);
    }

    public static SubscriberOperation create(Context context, LorsaviaService service,
            LorsaviaServiceListener delegate) {
        SubscriberOperation operation = new SubscriberOperation(context, service, delegate);
        Map<String, String> params = operation.getParams();
        // The time is read once and used for both the timeStamp parameter and the hash, so the two
        // always match.
        String ts = String.valueOf(System.currentTimeMillis());
		params.put("timeStamp", ts);
        String phoneId = AuthenticationHelper.getDeviceId();
		params.put("phoneId", phoneId);
		String salt = "SUBSCRIBER_SALT_PLACEHOLDER";
        // The concatenation order is time, then device id, then salt; for example, time 1000 and
        // id abc hash the string 1000abc followed by the salt.
        String cdfdi = EncryptionHelper.sha1Hex(ts + phoneId + salt);
		params.put("cdfdi", cdfdi);
		params.put("mode", "dd");
        operation.url = buildUrl(context, FILE_NAME, null, params);
        return operation;
    }

    public static SubscriberOperation createWithEmail(Context context, LorsaviaService service,
            LorsaviaServiceListener delegate, String emailAddress, String mode) {
        SubscriberOperation operation = new SubscriberOperation(context, service, delegate);
        Map<String, String> params = operation.getParams();
        params.put("emailAddress", emailAddress);
        String ts = String.valueOf(System.currentTimeMillis());
		params.put("timeStamp", ts);
        String phoneId = AuthenticationHelper.getDeviceId();
		params.put("phoneId", phoneId);
		String salt = "SUBSCRIBER_SALT_PLACEHOLDER";
        String cdfdi = EncryptionHelper.sha1Hex(ts + phoneId + salt);
		params.put("cdfdi", cdfdi);
        // A null mode leaves the mode parameter out entirely, unlike create, which always sends
        // dd.
        if (mode != null) {
    		params.put("mode", mode);
        }
        operation.url = buildUrl(context, FILE_NAME, null, params);
        return operation;
    }

}
