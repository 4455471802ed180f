/*
 * Picks the screen a document needs from its login type: referrer login, subscriber login, in-app
 * purchase, or a toast when access is denied. createAuthIntent builds the Intent, and
 * startAuthentication either starts it for LoginActivity.REQUEST_LOGIN or shows NoAccessDialog for
 * subscriber documents. Access checks read the collection held by the LorsaviaApplication
 * singleton, load it through CollectionOperation when it is absent, and match documents by URL.
 * The application also holds the shared state: current document, email address, device id and
 * collection. addAuthParams signs outgoing request maps with a timestamp, the stored device id and
 * a SHA-1 hex digest.
 */
package com.lorsavia.android.RainBirdCatalog.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.lorsavia.android.RainBirdCatalog.LorsaviaApplication;
import com.lorsavia.android.RainBirdCatalog.util.AdSizes;
import com.lorsavia.android.RainBirdCatalog.activities.InAppPurchaseActivity;
import com.lorsavia.android.RainBirdCatalog.activities.LibraryActivity;
import com.lorsavia.android.RainBirdCatalog.activities.ManageAccountActivity;
import com.lorsavia.android.RainBirdCatalog.activities.NoAccessDialog;
import com.lorsavia.android.RainBirdCatalog.activities.RefUrlLoginActivity;
import com.lorsavia.android.RainBirdCatalog.activities.RefUrlPreLoginActivity;
import com.lorsavia.android.RainBirdCatalog.activities.ReplicaActivity;
import com.lorsavia.android.RainBirdCatalog.activities.SubMgmtLoginActivity;
import com.lorsavia.android.RainBirdCatalog.activities.LorsaviaActivity;
import com.lorsavia.android.RainBirdCatalog.service.operations.CollectionOperation;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.DocumentDetails.LOGIN_TYPE;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class AuthenticationHelper {

	private static final String TAG = "AuthenticationHelper";

	// placeholder
	static final byte[] authKeyA = new byte[12];
	// placeholder
	static final byte[] authKeyB = new byte[12];
	/**
	 * Built once at class load by xorBytesToString, which reads authKeyB at every index of
	 * authKeyA, so authKeyB must be at least as long as authKeyA or class initialisation throws.
	 */
	static final String SIGNING_SALT = EncryptionHelper.xorBytesToString(authKeyA, authKeyB);

	/**
	 * Returns true only when an auth screen was started, and its result comes back to parent's
	 * onActivityResult with REQUEST_LOGIN. When no Intent is built, a subscriber document gets
	 * NoAccessDialog (this happens when an email is already stored). Other types return false,
	 * with at most the toast from createAuthIntent.
	 */
	public static boolean startAuthentication(Activity parent, DocumentMetadata document, boolean refPageLib) {
		boolean authRequired = false;
		Intent authIntent = createAuthIntent(parent, document, refPageLib);
		if (authIntent != null) {
			parent.startActivityForResult(authIntent, LoginActivity.REQUEST_LOGIN);
			authRequired = true;
		} else if (isSubscriberDocument(document)) {
			NoAccessDialog.start(parent, false, document);
		}
		return authRequired;
	}

	/**
	 * Returns an Intent if authentication is required for accessing the requested document.
	 */
	public static Intent createAuthIntent(Context parent, DocumentMetadata document, boolean refPageLib) {
		LorsaviaApplication app = (LorsaviaApplication)LorsaviaApplication.getAppContext();
		Log.d(TAG,"createAuthenticationIntent "+parent+document);
		// A null argument falls back to the app's current document. Cached DocumentDetails then
		// replace it, so the login type and the access-denied message come from the details when
		// they exist.
		DocumentMetadata requestedDocument = document == null ? app.getCurrentDocument() : document;
		DocumentDetails docDetails = app.findDocumentDetails(requestedDocument);
		requestedDocument = docDetails == null ? requestedDocument : docDetails;
		Class<?> authClass = null;
		// From the library, refPageLib chooses the pre-login page or the login page. From the
		// pre-login page itself, it goes straight to login after registering that activity with
		// the app. Any other caller starts at pre-login.
		if (isReferrerDocument(requestedDocument)) {
			if (parent instanceof LibraryActivity) {
				if (refPageLib) {
					authClass = RefUrlPreLoginActivity.class;
				} else {
					authClass = RefUrlLoginActivity.class;
				}
			} else if (parent instanceof RefUrlPreLoginActivity) {
				app.setActivity((RefUrlPreLoginActivity)parent);
				authClass = RefUrlLoginActivity.class;
			} else {
				authClass = RefUrlPreLoginActivity.class;
			}
		} else if (isSubscriberDocument(requestedDocument)) {
			// has this subscriber logged-in previously?
			String emailAddr = app.getEmailAddress();
			// An empty stored email means no earlier subscriber login, so the login screen is
			// needed. With an email, authClass stays null and startAuthentication shows
			// NoAccessDialog instead.
			if (AdSizes.isEmpty(emailAddr)) {
				authClass = SubMgmtLoginActivity.class;
			}
		} else if (isEcommerceDocument(requestedDocument)) {
			// The current document is stored before the purchase screen opens. Both branches open
			// InAppPurchaseActivity, and only a ReplicaActivity caller is also registered with the
			// app.
			app.setCurrentDocument(requestedDocument);
				if (parent instanceof ReplicaActivity) {
					app.setActivity((ReplicaActivity)parent);
					authClass = InAppPurchaseActivity.class;
				} else {
					authClass = InAppPurchaseActivity.class;
				}
		} else if (requestedDocument != null) {
			if (requestedDocument instanceof DocumentDetails) {
				docDetails = (DocumentDetails)requestedDocument;
			} else {
				docDetails = app.findDocumentDetails(requestedDocument);
			}
			String accessDeniedMessage = null;
			if (docDetails != null)
				accessDeniedMessage = docDetails.getAccessDeniedMsg().getMessage();
			else
				accessDeniedMessage = "This version is no longer supported.  Please download the latest version of the app.\n";
	        Toast.makeText(parent, accessDeniedMessage, Toast.LENGTH_LONG).show();
		}
		Log.d(TAG, "authClass: "+authClass);
		Intent authIntent = authClass == null ? null : new Intent(parent, authClass);
		// requestedDocument is non-null here because each branch that sets authClass needs a login
		// type match, and those checks are false for null. This URL is the extra that
		// LoginActivity.findCurrentDocument reads.
		if (authIntent != null) authIntent.putExtra(LoginActivity.EXTRA_DOCUMENT_URL, requestedDocument.getUrl());
		return authIntent;
	}
	
	/**
	 * Linear search by URL that returns the collection's own instance, not the argument. It
	 * returns null when document is null or no URL matches. collection and each element's URL must
	 * be non-null.
	 */
	public static DocumentMetadata findDocument(CollectionMetadata collection, DocumentMetadata document) {
        if (document != null) {
			for (DocumentMetadata doc : collection.getDocuments()) {
            	if (doc.getUrl().equals(document.getUrl())) {
            		return doc;
            	}
            }
        }
		return null;
	}
	
	/**
	 * Loads and caches the collection first and returns false if that fails. A referrer document
	 * whose RFA end date is still in the future is accessible without a collection lookup.
	 * Otherwise the document must be in the collection and authorized. The referrer test runs
	 * before the null fallback, so a null argument never takes the end-date shortcut.
	 */
	public static boolean isDocumentAccessible(DocumentMetadata document) {
		boolean isDocAuthorized = false;
		LorsaviaApplication app = (LorsaviaApplication)LorsaviaApplication.getAppContext();
		CollectionMetadata collection = app.getCollectionMetadata();
		if (collection == null) {
			CollectionOperation op = CollectionOperation.create(app, null, null);
			collection = op.getCollectionMetadata();
			if (collection != null) {
				app.setCollectionMetadata(collection);
			}
		}
		if (collection == null) {
			Log.e(TAG,"Could not get collection information");
		} else {
			if (isReferrerDocument(document)) {
				Date endDate = app.getRfaEndDate();
				if (endDate != null && endDate.after(new Date())) return true;
			}
			if (document == null) {
				Log.d(TAG, "called with null document, using currentDocument");
				document = app.getCurrentDocument();
			}
			if (document != null) {
		        isDocAuthorized = isUrlAuthorized(collection, document.getUrl());
			}
		}
		return isDocAuthorized;
	}
	
	/**
	 * The first URL match decides, and later duplicates are ignored. A null collection, a null
	 * docUrl or no match gives false.
	 */
	public static boolean isUrlAuthorized(CollectionMetadata collection, String docUrl) {
		boolean retval = false;
    	if (collection != null) {
    		DocumentMetadata foundDoc = null;
            for (DocumentMetadata doc : collection.getDocuments()) {
            	if (doc.getUrl().equals(docUrl)) {
            		foundDoc = doc;
            		break;
            	}
            }
            retval = foundDoc != null && foundDoc.isAuthorized();
    	}
    	return retval;
	}
	
	/**
	 * When the collection has no type, the first referrer document found records REFERRER_LOGIN on
	 * it, so later calls skip the scan. If none is found the type stays null and each call scans
	 * again. collection must be non-null.
	 */
	public static boolean usesReferrerLogin(CollectionMetadata collection) {
		boolean usesReferrer = false;
		LOGIN_TYPE loginType = collection.getAuthenticationType();
		if (loginType == null) {
	        for (DocumentMetadata doc : collection.getDocuments()) {
	        	if (isReferrerDocument(doc)) {
	        		collection.setAuthenticationType(LOGIN_TYPE.REFERRER_LOGIN);
	        		usesReferrer = true;
	        		break;
	        	}
	        }
		} else if (loginType == LOGIN_TYPE.REFERRER_LOGIN) {
			usesReferrer = true;
		}
		return usesReferrer;
	}
	
	public static boolean isReferrerDocument(DocumentMetadata document) {
		return document == null ? false : document.getLoginType() == LOGIN_TYPE.REFERRER_LOGIN;
	}
	
	public static boolean isSubscriberDocument(DocumentMetadata document) {
		return document == null ? false : document.getLoginType() == LOGIN_TYPE.SUBSCRIBER_LOGIN;
	}
	
	public static boolean isEcommerceDocument(DocumentMetadata document) {
		return document == null ? false : document.getLoginType() == LOGIN_TYPE.ECOMMERCE_INAPP_LOGIN;
	}
	
	/**
	 * isLibrary is the answer for a null or empty collection. With no type or NO_LOGIN, only the
	 * first document is looked at: any non-empty collection returns true, and the type is set only
	 * if that document is ecommerce. Example: type null and first document NO_LOGIN returns true
	 * and leaves the type null.
	 */
	public static boolean usesInAppPurchase(CollectionMetadata collection, boolean isLibrary) {
		boolean usesInAppPurchase = isLibrary;
        if (collection != null) {
	        LOGIN_TYPE loginType = collection.getAuthenticationType();
	        if (loginType == null || loginType == LOGIN_TYPE.NO_LOGIN) {
	        	Iterator<DocumentMetadata> i = collection.getDocuments().iterator();
	        	if (i.hasNext()) {
	        		DocumentMetadata doc = i.next();
	        		if (doc.getLoginType()==LOGIN_TYPE.ECOMMERCE_INAPP_LOGIN) {
	        			collection.setAuthenticationType(LOGIN_TYPE.ECOMMERCE_INAPP_LOGIN);
	        		}
	        		usesInAppPurchase = true;
	        	}
	        } else {
	        	usesInAppPurchase = loginType == LOGIN_TYPE.ECOMMERCE_INAPP_LOGIN;
	        }
        }
		return usesInAppPurchase;
	}
	
	/**
	 * The UUID is made once and persisted with saveState, so later calls return the same id.
	 * getSecretKey mixes this id into the AES key, so a new id means a different key.
	 */
	public static String getDeviceId() {
		LorsaviaApplication app = (LorsaviaApplication)LorsaviaApplication.getAppContext();
		String deviceId = app.getPhoneDeviceId();
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString();
			app.setPhoneDeviceId(deviceId);
			app.saveState();
		}
		return deviceId;
	}
	
	/**
	 * Without a stored email, subscriber documents go to subscriber login and ecommerce documents
	 * to in-app purchase. Every other case goes to account management. parent must be a
	 * LorsaviaActivity, or the cast throws.
	 */
	public static void launchAccountManagement(Context parent) {
		LorsaviaApplication app = (LorsaviaApplication)LorsaviaApplication.getAppContext();
        Class<?> activityClass = null;
        if (AuthenticationHelper.isSubscriberDocument(app.getCurrentDocument())) {
        	String emailAddr = app.getEmailAddress();
			if (AdSizes.isEmpty(emailAddr)) {
        		activityClass = SubMgmtLoginActivity.class;
        	} else {
        		activityClass = ManageAccountActivity.class;
        	}
        } else {
	        if (AuthenticationHelper.isEcommerceDocument(app.getCurrentDocument())) {
	        	// are we currently signed in?
	        	String emailAddr = app.getEmailAddress();
				if (AdSizes.isEmpty(emailAddr)) {
	        		activityClass = InAppPurchaseActivity.class;
	        	} else {
	        		activityClass = ManageAccountActivity.class;
	        	}
			} else {
				activityClass = ManageAccountActivity.class;
			}
        }
        app.setActivity((LorsaviaActivity)parent);
        Log.d(TAG, "launching "+activityClass+" requested by: " + parent);
        Intent launchIntent = new Intent(app.getApplicationContext(), activityClass);
        launchIntent.putExtra("account", true);
        parent.startActivity(launchIntent);
	}
	
	/**
	 * Fills and returns the same map. The timestamp string hashed is the one sent, concatenated
	 * with the device id and SIGNING_SALT. sha1Hex returns null on failure, so cdfdi can be null.
	 */
	public static Map<String, String> addAuthParams(Map<String,String> request) {
		String now = String.valueOf(System.currentTimeMillis());
		request.put("timeStamp", now);
		String deviceId = getDeviceId();
		request.put("phoneId", deviceId);
		request.put("cdfdi", EncryptionHelper.sha1Hex(now + deviceId + SIGNING_SALT));
		return request;
	}
}
