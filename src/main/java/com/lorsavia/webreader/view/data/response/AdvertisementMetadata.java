/*
 * Extends the advertisement fields into a node that can carry child advertisements of its own
 * type, page-bound document advertisements, offline variants of both lists, asset names and size
 * bounds. Because advertisements and offlineAdvertisements hold AdvertisementMetadata, a response
 * can nest to any depth. Every list is stored by reference as given and may be null. The tracking
 * id accessors are redirected to a private field, so the inherited trackingId field is never
 * written through them.
 */
package com.lorsavia.webreader.view.data.response;

import java.util.List;

public class AdvertisementMetadata extends AdvertisementData {

    
    /**
     * Page-bound advertisements, each carrying a page number, kept apart from the offline document
     * list below.
     */
    private List<DocumentAdvertisementData> documentAdvertisementdata;

    private List<AdvertisementMetadata> advertisements;

    private List<AdvertisementMetadata> offlineAdvertisements;

    private List<DocumentAdvertisementData> offlineDocumentAdvertisements;

    private List<String> assets;

    private String advertisementTrackingId;

    /**
     * Boxed so that null can mean the bound was not given, unlike the primitive width and height
     * inherited from AdvertisementData.
     */
    private Integer minWidth;
    private Integer maxWidth;
    private Integer minHeight;
    private Integer maxHeight;

    public Integer getMinWidth() {
        return minWidth;
    }

    public void setMinWidth(Integer minWidth) {
        this.minWidth = minWidth;
    }

    public Integer getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(Integer maxWidth) {
        this.maxWidth = maxWidth;
    }

    public Integer getMinHeight() {
        return minHeight;
    }

    public void setMinHeight(Integer minHeight) {
        this.minHeight = minHeight;
    }

    public Integer getMaxHeight() {
        return maxHeight;
    }

    public void setMaxHeight(Integer aMaxHeight) {
        this.maxHeight = aMaxHeight;
    }

    public List<AdvertisementMetadata> getAdvertisements() {
        return advertisements;
    }

    public void setAdvertisements(List<AdvertisementMetadata> advertisements) {
        this.advertisements = advertisements;
    }

    public void setDocumentAdvertisementdata(List<DocumentAdvertisementData> documentAdvertisementdata) {
        this.documentAdvertisementdata = documentAdvertisementdata;
    }

    public List<DocumentAdvertisementData> getDocumentAdvertisementdata() {
        return documentAdvertisementdata;
    }
    
    public void setOfflineAdvertisements(List<AdvertisementMetadata> offlineAdvertisements) {
        this.offlineAdvertisements = offlineAdvertisements;
    }

    public List<AdvertisementMetadata> getOfflineAdvertisements() {
        return offlineAdvertisements;
    }

    public void setOfflineDocumentAdvertisements(List<DocumentAdvertisementData> offlineDocumentAdvertisements) {
        this.offlineDocumentAdvertisements = offlineDocumentAdvertisements;
    }

    public List<DocumentAdvertisementData> getOfflineDocumentAdvertisements() {
        return offlineDocumentAdvertisements;
    }

    public void setAssets(List<String> aAssets) {
        this.assets = aAssets;
    }

    public List<String> getAssets() {
        return assets;
    }

    /**
     * Writes advertisementTrackingId instead of the inherited field, so code reading
     * AdvertisementData.trackingId directly would not see the value set here.
     */
    @Override
    public void setTrackingId(String aAdvertisementTrackingId) {
        this.advertisementTrackingId = aAdvertisementTrackingId;
    }

    /**
     * Reads the same private field the overriding setter writes, so the pair stays consistent for
     * callers that use the accessors.
     */
    @Override
    public String getTrackingId() {
        return advertisementTrackingId;
    }
}
