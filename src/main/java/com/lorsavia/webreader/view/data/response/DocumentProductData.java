/*
 * Groups the in-app products that open one document under that document's url, which is one entry
 * of an in-app products reply.
 */
package com.lorsavia.webreader.view.data.response;

import java.io.Serializable;
import java.util.List;

/**
 * The in-app products that open one document.
 */
public class DocumentProductData implements Serializable {

    /**
     * This url also appears on each InAppProductData.
     */
    private String documentUrl;

    private List<InAppProductData> products;

    public String getDocumentUrl() {
        return documentUrl;
    }

    public void setDocumentUrl(String documentUrl) {
        this.documentUrl = documentUrl;
    }

    public List<InAppProductData> getProducts() {
        return products;
    }

    public void setProducts(List<InAppProductData> products) {
        this.products = products;
    }
}
