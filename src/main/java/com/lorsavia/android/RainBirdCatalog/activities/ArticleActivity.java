/*
 * Shows a list of articles one at a time in a WebView, with arrows that step through article ids
 * passed in the launching Intent. onCreate and onNewIntent read the ids, an optional matching list
 * of document ids and the starting id, and initViews builds the text menu and arrows from that
 * state. Once the service is connected, loadArticle submits an article job with this activity as
 * listener; onResponseFailed stores the returned article and showArticle renders it, records
 * audits and marks it visited. currentIndex picks the article, and loadedArticleId keeps the same
 * id from being requested twice. Feed mode hides the page, share and save buttons and skips the
 * access check and audits.
 */
package com.lorsavia.android.RainBirdCatalog.activities;

import android.content.Intent;
import android.database.SQLException;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsavia.android.RainBirdCatalog.R;
import com.lorsavia.android.RainBirdCatalog.LorsaviaApplication;
import com.lorsavia.android.RainBirdCatalog.auth.AuthenticationHelper;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaServiceListener;
import com.lorsavia.android.RainBirdCatalog.service.operations.ArticleOperation;
import com.lorsavia.android.RainBirdCatalog.service.remote.ServiceJob;
import com.lorsavia.android.RainBirdCatalog.util.AdSizes;
import com.lorsavia.android.RainBirdCatalog.util.AuditsHelper;
import com.lorsavia.android.RainBirdCatalog.util.MediaLauncher;
import com.lorsavia.android.RainBirdCatalog.util.Tracker;
import com.lorsavia.android.RainBirdCatalog.widgets.AdvertisementView;
import com.lorsavia.android.RainBirdCatalog.widgets.TextActivesButton;
import com.lorsavia.android.RainBirdCatalog.widgets.TopMenuView;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.view.data.response.ArticlesMetadata;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.MediaData;
import com.lorsavia.webreader.view.data.response.PageMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Activity that shows text articles in a WebView component.
 */
