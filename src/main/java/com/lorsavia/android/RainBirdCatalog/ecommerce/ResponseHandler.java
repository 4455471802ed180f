package com.lorsavia.android.RainBirdCatalog.ecommerce;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lorsavia.android.RainBirdCatalog.ecommerce.BillingService.RequestPurchase;
import com.lorsavia.android.RainBirdCatalog.ecommerce.BillingService.RestoreTransactions;
import com.lorsavia.webreader.util.BillingConstants.PurchaseState;
import com.lorsavia.webreader.util.BillingConstants.ResponseCode;

/**
 * Forwards callbacks from the in-app billing service to the registered
 * BillingObserver. All methods are static so that they may be called from
 * the service's response thread.
 */
public class ResponseHandler {
    private static final String TAG = "ResponseHandler";

    /**
     * BillingObserver object that is associated with the UI for this application.
     */
    private static BillingObserver purchaseObserver;

    /**
     * Only one observer is held; a later register replaces the earlier one.
     */
    public static synchronized void register(BillingObserver observer) {
        Log.d(TAG, "register");
        purchaseObserver = observer;
    }

    /**
     * Clears the current observer whichever observer is passed in.
     */
    public static synchronized void unregister(BillingObserver observer) {
        Log.d(TAG, "unregister");
        purchaseObserver = null;
    }

    /**
     * Notifies the registered observer whether in-app billing is supported.
     * @param supported true if in-app billing is supported.
     */
    public static void onBillingSupportedResponse(boolean supported, String type) {
        Log.d(TAG, "checkBillingSupportedResponse " + supported + " " + type);
        if (purchaseObserver != null) {
            purchaseObserver.onBillingSupported(supported, type);
        }
    }

    /**
     * Passes the pending intent of the purchase page and the intent with the
     * purchase request information to the registered observer.
     * @param pendingIntent the PendingIntent to start to buy a product
     * @param intent the intent containing the purchase request information
     */
    public static void onBuyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
        Log.d(TAG, "buyPageIntentResponse");
        // Responses arriving while no observer is registered are dropped after logging.
        if (purchaseObserver == null) {
            Log.d(TAG, "UI is not running, purchaseObserver is null");
        } else {
            purchaseObserver.onBuyPageIntentResponse(pendingIntent, intent);
        }
    }

    public static void handlePurchaseResponse(final Context context,
            final PurchaseState purchaseState, final String productId, final String orderId,
            final long purchaseTime, final String developerPayload) {
        Log.d(TAG, "purchaseResponse");
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (ResponseHandler.class) {
                    if (purchaseObserver != null) {
                    }
                }
            }
        }).start();
    }

    /**
     * Runs on a new thread and holds the class lock, so register and unregister cannot swap the
     * observer while it is being called.
     */
    public static void onPurchaseResponseCompleted(final Context context) {
        Log.d(TAG, "purchaseResponse");
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (ResponseHandler.class) {
                    if (purchaseObserver != null) {
                        purchaseObserver.completePurchaseResponse();
                    }
                }
            }
        }).start();
    }

    /**
     * These callbacks run on the caller's thread and read the observer without taking the class
     * lock.
     */
    public static void onRequestPurchaseReceived(Context context,
            RequestPurchase request, ResponseCode responseCode) {
        Log.d(TAG, "responseCodeReceived");
        if (purchaseObserver != null) {
            purchaseObserver.onRequestPurchaseResponse(request, responseCode);
        }
    }

    public static void onRestoreTransactionsReceived(Context context,
            RestoreTransactions request, ResponseCode responseCode) {
        Log.d(TAG, "responseCodeReceived");
        if (purchaseObserver != null) {
            purchaseObserver.onRestoreTransactionsResponse(request, responseCode);
        }
    }
}
