/*
 * Stand-in for the Amazon Appstore In-App Purchasing API v1 (package com.amazon.inapp.purchasing),
 * which no package registry serves. Only the members this application calls are here.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

/**
 * Sends requests to the Amazon store. No Amazon store is on this device, so a request is given an
 * id and goes unanswered: nothing is ever bought. Only deliver(), called by a test itself, hands
 * an answer to the registered observer, as the store would.
 */
public final class PurchasingManager {
	private static PurchasingObserver observer;
	private static int lastRequestId;

	private PurchasingManager() {
	}

	public static synchronized void registerObserver(PurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
	}

	private static synchronized String nextRequestId() {
		return String.valueOf(++lastRequestId);
	}

	public static String initiateGetUserIdRequest() {
		return nextRequestId();
	}

	public static String initiatePurchaseRequest(String sku) {
		return nextRequestId();
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		return nextRequestId();
	}

	/**
	 * Test hook: hands the answer to the registered observer on the main thread.
	 */
	public static void deliver(final Object response) {
		final PurchasingObserver target;
		synchronized (PurchasingManager.class) {
			target = observer;
		}
		if (target == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (response instanceof GetUserIdResponse) {
					target.onGetUserIdResponse((GetUserIdResponse) response);
				} else if (response instanceof ItemDataResponse) {
					target.onItemDataResponse((ItemDataResponse) response);
				} else if (response instanceof PurchaseResponse) {
					target.onPurchaseResponse((PurchaseResponse) response);
				} else if (response instanceof PurchaseUpdatesResponse) {
					target.onPurchaseUpdatesResponse((PurchaseUpdatesResponse) response);
				}
			}
		});
	}
}
