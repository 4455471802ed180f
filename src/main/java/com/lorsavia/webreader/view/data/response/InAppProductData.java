/*
 * Serializable holder for one in-app product, filled and read only through its accessors, with no
 * checks on any value.
 */
package com.lorsavia.webreader.view.data.response;

import java.io.Serializable;

/**
 * One in-app product: its store id, its type ("single_issue" or "subscription") and the document
 * it opens.
 */
public class InAppProductData implements Serializable {

    private String productId;

    /**
     * This is kept as a plain string, so a value other than the two named types is stored as it
     * is.
     */
    private String productType;

    private String basename;

    /**
     * Stays 0 when the reply leaves it out, since it is a primitive int.
     */
    private int documentId;

    /**
     * Repeats the url of the DocumentProductData this product is listed under.
     */
    private String documentUrl;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public void setBasename(String basename) {
        this.basename = basename;
    }

    public int getDocumentId() {
        return documentId;
    }

    public void setDocumentId(int documentId) {
        this.documentId = documentId;
    }

    public String getDocumentUrl() {
        return documentUrl;
    }

    public void setDocumentUrl(String documentUrl) {
        this.documentUrl = documentUrl;
    }
}
