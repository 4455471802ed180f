/*
 * Describes one document for a response: titles, article list, identifier, thumbnail and links,
 * access state and presentation flags. Each member is a plain get/set pair with no derivation or
 * validation. The authorization flag is boxed internally but exposed only through primitive
 * accessors, so callers using the API never see null for it.
 */
package com.lorsavia.webreader.view.data.response;

import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.view.data.DocumentDetails;

import java.util.List;

public class DocumentMetadata extends WSBase {

    private String shortTitle;

    private List<ArticleData> articles;

    private String description;

    /**
     * Primitive id, so a document that was never given one reads as 0.
     */
    private int documentId;

    private String thumbnailImage;

    private String url;
    
    /**
     * Starts as FALSE, and the setter autoboxes a primitive, so isAuthorized can unbox it without
     * a null check. Assigning null to the field directly would make isAuthorized throw
     * NullPointerException.
     */
    private Boolean authorized = Boolean.FALSE;
    
    /**
     * Null until setLoginType is called, meaning no login type applies.
     */
    private DocumentDetails.LOGIN_TYPE loginType = null;
    
    private String navigatorUrl;
    
    /**
     * The two commerce flags are independent; nothing here stops both being true or makes one
     * follow the other.
     */
    private boolean mobileCommerceEnabled;

    private boolean freeMobileCommerceEnabled;
    
    /**
     * Held as text; no date parsing or format check happens in this class.
     */
    private String digitalPublishDate;

    /**
     * Both presentation flags are primitives that default to false and are set separately from
     * each other and from the articles list.
     */
    private boolean nonReplica;

    private boolean usePagedArticles;

    public String getShortTitle() {
        return shortTitle;
    }

    public void setShortTitle(String shortTitle) {
        this.shortTitle = shortTitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<ArticleData> getArticles() {
        return articles;
    }

    public void setArticles(List<ArticleData> articles) {
        this.articles = articles;
    }

    public int getDocumentId() {
        return documentId;
    }

    public void setDocumentId(int id) {
        this.documentId = id;
    }

    public void setThumbnailImage(String thumbnailImage) {
        this.thumbnailImage = thumbnailImage;
    }

    public String getThumbnailImage() {
        return thumbnailImage;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public DocumentDetails.LOGIN_TYPE getLoginType() {
        return loginType;
    }

    public void setLoginType(DocumentDetails.LOGIN_TYPE loginType) {
        this.loginType = loginType;
    }

    public String getNavigatorUrl() {
        return navigatorUrl;
    }

    public void setNavigatorUrl(String navigatorUrl) {
        this.navigatorUrl = navigatorUrl;
    }

    public void setMobileCommerceEnabled(boolean mobileCommerceEnabled) {
        this.mobileCommerceEnabled = mobileCommerceEnabled;
    }

    public boolean isMobileCommerceEnabled() {
        return mobileCommerceEnabled;
    }

    public void setFreeMobileCommerceEnabled(boolean freeMobileCommerceEnabled) {
        this.freeMobileCommerceEnabled = freeMobileCommerceEnabled;
    }

    public boolean isFreeMobileCommerceEnabled() {
        return freeMobileCommerceEnabled;
    }

    public void setDigitalPublishDate(String digitalPublishDate) {
        this.digitalPublishDate = digitalPublishDate;
    }

    public String getDigitalPublishDate() {
        return digitalPublishDate;
    }

    public boolean isNonReplica() {
        return nonReplica;
    }

    public void setNonReplica(boolean nonReplica) {
        this.nonReplica = nonReplica;
    }

    public boolean isUsePagedArticles() {
        return usePagedArticles;
    }

    public void setUsePagedArticles(boolean usePagedArticles) {
        this.usePagedArticles = usePagedArticles;
    }
}
