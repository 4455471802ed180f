package com.lorsavia.android.RainBirdCatalog.activities;

import com.lorsavia.android.RainBirdCatalog.auth.AuthenticationHelper;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

/**
 * Base of the screens that show a document's content (replica and articles). Access to a document
 * that is not accessible is routed to sign-in or purchase through AuthenticationHelper.
 */
public abstract class SecureActivity extends LorsaviaActivity {

    /**
     * Reloads the screen's content.
     */
    protected abstract void refreshContent();

    /**
     * Starts the sign-in or purchase screen the document's login type asks for, or the no-access
     * dialog.
     */
    protected void handleInaccessibleDocument(DocumentMetadata document) {
        AuthenticationHelper.startAuthentication(this, document, false);
    }
}
