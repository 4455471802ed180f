/*
 * Serializable pair of a feed title and its article list, both stored by reference as given.
 */
package com.lorsavia.cms.data;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * One feed: its title and its articles.
 */
public class FeedData implements Serializable {

    private String title;

    /**
     * Declared as LinkedList, so callers must pass that type; null until set.
     */
    private LinkedList<ArticleData> articles;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public LinkedList<ArticleData> getArticles() {
        return articles;
    }

    public void setArticles(LinkedList<ArticleData> articles) {
        this.articles = articles;
    }
}
