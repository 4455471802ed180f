/*
 * Builds requests to the in-app purchase endpoint in four forms: purchase, verification, restore
 * and validate. Each factory creates an operation whose JsonServiceHandler expects
 * PurchaseMetadata. It fills the parameter map with authentication parameters, the signed data and
 * signature, and a store name chosen by marketplace, then builds the URL from the finished map.
 * Restore and validate add a mode parameter and differ from purchase in which missing values they
 * fill in or leave out. Only the purchase form sets a request key and sets postRequest.
 */
package com.lorsavia.android.RainBirdCatalog.service.operations;

import android.content.Context;
import android.util.Log;

import com.lorsavia.android.RainBirdCatalog.LorsaviaApplication;
import com.lorsavia.android.RainBirdCatalog.auth.AuthenticationHelper;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaService;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaServiceListener;
import com.lorsavia.android.RainBirdCatalog.service.handlers.JsonServiceHandler;
import com.lorsavia.android.RainBirdCatalog.service.remote.JsonServiceOperation;
import com.lorsavia.webreader.view.data.response.PurchaseMetadata;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Random;

public class PurchaseOperation extends JsonServiceOperation { 
  
  private static final String purchaseFileName = "WSInAppPurchase.json";
  private static final String operationName = "PurchaseRequest";
  private static final Class responseType = PurchaseMetadata.class;
  private static final String tag = "WSInAppPurchaseOperation";
  
  private static final String storeKey = "store";
  private static final String signedDataKey = "signedData";
  private static final String signatureKey = "signature";
  private static final String productIdKey = "productId";
  private static final String transactionIdKey = "transactionId";
  private static final String userIdKey = "userId";
  private static final String transactionDateKey = "transactionDate";
  
  /*
   * Construction
   */
  
  public PurchaseOperation(Context c, LorsaviaService service, LorsaviaServiceListener listener) {
    super(service, OPERATION_PURCHASE);
    
    handler = new JsonServiceHandler(listener, responseType);
    // Purchase replies are not cached, and the operation is not marked authenticated even though
    // every factory adds authentication parameters to the map.
    setCacheable(false);
    setAuthenticated(false);
    setEncrypted(true);
  }
  
  /*
   * Purchase
   */
  
  public static PurchaseOperation createPurchase(Context context,
      LorsaviaService service, LorsaviaServiceListener listener,
      String signedData, String signature, String productId,
      String transactionId, String userId, Date transactionDate) {
    
    
    PurchaseOperation operation = new PurchaseOperation(context, service, listener);
    operation.requestKey = operationName;
    
    Map parameters = operation.getParams();
    // The map returned by addAuthParams replaces the local reference, so all later puts go into
    // that returned map.
    parameters = AuthenticationHelper.addAuthParams(parameters);
    
    // add the signed data
    if (LorsaviaApplication.isAmazonMarketplace() || (signedData != null && signedData.startsWith("{") && signedData.endsWith("}"))) {
      parameters.put(signedDataKey, signedData);
    } else {
      // Outside the Amazon marketplace, signed data that is null or not wrapped in braces is
      // logged and left out, and the request is still built without it.
      Log.e(tag, "not valid json " + signedData);
    }
    
    // add signature
    Log.d(tag, "signature: " + signature);
    parameters.put(signatureKey, signature);
    
    if (productId != null) {
      parameters.put(productIdKey, productId);
    }
    
    // A missing transaction id is replaced by a generated one, so a purchase request always
    // carries one.
    if (transactionId == null) {
      transactionId = generateTransactionId();
    }
    parameters.put(transactionIdKey, transactionId);
    
    // The store value is 'amazon' when the Amazon marketplace check holds and 'google' otherwise;
    // each factory makes the same choice.
    if (LorsaviaApplication.isAmazonMarketplace()) {
      parameters.put(storeKey, "amazon");
    } else {
      parameters.put(storeKey, "google");
    }
    
    if (userId != null) {
      parameters.put(userIdKey, userId);
    }
    
    // A missing date defaults to the current time, so purchase requests always send a transaction
    // date.
    if (transactionDate == null) {
      transactionDate = new Date();
    }
    DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // The date is formatted in the device's default time zone and then URL-encoded, so the space
    // becomes '+' and each colon becomes '%3A'.
    parameters.put(transactionDateKey, URLEncoder.encode(format.format(transactionDate)));
    
    operation.url = buildUrl(context, purchaseFileName, null, parameters);
    // This is the only factory that sets postRequest to true.
    operation.postRequest = true;
    
    return operation;
  }
  
  /*
   * Verification
   */
  
