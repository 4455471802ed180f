/*
 * Plain serializable holder of one article's fields; every setter stores its argument as given and
 * every getter returns it, with no checks, copies or defaults beyond Java's own.
 */
package com.lorsavia.cms.data;

import com.lorsavia.webreader.view.data.response.MediaData;

import java.io.Serializable;
import java.util.List;

/**
 * One article of a document or a feed: its ids, title, teaser, HTML body, image and share urls,
 * the page it starts on and the media its body links to.
 */
public class ArticleData implements Serializable {

    /**
     * These object fields stay null until set, so callers must allow for a missing id, title, body
     * or url.
     */
    private String articleId;

    private String cmsId;

    private String title;

    private String teaser;

    private String articleBody;

    private String imageUrl;

    private String shareUrl;

    /**
     * Being an int, this reads 0 for an article whose page was never set.
     */
    private int firstPageNumber;

    /**
     * Serializing an article also serializes this list, so it and its MediaData elements must be
     * serializable; the list is kept by reference, so later changes to it show through getMedia.
     */
    private List<MediaData> media;

    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public String getCmsId() {
        return cmsId;
    }

    public void setCmsId(String cmsId) {
        this.cmsId = cmsId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTeaser() {
        return teaser;
    }

    public void setTeaser(String teaser) {
        this.teaser = teaser;
    }

    public String getArticleBody() {
        return articleBody;
    }

    public void setArticleBody(String articleBody) {
        this.articleBody = articleBody;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public int getFirstPageNumber() {
        return firstPageNumber;
    }

    public void setFirstPageNumber(int firstPageNumber) {
        this.firstPageNumber = firstPageNumber;
    }

    public List<MediaData> getMedia() {
        return media;
    }

    public void setMedia(List<MediaData> media) {
        this.media = media;
    }
}
