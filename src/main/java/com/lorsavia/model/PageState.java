/*
 * Mutable value object that describes a viewed page: its number, the document's page count, zoom
 * level, rotation, last-viewed time, title, a status and its URL. The fields are independent of
 * each other and unchecked, and the setters accept any value, including null.
 */
package com.lorsavia.model;

import java.util.Date;

public class PageState {
    private int pageNumber;
    /**
     * Starts at 0, so a fresh state reports no pages until a count is set.
     */
    private int pageCount = 0;
    private int zoomLevel;
    private int rotation;
    private Date lastViewed;
    private String title;
    /**
     * Typed as the raw Enum, so any enum constant can be stored and callers must cast it back.
     */
    private Enum status;
    private String url;

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public Date getLastViewed() {
        return lastViewed;
    }

    public void setLastViewed(Date lastViewed) {
        this.lastViewed = lastViewed;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Enum getStatus() {
        return status;
    }

    public void setStatus(Enum status) {
        this.status = status;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
