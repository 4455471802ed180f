package com.lorsavia.android.RainBirdCatalog.ecommerce;

import android.content.Context;
import android.util.Log;

import com.lorsavia.android.RainBirdCatalog.service.LorsaviaService;
import com.lorsavia.webreader.util.BillingConstants.ResponseCode;

/**
 * The application's client of the Google Play (Android Market) in-app billing service. Every
 * answer is handed to the registered BillingObserver through ResponseHandler.
 *
 * The store itself is not part of this application, and this build carries no binding of the
 * store's request interface (BillingConstants.MARKET_BILLING_SERVICE_ACTION), so the store cannot
 * be reached: billing is reported as unsupported and every request is answered with
 * RESULT_BILLING_UNAVAILABLE. Nothing is ever bought.
 */
public class BillingService {
    private static final String TAG = "BillingService";

    /**
     * The service used to register purchases with the server (PurchaseOperation).
     */
    public static LorsaviaService lorsaviaService;

    private Context context;

    /**
     * A purchase request for one product; "subs" or "inapp" as item type.
     */
    public static class RequestPurchase {
        public final String mProductId;
        public final String mItemType;

        public RequestPurchase(String productId, String itemType) {
            mProductId = productId;
            mItemType = itemType;
        }
    }

    /**
     * A request to replay the user's earlier purchases.
     */
    public static class RestoreTransactions {
    }

    public BillingService(LorsaviaService service) {
        if (lorsaviaService == null) {
            lorsaviaService = service;
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public boolean checkBillingSupported() {
        return isItemTypeSupported(null);
    }

    public boolean isItemTypeSupported(String itemType) {
        boolean supported = false;
        Log.d(TAG, "billing supported for " + itemType + ": " + supported);
        ResponseHandler.onBillingSupportedResponse(supported, itemType);
        return supported;
    }

    /**
     * Returns false when the request could not be sent; the observer then gets
     * RESULT_BILLING_UNAVAILABLE.
     */
    public boolean requestPurchase(String productId, String itemType, String developerPayload) {
        RequestPurchase request = new RequestPurchase(productId, itemType);
        Log.d(TAG, "requestPurchase " + productId + " " + itemType);
        ResponseHandler.onRequestPurchaseReceived(context, request, unreachable());
        return false;
    }

    public boolean restoreTransactions() {
        RestoreTransactions request = new RestoreTransactions();
        Log.d(TAG, "restoreTransactions");
        ResponseHandler.onRestoreTransactionsReceived(context, request, unreachable());
        return false;
    }

    /**
     * A request never reaches the store (see the class comment).
     */
    private ResponseCode unreachable() {
        Log.w(TAG, "billing service not reachable");
        return ResponseCode.RESULT_BILLING_UNAVAILABLE;
    }

    public void unbind() {
        // nothing is bound while the store cannot be reached
        context = null;
    }
}
