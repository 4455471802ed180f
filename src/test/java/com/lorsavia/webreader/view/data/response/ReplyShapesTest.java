package com.lorsavia.webreader.view.data.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.os.Message;

import com.lorsavia.android.RainBirdCatalog.service.LorsaviaServiceListener;
import com.lorsavia.android.RainBirdCatalog.service.handlers.JsonServiceHandler;
import com.lorsavia.android.RainBirdCatalog.service.handlers.MessageHandler;
import com.lorsavia.webreader.entity.Asset;
import com.lorsavia.webreader.entity.PageLink;
import com.lorsavia.webreader.entity.Section2;
import com.lorsavia.webreader.entity.Target;
import com.lorsavia.webreader.view.data.DocumentDetails;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Each reply shape of the catalogue service, through the app's own handlers, into the listener's class. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ReplyShapesTest {

    private WSBase success, error;
    private final LorsaviaServiceListener listener = new LorsaviaServiceListener() {
        public void onResponseReceived(WSBase r, int id) { error = r; }
        public void onResponseFailed(WSBase r, int id) { success = r; }
        public void onServiceDisconnected() { }
        public void onServiceConnected() { }
    };

    private WSBase parse(JsonServiceHandler<?> handler, String json) {
        success = error = null;
        Bundle data = new Bundle();
        data.putInt(MessageHandler.statusKey, MessageHandler.statusSuccess);
        data.putString(MessageHandler.payloadKey, json.replace('\'', '"'));
        Message msg = Message.obtain();
        msg.setData(data);
        handler.handleMessage(msg);
        return success;
    }

    private <T extends WSBase> T parse(Class<T> type, String json) {
        return type.cast(parse(new JsonServiceHandler<T>(listener, type), json));
    }

    private JsonServiceHandler<?> nested(String name) throws Exception {
        Constructor<?> c = Class.forName("com.lorsavia.android.RainBirdCatalog.service.operations." + name)
                .getDeclaredConstructor(LorsaviaServiceListener.class);
        c.setAccessible(true);
        return (JsonServiceHandler<?>) c.newInstance(listener);
    }

    @Test
    public void libraryIssueAndPageReplies() {
        CollectionMetadata c = parse(CollectionMetadata.class, "{'CollectionMetadata':{'authenticationType':'ECOMMERCE_INAPP_LOGIN','documents':[{'loginType':'NO_LOGIN',"
                + "'articles':[{'articleId':'a1'}]}],'latestDocumentDetails':{'coverSize':{'x':60,'y':80}}}}");
        DocumentMetadata doc = c.getDocuments().get(0);
        assertEquals("ECOMMERCE_INAPP_LOGIN NO_LOGIN a1 80", c.getAuthenticationType() + " " + doc.getLoginType() + " "
                + doc.getArticles().get(0).getArticleId() + " " + c.getLatestDocumentDetails().getCoverSize().getY());

        // an empty object "{}" reads as null
        DocumentDetails d = parse(DocumentDetails.class, "{'DocumentDetails':{'url':'/c/d1','title':'Spring',"
                + "'numPages':3,'initialPage':2,'loginType':'REFERRER_LOGIN','coverSize':{},'accessDeniedMsg':{'message':'Subscribe'},"
                + "'referrers':[{'successUrl':'http://r/ok','expirationDays':30}]}}");
        assertEquals("Spring 3 2 /c/d1", d.getTitle() + " " + d.getNumPages() + " " + d.getInitialPage() + " " + d.getUrl());
        assertEquals("null Subscribe http://r/ok 30", d.getCoverSize() + " " + d.getAccessDeniedMsg().getMessage() + " "
                + d.getReferrers().get(0).getSuccessUrl() + " " + d.getReferrers().get(0).getExpirationDays());

        PageMetadata p = parse(PagesMetadata.class, "{'PagesMetadata':{'pages':[{'pageNumber':1,"
                + "'links':[{'x2':3,'destPageNumber':2}],'popups':[{"
                + "'popupType':'video','x':10.5,'y':20,'w':30,'h':40,'closeButtonPosition':'topright'}]}]}}").getPages().get(0);
        MediaData m = p.getPopups().get(0);
        assertEquals("2 video 10.5 30 40 topright", p.getLinks().get(0).getDestPageNumber() + " " + m.getPopupType() + " " + m.getX()
                + " " + m.getW() + " " + m.getH() + " " + m.getCloseButtonPosition());

        AdvertisementMetadata ads = parse(AdvertisementMetadata.class, "{'AdvertisementMetadata':{'advertisements':"
                + "[{'size':'iphone'}],'documentAdvertisementdata':[{'pageNumber':2,'size':'ipad'}]}}");
        assertEquals("iphone ipad", ads.getAdvertisements().get(0).getSize() + " " + ads.getDocumentAdvertisementdata().get(0).getSize());

        MessageData msg = parse(MessageMetadata.class, "{'MessageMetadata':{'messages':[{'messageId':7,'numberViews':2,"
                + "'message':'Hi','buttons':[{'text':'Open','link':'http://x'}]}]}}").getMessages().get(0);
        assertEquals("7 2 Hi Open http://x", msg.getMessageId() + " " + msg.getNumberViews() + " " + msg.getMessage() + " "
                + msg.getButtons().get(0).getText() + " " + msg.getButtons().get(0).getLink());

        assertEquals("success", parse(WSBase.class, "{'WSBase':{'status':'success'}}").getStatus());
        assertEquals("success", parse(SearchMetadata.class, "{'SearchMetadata':{'status':'success'}}").getStatus());
    }

    @Test
    public void articleAndFeedReplies() throws Exception {
        JsonServiceHandler<?> articles = nested("ArticleOperation$ArticleServiceHandler");
        ArticlesMetadata list = (ArticlesMetadata) parse(articles,
                "{'linked-list':[{'articleId':'a1','firstPageNumber':2},{'articleId':'a2'}]}");
        assertEquals("2 2", list.getArticles().size() + " " + list.getArticles().get(0).getFirstPageNumber());

        ArticlesMetadata one = (ArticlesMetadata) parse(articles,
                "{'ArticleData':{'cmsId':'c1','articleBody':'<p>x</p>','media':[{'url':'http://h/v.mp4'}]}}");
        assertEquals("c1 http://h/v.mp4", one.getArticles().getFirst().getCmsId() + " " + one.getArticles().getFirst().getMedia().get(0).getUrl());

        FeedMetadata feeds = (FeedMetadata) parse(nested("FeedOperation$FeedServiceHandler"),
                "{'linked-list':[{'title':'News','articles':[{'articleId':'f1'}]}]}");
        assertEquals("News f1", feeds.getFeeds().get(0).getTitle() + " " + feeds.getFeeds().get(0).getArticles().get(0).getArticleId());
    }

    @Test
    public void storeAndSubscriberReplies() {
        InAppProductsMetadata products = parse(InAppProductsMetadata.class, "{'InAppProductsMetadata':{'androidNonce':42,"
                + "'documentData':[{'documentUrl':'/c/d3','products':[{'productId':'p3','productType':'single_issue','documentId':103}]}]}}");
        InAppProductData product = products.getDocumentData().get(0).getProducts().get(0);
        assertEquals("42 p3 single_issue 103", products.getAndroidNonce() + " " + product.getProductId() + " "
                + product.getProductType() + " " + product.getDocumentId());

        SubscriberMetadata s = parse(SubscriberMetadata.class,
                "{'SubscriberMetadata':{'subscriberId':'S1','foundExistingSubscriber':true}}");
        assertEquals("true S1", s.foundExistingSubscriber() + " " + s.getSubscriberId());

        PurchaseMetadata pm = parse(PurchaseMetadata.class, "{'PurchaseMetadata':{'status':'failure','message':'deviceLimitReached',"
                + "'verifiedPurchases':[{'productId':'p3'}]}}");
        assertEquals("failure deviceLimitReached 1", pm.getStatus() + " " + pm.getMessage() + " " + pm.getVerifiedPurchases().size());
    }

    @Test
    public void unknownLoginTypeGoesToTheErrorPath() {
        // an issue must not reach the app without its access rule
        assertNull(parse(new JsonServiceHandler<DocumentDetails>(listener, DocumentDetails.class),
                "{'DocumentDetails':{'loginType':'PAYWALL_LOGIN'}}"));
        assertEquals(MessageHandler.errorKey, error.getStatus());
    }

    @Test
    public void linkFromPageLinkResolvesTheAssetsPage() {
        Asset a = new Asset(), b = new Asset();
        b.setId(2);
        Section2 inA = new Section2(null, 7, "a"), inB = new Section2(null, 9, "b");
        inA.setCategory(a);
        inB.setCategory(b);
        PageLink link = new PageLink();
        link.setX(10);
        link.setX2(50);
        link.setDestination(new Target());
        link.getDestination().setSections(Arrays.asList(inA, inB));
        LinkData data = new LinkData(link, 200, 100, 5, b);
        assertEquals("9 25 105", data.getDestPageNumber() + " " + data.getX() + " " + data.getX2());
    }
}
