/*
 * Requests article lists from either the article or the feed JSON service and parses both response
 * layouts into one ArticlesMetadata. The factories create the operation, which installs
 * ArticleServiceHandler, then fill the parameter map and build the URL. They build it against the
 * document's URL when a document is given. ArticleServiceHandler.parseResponse turns the raw JSON
 * into ArticleData objects, checking the response's opening characters to choose between a wrapped
 * list and a single object.
 */
package com.lorsavia.android.RainBirdCatalog.service.operations;

import android.content.Context;

import com.lorsavia.android.RainBirdCatalog.service.LorsaviaService;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaServiceListener;
import com.lorsavia.android.RainBirdCatalog.service.handlers.JsonServiceHandler;
import com.lorsavia.android.RainBirdCatalog.service.remote.JsonServiceOperation;
import com.lorsavia.android.RainBirdCatalog.util.AdSizes;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.view.data.response.ArticlesMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.LinkedList;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;
import org.codehaus.jackson.type.JavaType;

public class ArticleOperation extends JsonServiceOperation {

    @SuppressWarnings("unused")
    private static final String TAG = "ArticleOperation";

    private static final String ARTICLE_FILE = "WSArticle.json";
    
    private static final String FEED_FILE = "WSFeed.json";
    
    private static final Class DATA_CLASS = ArticlesMetadata.class;

    public ArticleOperation(Context context, LorsaviaService service, LorsaviaServiceListener delegate, DocumentMetadata document) {
        super(service, OPERATION_ARTICLE);
        // Every ArticleOperation uses the custom handler, so parseResponse below decides how its
        // responses are read.
        this.handler = new ArticleServiceHandler(delegate);
    }
    
    public static ArticleOperation createForDocument(Context context, LorsaviaService service,
            LorsaviaServiceListener delegate, DocumentMetadata document) {
        ArticleOperation operation = new ArticleOperation(context, service, delegate, document);
    	Map<String, String> params = operation.getParams();
    	params.put("includeContents", "false");
        if (document != null) {
            operation.url = buildUrl(context, ARTICLE_FILE, document.getUrl(), params);
        }
        else {
            // With no document the params map is not passed to buildUrl, so includeContents=false
            // is only sent when a document is given.
            operation.url = buildUrl(context, ARTICLE_FILE, null, null);
        }
        return operation;
    }

    public static ArticleOperation createForArticle(Context context, LorsaviaService service,
            LorsaviaServiceListener delegate, DocumentMetadata document, String articleId, boolean isFeed) {
    	// isFeed picks the service file: true targets WSFeed.json and false targets
    	// WSArticle.json, and both send the same articleId parameter.
    	String serviceFile = null;
    	if (isFeed) {
    		serviceFile = FEED_FILE;
    	}
    	else {
    		serviceFile = ARTICLE_FILE;
    	}
        ArticleOperation operation = new ArticleOperation(context, service, delegate, document);
    	Map<String, String> params = operation.getParams();
    	params.put("articleId", articleId);
        if (document != null) {
            operation.url = buildUrl(context, serviceFile, document.getUrl(), params);
        }
        else {
            // Unlike createForDocument, this branch still passes params, so articleId is sent
            // whether or not there is a document.
            operation.url = buildUrl(context, serviceFile, null, params);
        }
        // Article requests are marked encrypted and feed requests are not; for example,
        // isFeed=true gives an unencrypted WSFeed.json request.
        operation.setEncrypted(!isFeed);
        return operation;
    }
    
    /**
     * Replaces the default single-object parsing with the two-layout logic below.
     */
    static class ArticleServiceHandler extends JsonServiceHandler<ArticlesMetadata> {
        
        public ArticleServiceHandler(LorsaviaServiceListener delegate) {
            super(delegate, ArticlesMetadata.class);
        }

        @Override
        public WSBase parseResponse(String jsonString, ObjectMapper mapper) throws Exception {
            // the response comes in one of two styles
            LinkedList<ArticleData> articles = null;  
            // The check matches the exact first characters, so a response with leading whitespace
            // or with another key first falls into the old-style branch.
            if (jsonString.startsWith("{\"linked-list\"")) {
                // new style wraps a list of ArticleData's in a "linked-list" object
                JavaType articleType = TypeFactory.collectionType(LinkedList.class, ArticleData.class);
                Map<String, LinkedList<ArticleData>> data = 
                    mapper.readValue(jsonString, TypeFactory.mapType(
                            Map.class, TypeFactory.fastSimpleType(String.class), articleType));
                // A response without this key leaves articles null, and the null is passed on
                // unchanged in the result.
                articles = data.get("linked-list");
            }
            else {
                // old style has an "ArticleData" object
                JavaType type = TypeFactory.type(ArticleData.class);
                // Every top-level value is read as an ArticleData, so the old-style object is
                // expected to hold only such values.
                @SuppressWarnings("unchecked")
                Map<String,Object> data = 
                    mapper.readValue(jsonString, TypeFactory.mapType(
                            Map.class, TypeFactory.fastSimpleType(String.class), type));
                // The old style always yields a list, which is empty when no ArticleData key is
                // present.
                articles = new LinkedList<ArticleData>();
                ArticleData article = (ArticleData)data.get("ArticleData");
                if (article != null) {
                    if (article.getArticleBody() != null) {
                        // Only the old-style body goes through AdSizes.processBody; new-style
                        // articles are returned exactly as parsed.
                        article.setArticleBody(AdSizes.processBody(article.getArticleBody()));
                    }
                    articles.add(article);
                }
            }
            ArticlesMetadata response = new ArticlesMetadata();
            response.setArticles(articles);
            return response;
        }
    }
}
