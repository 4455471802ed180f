/*
 * Stand-in for the Amazon Appstore In-App Purchasing API v1 (package com.amazon.inapp.purchasing),
 * which no package registry serves. Only the members this application calls are here.
 */
package com.amazon.inapp.purchasing;

/**
 * Sends requests to the Amazon store. No Amazon store is on this device, so a request is given an
 * id and goes unanswered: nothing is ever bought.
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
}
