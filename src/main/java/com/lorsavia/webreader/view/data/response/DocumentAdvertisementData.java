/*
 * Ties an advertisement to a page number and keeps its size in a field of its own.
 */
package com.lorsavia.webreader.view.data.response;

public class DocumentAdvertisementData extends AdvertisementData {

    private int pageNumber;

    private String documentSize;

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    /**
     * Writes documentSize instead of the inherited size field, which stays unset; getSize reads
     * documentSize back the same way.
     */
    @Override
    public void setSize(String documentSize) {
        this.documentSize = documentSize;
    }

    @Override
    public String getSize() {
        return documentSize;
    }
}
