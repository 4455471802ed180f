/*
 * Stand-in for the Amazon Appstore In-App Purchasing API v1 (package com.amazon.inapp.purchasing),
 * which no package registry serves. Only the members this application calls are here.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

/**
 * A PurchasingObserver that ignores every answer; subclasses override the ones they need.
 */
public abstract class BasePurchasingObserver implements PurchasingObserver {
	public BasePurchasingObserver(Context context) {
	}

	public void onSdkAvailable(boolean isSandboxMode) {
	}

	public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
	}

	public void onItemDataResponse(ItemDataResponse itemDataResponse) {
	}

	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
	}

	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
	}
}
