package com.lorsavia.webreader.view.data.response;

import java.util.List;

/**
 * In-app products on sale, grouped by document, and the nonce the purchases are checked with.
 */
public class InAppProductsMetadata extends WSBase {

    private List<DocumentProductData> documentData;

    private long androidNonce;

    public List<DocumentProductData> getDocumentData() {
        return documentData;
    }

    public void setDocumentData(List<DocumentProductData> documentData) {
        this.documentData = documentData;
    }

    public long getAndroidNonce() {
        return androidNonce;
    }

    public void setAndroidNonce(long androidNonce) {
        this.androidNonce = androidNonce;
    }
}