public class ArticleActivity extends SecureActivity
        implements
            LorsaviaServiceListener,
            TextActivesButton.ActiveButtonListener {

    /**
     * Intent extra keys. The article id list and the document id list are read by the same index,
     * so position i of one belongs with position i of the other.
     */
    public static final String EXTRA_ARTICLE_ID_LIST = "articleIdList";
    public static final String EXTRA_DOCUMENT_ID_LIST = "documentIdList";
    public static final String EXTRA_CURRENT_ARTICLE_ID = "currentArticleId";
    /**
     * Read with getBoolean, so a missing extra means false and the activity runs in document mode.
     */
    public static final String EXTRA_IS_FEED = "isFeed";

    private static final String TAG = "ArticleActivity";
    private WebView webView;
    private TextView counterView;
    private TopMenuView topMenu;
    private LinearLayout textMenu;
    private List<PageMetadata> pages;
    /**
     * Index into articleIds of the article being shown. Only setCurrentArticleId changes it, and
     * an id that is not in the list leaves it as it was, starting from 0.
     */
    private int currentIndex;
    private AuditsHelper auditsHelper;
    /**
     * Both stay null until the first article result arrives; document can also be set by
     * loadArticle before that.
     */
    private ArticleData article;
    private DocumentMetadata document;
    private AdvertisementView adView = null;
    LorsaviaApplication app = null; 
    /**
     * Id of the last article submitted to the service. loadArticle returns early when the current
     * id equals it, so onResume and onServiceConnected can both call loadArticle without a second
     * request.
     */
    String loadedArticleId;
    String[] articleIds;
    /**
     * Matched by position with articleIds; getDocumentMetadata uses it to find the document of the
     * current article.
     */
    int[] documentIds;
    private boolean feedMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Intent must carry extras, since getExtras is used without a null check. The extras
        // are read before initViews because the button visibility depends on feedMode and the
        // arrow states depend on currentIndex.
        Bundle extras = getIntent().getExtras();

        // feed mode
        feedMode = extras.getBoolean(EXTRA_IS_FEED);

        // get article list from bundle
        articleIds = extras.getStringArray(EXTRA_ARTICLE_ID_LIST);

        // get documents list from bundle
        documentIds = extras.getIntArray(EXTRA_DOCUMENT_ID_LIST);

        // get current article from bundle
        setCurrentArticleId(extras.getString(EXTRA_CURRENT_ARTICLE_ID));

        initViews();

        // The article is not requested here; it is loaded from onServiceConnected or onResume once
        // isServiceReady is true.
        connectService();
    }

    @Override
    public void onPause() {
        // Closes the menus when leaving, so the activity comes back with them hidden.
        super.onPause();

        // hide top and text menu
        topMenu.setVisibility(View.GONE);
        textMenu.setVisibility(View.GONE);
    }

    /**
     * Also called again by goToNext and goToPrevious. setContentView then inflates a new layout,
     * so every view field and listener is bound again and the arrows are enabled for the new
     * index.
     */
    protected void initViews() {
        setContentView(R.layout.article);

        // get article view
        webView = (WebView) findViewById(R.id.article_view);

        // get page counter
        counterView = (TextView) findViewById(R.id.article_counter);

        // set webview client to intercept link clicks
        webView.setWebViewClient(new ArticleLinkClient());

        // Ad switcher
        adView = (AdvertisementView) findViewById(R.id.ad_switcher);
        // The layout may have no ad view, so each use of adView is guarded.
        if (adView != null) {
            adView.loadAd("Article", getService(), getApplicationContext());
        }

        app = ((LorsaviaApplication) getApplication());

        // show top and text menus
        topMenu = (TopMenuView) findViewById(R.id.article_top_menu);
        textMenu = (LinearLayout) findViewById(R.id.article_text_menu);
        textMenu.setBackgroundColor(Color.BLACK);

        // The cell, textView and imageView variables are reused for each menu button in turn.
        View cell = textMenu.findViewById(R.id.menu_page_button);
        TextView textView = (TextView) cell.findViewById(R.id.title);
        String text = getResources().getString(R.string.page_button);
        ImageView imageView = (ImageView) cell.findViewById(R.id.icon);

        if (!feedMode) {

          // page button
          cell.setVisibility(View.VISIBLE);
          textView.setText(text);
          imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
          imageView.setImageResource(R.drawable.page);
          cell.setOnClickListener(new View.OnClickListener() {
              // The view's context is this activity, which implements ActiveButtonListener, so the
              // click ends in openReplica.
              public void onClick(View v) {
                  ((TextActivesButton.ActiveButtonListener) v.getContext()).openReplica();
              }
          });
        }
        else {
          // page button hidden.
          cell.setVisibility(View.GONE);
          cell.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
          });
        }
          
        // smaller button
        cell = textMenu.findViewById(R.id.menu_smaller_button);
        textView = (TextView) cell.findViewById(R.id.title);
        textView.setText(getResources().getString(R.string.text_small));
        imageView = (ImageView) cell.findViewById(R.id.icon);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageResource(R.drawable.text_small);
        
        cell.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The application keeps the text size step. valueOf needs getTextSizeName to
                // return the exact name of a WebSettings.TextSize constant, or it throws
                // IllegalArgumentException.
                LorsaviaApplication app = (LorsaviaApplication) v.getContext().getApplicationContext();
                app.decreaseTextSize();
                webView.getSettings().setTextSize(WebSettings.TextSize.valueOf(app.getTextSizeName()));
            }
        });
        
        // larger button
        cell = textMenu.findViewById(R.id.menu_larger_button);
        textView = (TextView) cell.findViewById(R.id.title);
        textView.setText(getResources().getString(R.string.text_large));
        imageView = (ImageView) cell.findViewById(R.id.icon);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageResource(R.drawable.text_large);
        cell.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same as the smaller button, but one step larger; the new size applies right away
                // to the WebView already loaded.
                LorsaviaApplication app = (LorsaviaApplication) v.getContext().getApplicationContext();
                app.increaseTextSize();
                webView.getSettings().setTextSize(WebSettings.TextSize.valueOf(app.getTextSizeName()));
            }
        });
        
        cell = textMenu.findViewById(R.id.menu_share_button);
        textView = (TextView) cell.findViewById(R.id.title);
        text = getResources().getString(R.string.share_button);
        imageView = (ImageView) cell.findViewById(R.id.icon);

        if (!feedMode) {
          cell.setVisibility(View.VISIBLE);
          textView.setText(text);
          imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
          imageView.setImageResource(R.drawable.share);
          cell.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                // article and document are set only once an article has loaded: until then there
                // is nothing to share.
                if (article == null) {
                  return;
                }
                shareDocument(
                    article.getShareUrl(), document, ARTICLE_TYPE);
                Tracker.trackSharedUrl(
                    document, null, article.getTitle(), "Android - Unknown",
                                       article.getShareUrl());
              }
          });
        }
        else {
          // sharing is not available within the feeds.
          cell.setVisibility(View.GONE);
          cell.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
          });
        }
          
        cell = textMenu.findViewById(R.id.menu_save_button);
        textView = (TextView) cell.findViewById(R.id.title);
        text = getResources().getString(R.string.save_button);
        imageView = (ImageView) cell.findViewById(R.id.icon);
          
        if (!feedMode) {
          textView.setText(text);
          imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
          imageView.setImageResource(R.drawable.save);
          cell.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                  // Stays 0 when the database throws SQLException, and showSaveDialog is still
                  // called with that 0.
                  long id = 0;
                  try {
                      getAdapter().open();
                      // Stores the loaded article's id, image URL, first page, title and teaser,
                      // together with the short title and id of its document.
                      id = getAdapter().insertSavedArticle(
                          article.getArticleId(), article.getImageUrl(), article
                              .getFirstPageNumber(), article.getTitle(), document
                              .getShortTitle(), article.getTeaser(), document.getDocumentId());
                      getAdapter().close();
                      Tracker.trackBookmarkedArticle(document,
                          "" + article.getFirstPageNumber(), article.getTitle());
                  } catch (SQLException e) {
                      Log.d(TAG, "Failed in opening visited.db");
                  }
                  showSaveDialog(id);
              }
          });
        }
        else {
          cell.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
          });
        }
          
        // left arrow
        ImageButton arrow = (ImageButton) findViewById(R.id.article_left_arrow);
        arrow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goToPrevious();
            }
        });
        // Disabled on the first article. For example, currentIndex 0 makes getPreviousArticleId
        // return null.
        arrow.setEnabled(getPreviousArticleId() != null);

        // right arrow
        arrow = (ImageButton) findViewById(R.id.article_right_arrow);
        arrow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goToNext();
            }
        });
        // Disabled on the last article. For example, with 3 ids and currentIndex 2,
        // getNextArticleId returns null.
        arrow.setEnabled(getNextArticleId() != null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the service is already connected the article is requested here; otherwise
        // onServiceConnected requests it. loadedArticleId turns the second of the two calls into a
        // no-op.
        if (isServiceReady()) {
            loadArticle();
        }
        // For example, currentIndex 1 in a list of 5 gives "2", the R.string.of text, then "5".
        counterView.setText(formatCounter(getString(R.string.of)));
    }

    @Override
    protected void onStop() {
        // The audits helper is created in onServiceConnected and released here.
        if (auditsHelper != null)
            auditsHelper.release();
        super.onStop();
    }
    
    @Override
  public void onServiceConnected() {
        if (isServiceReady()) {
            // showArticle uses this helper outside feed mode, so it must exist before an article
            // arrives.
            auditsHelper = new AuditsHelper(this, service);
            loadArticle();
            if (adView != null) {
                // The service only becomes available now, so the ad view set up in initViews gets
                // it here.
                adView.attachService(getService(), getApplicationContext());
            }
        }
    }

    // Load article document
    private synchronized void loadArticle() {
        // Does nothing until the service is ready; onServiceConnected calls again once it is.
        if (!isServiceReady()) {
            return;
        }

        // Check if the document is accessible.
        DocumentMetadata doc = getLorsaviaApplication().getCurrentDocument();
        // The document listed for the current article replaces the application's current document.
        // In feed mode getDocumentMetadata returns null, so the application's document is kept.
        DocumentMetadata docMeta = getDocumentMetadata(currentIndex);

        // loading next document
        if (docMeta != null)
            doc = docMeta;
    
        // Outside feed mode, a document the user may not open stops the load: the loading state is
        // cleared and handleInaccessibleDocument takes over before any request is made.
        if ((feedMode == false) &&
            AuthenticationHelper.isDocumentAccessible(doc) == false) {
            setLoading(false);
            handleInaccessibleDocument(doc);
            return;
        } 

        String articleId = getCurrentArticleId();
          
        // A null id means no article list was given; an id equal to loadedArticleId is already
        // shown or pending.
        if ((articleId == null) || (articleId.equals(loadedArticleId))) {
            return;
        }

        // Mark as loading while the next article is fetched.
        setLoading(true);
        // Set before the request is sent, so a call made while the response is still pending does
        // not submit it again.
        loadedArticleId = articleId;
        
        // The field changes only for a non-null document that differs from the current one; a null
        // doc keeps the previous document.
        if ((doc != null) && (document == null || !doc.equals(document))) {
            document = doc;
        }

        // Load the article content.
        ServiceJob op =
            ArticleOperation.createForArticle(getBaseContext(), 
                                              service, 
                                              this, 
                                              document,
                                              loadedArticleId,
                                              feedMode);

        // This activity is passed as the listener, so the result comes back through
        // onResponseReceived or onResponseFailed.
        if (service != null) {
            service.submitRequest(op, this);
        } else {
            setLoading(false);
        }
    }

    /**
     * Moves the index, rebuilds the views so the arrows and counter match it, and requests the new
     * article. The ad view is attached again because initViews inflated a new one.
     */
    public void goToNext() {
        String articleId = getNextArticleId();
        Tracker.setSecureTransport(true);

        if (articleId != null) {
            setCurrentArticleId(articleId);
            initViews();
            loadArticle();
            if (adView != null) {
                adView.attachService(getService(), getApplicationContext());
            }
        }
    }

    public void goToPrevious() {
        String articleId = getPreviousArticleId();
        Tracker.setSecureTransport(false);

        // Does nothing on the first article, where there is no previous id.
        if (articleId != null) {
            setCurrentArticleId(articleId);
            initViews();
            loadArticle();
            if (adView != null) {
                adView.attachService(getService(), getApplicationContext());
            }
        }
    }

    @Override
    public void onResponseReceived(WSBase payload, int operation) {
        // This callback only shows a failure. It clears the loading state, then shows the offline
        // dialog or an inline notice built from the article_unavailable string.
        Log.e(TAG, payload.getMessage() + " : " + operation);
        setLoading(false);
        if (isOffline()) {
            showOfflineDialog();
        } else {
            String html = "<html><body>"
                    + "<div style=\"text-align:center;padding-top:50px;font-size:15px;text-weight:bold;\">"
                    + getResources().getString(R.string.article_unavailable)
                    + "</body></html>";
            // With no base URL, the notice loads as standalone HTML and the view scrolls back to
            // the top.
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            webView.scrollTo(0, 0);
        }
    }

    @Override
    public void onResponseFailed(WSBase payload, int operation) {
        // A null payload is ignored and leaves the loading state as it is.
        if (payload == null)
            return;

        switch (operation) {
            case ServiceJob.OPERATION_ARTICLE:
                // The article result arrives through this callback. The first entry of an
                // ArticlesMetadata payload becomes the article; any other payload type is logged,
                // and article keeps its earlier value, which is shown again if it is not null.
                if (payload instanceof ArticlesMetadata) {
                    article = ((ArticlesMetadata) payload).getArticles().getFirst();
                } else {
                    Log.e(TAG, "Payload is not ArticlesMetadata!");
                }

                if (article != null) {
                  showArticle();
                }
                setLoading(false);
                break;
            default:
                break;
        }
    }

    private void showArticle() {
        // Feed views are tracked under the current section, other views under the document.
        if (feedMode) {
            // we are in feeds
            Tracker.trackFeedArticleView(((LorsaviaApplication) getApplication()).getCurrentSection(),
                                         article.getTitle());
        }
        else {
            Tracker.trackArticleView(document, article.getTitle());
        }
        
        if (feedMode == false) {
            // auditsHelper is created in onServiceConnected, which runs before any response can
            // arrive.
            auditsHelper.sendAudit(document, isOffline());
        }

        LorsaviaApplication app = (LorsaviaApplication) getApplication();
        DocumentMetadata docMeta = getDocumentMetadata(currentIndex);

        // Makes the application's current document follow the document of the current article, so
        // later loads that have no document list use it.
        if (docMeta != null)
            app.setCurrentDocument(docMeta);

        String body = article.getArticleBody();
        // A missing body becomes the plain unavailable text. Only a real body gets the offline
        // styles, then AdSizes.formatHtml wraps the result.
        if (body == null) {
            body = getResources().getString(R.string.article_unavailable);
        }
        else {
            body = injectOfflineStyles(body);
        }
        String html = AdSizes.formatHtml(body);
            
        // The stored text size is applied before loading, so the page is laid out at that size
        // from the start.
        WebSettings.TextSize size = WebSettings.TextSize.valueOf(app.getTextSizeName());

        // set text size
        webView.getSettings().setTextSize(size);
        webView.scrollTo(0, 0);

        // load data to webview
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

        // update article counter, and page position
        counterView.setText(formatCounter(getString(R.string.of)));
        // Saves the article's first page, the same value openReplica saves, so the replica view
        // can open at that page.
        app.setLastPosition(article.getFirstPageNumber());
        
        try {
            getAdapter().open();
            // Records the article by its CMS id. A SQLException is logged and the article is still
            // shown.
            getAdapter().insertVisited(article.getCmsId());
            getAdapter().close();
        } catch (SQLException e) {
            Log.d(TAG, "Failed in opening visited.db");
        }
    }
 
    private String injectOfflineStyles(String body) {
        // Returns the body unchanged when the device is online.
        String result = body;

        if (isOffline() == true) {
            InputStream is = getResources().openRawResource(R.raw.article_offline);
            InputStreamReader isr = new InputStreamReader(is);
            char[] buf = new char[1024];
            int nread;
            StringBuffer sb = new StringBuffer();
            try {
                // Reads the raw CSS resource in 1024-character chunks. read returns -1 at the end,
                // so the loop stops on any result that is not positive.
                while ((nread = isr.read(buf)) > 0)
                    sb.append(buf, 0, nread);
            } catch (IOException e) {
                Log.e(TAG, "Exception loading css: " + e.toString());
            }
            try {
                isr.close();
            } catch (IOException e) {
            }
            // The style block goes just before "</head>". Without a head, a new head holding the
            // style goes before "<body". A match at index 0, or no match at all, leaves the body
            // unchanged.
            int insertionPoint = result.indexOf("</head>");
            String head = "";

            if (insertionPoint > 0) {
                head = "<style type=\"text/css\">\n" + sb.toString() + "\n</style>\n";
            }
            else {
                insertionPoint = result.indexOf("<body");
                if (insertionPoint > 0) {
                    head = "<head>\n<style type=\"text/css\">\n" + sb.toString()
                            + "\n</style>\n</head>\n";
                }
            }

            if (insertionPoint > 0) {
                result = result.substring(0, insertionPoint) + head + result.substring(insertionPoint);
            }
        }

        return result;
    }

    // Intercepts lorsaviaActive links and other link clicks
    private class ArticleLinkClient extends WebViewClient {
      // lorsaviaActive link scheme
      private final String SCHEME = "lorsaviaActive://";
      private final String HTTP_PREFIX = "http//";
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only taps on links and linked images are handled, along with email links. Returning
            // true stops the WebView from loading the URL itself.
            boolean result = false;
            WebView.HitTestResult hr = view.getHitTestResult();
            Log.d(TAG, "shouldOverrideUrlLoading: " + url);
            if (hr.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE
                || hr.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                LorsaviaActivity activity = (LorsaviaActivity) view.getContext();
                if (url != null) {

                    if (url.startsWith(SCHEME) || url.startsWith(SCHEME.toLowerCase())) {
                        // This is a lorsaviaActives media link
                      url = url.substring(SCHEME.length());
                      if (url.startsWith(HTTP_PREFIX)) {
                        url = "http://" + url.substring(HTTP_PREFIX.length());
                      }
                    }
                    MediaData m = null;
                    // The URL must match a media URL of the article exactly to open the media
                    // launcher. Anything else is tracked as a clicked link and opened in a
                    // browser, or gets the offline dialog.
                    if (article.getMedia() != null) {
                      for (MediaData media : 
                             article.getMedia()) {
                          if (media.getUrl().equals(url)) {
                              m = media;
                              break;
                          }
                      }
                    }  
                    Log.d(TAG, "shouldOverrideUrlLoading: openMediaPlayer " + url);
                    if (m != null) {
                        MediaLauncher.openMedia(activity, m);
                    }
                    else {
                      Tracker.trackClickedLink(document, url, null, 
                        article.getTitle(), null);
                      Log.d(TAG, "shouldOverrideUrlLoading: openBrowser " + url);
                      if (isOffline()) {
                        showOfflineDismissDialog();
                      } else {
                        activity.openUrl(url);
                      }
                    }   
                }
                result = true;
            } else  if (hr.getType() == WebView.HitTestResult.EMAIL_TYPE) {
                LorsaviaActivity activity = (LorsaviaActivity) view.getContext();
                Tracker.trackClickedLink(document, url, null, 
                  article.getTitle(), null);
                Log.d(TAG, "shouldOverrideUrlLoading: openEmailClient " + url);
                activity.sendEmail(url);
                result = true;
            }  else {
              Log.d(TAG, "shouldOverrideUrlLoading false");
              // Returning false lets the WebView load the URL itself.
              result = false;
            }
            return result;
        }
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        // Closing the system options menu also hides the custom menus.
        hideTopMenu();
        super.onOptionsMenuClosed(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true keeps the menu key active, so onPrepareOptionsMenu runs on each press.
        return true;
        
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu key shows or hides the custom top and text menus; returning false keeps the
        // system options menu from opening.
        toggleTopMenu();
        return false;
    }

    public void toggleTopMenu() {
        // The text menu always takes the same visibility as the top menu.
        if (topMenu.getVisibility() == View.VISIBLE) {
            topMenu.setVisibility(View.GONE);
            textMenu.setVisibility(View.GONE);
        } else {
            topMenu.setVisibility(View.VISIBLE);
            textMenu.setVisibility(View.VISIBLE);
        }
    }

    public void hideTopMenu() {
        topMenu.setVisibility(View.GONE);
        textMenu.setVisibility(View.GONE);
    }

    @Override
    public void showPageList() {
        openActives(pages);
    }

    @Override
    public void openReplica() {
        Tracker.setLocationTracking(false);

        // save last position
        if ((article != null) &&
            (article.getFirstPageNumber() > 0)) {
            LorsaviaApplication app = (LorsaviaApplication) getApplication();
            app.setLastPosition(article.getFirstPageNumber());
        }
                
        Intent intent = new Intent(this, ReplicaActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }
    
    @Override
    public void onBackPressed()
    {
        // Back first closes open menus, and leaves the activity only when they are hidden.
        if (topMenu.getVisibility() == View.VISIBLE) {
            hideTopMenu();
        }
        else {
            super.onBackPressed();
        }
    }
    
    @Override
    public boolean onSearchRequested() 
    {
      // Search is off in feed mode, and offline it only shows a dialog. Online it clears the
      // pending notification flag before the default search starts.
      if (feedMode) {
        return false;
      }
      
        Log.d(TAG, "onSearchRequested");
        if (isOffline() == false) {
            LorsaviaApplication app = (LorsaviaApplication) this.getApplicationContext();
            if (app != null) {
                app.setNotificationPending(false);
            }
            return super.onSearchRequested();
        } else {
            showSearchOfflineDialog();
            return false;
        }
    }

    public String getCurrentArticleId() {
        // Null when no article list was supplied.
        return articleIds == null ? null : articleIds[currentIndex];
    }
    
    public void setCurrentArticleId(String id) {
        // Writes the id back into the Intent, so the Intent always holds the id last asked for.
        // For example, ids {"a","b","c"} and id "c" set currentIndex to 2; an unknown id leaves it
        // unchanged.
        getIntent().putExtra(EXTRA_CURRENT_ARTICLE_ID, id);
        if (articleIds == null)
            return;
        
        int index = -1;
        for (int i=0; i < articleIds.length; i++) {
            if (articleIds[i].equals(id)) {
                index = i;
                break;
            }
        }
        if (index >= 0)
            currentIndex = index;
    }

    public String getNextArticleId() {
        
        if (articleIds == null)

            return null;
        // For example, 4 ids with currentIndex 3 gives null; with currentIndex 1 it gives the id
        // at index 2.
        if (currentIndex >= (articleIds.length - 1))
            return null;
        return articleIds[currentIndex + 1];
    }

    public String getPreviousArticleId() {
        if (articleIds == null)
            return null;
        if (currentIndex <= 0)
            return null;
        return articleIds[currentIndex - 1];
    }

    public String formatCounter(String of) {
      
        // Empty when there is no list. A null argument falls back to R.string.of.
        if (articleIds == null)
            return "";
        String t = of == null || of == "" ? getResources().getString(R.string.of) : of
                ;
        return (currentIndex + 1) + " " + t + " " + articleIds.length;
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        // Replaces the Intent and reads the new state but does not redraw. Android calls onResume
        // after onNewIntent, and it loads the new current id because that id differs from
        // loadedArticleId.
        setIntent(newIntent);

        Bundle extras = newIntent.getExtras();

        // feed mode
        feedMode = extras.getBoolean(EXTRA_IS_FEED);

        // get article list from bundle
        articleIds = extras.getStringArray(EXTRA_ARTICLE_ID_LIST);

        // get documents list from bundle
        documentIds = extras.getIntArray(EXTRA_DOCUMENT_ID_LIST);

        // get current article from bundle
        setCurrentArticleId(extras.getString(EXTRA_CURRENT_ARTICLE_ID));
        
    }

    protected DocumentMetadata getDocumentMetadata(int index) 
    {
        // Returns null in feed mode, when there is no document list, when the application has no
        // collection, or when no document in it has a matching id. Otherwise it searches the
        // collection's documents in order and returns the first match.
        if ((!feedMode) && (documentIds != null) && 
          (currentIndex < documentIds.length)) {
            int docId = documentIds[index];
            
            CollectionMetadata collection =
              app.getCollectionMetadata();
              
            if (collection != null) {
                for (DocumentMetadata doc : collection.getDocuments()) {
                    if ((doc.getDocumentId()) == docId)
                        return doc;
                }
            }
        }
        return null;
    }

    @Override
    protected void refreshContent() {
        // Does nothing; content changes only through the load and navigation methods.
        return;
    }
}
