/*
 * Describes one collection for a response. It covers the collection's identifier and titles,
 * account and support links, its documents and details of the latest one, subscription settings
 * and display options. Every member is a plain field with a get/set pair, and nothing is derived.
 * No setter validates its input, so null, empty or mismatched values pass through unchanged. Only
 * the validation frequency starts with a value other than the Java default, namely 3600. The
 * authentication type is explicitly null, and the booleans start false.
 */
package com.lorsavia.webreader.view.data.response;

import com.lorsavia.webreader.view.data.DocumentDetails;

import java.io.Serializable;
import java.util.List;

public class CollectionMetadata extends WSBase implements Serializable {

    /**
     * Holds an identifier string even though the name reads as the collection itself;
     * setCollection receives it as collectionId.
     */
    private String collection;

    private String title;

    private String shortTitle;

    private String subscribeUrl;

    private String description;

    private String subscriberId;

    private String digitalSupportUrl;

    /**
     * Stored by reference, and the getter returns that same list, so changes a caller makes to it
     * change this object.
     */
    private List<DocumentMetadata> documents;
    
    /**
     * A single DocumentDetails kept alongside the documents list; nothing here ties it to any
     * entry in that list.
     */
    private DocumentDetails latestDocumentDetails;
    
    /**
     * Boxed, so setSubscriptionValidationFrequency(null) replaces the 3600 default with null.
     * getSubscriptionValidationFrequency then returns null, and a caller unboxing it to a long
     * would throw NullPointerException.
     */
    private Long subscriptionValidationFrequency = 3600L;
    
    private String mobileCommerceUrl;

    private String manageAccountUrl;

    private String publisherInfo;

    private String contactUs;

    /**
     * Primitive, so it stays false until setCurrentInAppSubscriber(true) is called; there is no
     * separate unknown state.
     */
    private boolean currentInAppSubscriber;

    /**
     * Null until set, meaning no login type was chosen; values come from
     * DocumentDetails.LOGIN_TYPE.
     */
    private DocumentDetails.LOGIN_TYPE authenticationType = null;

    /**
     * The array is stored and returned by reference with no copy, so edits made by any holder of
     * it show through here.
     */
    private String[] suppressedLinks;

    private String fannedCoversImage;

    private String feedsNavigationUrl;

    /**
     * Kept as a string, not a number, so no parsing or range check happens in this class.
     */
    private String bpaAccessTimeout;

    /**
     * Primitive flag, false unless setUseGrid(true) is called.
     */
    private boolean useGrid;

    public String getCollection() {
        return collection;
    }

    public void setCollection(String collectionId) {
        collection = collectionId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getShortTitle() {
        return shortTitle;
    }

    public void setShortTitle(String shortTitle) {
        this.shortTitle = shortTitle;
    }

    public String getSubscribeUrl() {
        return subscribeUrl;
    }

    public void setSubscribeUrl(String subscribeUrl) {
        this.subscribeUrl = subscribeUrl;
    }

    public List<DocumentMetadata> getDocuments() {
        return documents;
    }

    public void setDocuments(List<DocumentMetadata> docs) {
        this.documents = docs;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDigitalSupportUrl() {
        return digitalSupportUrl;
    }

    public void setDigitalSupportUrl(String digitalSupportUrl) {
        this.digitalSupportUrl = digitalSupportUrl;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public String getMobileCommerceUrl() {
        return mobileCommerceUrl;
    }

    public void setMobileCommerceUrl(String mobileCommerceUrl) {
        this.mobileCommerceUrl = mobileCommerceUrl;
    }

    public void setManageAccountUrl(String manageAccountUrl) {
        this.manageAccountUrl = manageAccountUrl;
    }
    
    public String getManageAccountUrl() {
        return manageAccountUrl;
    }

    public String getPublisherInfo() {
        return publisherInfo;
    }

    public void setPublisherInfo(String publisherInfo) {
        this.publisherInfo = publisherInfo;
    }

    public String getContactUs() {
        return contactUs;
    }

    public void setContactUs(String contactUs) {
        this.contactUs = contactUs;
    }

    public void setCurrentInAppSubscriber(boolean currentInAppSubscriber) {
        this.currentInAppSubscriber = currentInAppSubscriber;
    }

    public boolean isCurrentInAppSubscriber() {
        return currentInAppSubscriber;
    }

    public void setAuthenticationType(DocumentDetails.LOGIN_TYPE authenticationType) {
        this.authenticationType = authenticationType;
    }   

    public DocumentDetails.LOGIN_TYPE getAuthenticationType() {
        return authenticationType;
    }

    public String[] getSuppressedLinks() {
        return suppressedLinks;
    }

    public void setSuppressedLinks(String[] suppressedLinks) {
        this.suppressedLinks = suppressedLinks;
    }

    public void setFannedCoversImage(String aCoversImageUrl) {
        fannedCoversImage = aCoversImageUrl;
    }

    public String getFannedCoversImage() {
        return fannedCoversImage;
    }

    public String getFeedsNavigationUrl() {
        return feedsNavigationUrl;
    }

    public void setFeedsNavigationUrl(String feedsNavigationUrl) {
        this.feedsNavigationUrl = feedsNavigationUrl;
    }

    public void setBpaAccessTimeout(String bpaAccessTimeout) {
        this.bpaAccessTimeout = bpaAccessTimeout;
    }

    public String getBpaAccessTimeout() {
        return bpaAccessTimeout;
    }

    public Long getSubscriptionValidationFrequency() {
        return subscriptionValidationFrequency;
    }

    public void setSubscriptionValidationFrequency (Long aSubscriptionValidationFrequency) {
        this.subscriptionValidationFrequency = aSubscriptionValidationFrequency;
    }

    public boolean isUseGrid() {
        return useGrid;
    }

    public void setUseGrid(boolean useGrid) {
        this.useGrid = useGrid;
    }

    public DocumentDetails getLatestDocumentDetails() {
        return latestDocumentDetails;
    }

    public void setLatestDocumentDetails(DocumentDetails latestDocumentDetails) {
        this.latestDocumentDetails = latestDocumentDetails;
    }
    
    
}
