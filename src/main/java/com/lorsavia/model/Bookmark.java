/*
 * Plain data holder for a saved bookmark's id, title and URL, with no checks beyond its getters
 * and setters.
 */
package com.lorsavia.model;

public class Bookmark {
    private int id;
    private String title;
    private String url;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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
}
