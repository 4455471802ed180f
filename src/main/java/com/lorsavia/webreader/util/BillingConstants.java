/*
 * Gathers constants for in-app billing on Android: two enums that turn integer codes into named
 * states, a debug switch, the intent actions and extras this application defines, the Bundle keys
 * of billing requests and responses, item type values, and the actions of the Market billing
 * service. Each fromIndex maps a code by its position, so the order of the enum constants is part
 * of the mapping and must not change.
 */
package com.lorsavia.webreader.util;

public class BillingConstants {

	public enum PurchaseState {
	    PURCHASED,
	    CANCELED,
	    REFUNDED,
	    EXPIRED;

	    // Indexes out of range map to CANCELED.
	    public static PurchaseState fromIndex(int index) {
            // Maps by ordinal: 0 gives PURCHASED and 2 gives REFUNDED; with four states, 4 or -1
            // gives CANCELED.
            PurchaseState[] values = PurchaseState.values();
            return ((index >= 0) && (index < values.length)) ? values[index] : CANCELED;
        }
	}

	public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
	    RESULT_ERROR;

	    // Indexes out of range map to RESULT_ERROR.
	    public static ResponseCode fromIndex(int index) {
            // Maps by ordinal over seven codes: 0 gives RESULT_OK and 5 gives
            // RESULT_DEVELOPER_ERROR, while 7 or any negative index gives RESULT_ERROR.
            ResponseCode[] values = ResponseCode.values();
            return ((index >= 0) && (index < values.length)) ? values[index] : RESULT_ERROR;
        }
	}
	
    /**
     * A compile-time constant, so any code that tests it is decided when it is compiled.
     */
    public static final boolean DEBUG = true;

    // Intent actions defined by this application.
    public static final String CONFIRM_NOTIFICATION_ACTION =
        "com.lorsavia.android.app.CONFIRM_NOTIFICATION";
    public static final String GET_PURCHASE_INFORMATION_ACTION =
        "com.lorsavia.android.app.GET_PURCHASE_INFORMATION";
    public static final String RESTORE_TRANSACTIONS_ACTION =
        "com.lorsavia.android.app.RESTORE_TRANSACTIONS";

    // Names of intent extras.
    public static final String NOTIFICATION_ID_EXTRA = "notification_id";
    public static final String INAPP_SIGNED_DATA_EXTRA = "inapp_signed_data";
    public static final String INAPP_SIGNATURE_EXTRA = "inapp_signature";
    public static final String REQUEST_ID_KEY = "request_id";
    public static final String RESPONSE_CODE_KEY = "response_code";

    // Names of Bundle extras of billing requests.
    public static final String BILLING_REQUEST_EXTRA = "BILLING_REQUEST";
    public static final String API_VERSION_EXTRA = "API_VERSION";
    public static final String PACKAGE_NAME_EXTRA = "PACKAGE_NAME";
    public static final String ITEM_ID_EXTRA = "ITEM_ID";
    public static final String ITEM_TYPE_EXTRA = "ITEM_TYPE";
    public static final String DEVELOPER_PAYLOAD_EXTRA = "DEVELOPER_PAYLOAD";
    public static final String NOTIFY_IDS_EXTRA = "NOTIFY_IDS";
    public static final String NONCE_EXTRA = "NONCE";

    // Names of extras of billing responses.
    public static final String RESPONSE_CODE_EXTRA = "RESPONSE_CODE";
    public static final String PURCHASE_INTENT_EXTRA = "PURCHASE_INTENT";
    public static final String REQUEST_ID_EXTRA = "REQUEST_ID";

    // Item type values.
    public static final String INAPP_TYPE = "inapp";
    /**
     * The two item type strings, one for in-app items and one for subscriptions.
     */
    public static final String SUBS_TYPE = "subs";

    /**
     * The action used to bind to the Market billing service; the three after it are the broadcast
     * actions that service sends.
     */
    public static final String MARKET_BILLING_SERVICE_ACTION =
        "com.android.vending.billing.MarketBillingService.BIND";
    public static final String IN_APP_NOTIFY_ACTION =
        "com.android.vending.billing.IN_APP_NOTIFY";
    public static final String RESPONSE_CODE_ACTION =
        "com.android.vending.billing.RESPONSE_CODE";
    public static final String PURCHASE_STATE_CHANGED_ACTION =
        "com.android.vending.billing.PURCHASE_STATE_CHANGED";

    // Request id that marks an unset request.
    public static long UNSET_REQUEST_ID = -1;
	
}
