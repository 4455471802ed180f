/*
 * Logs in-app billing events and drives the purchase screen from their results. ResponseHandler
 * forwards billing replies to the registered observer, and a successful in-app purchase request
 * stores the book metadata that InAppPurchaseActivity is holding. onPurchaseFlowFinished later
 * opens that metadata and closes the activity. A successful transaction restore writes a
 * "db_initialized" flag into the activity's preferences and closes the screen, while a failed
 * restore shows a toast and hides the restore dialog. Each new purchase response clears the stored
 * metadata, so the replica opens only if the latest request succeeded.
 */
package com.lorsavia.android.RainBirdCatalog.ecommerce;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.widget.Toast;

import com.lorsavia.android.RainBirdCatalog.R;
import com.lorsavia.android.RainBirdCatalog.activities.InAppPurchaseActivity;
import com.lorsavia.android.RainBirdCatalog.ecommerce.BillingService.RequestPurchase;
import com.lorsavia.android.RainBirdCatalog.ecommerce.BillingService.RestoreTransactions;
import com.lorsavia.webreader.util.BillingConstants.PurchaseState;
import com.lorsavia.webreader.util.BillingConstants.ResponseCode;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

/**
 * BillingObserver that listens to BillingService responses.
 */
public class GooglePlayPurchaseObserver extends BillingObserver {

    private static final String LOG_TAG = "GooglePlayPurchaseObserver";
    private static final String PREF_DB_INITIALIZED = "db_initialized";

    /**
     * Screen the callbacks act on; the code branches on whether it is an InAppPurchaseActivity,
     * which owns the pending metadata and the restore dialog.
     */
    private Activity activity;
    private Handler handler;
    /**
     * Set only by a successful "inapp" purchase response and consumed once by
     * onPurchaseFlowFinished; null means there is nothing to open.
     */
    private DocumentMetadata pendingMetadata;

    public GooglePlayPurchaseObserver(Activity activity, Handler handler) {
        super(activity, handler);
        this.activity = activity;
        this.handler = handler;
        Log.d(LOG_TAG, "Activity " + activity + " Handler: " + handler);
    }

    @Override
    public void onBillingSupported(boolean supported, String type) {
        Log.i(LOG_TAG, "supported: " + supported + " type: " + type);
        // A null type is treated as in-app, and only a supported in-app result goes on to
        // restoreDatabase.
        if (type == null || type.equals("inapp")) {
            if (supported) {
                restoreDatabase();
            }
        } else if (type.equals("subs")) {
            // subscriptions are not handled
        }
    }

    @Override
    public void onPurchaseStateChanged(PurchaseState purchaseState, String itemId, int quantity,
            long purchaseTime, String developerPayload) {
        Log.i(LOG_TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
        // With a payload the log gets the state and then the payload on a new indented line, for
        // example "PURCHASED\n\tabc".
        if (developerPayload == null) {
            appendPurchaseMessage(itemId, purchaseState.toString());
        } else {
            appendPurchaseMessage(itemId, purchaseState + "\n\t" + developerPayload);
        }
    }

    @Override
    public void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode) {
        Log.d(LOG_TAG, "onRequestPurchaseResponse: " + request.mProductId + ": " +
                responseCode);
        // Cleared before the result is checked, so a cancelled or failed request never leaves
        // metadata from an earlier request to be opened.
        pendingMetadata = null;
        if (responseCode == ResponseCode.RESULT_OK) {
            Log.i(LOG_TAG, "purchase was successfully sent to server");
            appendPurchaseMessage(request.mProductId, "sending purchase request " + activity);
            // instanceof is false for null, so the cast below only runs on an
            // InAppPurchaseActivity.
            if (activity != null && activity instanceof InAppPurchaseActivity) {
                // Only in-app items keep the screen open to wait for the flow to finish; any other
                // item type closes it at once.
                if (request.mItemType.equals("inapp")) {
                    pendingMetadata = ((InAppPurchaseActivity)activity).getPendingMetadata(); 
                } else {
                    activity.finish();
                }
            }
        } else if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
            Log.i(LOG_TAG, "user canceled purchase");
            appendPurchaseMessage(request.mProductId, "dismissed purchase dialog");
        } else {
            Log.i(LOG_TAG, "purchase failed");
            appendPurchaseMessage(request.mProductId, "request purchase returned " + responseCode);
        }
    }

    @Override
    public void onRestoreTransactionsResponse(RestoreTransactions request,
            ResponseCode responseCode) {
        if (responseCode == ResponseCode.RESULT_OK) {
            Log.d(LOG_TAG, "completed RestoreTransactions request");
            // The flag goes to the activity's own private preferences file, so it is visible only
            // to code that reads that same activity's preferences.
            SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(PREF_DB_INITIALIZED, true);
            // commit writes synchronously, so the flag is stored before the activity finishes
            // below.
            edit.commit();

            if (activity != null && activity instanceof InAppPurchaseActivity) {
                activity.finish();
            }
        } else {
            Log.d(LOG_TAG, "RestoreTransactions error: " + responseCode);
            if (activity != null && activity instanceof InAppPurchaseActivity) {
                // On failure the screen stays open, and the user sees the toast once the restore
                // dialog is hidden.
                Toast.makeText(activity, R.string.restore_failed, Toast.LENGTH_LONG).show();
                ((InAppPurchaseActivity)activity).hideRestoreDialog();
            }
        }
    }

    @Override
    public void onPurchaseFlowFinished() {
        if (activity != null) {
            // The metadata is handed over before finish and then cleared, so a second call cannot
            // open the same replica twice.
            if (pendingMetadata != null && activity instanceof InAppPurchaseActivity) {
                ((InAppPurchaseActivity)activity).openReplica(pendingMetadata);
                pendingMetadata = null;
            }
            // The activity is finished whether or not anything was opened.
            activity.finish();
        }
    }

    private void restoreDatabase() {
    }

    /**
     * Logs at warn level with a newline added; spans are lost in toString, so only plain text
     * reaches the log.
     */
    private void logMessage(CharSequence message) {
        SpannableStringBuilder builder = new SpannableStringBuilder(message);
        builder.append('\n');
        Log.w(LOG_TAG, builder.toString());
    }

    /**
     * Builds "item: message" with the item id bolded through Html.fromHtml, for example "x:
     * dismissed purchase dialog", and logs it through logMessage.
     */
    private void appendPurchaseMessage(String itemId, String message) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        Spanned item = Html.fromHtml("<b>" + itemId + "</b>: ");
        builder.append(item);
        builder.append(message);
        logMessage(builder);
    }
}