  public static PurchaseOperation createVerification(Context context,
      LorsaviaService service, LorsaviaServiceListener listener,
      String signedData, String signature) {
    
    PurchaseOperation operation = new PurchaseOperation(context, service, listener);
    
    Map parameters = operation.getParams();
    parameters = AuthenticationHelper.addAuthParams(parameters);
    
    // add the signed data
    Log.d(tag, "signedData: " + signedData);
    // Verification puts the signed data and signature as given, with no null or brace check, and
    // adds no product, transaction or date values.
    parameters.put(signedDataKey, signedData);
    
    // add signature
    Log.d(tag, "signature: " + signature);
    parameters.put(signatureKey, signature);
    
    if (LorsaviaApplication.isAmazonMarketplace()) {
      parameters.put(storeKey, "amazon");
    } else {
      parameters.put(storeKey, "google");
    }
    
    operation.url = buildUrl(context, purchaseFileName, null, parameters);
    
    return operation;
  }
  
  
  /*
   * Restore
   */
  
  public static PurchaseOperation createRestore(Context context,
      LorsaviaService service, LorsaviaServiceListener listener,
      String signedData, String signature, String productId,
      String transactionId, Date transactionDate) {
    
    PurchaseOperation operation = new PurchaseOperation(context, service, listener);
    
    Map parameters = operation.getParams();
    
    // add the signed data
    Log.d(tag, "signedData: " + signedData);
    // Restore adds the signed data and signature only when they are present, unlike verification.
    parameters = AuthenticationHelper.addAuthParams(parameters);
    if (signedData != null) {
      parameters.put(signedDataKey, signedData);
    }
    
    // add signature
    if (signature != null) {
      Log.d(tag, "signature: " + signature);
      parameters.put(signatureKey, signature);
    }
    
    if (productId != null) {
      parameters.put(productIdKey, productId);
    }
    
    // Like purchase, restore generates a transaction id when none is given, but it sends a date
    // only if one is passed.
    if (transactionId == null) {
      transactionId = generateTransactionId();
    }
    parameters.put(transactionIdKey, transactionId);
    
    if (LorsaviaApplication.isAmazonMarketplace()) {
      parameters.put(storeKey, "amazon");
    } else {
      parameters.put(storeKey, "google");
    }
    
    if (transactionDate != null) {
      DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      parameters.put(transactionDateKey, URLEncoder.encode(format.format(transactionDate)));
    }
    
    // Restore and validate both end by setting a mode value, which purchase and verification never
    // send.
    parameters.put("mode", "restore");
    
    operation.url = buildUrl(context, purchaseFileName, null, parameters);
    
    return operation;
  }
  
  /*
   * Validate
   */
  
  public static PurchaseOperation createValidate(Context context,
      LorsaviaService service, LorsaviaServiceListener listener,
      String signedData, String signature, String productId,
      String transactionId, Date transactionDate) {
    
    PurchaseOperation operation = new PurchaseOperation(context, service, listener);
    
    Map parameters = operation.getParams();
    
    // add the signed data
    Log.d(tag, "signedData: " + signedData);
    parameters = AuthenticationHelper.addAuthParams(parameters);
    if (signedData != null) {
      parameters.put(signedDataKey, signedData);
    }
    
    // add signature
    if (signature != null) {
      Log.d(tag, "signature: " + signature);
      parameters.put(signatureKey, signature);
    }
    
    if (productId != null) {
      parameters.put(productIdKey, productId);
    }
    
    // Validate never generates a transaction id: without one, the key is left out.
    if (transactionId != null) {
      parameters.put(transactionIdKey, transactionId);
    }
    
    if (LorsaviaApplication.isAmazonMarketplace()) {
      parameters.put(storeKey, "amazon");
    } else {
      parameters.put(storeKey, "google");
    }
    
    if (transactionDate != null) {
      DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      parameters.put(transactionDateKey, URLEncoder.encode(format.format(transactionDate)));
    }
    
    parameters.put("mode", "validate");
    
    operation.url = buildUrl(context, purchaseFileName, null, parameters);
    
    return operation;
  }
  
  private static String generateTransactionId() {
    // The id is 'rnd' followed by a signed random int, so nextInt returning -42 gives 'rnd-42'; a
    // new Random is made on each call.
    String randomTransactionId = "rnd" + new Random().nextInt();
    if (randomTransactionId.length() > 255) {
      randomTransactionId = randomTransactionId.substring(0, 255);
    }
    Log.d(tag, "randomTransactionId: " + randomTransactionId);
    
    return randomTransactionId;
  }

}
