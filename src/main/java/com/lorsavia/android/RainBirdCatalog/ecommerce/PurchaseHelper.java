/*
 * A singleton that holds the product catalog fetched from the service and starts purchases. It
 * resolves a document and a product type to a product ID, then starts an Amazon purchase request
 * or a Google Play BillingService purchase. setDocumentProducts must run before any lookup returns
 * a product; until then requestProductList can fetch the catalog. It also keeps maps read by
 * AmazonPurchaseObserver: request IDs to SKUs, recorded when a purchase starts, and SKUs restored
 * per user, which stop a repeat restore. A nonce with its last handed-out value and the static
 * billing service binding are kept here as well.
 */
package com.lorsavia.android.RainBirdCatalog.ecommerce;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.lorsavia.android.RainBirdCatalog.LorsaviaApplication;
import com.lorsavia.android.RainBirdCatalog.activities.LorsaviaActivity;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaService;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaServiceListener;
import com.lorsavia.android.RainBirdCatalog.service.remote.ServiceJob;
import com.lorsavia.android.RainBirdCatalog.service.operations.InAppProductListOperation;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.DocumentProductData;
import com.lorsavia.webreader.view.data.response.InAppProductData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PurchaseHelper {

	public static final String SINGLE_ISSUE_TYPE = "single_issue";
	public static final String SUBSCRIPTION_TYPE = "subscription";

	private static final String TAG = "PurchaseHelper";

	/**
	 * Created on the first getInstance call and shared by every caller after that.
	 */
	private static PurchaseHelper instance;
	/**
	 * Static, so one binding serves all callers; bindBillingService creates it once and
	 * unBindBillingService clears it.
	 */
	private static BillingService billingService;

	private LorsaviaServiceListener baseDelegate = null;

	/**
	 * Null until setDocumentProducts receives a non-null list; hasDocumentProducts and
	 * requestProductList test it.
	 */
	private List<DocumentProductData> documentProducts;
	/**
	 * Keyed by product ID; when the same ID appears twice, the later product replaces the earlier
	 * one.
	 */
	private HashMap<String, InAppProductData> productsById;
	/**
	 * When the catalog has several subscription products, the last one seen wins.
	 */
	private InAppProductData subscriptionProduct;
	/**
	 * Request ID returned by the SDK mapped to the SKU purchased, read back when a response
	 * reports ALREADY_ENTITLED.
	 */
	public Map<String, String> skusByRequestId = new HashMap<String, String>();
	/**
	 * User ID mapped to the SKUs already sent for restore.
	 */
	public Map<String, List<String>> restoredSkusByUser = new HashMap<String, List<String>>();
	private long nonce;
	/**
	 * The last value getNonce returned.
	 */
	private long usedNonce;
	private volatile List<Long> nonces = new ArrayList<Long>();

	public static PurchaseHelper getInstance() {
		if (instance == null) {
			instance = new PurchaseHelper();
		}
		return instance;
	}

	private PurchaseHelper() {
	};

	public void startPurchase(final LorsaviaActivity activity, DocumentMetadata documentMetadata,
					String productType) {
		String productId = getProductId(documentMetadata, productType);
		// The Amazon path needs a product ID. The other path binds a fresh observer on each call
		// and requests an item of type "subs" even when the ID is null.
		if (LorsaviaApplication.isAmazonMarketplace()) {
			if (productId != null) {
				initiateAmazonPurchase(productId);
			} else {
				Log.w(TAG, "not calling initiateAmazonPurchase: productId is null");
			}
		} else {
			Handler handler = new Handler();
			BillingService service = bindBillingService(new GooglePlayPurchaseObserver(activity, handler),
						handler, activity, LorsaviaApplication.getAppContext(), activity.getService());
			service.requestPurchase(productId, "subs", null);
		}
	}

	public void initiateAmazonPurchase(final String skuId) {
		Log.d(TAG, "initiateAmazonPurchase for " + skuId);
		if (skuId != null) {
			// Recording the request ID lets the purchase response be mapped back to the SKU.
			final String requestId = PurchasingManager.initiatePurchaseRequest(skuId);
			Log.d(TAG, "initiateAmazonPurchase received requestId " + requestId);
			skusByRequestId.put(requestId, skuId);
		} else {
			Log.e(TAG, "Null productId!");
		}
	}

	public void setLorsaviaService(LorsaviaService service) {
		Log.d(TAG, "setLorsaviaService: " + service);
		// Only the first non-null service is kept; later calls leave it in place.
		if (BillingService.lorsaviaService == null) {
			BillingService.lorsaviaService = service;
		}
	}

	public void unBindBillingService() {
		Log.d(TAG, "unBindBillingService");
		if (billingService != null)
			billingService.unbind();
		billingService = null;
	}

	/**
	 * The service and context are used only when no binding exists yet; later calls reuse the
	 * binding and only register the observer.
	 */
	public BillingService bindBillingService(BillingObserver purchaseObserver, Handler theHandler,
					Activity theCallingActivity, Context theAppContext, LorsaviaService theService) {
		BillingObserver localObserver = purchaseObserver;
		if (localObserver == null) {
			Log.d(TAG, "creating purchaseObserver with Activity: " + theCallingActivity);
			localObserver = new GooglePlayPurchaseObserver(theCallingActivity, theHandler);
		}
		if (billingService == null) {
			Log.d(TAG, "creating BillingService with InAppPurchaseObserver ");
			billingService = new BillingService(theService);
			billingService.setContext(theAppContext);
			// A failed check is only logged; the service is still returned and used.
			if (!billingService.checkBillingSupported()) {
				Log.e(TAG, "cannot connect to billing service");
			}
			if (!billingService.isItemTypeSupported("subs")) {
				Log.e(TAG, "subscriptions are not supported");
			}
		}
		// Runs on every call, so each call registers its observer, whether new or reused.
		ResponseHandler.register(localObserver);
		if (BillingService.lorsaviaService == null) {
			BillingService.lorsaviaService = theService;
		}
		return billingService;
	}

	public void setDocumentProducts(List<DocumentProductData> products) {
		// A null list is ignored and keeps the previous catalog. subscriptionProduct also keeps
		// its old value if the new catalog has no subscription product.
		if (products != null) {
			documentProducts = products;
			productsById = new HashMap<String, InAppProductData>();

			for (DocumentProductData document : products) {
				for (InAppProductData data : document.getProducts()) {
					productsById.put(data.getProductId(), data);

					// Case-sensitive, unlike the type checks in getProductId.
					if (data.getProductType().equals(SUBSCRIPTION_TYPE)) {
						subscriptionProduct = data;
					}
				}
			}
		}
	}

	public boolean hasDocumentProducts() {
		return documentProducts != null;
	}

	public void requestProductList(LorsaviaService service, LorsaviaServiceListener receiver,
					Context context) {
		// Fetched only while no catalog has been set; once one arrives, no further request is
		// made.
		if (documentProducts == null) {
			ServiceJob operation = InAppProductListOperation.create(context, service, receiver);

			Log.d(TAG, "requestProdcutList: adding " + operation.getName());

			service.submitPriorityRequest(operation, this);

		}
	}

	public InAppProductData getProductById(String productId) {
		if (productsById != null && productId != null) {
			return productsById.get(productId);
		}
		return null;
	}

	/**
	 * Example: removing "x" deletes it from the map, then from the product list of the first
	 * document whose URL equals the product's URL.
	 */
	public void removeProduct(String sku) {
		if (productsById != null && sku != null) {
			InAppProductData product = productsById.remove(sku);
			for (DocumentProductData dpd : documentProducts) {
				if (dpd.getDocumentUrl().equals(product.getDocumentUrl())) {
					dpd.getProducts().remove(product);
					break;
				}
			}
		}
	}

	/**
	 * Every document whose URL matches is searched, in list order. A single-issue product must also
	 * match the document ID; a subscription matches on type alone. Type comparisons ignore case.
	 * Returns null for null input or no match.
	 */
	public String getProductId(DocumentMetadata documentMetadata, String productType) {
		if (documentProducts == null || documentMetadata == null || productType == null) {
			// nothing to do
		} else {
			outerloop: for (DocumentProductData data : documentProducts) {
				if (data.getDocumentUrl().equals(documentMetadata.getUrl())) {
					for (InAppProductData product : data.getProducts()) {
						Log.d(TAG, "Found productId " + product.getProductId()
									+ " with productType " + product.getProductType());
						// Example: a document with URL u lists a single_issue product for document
						// 7 and a subscription product. ("SINGLE_ISSUE", document 7) returns the
						// first; document 8 returns null unless another document with URL u
						// matches; "Subscription" returns the second for any document ID.
						if ((productType.equalsIgnoreCase(PurchaseHelper.SINGLE_ISSUE_TYPE)
									&& product.getDocumentId() == documentMetadata.getDocumentId() && product
									.getProductType().equalsIgnoreCase(productType))
									|| (productType
												.equalsIgnoreCase(PurchaseHelper.SUBSCRIPTION_TYPE) && product
												.getProductType().equalsIgnoreCase(productType))) {
							Log.d(TAG, "Returning productId " + product.getProductId()
										+ " for productType " + productType);
							return product.getProductId();
						}
					}
					continue outerloop;
				}
			}
		}

		Log.w(TAG, "getProductId: could not get productId for document: " + documentMetadata
					+ " productType: " + productType);
		return null;
	}

	public long getNonce() {
		Log.d(TAG, "getNonce: " + nonce);
		// Example: setNonce(5), getNonce() returns 5, then setNonce(9); getUsedNonce() still
		// returns 5.
		usedNonce = nonce;
		return nonce;
	}

	public void setNonce(long newNonce) {
		Log.d(TAG, "setNonce: " + newNonce);
		nonce = newNonce;
	}

	public long getUsedNonce() {
		Log.d(TAG, "getUsedNonce: " + usedNonce);
		return usedNonce;
	}

	public LorsaviaServiceListener getBaseDelegate() {
		Log.d(TAG, "getBaseDelegate: " + baseDelegate);
		return baseDelegate;
	}

	public void setBaseDelegate(LorsaviaServiceListener baseDelegate) {
		Log.d(TAG, "setBaseDelegate: " + baseDelegate);
		this.baseDelegate = baseDelegate;
	}
	
	// Static Testing
	// ---------------------------------------------------------------------
	private void addStaticTestProducts(List<InAppProductData> products) {
		InAppProductData product = null;

		product = new InAppProductData();
		product.setProductId("com.lorsavia.android.RainBirdCatalog.subscription.year1");
		product.setBasename("com.lorsavia.android.RainBirdCatalog.subscription.year1");
		product.setProductType("com.lorsavia.android.RainBirdCatalog");
		products.add(product);

		product = new InAppProductData();
		product.setProductId("android.test.purchased");
		product.setBasename("android.test.purchased");
		product.setProductType("static-test");
		products.add(product);

		product = new InAppProductData();
		product.setProductId("android.test.canceled");
		product.setBasename("android.test.canceled");
		product.setProductType("static-test");
		products.add(product);

		product = new InAppProductData();
		product.setProductId("android.test.item unavailable");
		product.setBasename("android.test.item unavailable");
		product.setProductType("static-test");
		products.add(product);

		product = new InAppProductData();
		product.setProductId("android.test.refunded");
		product.setBasename("android.test.refunded");
		product.setProductType("static-test");
		products.add(product);
	}

	public InAppProductData getSubscriptionProduct() {
		return subscriptionProduct;
	}

	public void setSubscriptionProduct(InAppProductData subscriptionProduct) {
		this.subscriptionProduct = subscriptionProduct;
	}

	public List<Long> getNonces() {
		// Returns the live list, so changes made by callers are seen here.
		return nonces;
	}
}
