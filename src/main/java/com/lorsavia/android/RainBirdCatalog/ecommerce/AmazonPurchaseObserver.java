/*
 * Receives Amazon purchasing SDK callbacks and turns them into purchase and restore operations on
 * LorsaviaService. Once the SDK is available, a user ID request follows. UserIdTask stores the
 * returned ID as the application's access code and starts a purchase-updates request from the
 * offset saved in the preferences file named by that ID. handlePurchaseUpdate turns each receipt
 * into a restore operation, saves the new offset and pages on while the SDK reports more. A direct
 * purchase response submits a purchase operation. An already-entitled response looks up the SKU
 * through the PurchaseHelper singleton, whose request and restore maps this class shares with
 * every other caller.
 */
package com.lorsavia.android.RainBirdCatalog.ecommerce;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.lorsavia.android.RainBirdCatalog.R;
import com.lorsavia.android.RainBirdCatalog.LorsaviaApplication;
import com.lorsavia.android.RainBirdCatalog.activities.LorsaviaActivity;
import com.lorsavia.android.RainBirdCatalog.auth.AuthenticationHelper;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaService;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaServiceListener;
import com.lorsavia.android.RainBirdCatalog.service.operations.PurchaseOperation;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.InAppProductData;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Receives Amazon Appstore purchasing callbacks and turns them into PurchaseOperations on the
 * LorsaviaService. The activity passed in is cast to LorsaviaActivity and
 * LorsaviaServiceListener, so it must implement both.
 */
public class AmazonPurchaseObserver extends BasePurchasingObserver {

	private static final String TAG = "AmazonPurchaseObserver";

	private static final String ENTITLED_TYPE = "entitled";
	private static final String START_DATE_KEY = "startDate";
	/**
	 * Key of the last purchase-updates offset, stored in a preferences file named after the user
	 * ID so that each user pages from their own position.
	 */
	private static final String OFFSET_KEY = "offset";

	private final Activity activity;
	private final LorsaviaApplication application;
	/**
	 * Singleton shared with the purchase starters, so request IDs it recorded and SKUs restored
	 * earlier stay visible here.
	 */
	private final PurchaseHelper purchaseHelper = PurchaseHelper.getInstance();
	/**
	 * May be null; operations are then built but never submitted.
	 */
	public LorsaviaService service;

	public AmazonPurchaseObserver(Activity activity, LorsaviaService aService) {
		super(activity);
		this.activity = activity;
		// The cast requires the activity's application to be a LorsaviaApplication.
		application = (LorsaviaApplication) activity.getApplication();
		service = aService;
	}

	@Override
	public void onSdkAvailable(final boolean isSandboxMode) {
		Log.v(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode);
		// First step of the chain: the user ID arrives in onGetUserIdResponse, which leads to the
		// purchase-updates request.
		PurchasingManager.initiateGetUserIdRequest();
	}

	@Override
	public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
		Log.v(TAG, "onGetUserIdResponse recieved: Response -" + getUserIdResponse);
		Log.v(TAG, "RequestId:" + getUserIdResponse.getRequestId());
		Log.v(TAG, "IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());
		// The ID is stored in the background; the purchase update starts in onPostExecute, on the
		// UI thread, and only on success.
		new UserIdTask().execute(getUserIdResponse);
	}

