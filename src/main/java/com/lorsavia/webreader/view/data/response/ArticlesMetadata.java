/*
 * Carries an ordered list of articles together with their publication. The list is declared as
 * LinkedList, so callers must supply that concrete type.
 */
package com.lorsavia.webreader.view.data.response;

import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.entity.Publication;

import java.util.LinkedList;

public class ArticlesMetadata extends WSBase {
    /**
     * Package-private, so classes in this package can read or replace it without going through the
     * accessors.
     */
    LinkedList<ArticleData> articles;
    
    private Publication collection;

    public void setCollection(Publication collectionMetaData) {
        this.collection = collectionMetaData;
    }

    public Publication getCollection() {
        return collection;
    }

    public LinkedList<ArticleData> getArticles() {
        return articles;
    }

    public void setArticles(LinkedList<ArticleData> articles) {
        this.articles = articles;
    }
}
