package com.lorsavia.android.RainBirdCatalog.auth;

import com.lorsavia.webreader.view.data.response.DocumentMetadata;

/**
 * The reader's access gate: a document opens only when AuthenticationHelper finds it accessible.
 */
public class AccessChecker {

	public static boolean hasAccess(DocumentMetadata document) {
		return AuthenticationHelper.isDocumentAccessible(document);
	}
}
