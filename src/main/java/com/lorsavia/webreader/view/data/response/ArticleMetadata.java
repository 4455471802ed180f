/*
 * Pairs one article with the publication it belongs to, as two independently settable references
 * with no check that they match.
 */
package com.lorsavia.webreader.view.data.response;

import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.entity.Publication;

public class ArticleMetadata extends WSBase {
    
    private ArticleData article;

    private Publication collection;
    
    public ArticleData getArticle() {
        return article;
    }

    public void setArticle(ArticleData article) {
        this.article = article;
    }

    /**
     * Stores the publication reference as passed; null is accepted.
     */
    public void setCollection(Publication collectionMetaData) {
        this.collection = collectionMetaData;
    }

    public Publication getCollection() {
        return collection;
    }
}
