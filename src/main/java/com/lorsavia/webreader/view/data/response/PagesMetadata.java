/*
 * Wraps a list of page descriptions with document-level data. This covers a last-modified value, a
 * link table, the document address, reading order, cover size and two flags. getPages/setPages and
 * getPageMetadata/setPageMetadata both read and write the same pageMetadata field. hasLowResImages
 * and isHasLowResImages both return the same flag, so either name can be used.
 */
package com.lorsavia.webreader.view.data.response;

import com.lorsavia.webreader.util.Point;

import java.util.List;

public class PagesMetadata extends WSBase  {
    
    /**
     * A long with no unit fixed here; it reads 0 until set.
     */
    private long documentLastModified;
    
    private List<PageMetadata> pageMetadata;
    
    /**
     * A two-dimensional string array stored by reference; what rows and columns mean is left to
     * the producer.
     */
    private String[][] links;

    private String documentUrl;

    /**
     * Stored as given; nothing checks that its entries are valid page positions.
     */
    private int[] readingOrder;

    private Point coverSize;

    /**
     * Starts false, so a response reports no further pages unless setMorePages(true) is called.
     */
    private boolean morePages = false;

    private boolean hasLowResImages = false;

    public long getDocumentLastModified() {
        return documentLastModified;
    }
    
    public void setDocumentLastModified(long documentLastModified) {
        this.documentLastModified = documentLastModified;
    }
    
    public List<PageMetadata> getPageMetadata() {
        return pageMetadata;
    }

    public void setPageMetadata(List<PageMetadata> pageMetadata) {
        this.pageMetadata = pageMetadata;
    }
    
    public void setLinks(String[][] links) {
        this.links = links;
    }
    
    public String[][] getLinks() {
        return links;
    }

    public void setDocumentUrl(String documentUrl) {
        this.documentUrl = documentUrl;
    }

    public String getDocumentUrl() {
        return documentUrl;
    }

    public void setReadingOrder(int[] readingOrder) {
        this.readingOrder = readingOrder;
    }

    public int[] getReadingOrder() {
        return readingOrder;
    }

    public void setCoverSize(Point coverSize) {
        this.coverSize = coverSize;
    }

    public Point getCoverSize() {
        return coverSize;
    }

    public void setMorePages(boolean morePages) {
        this.morePages = morePages;
    }

    public boolean isMorePages() {
        return morePages;
    }

    public void setHasLowResImages(boolean hasLowResImages) {
        this.hasLowResImages = hasLowResImages;
    }

    public boolean hasLowResImages() {
        return hasLowResImages;
    }

    public List<PageMetadata> getPages() {
        return pageMetadata;
    }

    public void setPages(List<PageMetadata> pageMetadata) {
        this.pageMetadata = pageMetadata;
    }

    public boolean isHasLowResImages() {
        return hasLowResImages;
    }
}
