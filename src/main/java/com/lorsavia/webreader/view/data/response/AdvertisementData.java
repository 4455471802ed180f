/*
 * Holds one advertisement's fields as plain get/set pairs, with no validation and no derived
 * values. Subclasses reuse these fields but may redirect some accessors. DocumentAdvertisementData
 * redirects the size accessors to its own field, and AdvertisementMetadata does the same for the
 * tracking id accessors. For those subclasses, the matching fields here are never written through
 * the accessors.
 */
package com.lorsavia.webreader.view.data.response;

public class AdvertisementData extends WSBase {
    
    protected String title;
    
    protected String url;
    
    protected String imageLink;
    
    protected String urlReturnType;
    
    protected String documentUrl;

    /**
     * Stored as an int flag that is 0 until setOffline is called; any int value is accepted.
     */
    protected int offline = 0;

    protected String size;

    /**
     * Width and height are primitives, so an unset dimension reads as 0 rather than null.
     */
    protected int width;

    protected int height;

    /**
     * Subclasses that override setTrackingId and getTrackingId bypass this field entirely.
     */
    protected String trackingId;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }


    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageLink() {
        return imageLink;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public void setUrlReturnType(String urlReturnType) {
        this.urlReturnType = urlReturnType;
    }

    public String getUrlReturnType() {
        return urlReturnType;
    }

    public void setDocumentUrl(String documentUrl) {
        this.documentUrl = documentUrl;
    }

    public String getDocumentUrl() {
        return documentUrl;
    }

    public int getOffline() {
        return offline;
    }

    public void setOffline(int offline) {
        this.offline = offline;
    }

    public void setTrackingId(String aTrackingId) {
        this.trackingId = aTrackingId;
    }

    public String getTrackingId() {
        return trackingId;
    }
}
