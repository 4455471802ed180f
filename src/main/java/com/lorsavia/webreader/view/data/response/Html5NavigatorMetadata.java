/*
 * Gathers what a navigator view needs for one document. This includes advertisements, pages,
 * articles, thumbnail size, version strings, section titles and indexes, styling overrides,
 * article layouts and a paged-article address. Each setter stores the given reference or value
 * as-is, and the matching getter returns it unchanged. Offline support starts true; preview,
 * section, customLessOnly and resetLess start false.
 */
package com.lorsavia.webreader.view.data.response;

import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.util.Point;

import java.util.List;

public class Html5NavigatorMetadata extends WSBase {
    
    /**
     * Fixed Java serialization identifier; changing it makes instances serialized under the old
     * value fail to deserialize.
     */
    private static final long serialVersionUID = -6770682803467274728L;

    /**
     * Package-private, unlike the other fields, so same-package code can assign it without setAds.
     */
    List<AdvertisementMetadata> ads;
    
    private List<PageMetadata> pages;

    private List<ArticleData> articles;
    
    private Point thumbSize;
    
    /**
     * version and serverVersion are separate strings; this class never compares them.
     */
    private String version;
    
    private String serverVersion;
    
    /**
     * Explicitly true, so a response built without calling setSupportOffline reports offline
     * support.
     */
    private boolean supportOffline = true;
    
    private boolean preview = false;

    private String title;

    private boolean section = false;

    /**
     * customLessOnly and resetLess are set independently of this string, so either flag can be
     * true while the string is null.
     */
    private String customLessString;

    private boolean customLessOnly = false;

    private boolean resetLess = false;

    private String documentUrl;

    private String collectionName;

    /**
     * sectionTitles and sectionIndexes are two separate lists; nothing here checks that their
     * sizes match or that an index falls within pages.
     */
    private List<String> sectionTitles;

    private List<Integer> sectionIndexes;

    /**
     * A single string rather than a structure; its format is left to whoever sets and reads it.
     */
    private String articleLayouts;

    private String pagedArticleUrl;

    public List<AdvertisementMetadata> getAds() {
        return ads;
    }

    public void setAds(List<AdvertisementMetadata> ads) {
        this.ads = ads;
    }

    public String getDocumentUrl() {
        return documentUrl;
    }

    public void setDocumentUrl(String documentUrl) {
        this.documentUrl = documentUrl;
    }

    public List<PageMetadata> getPages() {
        return pages;
    }

    public void setPages(List<PageMetadata> pages) {
        this.pages = pages;
    }

    public List<ArticleData> getArticles() {
        return articles;
    }

    public void setArticles(List<ArticleData> articles) {
        this.articles = articles;
    }

    public Point getThumbSize() {
        return thumbSize;
    }

    public void setThumbSize(Point thumbSize) {
        this.thumbSize = thumbSize;
    }

    public String getVersion() {
        return version;
    }
    
    public void setVersion(String value) {
        this.version = value;
    }

    public String getServerVersion() {
        return serverVersion;
    }
    
    public void setServerVersion(String value) {
        this.serverVersion = value;
    }

    public boolean isSupportOffline() {
        return supportOffline;
    }
    
    public void setSupportOffline(boolean support) {
        this.supportOffline = support;
    }
    
    public boolean isPreview() {
        return preview;
    }
    
    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String aTitle) {
        this.title = aTitle;
    }

    public boolean isSection() {
        return section;
    }

    public void setSection(boolean section) {
        this.section = section;
    }

    public String getCustomLessString() {
        return customLessString;
    }

    public void setCustomLessString(String customLessString) {
        this.customLessString = customLessString;
    }

    public boolean isCustomLessOnly() {
        return customLessOnly;
    }

    public void setCustomLessOnly(boolean customLessOnly) {
        this.customLessOnly = customLessOnly;
    }

    public boolean isResetLess() {
        return resetLess;
    }

    public void setResetLess(boolean resetLess) {
        this.resetLess = resetLess;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    public List<String> getSectionTitles() {
        return sectionTitles;
    }

    public void setSectionTitles(List<String> sectionTitles) {
        this.sectionTitles = sectionTitles;
    }

    public List<Integer> getSectionIndexes() {
        return sectionIndexes;
    }

    public void setSectionIndexes(List<Integer> sectionIndexes) {
        this.sectionIndexes = sectionIndexes;
    }

    public String getArticleLayouts() {
        return articleLayouts;
    }

    public void setArticleLayouts(String pArticleLayouts) {
        this.articleLayouts = pArticleLayouts;
    }

    public String getPagedArticleUrl() {
        return pagedArticleUrl;
    }

    public void setPagedArticleUrl(String pPagedArticleUrl) {
        this.pagedArticleUrl = pPagedArticleUrl;
    }

}
