/*
 * Base for screens that react to billing answers: subclasses implement the four abstract
 * callbacks, while the two concrete methods use the activity and handler given at construction.
 * completePurchaseResponse only posts onPurchaseFlowFinished, which does nothing unless
 * overridden. onBuyPageIntentResponse launches the store's PendingIntent from the activity, and a
 * failed launch is only logged, so no callback reports it.
 */
package com.lorsavia.android.RainBirdCatalog.ecommerce;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.os.Handler;
import android.util.Log;

import com.lorsavia.android.RainBirdCatalog.ecommerce.BillingService.RequestPurchase;
import com.lorsavia.android.RainBirdCatalog.ecommerce.BillingService.RestoreTransactions;
import com.lorsavia.webreader.util.BillingConstants.PurchaseState;
import com.lorsavia.webreader.util.BillingConstants.ResponseCode;

/**
 * Receives the BillingService answers that ResponseHandler forwards. Purchase-flow completion is
 * posted to the handler so subclasses may touch the UI.
 */
public abstract class BillingObserver {
    private static final String TAG = "BillingObserver";

    /**
     * Only used to launch the buy page in onBuyPageIntentResponse.
     */
    private final Activity activity;
    private final Handler handler;

    public BillingObserver(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    public abstract void onBillingSupported(boolean supported, String type);

    public abstract void onPurchaseStateChanged(PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload);

    public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(RestoreTransactions request,
            ResponseCode responseCode);

    public void onPurchaseFlowFinished() {
    }

    /**
     * Called from a worker thread; the flow end runs on the handler's thread.
     */
    public void completePurchaseResponse() {
        // Posting moves onPurchaseFlowFinished off the calling thread, so it runs later on the
        // handler's looper after this method returns.
        handler.post(new Runnable() {
            public void run() {
                onPurchaseFlowFinished();
            }
        });
    }

    /**
     * Starts the store's buy page.
     */
    public void onBuyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
        try {
            // The fill-in intent is merged into the pending one, the flag arguments are all 0, and
            // no result is requested.
            activity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
        } catch (SendIntentException e) {
            Log.e(TAG, "error starting buy page", e);
        }
    }
}
