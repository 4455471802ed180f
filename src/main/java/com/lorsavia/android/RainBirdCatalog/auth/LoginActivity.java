/*
 * Base screen for login flows that resolves which document the login is for on create and again on
 * every resume. The URL comes from the intent extra, or from the app's current document when the
 * extra is absent. It is matched against the app's collection, keeping cached DocumentDetails when
 * present or starting a load and keeping plain metadata. With no collection loaded the activity
 * finishes, and both response callbacks do nothing.
 */
package com.lorsavia.android.RainBirdCatalog.auth;

import android.os.Bundle;

import com.lorsavia.android.RainBirdCatalog.LorsaviaApplication;
import com.lorsavia.android.RainBirdCatalog.activities.LorsaviaActivity;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

public class LoginActivity extends LorsaviaActivity {

	/**
	 * Request code that AuthenticationHelper.startAuthentication passes to startActivityForResult.
	 */
	public static final int REQUEST_LOGIN = 12312;
	public static final String EXTRA_DOCUMENT_URL = "com.lorsavia.document.url";
	
	public static final int STATUS_NONE = 0;
	public static final int STATUS_PENDING = 1;
	public static final int STATUS_DONE = 2;
	
	// augmented from CollectionMetadata contained in application
	protected DocumentMetadata currentDocument;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		findCurrentDocument();
	}

	/**
	 * A null URL or no match leaves currentDocument at its earlier value. loadDocument is called
	 * only for documents without cached details.
	 */
	protected void findCurrentDocument() {
        // figure out which document to launch
		String documentUrl = getIntent().getStringExtra(EXTRA_DOCUMENT_URL);
		LorsaviaApplication app = (LorsaviaApplication)getApplication();
		if ((documentUrl == null)&&(app.getCurrentDocument() != null))
			documentUrl = app.getCurrentDocument().getUrl();
		
		CollectionMetadata collection = app.getCollectionMetadata();
        if (collection != null) {
        	for (DocumentMetadata document : collection.getDocuments()) {
        		if (document.getUrl().equals(documentUrl)) {
        			// check if we already have this document
        			DocumentDetails details = app.findDocumentDetails(document);
        			if (details == null) {
        				loadDocument(document);
        				currentDocument = document;
        			} else {
        				currentDocument = details;
        			}
        			break;
        		}
        	}
		} else {
			finish();
		}
	}
	
	@Override
	public void onResponseReceived(WSBase resp, int operationId) {}

	@Override
	public void onResponseFailed(WSBase resp, int operationId) {}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs the lookup again, so a document whose details were cached while the activity was
		// paused is replaced by those details.
		findCurrentDocument();
	}
	
	/**
	 * Returns the document chosen by the last findCurrentDocument, or null if none matched.
	 */
	public DocumentMetadata getCurrentDocument() {
		return currentDocument;
	}
}