	@Override
	public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
		Log.v(TAG, "onItemDataResponse recieved");
		Log.v(TAG, "ItemDataRequestStatus" + itemDataResponse.getItemDataRequestStatus());
		Log.v(TAG, "ItemDataRequestId" + itemDataResponse.getRequestId());
		// ItemDataTask drops unavailable SKUs from PurchaseHelper so that later lookups no longer
		// find them.
		new ItemDataTask().execute(itemDataResponse);
	}

	@Override
	public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
		Log.v(TAG, "onPurchaseResponse received");
		Log.v(TAG, "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());
		handlePurchase(purchaseResponse);
	}

	@Override
	public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
		Log.v(TAG, "onPurchaseUpdatesResponse Response -" + purchaseUpdatesResponse);
		Log.v(TAG, "PurchaseUpdatesRequestStatus:"
					  + purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
		Log.v(TAG, "RequestID:" + purchaseUpdatesResponse.getRequestId());

		handlePurchaseUpdate(purchaseUpdatesResponse);
	}

	private void logReceipt(Receipt receipt) {
		Log.v(TAG, String.format("Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s",
					receipt.getItemType(), receipt.getSku(),
					receipt.getSubscriptionPeriod()));
	}

	/*
	 * Handlers for Update and Purchase Messages from MarketPlace
	 */

	/**
	 * New purchase or restore
	 * 
	 * @param purchaseResponse
	 */
	private boolean handlePurchase(PurchaseResponse purchaseResponse) {

		// The access code holds the Amazon user ID that UserIdTask stored.
		String userId = application.getAccessCode();

		Log.d(TAG, "handlePurchase for userId: "+userId+" and status: "+purchaseResponse.getPurchaseRequestStatus());

		// A different user: store the new ID and request updates from that user's saved offset, or
		// from BEGINNING if none is saved.
		if (!purchaseResponse.getUserId().equals(userId)) {
			application.setAccessCode(purchaseResponse.getUserId());
			PurchasingManager.initiatePurchaseUpdatesRequest(Offset.fromString((activity
						.getSharedPreferences(application.getAccessCode(), 0)).getString(
						OFFSET_KEY, Offset.BEGINNING.toString())));
		}

		boolean purchaseSuccessful = false;

		Receipt receipt = purchaseResponse.getReceipt();
		String requestId = purchaseResponse.getRequestId();

		switch (purchaseResponse.getPurchaseRequestStatus()) {
			case SUCCESSFUL:
				// Every item type takes the same branch, because default is grouped with
				// SUBSCRIPTION and ENTITLED.
				switch (receipt.getItemType()) {
					case SUBSCRIPTION:
					case ENTITLED:
					default:
						purchaseSuccessful = true;

						// The receipt's purchase token and SKU, the request ID and the Amazon user
						// ID go to the service, stamped with the current time.
						PurchaseOperation op = PurchaseOperation.createPurchase(
									LorsaviaApplication.getAppContext(), service,
									(LorsaviaServiceListener) activity,
									purchaseResponse.getReceipt().getPurchaseToken(), null,
									receipt.getSku(), requestId, purchaseResponse.getUserId(), new Date());
						// Without a service, the operation is dropped and the loading state is
						// left as it was.
						if (service != null) {
							service.submitPriorityRequest(op, this);

							((LorsaviaActivity) activity).setLoading(true);
						}

						break;
				}
				logReceipt(purchaseResponse.getReceipt());
				break;
			case ALREADY_ENTITLED:
				purchaseSuccessful = true;
				// No receipt is read here; the SKU is recovered from the request ID instead.
				handleEntitled(requestId);

				break;
			case INVALID_SKU:
				Log.v(TAG, "Invalid Sku for request " + purchaseResponse.getRequestId());
				showToast(activity.getString(R.string.product_unavailable));
				break;
			case FAILED:
				Log.v(TAG, "Failed purchase for request" + purchaseResponse.getRequestId());
				break;
		}

		// True only for SUCCESSFUL and ALREADY_ENTITLED; onPurchaseResponse ignores the value.
		return purchaseSuccessful;
	}

	/**
	 * Handles an already entitled purchase: a subscription triggers a purchase
	 * update, any other product is restored.
	 */
	private void handleEntitled(String requestId) {
		Log.d(TAG, "handleEntitled");

		// Filled by PurchaseHelper.initiateAmazonPurchase. An unknown request ID gives null, and
		// then nothing is restored or updated.
		String productId = purchaseHelper.skusByRequestId.get(requestId);
		Log.d(TAG, "product " + productId + "  for requestId " + requestId);

		if (productId != null) {
			InAppProductData iapData = purchaseHelper.getProductById(productId);

			// Case-sensitive match on the literal type, so "Subscription" takes the restore
			// branch.
			if (iapData != null && iapData.getProductType().equals("subscription")) {
				((LorsaviaActivity) activity).setLoading(true);
				// The subscription then arrives again as a receipt in handlePurchaseUpdate, which
				// restores it with its start date.
				initiatePurchaseUpdate();
			} else {
				createRestoreOperation(requestId, productId, null);
			}
		}

		((LorsaviaActivity) activity).setLoading(true);
	}

	/**
	 * Submits a restore operation for the product unless it was already
	 * restored for the current user.
	 */
	private void createRestoreOperation(String requestId, String productId, Date subscriptionStartDate) {
		Log.d(TAG, "createRestoreOperation");
		// Lives in the singleton, so the deduplication holds across observers for as long as that
		// instance exists.
		Map<String, List<String>> restoredSkusByUser = purchaseHelper.restoredSkusByUser;

		// Keyed by the subscription ID, not by the access code; when it is null nothing is
		// restored.
		String userId = application.getSubscriptionId();

		if (userId != null) {
			List<String> restoredSkus = restoredSkusByUser.get(userId);

			// The SKU is marked before submission, even with a null service. For example,
			// restoring "a" twice for user "u" submits once; the second call only logs "already
			// restored a".
			if (restoredSkus == null || !restoredSkus.contains(productId)) {

				if (restoredSkus == null) {
					restoredSkus = new LinkedList<String>();
				}
				restoredSkus.add(productId);
				restoredSkusByUser.put(userId, restoredSkus);

				// A restore carries no purchase token, only the product ID, the request ID and the
				// start date, which is null for one-time products.
				PurchaseOperation op = PurchaseOperation.createRestore(
							LorsaviaApplication.getAppContext(), service,
							(LorsaviaServiceListener) activity, null, null, productId,
							requestId, subscriptionStartDate);
				if (service != null) {
					service.submitPriorityRequest(op, this);
				}
			} else {
				Log.v(TAG, "already restored " + productId);
			}
		}
	}

	/**
	 * Called when the Amazon Appstore has updates on purchases
	 * 
	 * @param purchaseUpdatesResponse
	 */
	private boolean handlePurchaseUpdate(PurchaseUpdatesResponse purchaseUpdatesResponse) {
		Log.d(TAG, "handlePurchaseUpdate");

		boolean restoreSuccessful = false;

		String userId = application.getAccessCode();

		// The offset goes to the preferences file named by the user ID, where it is read back.
		SharedPreferences.Editor edit = activity.getApplicationContext().getSharedPreferences(userId, 0).edit();

		// A response for another user is dropped before any offset is saved, so the stored
		// position stays unchanged.
		if (!purchaseUpdatesResponse.getUserId().equals(userId)) {
			Log.w(TAG, "userId mismatch: "+purchaseUpdatesResponse.getUserId()+" != "+userId);
			return restoreSuccessful;
		}

		// Revoked SKUs are only logged; no entitlement is removed here.
		for (String revokedSku : purchaseUpdatesResponse.getRevokedSkus()) {
			Log.v(TAG, "Revoked Sku:" + revokedSku);
		}

		// The collection is needed to check whether a document is already authorized; without it
		// no receipt is processed.
		CollectionMetadata collectionMetadata = application.getCollectionMetadata();
		if (collectionMetadata == null) {
			Log.w(TAG, "missing collection");
			return restoreSuccessful;
		}

		switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
			case SUCCESSFUL:
				// Process valid receipts

				// Purchase products have to match documentProducts
				boolean allProducts = true;
				List<String> restoredSkus = new LinkedList<String>();
				for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {

					// A receipt with a null SKU is skipped and does not block the offset.
					if (null == receipt.getSku()) {
						Log.d(TAG, "null sku value");
						continue;
					}

					switch (receipt.getItemType()) {
						case ENTITLED: // only for "single-issue" / one-time
										// purchase
										// iap
							// check document products
							// link up with document if not yet

							InAppProductData iapProduct = purchaseHelper.getProductById(receipt
										.getSku());
							// `continue` also skips logReceipt. The offset stays behind, so this
							// receipt is returned again by the next request.
							if (iapProduct == null) {
								Log.w(TAG, "Can't find product for sku: " + receipt.getSku());
								allProducts = false;
								continue;
							}
							// Documents the collection already authorizes get no restore
							// operation.
							if (!AuthenticationHelper.isUrlAuthorized(collectionMetadata,
										iapProduct.getDocumentUrl())) {
								// full restore
								createRestoreOperation(purchaseUpdatesResponse.getRequestId(),
											receipt.getSku(), null);
							}
							break;
						// Any subscription receipt maps to the single known subscription product,
						// whatever SKU the receipt carries.
						case SUBSCRIPTION: // only for one "subscription"
											// product iap
							// document products is ignored
							Date subscriptionStartDate = receipt.getSubscriptionPeriod()
										.getStartDate();

							InAppProductData iapSubscriptionProduct = purchaseHelper
										.getSubscriptionProduct();
							if (iapSubscriptionProduct == null) {
								Log.w(TAG, "Can't find product for sku: " + receipt.getSku());
								allProducts = false;
								continue;
							}
							createRestoreOperation(purchaseUpdatesResponse.getRequestId(),
										iapSubscriptionProduct.getProductId(),
										subscriptionStartDate);

					}
					logReceipt(receipt);

				}

				// Example: with three receipts, one of them for an unknown SKU, no offset is saved
				// and no next page is requested, so the next update starts from the old offset.
				if (allProducts) {

					Offset offset = purchaseUpdatesResponse.getOffset();
					edit.putString(OFFSET_KEY, offset.toString());
					edit.commit();

					// The next page comes back through onPurchaseUpdatesResponse into this method.
					if (purchaseUpdatesResponse.isMore()) {
						Log.v(TAG, "Initiating Another Purchase Updates with offset: "
									+ offset.toString());
						PurchasingManager.initiatePurchaseUpdatesRequest(offset);
					}
				}

				Log.d(TAG, "restoreSuccessful: returning true");
				// True for a SUCCESSFUL status even when the offset was held back.
				restoreSuccessful = true;

				break;

			case FAILED:
				Log.d(TAG, "FAILED: returning false");
				break;
			default:
				Log.d(TAG, "returning false (default)");
		}
		return restoreSuccessful;
	}

	public LorsaviaService getService() {
		return service;
	}

	public void setService(LorsaviaService service) {
		this.service = service;
	}

	/*
	 * Display a Toast message to the user.
	 */
	public void showToast(final String message) {
		Toast.makeText(application.getBaseContext(), message, Toast.LENGTH_LONG).show();
	}

	public void initiatePurchaseUpdate() {

		Log.d(TAG, "initiatePurchaseUpdate");
		// Reads the same per-user file that handlePurchaseUpdate writes, as long as the access
		// code has not changed in between.
		String userId = application.getAccessCode();

		SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences(userId, 0);
		Offset offset = Offset.fromString(prefs.getString(OFFSET_KEY, Offset.BEGINNING.toString()));
		PurchasingManager.initiatePurchaseUpdatesRequest(offset);
	}

	/**
	 * Stores the user ID off the UI thread, then starts the purchase update from onPostExecute on
	 * the UI thread.
	 */
	private class UserIdTask extends AsyncTask<GetUserIdResponse, Void, Boolean> {
		@Override
		protected Boolean doInBackground(GetUserIdResponse... param) {

			GetUserIdResponse response = param[0];

			boolean getUserIdFlag = false;

			if (response.getUserIdRequestStatus() != GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
				Log.v(TAG, "onGetUserIdResponse: Unable to get user ID.");
			} else {
				String userId = response.getUserId();
				application.setAccessCode(userId);

				getUserIdFlag = true;
			}

			return getUserIdFlag;
		}

		@Override
		protected void onPostExecute(Boolean getUserIdRequestComplete) {

			super.onPostExecute(getUserIdRequestComplete);
			if (getUserIdRequestComplete) {
				initiatePurchaseUpdate();
			}

		}
	}

	private class ItemDataTask extends AsyncTask<ItemDataResponse, Void, Void> {

		@Override
		protected Void doInBackground(ItemDataResponse... param) {

			ItemDataResponse itemDataResponse = param[0];

			// Any other status, such as FAILED, leaves the product list unchanged.
			switch (itemDataResponse.getItemDataRequestStatus()) {
				case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:

					for (String sku : itemDataResponse.getUnavailableSkus()) {
						Log.v(TAG, "Unavailable SKU:" + sku);
						// Removes the SKU from the lookup map and from its document's product
						// list.
						purchaseHelper.removeProduct(sku);
					}
					// falls through to log the available items
				case SUCCESSFUL:

					final Map<String, Item> itemData = itemDataResponse.getItemData();
					for (String sku : itemData.keySet()) {

						final Item item = itemData.get(sku);

						Log.v(TAG, String
									.format("Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
												item.getTitle(), item.getItemType(),
												item.getSku(), item.getPrice(),
												item.getDescription()));

					}
					break;
			}

			return null;
		}
	}

}
