/*
 * Shows a catalog document as a swipeable gallery of page images. The pages are overlaid with
 * tappable link areas, media icons, an articles button and a seek-bar menu, and while online the
 * document's pages are downloaded in the background. Startup resolves the current document to its
 * details, then loadPages asks the service for the page list and the article list.
 * onResponseFailed consumes the replies for these, for document details and for page links by
 * request code; the page list leads to showPages, which builds the adapter and gallery. Each
 * gallery selection runs goToPage, which refreshes media icons and the articles button and sends
 * one link request per shown page; handlePagesResult adds link views as replies arrive.
 * currentPosition, currentPage, pendingLinkPages and scrollingToPage are shared across these
 * paths, and zoom and paging callbacks rescale the link views against the image matrix.
 */
package com.lorsavia.android.RainBirdCatalog.activities;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorsavia.android.RainBirdCatalog.R;
import com.lorsavia.android.RainBirdCatalog.LorsaviaApplication;
import com.lorsavia.android.RainBirdCatalog.adapters.AltPageAdapter;
import com.lorsavia.android.RainBirdCatalog.adapters.PageAdapter;
import com.lorsavia.android.RainBirdCatalog.auth.AccessChecker;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaServiceListener;
import com.lorsavia.android.RainBirdCatalog.service.WSImageLoader;
import com.lorsavia.android.RainBirdCatalog.service.remote.BitmapMerger;
import com.lorsavia.android.RainBirdCatalog.service.remote.ServiceJob;
import com.lorsavia.android.RainBirdCatalog.service.operations.ArticleOperation;
import com.lorsavia.android.RainBirdCatalog.service.operations.PageLinksOperation;
import com.lorsavia.android.RainBirdCatalog.service.operations.PagesOperation;
import com.lorsavia.android.RainBirdCatalog.touch.ZoomTouchListener;
import com.lorsavia.android.RainBirdCatalog.util.AdSizes;
import com.lorsavia.android.RainBirdCatalog.util.AuditsHelper;
import com.lorsavia.android.RainBirdCatalog.util.MediaLauncher;
import com.lorsavia.android.RainBirdCatalog.util.PageDownloader;
import com.lorsavia.android.RainBirdCatalog.util.Tracker;
import com.lorsavia.android.RainBirdCatalog.widgets.ImageGallery;
import com.lorsavia.android.RainBirdCatalog.widgets.LinkView;
import com.lorsavia.android.RainBirdCatalog.widgets.ReplicaMenuView;
import com.lorsavia.android.RainBirdCatalog.widgets.TextActivesButton;
import com.lorsavia.android.RainBirdCatalog.widgets.TopMenuView;
import com.lorsavia.android.RainBirdCatalog.widgets.WSImageView;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.ArticlesMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.LinkData;
import com.lorsavia.webreader.view.data.response.MediaData;
import com.lorsavia.webreader.view.data.response.PageMetadata;
import com.lorsavia.webreader.view.data.response.PagesMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Each implemented interface gives this activity one role: download listener, service reply
 * listener, image loader for page views and thumbnails, gallery delegate for zoom and paging, menu
 * listener and articles-button listener. The callbacks for each role are below.
 */
public class ReplicaActivity extends SecureActivity implements PageDownloader.DownloadListener,
    LorsaviaServiceListener, WSImageLoader, ImageGallery.GalleryDelegate,
    ReplicaMenuView.MenuListener, TextActivesButton.ActiveButtonListener {
    private static final String TAG = "ReplicaActivity";

    /**
     * Of these path fragments, only the two thumbnail ones are used in this class, by
     * showThumbnail when useAltThumbs is true.
     */
    public static final String MOBILE_PATH = "/mobile/";
    public static final String MOBILE2_PATH = "/mobile2/";
    public static final String MOBILE_TN2_PATH = "/mobile_tn2/";
    public static final String MOBILE_TN_PATH = "/mobile_tn/";

    private TopMenuView topMenu;
    private ReplicaMenuView replicaMenu;
    private TextActivesButton textActivesButton;
    private FrameLayout mediaLayout;
    private FrameLayout linksLayout;
    /**
     * Article IDs from the article reply, kept in list order. The field is null until that reply
     * arrives, and updateTextActives treats null as a document with no articles.
     */
    private List<String> articleIds;
    /**
     * The visible frame's size, measured once in showPages. addMediaViews uses it to keep icons
     * inside the screen.
     */
    private int viewHeight;
    private int viewWidth;
    /**
     * The 1-based page number of the first page at currentPosition, set when link requests go out.
     * flashLinks compares it with the adapter's page so links flash only over the page they belong
     * to.
     */
    private int currentPage = 0;
    /**
     * Page numbers whose link requests have not been answered yet. goToPage replaces the list on
     * every page change, so a late reply for a page no longer shown is ignored by
     * handlePagesResult.
     */
    private List<Integer> pendingLinkPages;
    /**
     * When true, seek-bar thumbnails swap the second thumbnail path for the first.
     */
    private boolean useAltThumbs = false;
    /**
     * True while a link-driven animated jump is moving the seek bar. During that time gallery
     * selection events do not reach goToPage and flashLinks does nothing.
     */
    private boolean scrollingToPage = false;
    private SeekBar seekBar;
    private PageDownloader pageDownloader;
    private AuditsHelper auditsHelper;
    /**
     * Link views pass their touches to this detector, so a horizontal fling that starts on a link
     * still turns the gallery.
     */
    private GestureDetector gestureDetector = new GestureDetector(new GestureListener());

    DocumentMetadata document;
    PagesMetadata pagesMetadata;
    PageAdapter pageAdapter;
    ProgressBar progressBar;
    /**
     * Gallery positions are not page numbers; convert with pageAdapter.getPosition and
     * getPageNumberAt.
     */
    int currentPosition; // ImageGallery position.
    boolean articlesLoaded; // indicates whether articles have finished loading or not.
    ImageGallery pagesGallery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // loadDocument runs before connectService, so the layout and the document field are in
        // place before any service callback reads them.
        super.onCreate(savedInstanceState);
        loadDocument();
        connectService();
    }

    /**
     * Loads the document using the application current document.
     */
    public void loadDocument() {
        // Inflating the layout again, as the connectivity listener does on reconnect, rebinds the
        // articles button and both overlay layouts to the new views.
        setContentView(R.layout.replica);
        textActivesButton = (TextActivesButton) findViewById(R.id.replica_text_actives);
        textActivesButton.setTextActivesDelegate(this);

        mediaLayout = (FrameLayout) findViewById(R.id.media_layout);
        linksLayout = (FrameLayout) findViewById(R.id.links_layout);
        DocumentMetadata current = ((LorsaviaApplication) getApplication()).getCurrentDocument();
        DocumentMetadata doc;
        // A current document that already carries details is used as is. Otherwise the
        // application's cache of details is checked first.
        if (!(current instanceof DocumentDetails)) {
            doc = ((LorsaviaApplication) getApplication()).findDocumentDetails(current);
            if (doc == null) {
                Log.w(TAG, "Need to wait a moment until we get documentDetails");
                setLoading(true);
                // With no cached details, a details request goes out and the bare metadata stands
                // in meanwhile. The OPERATION_DOCUMENT branch of onResponseFailed is where details
                // replace it and pages get requested.
                loadDocument(current);
                doc = current;
            }
        } else {
            doc = current;
        }

        document = doc;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears any link-driven jump state so that gallery selections reach goToPage again after
        // returning.
        scrollingToPage = false;
        // The document comparison is by reference: a different current document object, or no page
        // list yet, means the pages are requested again. A known page list only rebuilds the
        // gallery. Both need a ready service.
        if ((((LorsaviaApplication) getApplication()).getCurrentDocument() != document
            || pagesMetadata == null) && isServiceReady()) {
            loadPages();
        } else if (isServiceReady() && pagesMetadata != null) {
            setLoading(true);
            showPages();
        }

        // Page downloads run only online, so any progress bar and label are hidden when offline.
        if (isOffline()) {
            setProgressVisibility(View.GONE);
        }
    }

    @Override
    public void onServiceConnected() {
        // The audits helper exists only after the service connects; showing pages from a reply
        // relies on it to send the view audit.
        auditsHelper = new AuditsHelper(this, service);
        // Bare metadata needs its details first, and their reply leads on to loadPages. With
        // details in hand, pages are requested only if none are known yet.
        if (!(document instanceof DocumentDetails)) {
            loadDocument(document);
        } else {
            if (pagesMetadata == null) {
                loadPages();
            }
        }
    }

    /**
     * Shows the loading state and, if offline, arranges a reload on reconnection. It then
     * refreshes the document from the application, preferring its details, checks access, and
     * sends the page and article requests. Without a service nothing is sent and the loading state
     * stays on.
     */
    private synchronized void loadPages() {
        setLoading(true);
        if (isOffline() && connectivityReceiver == null) {
            Log.d(TAG, "getDocumentPages");

            // On reconnection the layout and document are reloaded, the pages requested again, and
            // the tab activity told that the app is online.
            registerConnectivityListener(new LorsaviaActivity.ConnectivityListener() {

                @Override
                public void onConnected() {
                    loadDocument();
                    loadPages();
                    getLorsaviaApplication().getTabActivity().onOnline();
                }

            });
        }

        // The service field is inherited and may not be set yet, so the getter is tried before
        // giving up.
        if (service == null) {
            service = getService();
        }

        if (service != null) {
            document = ((LorsaviaApplication) getApplication()).getCurrentDocumentDetails();
            if (document == null) {
                document = ((LorsaviaApplication) getApplication()).getCurrentDocument();
            }

            // An inaccessible document ends the activity before any request is sent.
            if (!AccessChecker.hasAccess(document)) {
                handleInaccessibleDocument(document);
                finish();
                return;
            }
            if (document instanceof DocumentDetails) {
                ServiceJob pagesJob = PagesOperation.createPagesRequest(this.getBaseContext(),
                    service, this, document, this);
                service.submitRequest(pagesJob, this);
                // Cleared before the article request, so showPages does not start the download
                // until the new article list is in.
                articlesLoaded = false;
                loadArticles();
            } else {
                // Pages are shown with the details, so those come first: their reply loads the pages.
                loadDocument(document);
            }
        }
    }

    @Override
    public void onResponseReceived(WSBase result, int requestCode) {
        // For the pages request the replica area is replaced by an unavailable message. Every
        // response clears the loading state.
        switch (requestCode) {
            case ServiceJob.OPERATION_PAGES:
                showUnavailableMessage();
                break;

            default:
                break;
        }
        setLoading(false);
    }

    public void showUnavailableMessage() {
        // Builds a centered text view and makes it the only child of the replica layout. This also
        // removes the top and bottom menus if createMenus has already added them there.
        TextView view = new TextView(this);
        view.setText(getString(R.string.image_unavailable_long));
        view.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams linkParams = new FrameLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        linkParams.gravity = Gravity.CENTER;
        view.setLayoutParams(linkParams);
        FrameLayout replicaLayout = (FrameLayout) findViewById(R.id.replica_layout);
        replicaLayout.removeAllViews();
        replicaLayout.addView(view);
    }

    @Override
    public void onResponseFailed(WSBase result, int requestCode) {
        // Replies are consumed here by request code; a null result is ignored for every code. The
        // pages and article branches fill the state that showPages and startPageDownload read.
        if (result != null) {
            switch (requestCode) {
                case ServiceJob.OPERATION_PAGES:
                    // A result of another type keeps any page list already stored, and the pages
                    // are shown and audited only when some list is known. The loading state is
                    // cleared either way.
                    if (result instanceof PagesMetadata) {
                        pagesMetadata = (PagesMetadata) result;
                    }

                    if (pagesMetadata != null) {
                        showPages();
                        auditsHelper.sendAudit(document, isOffline());

                    }
                    setLoading(false);
                    break;

                case ServiceJob.OPERATION_DOCUMENT:
                    if (result instanceof DocumentMetadata) {
                        DocumentDetails details;
                        // When the reply is bare metadata, the application's cached details for it
                        // are used. The chosen details are stored on the application for later
                        // lookups.
                        if (result instanceof DocumentDetails) {
                            details = (DocumentDetails) result;
                        } else {
                            details = getLorsaviaApplication()
                                .findDocumentDetails((DocumentMetadata) result);
                        }
                        document = details;
                        ((LorsaviaApplication) getApplicationContext())
                            .addDocumentDetails(details);
                        setLoading(false);

                        // Completes the path started by a details request: once details are in,
                        // the pages are requested unless a page list already exists.
                        if (pagesMetadata == null) {
                            loadPages();
                        }
                    }
                    break;

                case ServiceJob.OPERATION_ARTICLE:
                    if (result instanceof ArticlesMetadata) {
                        ArticlesMetadata articles = (ArticlesMetadata) result;
                        // A reply whose article list is null leaves articleIds as it was, but
                        // articlesLoaded is still set.
                        setArticleIds(articles.getArticles());
                        articlesLoaded = true;
                        // Articles can arrive before the page adapter exists. In that case
                        // goToPage updates the text actives later, and showPages starts the
                        // download.
                        if (pageAdapter != null) {
                            updateTextActives(pageAdapter.getPagesAt(currentPosition));
                            if (!isOffline()) {
                                startPageDownload();
                            }
                        }
                    }
                    break;

                case ServiceJob.OPERATION_PAGE_LINKS:
                    handlePagesResult(result);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Handles updating the replica controls when all images and links are done loading.
     */
    private void handlePagesResult(WSBase result) {
        // Only the first page in a reply is used. Its links are copied into the stored page list
        // and added as views only while that page is still pending. Any exception is printed and
        // swallowed, so a bad reply leaves the overlay as it was.
        try {
            if (linksLayout != null) {
                if (result instanceof PagesMetadata) {
                    PagesMetadata pages = (PagesMetadata) result;
                    PageMetadata page = pages.getPages().get(0);
                    int pageNumber = page.getPageNumber();
                    if (pendingLinkPages.contains(pageNumber)) {
                        // Boxing the number selects remove(Object). remove(int) would treat it as
                        // an index, so with pending [5, 6] a reply for page 6 would hit index 6
                        // instead of removing the value.
                        pendingLinkPages.remove(new Integer(pageNumber));
                        // The links are kept on the shown pages, which ActivesActivity lists.
                        PageMetadata shown = pagesMetadata.getPages().get(pageNumber - 1);
                        shown.setLinks(page.getLinks());
                        shown.setLandscapeLinks(page.getLandscapeLinks());
                        addLinkViews(page);
                    }
                    // Links flash once the last pending page has answered, and only if the page
                    // image has already loaded. Otherwise onImageLoaded flashes them later.
                    if (pendingLinkPages.size() == 0) {
                        // if there is an image view, flash the links if appropriate.
                        WSImageView currentImageView = getCurrentImageView();
                        if (currentImageView != null && currentImageView.isImageLoaded()) {
                            flashLinks();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds view for links to the layout.
     * 
     * @param page
     */
    private void addLinkViews(PageMetadata page) {
        List<LinkData> linkData = null;
        if (isPortrait()) {
            linkData = page.getLinks();
        } else {
            linkData = page.getLandscapeLinks();
        }

        // The list is walked backwards, so the first link is added last. A FrameLayout draws and
        // touches later children on top, so earlier links win where areas overlap.
        for (int i = linkData.size() - 1; i >= 0; i--) {
            final LinkData link = linkData.get(i);
            final String url = link.getLink();
            // filter these before they get to the view.
            if (url == null || !url.startsWith("javascript")) {
                final LinkView linkView = new LinkView(this);
                linkView.setLinkData(link);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.LEFT | Gravity.TOP;
                params.leftMargin = link.getX();
                params.topMargin = link.getY();
                // Width and height come from the corner pairs: x=40 and x2=140 make a
                // 100-pixel-wide view.
                params.width = link.getX2() - link.getX();
                params.height = link.getY2() - link.getY();
                linkView.setLayoutParams(params);
                // Fully transparent yellow: the area cannot be seen until flashLinks tints it.
                linkView.setBackgroundColor(Color.argb(0, 255, 255, 0));

                linkView.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // When the detector reports the event as handled, as after a horizontal
                        // fling, the view's own click handling does not get it.
                        return gestureDetector.onTouchEvent(event);
                    }
                });
                // The folio comes from the stored page list and is only used when tracking link
                // clicks.
                PageMetadata pg = pagesMetadata.getPages().get(page.getPageNumber() - 1);

                final String folio = pg.getFolio();
                linkView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A URL that parseDocumentUrl turns into a map opens another catalog
                        // document at the page it names. Any other URL opens in a browser when
                        // online, or shows the offline dialog. A link without a URL jumps within
                        // this document. Exceptions, including a page that is not a number, are
                        // printed and the click is dropped.
                        try {
                            if (url != null) {
                                Map<String, String> parsedUrl = parseDocumentUrl(url);
                                if (parsedUrl != null) {
                                    Tracker.trackClickedLink(document, url, folio, null, null);
                                    DocumentMetadata clicked = getLorsaviaApplication()
                                        .findDocumentByUrl(parsedUrl.get("url"));
                                    // Saves this document and its current page so that
                                    // onBackPressed can return to them. The last position is then
                                    // set to the linked page so that openReplica starts there.
                                    getLorsaviaApplication().setSelectedDocument(document);
                                    getLorsaviaApplication().setPagePosition(
                                        getLorsaviaApplication().getLastPosition());
                                    getLorsaviaApplication().setLastPosition(
                                        Integer.parseInt(parsedUrl.get("page")));
                                    openReplica(clicked);
                                } else if (!isOffline()) {
                                    Tracker.trackClickedLink(document, url, folio, null, null);
                                    openUrl(url);
                                } else {
                                    showOfflineDismissDialog();
                                }
                            } else {
                                final int destPageNumber = link.getDestPageNumber();
                                Log.d(TAG, "going to page " + destPageNumber);
                                // A negative destination page does nothing.
                                if (destPageNumber >= 0) {
                                    openOptionsMenu();
                                    // progress is 0-based and step points toward it. When the
                                    // target already equals the current progress, the first
                                    // message finishes at once and step is never applied.
                                    final int position = pageAdapter.getPosition(destPageNumber);
                                    // The seek bar moves one step per message toward the target
                                    // page's 0-based progress, about every millisecond. Going from
                                    // progress 2 to page 6 (progress 5) takes three steps.
                                    final int progress = destPageNumber - 1;
                                    final int step = progress > seekBar.getProgress() ? 1 : -1;
                                    // Hiding the gallery and raising this flag keeps intermediate
                                    // selection events from running goToPage or flashing links
                                    // while the seek bar animates.
                                    scrollingToPage = true;
                                    pagesGallery.setVisibility(View.INVISIBLE);
                                    ((LorsaviaApplication) getApplication()).setLastPosition(
                                        pageAdapter.getPageNumberAt(position));
                                    pagesGallery.setSelection(position);
                                    new Handler() {
                                        public void handleMessage(Message msg) {
                                            if (seekBar.getProgress() != progress) {
                                                seekBar.setProgress(seekBar.getProgress() + step);
                                                this.sendEmptyMessageDelayed(1, 1);
                                            } else {
                                                // At the target the menus close, the flag clears and
                                                // the gallery reappears. goToPage is then called
                                                // directly, because the selection listener skipped
                                                // it while scrolling. currentPage is set first so
                                                // the new links can flash.
                                                ReplicaActivity.this.closeOptionsMenu();
                                                hideMenus();
                                                currentPage = destPageNumber;
                                                scrollingToPage = false;
                                                pagesGallery.setVisibility(View.VISIBLE);
                                                pagesGallery.setUserChangedSelection(true);
                                                pagesGallery.setSelection(position);
                                                goToPage(position);
                                            }
                                        }
                                    }.sendEmptyMessage(1);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                linksLayout.addView(linkView);
            }
        }
    }

    private void setArticleIds(LinkedList<ArticleData> articles) {
        // A null list leaves the previous IDs in place. Otherwise only the article IDs are copied,
        // in order.
        if (articles != null) {
            List<String> ids = new ArrayList<String>();
            for (ArticleData data : articles) {
                ids.add(data.getArticleId());
            }
            articleIds = ids;
        }
    }

    /**
     * Display the pages.
     */
    private synchronized void showPages() {
        // The frame size is read only while the fields are zero, so later calls reuse the first
        // measurement. The adapter class follows the current orientation: PageAdapter in portrait,
        // AltPageAdapter otherwise. The casts below require the document to hold details by now.
        Rect frame = LorsaviaApplication.readVisibleFrame(this);
        if (viewHeight == 0) {
            viewHeight = frame.bottom - frame.top;
        }
        if (viewWidth == 0) {
            viewWidth = frame.right - frame.left;
        }

        Log.d(TAG, "showPages viewWidth " + viewWidth + " viewHeight " + viewHeight);

        pagesGallery = (ImageGallery) findViewById(R.id.pages_gallery);
        if (isPortrait()) {
            pageAdapter = new PageAdapter(pagesMetadata, this, service,
                LorsaviaApplication.getStatusBarHeight(this), pagesGallery, viewWidth,
                viewHeight);
        } else {
            pageAdapter = new AltPageAdapter(pagesMetadata, this, service,
                LorsaviaApplication.getStatusBarHeight(this), pagesGallery, viewWidth,
                viewHeight);
        }

        pagesGallery.setAdapter(pageAdapter);

        int pageNumber = ((LorsaviaApplication) getApplication()).getLastPosition();
        // With no stored position (below 1) the document's initial page is used. For example, a
        // last position of 0 and an initial page of 3 give page 3, seek progress 2, and whatever
        // gallery position the adapter maps page 3 to.
        if (pageNumber < 1) {
            if (document == null) {
                document = (DocumentDetails) ((LorsaviaApplication) getApplication())
                    .getCurrentDocument();
            }
            pageNumber = ((DocumentDetails) document).getInitialPage();
        }
        if (seekBar != null) {
            // The seek bar is 0-based: a 24-page document gives progress 0 to 23.
            seekBar.setMax(((DocumentDetails) document).getNumPages() - 1);
            seekBar.setProgress(pageNumber - 1);
        }

        Tracker.trackIssueReplicaView(((DocumentDetails) document).getTitle());

        currentPosition = pageAdapter.getPosition(pageNumber);
        pagesGallery.setSelection(currentPosition);

        pagesGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedView, int position,
                long id) {
                // Skipped during a link-driven jump, whose handler calls goToPage itself at the
                // end.
                if (!scrollingToPage) {
                    goToPage(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // Pages are downloaded only when online, with the articles once their list is in.
        if (!isOffline() && articlesLoaded) {
            startPageDownload();
        }
        // Clears the loading state whether or not the download started.
        setLoading(false);
    }

    private void goToPage(int position) {
        // Valid positions run from 1 to count-2. Position 0 is moved to 1 and anything past
        // count-2 is moved to count-2; the new selection then reaches goToPage through the
        // selection listener. With 12 items, positions 1 to 10 are shown. Exceptions are printed
        // and the change stops where it failed.
        try {
            if (position == 0) {
                pagesGallery.setSelection(1, true);
            } else if (position > pagesGallery.getCount() - 2) {
                pagesGallery.setSelection(pagesGallery.getCount() - 2, true);
            } else {
                // The shared last position follows the gallery only when the gallery flags the
                // change as made by the user.
                if (pagesGallery.isUserChangedSelection()) {
                    ((LorsaviaApplication) getApplication()).setLastPosition(
                        pageAdapter.getPageNumberAt(position));
                }
                currentPosition = position;
                List<PageMetadata> pages = pageAdapter.getPagesAt(currentPosition);
                updateTextActives(pages);
                addMediaViews(pages);
                hideMenus();
                notifyPageChanged(position);
                Tracker.trackIssuePageView(document, pages);
                int pageNumber = pages.get(0).getPageNumber();
                // Old link views stop animating and are removed before the new pages' links are
                // requested. There is one request per shown page, each recorded as pending, and
                // handlePagesResult adds views as each reply returns.
                if (linksLayout != null) {
                    linksLayout.clearAnimation();
                    for (int i = 0, n = linksLayout.getChildCount(); i < n; i++) {
                        View view = linksLayout.getChildAt(i);
                        if (view instanceof LinkView) {
                            ((LinkView) view).clearAnimation();
                        }
                    }
                    linksLayout.removeAllViews();
                    currentPage = pageNumber;
                    pendingLinkPages = new LinkedList<Integer>();
                    for (PageMetadata pg : pages) {
                        int page = pg.getPageNumber();
                        pendingLinkPages.add(page);
                        ServiceJob job = PageLinksOperation.createForAdapter(
                            this.getBaseContext(), service, this, document, page, pageAdapter);
                        service.submitRequest(job, this);
                    }
                }
                if (seekBar != null && pages != null && pages.size() > 0) {
                    // Keeps the seek bar on the first shown page: page 7 sets progress 6.
                    seekBar.setProgress(pageNumber - 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startPageDownload() {
        // A new downloader is built on each call and given the article IDs, the page list and the
        // adapter. It starts only when online and when at least one page was queued. The progress
        // bar's maximum is its total, and onDownloadProgress updates the bar through the
        // progressBar field.
        progressBar = (ProgressBar) findViewById(R.id.replica_progressbar);
        if (pagesMetadata != null) {
            TextView view = (TextView) findViewById(R.id.replica_progressbar_text);
            view.setText(R.string.downloading);
            pageDownloader = new PageDownloader(document, this, this, service);
            int pageCount = pageDownloader.queuePages(articleIds, pagesMetadata.getPages(),
                pageAdapter);
            if (!isOffline() && pageCount > 0) {
                pageDownloader.start();
                progressBar.setMax(pageDownloader.getTotal());
                setProgressVisibility(View.VISIBLE);
                progressBar.setProgress(pageDownloader.getProgress());
            }
        }
    }

    private void setProgressVisibility(int visible) {
        // Hiding with GONE also drops the cached progress bar, so onDownloadProgress skips updates
        // until startPageDownload looks the bar up again. The label always follows the same
        // visibility.
        if (progressBar == null) {
            progressBar = (ProgressBar) findViewById(R.id.replica_progressbar);
        }

        if (progressBar != null) {
            progressBar.setVisibility(visible);
        }
        if (visible == View.GONE) {
            progressBar = null;
        }
        View view = findViewById(R.id.replica_progressbar_text);
        if (view != null) {
            view.setVisibility(visible);
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the gallery's drawing cache and drops the page list and document before the
        // superclass tears down.
        ImageGallery pages = (ImageGallery) findViewById(R.id.pages_gallery);
        if (pages != null) {
            pages.destroyDrawingCache();
        }
        pagesMetadata = null;
        document = null;
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Releases the audits helper made in onServiceConnected. It stays null if the service
        // never connected.
        if (auditsHelper != null) {
            auditsHelper.release();
        }
        super.onStop();
    }

    @Override
    protected void onPause() {

        // The bitmap cache is released, and this activity's service jobs (its image merges
        // among them) and page downloads all stop when the activity leaves the foreground.
        BitmapMerger.clearCache();
        if (service != null) {
            service.cancelRequestsByTag(this);
        }

        if (pageDownloader != null) {
            pageDownloader.stop();
        }
        super.onPause();
        // The two menus are created together, so a non-null top menu means the bottom menu exists
        // too. Both are GONE after a pause.
        if (topMenu != null) {
            topMenu.setVisibility(View.GONE);
            replicaMenu.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onSingleTap(MotionEvent event) {
        // Returning false leaves single taps on the gallery unhandled by this activity.
        return false;
    }

    @Override
    public void onImageFailed(String url, WSImageView imageView) {
        // Any failed image hides the download progress bar and label.
        setProgressVisibility(View.GONE);
    }

    @Override
    public void onImageLoaded(String url, WSImageView imageView) {
        try {
            // Pairs with handlePagesResult. Links flash when the selected page's image finishes
            // loading, or when the last link reply comes in after the image has loaded.
            WSImageView currentView = getCurrentImageView();
            if (currentView != null) {
                // When the image on screen has loaded, the links that were already
                // added are flashed.
                if (currentView == imageView) {
                    flashLinks();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The custom top and bottom menus are built instead of items. Returning true lets the
        // options menu show, and onOptionsMenuClosed hides the custom menus again.
        createMenus();

        return true;
    }

    private void createMenus() {
        // Builds the menus once, adds both to the replica layout hidden, and wires the seek bar.
        // The seek bar drags a thumbnail preview, and releasing it moves the gallery.
        if (topMenu == null) {
            topMenu = new TopMenuView(this);
            topMenu.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT));
            topMenu.setVisibility(View.GONE);
            replicaMenu = new ReplicaMenuView(this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            params.bottomMargin = 0;
            params.gravity = Gravity.BOTTOM;
            replicaMenu.setLayoutParams(params);
            replicaMenu.setVisibility(View.GONE);

            // Draw background color manually.
            View bottomMenu = replicaMenu.findViewById(R.id.replica_bottom_menu);
            if (bottomMenu != null) {
                bottomMenu.setBackgroundColor(Color.argb(255, 0, 0, 0));
            }

            FrameLayout layout = (FrameLayout) findViewById(R.id.replica_layout);
            layout.addView(topMenu);
            layout.addView(replicaMenu);
            seekBar = (SeekBar) replicaMenu.findViewById(R.id.replica_seek_bar);

            if (seekBar != null) {
                if (document != null) {
                    seekBar.setMax(((DocumentDetails) document).getNumPages() - 1);
                }

                if (pagesGallery != null) {
                    int selectedPosition = pagesGallery.getSelectedItemPosition();
                    // A position of 0 is not copied to the seek bar. getPageNumberAt gives a
                    // 1-based page, so 1 is subtracted.
                    if (selectedPosition > 0) {
                        seekBar.setProgress(pageAdapter.getPageNumberAt(selectedPosition) - 1);
                    }
                }

                final View preview = replicaMenu.findViewById(R.id.replica_seek_preview);
                final WSImageView thumb = (WSImageView) replicaMenu
                    .findViewById(R.id.replica_seek_thumb);
                final TextView pageText = (TextView) replicaMenu
                    .findViewById(R.id.replica_seek_page);
                thumb.setMaxHeight(thumb.getHeight());
                thumb.setMaxWidth(thumb.getWidth());
                thumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // The thumbnail loads through this activity as its image loader and through the
                // service used for page images.
                thumb.setLoader(this, null);
                thumb.setService(service);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            showThumbnail(preview, thumb, pageText, seekBar);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Touching the bar shows the preview at once, before any movement.
                        if (pagesMetadata != null) {
                            showThumbnail(preview, thumb, pageText, seekBar);
                        }
                    }

                    /**
                     * Shows the thumbnail preview for the current seek bar position.
                     * 
                     * @param preview
                     * @param thumb
                     * @param pageText
                     * @param seekBar
                     */
                    public void showThumbnail(final View preview, final WSImageView thumb,
                        final TextView pageText, SeekBar seekBar) {
                        if (pagesMetadata != null) {
                            try {
                                preview.setVisibility(View.VISIBLE);
                                // Progress is used as an index into the stored page list, so
                                // progress 4 shows the fifth page's thumbnail and folio.
                                int progress = seekBar.getProgress();
                                PageMetadata pageMeta = pagesMetadata.getPages()
                                    .get(progress);

                                String tnImage = pageMeta.getTnImage();
                                if (useAltThumbs) {
                                    tnImage = AdSizes.replace(tnImage, MOBILE_TN2_PATH,
                                        MOBILE_TN_PATH, 1);
                                }
                                String url = thumb.getImageUrl();
                                // The image and folio change only when the thumbnail URL changes,
                                // so small drags within the same page do not reload it.
                                if (url == null || !url.equals(tnImage)) {
                                    thumb.reset();
                                    thumb.setImageUrl(tnImage);
                                    thumb.loadImage(tnImage);
                                    pageText.setText(pageMeta.getFolio());
                                    Log.d(TAG, "loading " + tnImage);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        if (pagesGallery != null && pagesMetadata != null) {

                            // Converts 0-based progress back to a page number: progress 4 is page
                            // 5, then the adapter's position for it. The user-changed flag lets
                            // goToPage store the new last position.
                            int pageNumber = seekBar.getProgress() + 1;
                            int galleryPosition = pageAdapter.getPosition(pageNumber);
                            pagesGallery.setUserChangedSelection(true);
                            pagesGallery.setSelection(galleryPosition, true);
                        }
                        preview.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // The menu key is consumed on key down, so the platform options menu does not open.
        // onKeyUp toggles the custom menus instead.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menus are made on first use. Anything other than VISIBLE, including GONE after a
            // pause, counts as hidden and shows them. When shown, the bottom menu's buttons are
            // refreshed for the current pages.
            if (topMenu == null) {
                createMenus();
            }
            if (topMenu.getVisibility() == View.VISIBLE) {
                topMenu.setVisibility(View.INVISIBLE);
                replicaMenu.setVisibility(View.INVISIBLE);
            } else {
                topMenu.setVisibility(View.VISIBLE);
                replicaMenu.setVisibility(View.VISIBLE);
                if (pageAdapter != null) {
                    updateMenuState(pageAdapter.getPagesAt(currentPosition));
                }
            }
            handled = true;
        } else {
            handled = super.onKeyUp(keyCode, event);
        }

        return handled;
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        Log.d(TAG, "onOptionsMenuClosed");
        // Closing the platform options menu also hides the custom menus.
        hideMenus();
        super.onOptionsMenuClosed(menu);
    }

    public void hideMenus() {
        // INVISIBLE keeps the menus in the layout, so showing them again needs no re-layout of the
        // replica area.
        if (topMenu != null) {
            topMenu.setVisibility(View.INVISIBLE);
            replicaMenu.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onSearchRequested() {
        Log.d(TAG, "onSearchRequested");
        boolean handled = false;
        // Online, a pending notification is cleared before the default search starts. Offline, a
        // dialog is shown and the request reports as not handled.
        if (!isOffline()) {
            LorsaviaApplication app = (LorsaviaApplication) getApplicationContext();
            if (app != null) {
                app.setNotificationPending(false);
            }

            handled = super.onSearchRequested();
        } else {
            showSearchOfflineDialog();
        }
        return handled;
    }

    public void setTextActivesVisibility(int visible) {
        if (textActivesButton == null) {
            return;
        }
        
        // An unavailable button is not changed, so zooming cannot show a button that
        // updateTextActives turned off.
        boolean shown = textActivesButton.isAvailable();
        if (shown) {
            textActivesButton.setVisibility(visible);
        }
    }

    /**
     * Updates the text actives button based on the provided list of PageMetadata instances. In
     * particular, it tries to figure out if there's any articles included on the pages.
     * 
     * @param pages
     */
    private void updateTextActives(List<PageMetadata> pages) {
        // The button is offered when any shown page has an article ID array and the article list
        // has arrived. Even an empty array counts as articles. A null page list turns the button
        // off.
        if (pages != null) {
            // Only show the option if there's articles included
            boolean hasArticles = false;
            for (PageMetadata page : pages) {
                if (!hasArticles) {
                    if (page.getArticleIds() != null && articleIds != null) {
                        hasArticles = true;
                    }
                }

                if (hasArticles) {
                    break;
                }
            }
            textActivesButton.setAvailable(hasArticles, false);
        } else {
            textActivesButton.setAvailable(false, false);
        }
    }

    @Override
    public void onTextActivesShow() {
        // Opens the articles view for the pages now at the gallery position.
        openActives(pageAdapter.getPagesAt(currentPosition));
    }

    @Override
    public void onArticleNext() {
        // Takes the first article ID from the first shown page that has one, and opens the article
        // reader with it and the whole document's article ID list. With no article on these pages
        // nothing opens.
        String articleId = null;
        List<PageMetadata> pages = pageAdapter.getPagesAt(currentPosition);

        for (PageMetadata meta : pages) {
            String[] articles = meta.getArticleIds();
            if (articles != null && articles.length > 0) {
                // Only pick the first article found at a single page
                articleId = articles[0];
                break;
            }
        }

        if (articleId != null) {
            Tracker.setLocationTracking(true);
            openArticles(articleId, false, articleIds.toArray(new String[articleIds.size()]), null);
        }
    }

    private void updateMenuState(List<PageMetadata> pages) {
        boolean hasLinks = false;
        boolean hasArticles = false;

        // Runs only while the bottom menu is visible, and onKeyUp makes it visible before calling
        // here. Unlike updateTextActives, articles count here even before the article list has
        // arrived. Sharing is always enabled.
        if (replicaMenu != null && replicaMenu.getVisibility() == View.VISIBLE) {
            if (pages != null) {
                for (PageMetadata meta : pages) {
                    if (!hasArticles) {
                        hasArticles = meta.getArticleIds() != null;
                    }

                    if (!hasLinks) {
                        hasLinks = meta.getHasLinks();
                    }

                    if (hasArticles && hasLinks) {
                        // Stop once both flags are set.
                        break;
                    }
                }
            }
            replicaMenu.setArticlesEnabled(hasArticles);
            replicaMenu.setLinksEnabled(hasLinks);
            replicaMenu.setShareEnabled(true);
        }
    }

    /**
     * Adds the view for media to the layout.
     * 
     * @param pages
     *            The list of pages to show media for.
     */
    private void addMediaViews(List<PageMetadata> pages) {
        // Old icons are removed first, so when offline the page shows no media icons at all.
        if (mediaLayout == null) {
            Log.d(TAG, "Layout is null");
            return;
        } else {
            mediaLayout.removeAllViews();
        }

        if (isOffline()) {
            Log.d(TAG, "Media unavailable when offline.");
            return;
        }

        if (pages != null) {
            for (PageMetadata page : pages) {
                // Media and popups for the current orientation are merged into one list per page.
                // Entries whose launcher gives no icon are skipped.
                List<MediaData> mediaList = new ArrayList<MediaData>();
                List<MediaData> mediaData = null;
                List<MediaData> popupData = null;

                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    mediaData = page.getMedia();
                    popupData = page.getPopups();
                } else {
                    mediaData = page.getLandscapeMedia();
                    popupData = page.getLandscapePopups();
                }

                if (mediaData != null) {
                    mediaList.addAll(mediaData);
                }

                if (popupData != null) {
                    mediaList.addAll(popupData);
                }

                if (mediaList.size() > 0) {
                    for (MediaData data : mediaList) {
                        final MediaLauncher launcher = new MediaLauncher(this, data,
                            page.getPageNumber());

                        View view = launcher.createIcon();
                        if (view == null) {
                            Log.i(TAG, "No icon for popup " + data.getPopupType());
                            continue;
                        }

                        int w = launcher.getIconWidth();
                        int h = launcher.getIconHeight();
                        int maxX = viewWidth - w;
                        int maxY = viewHeight - h;

                        // Icons are centered on the media point, then moved to the corner named by
                        // the close-button position; any other value keeps the center. For
                        // example, x=50 with a 40-pixel icon gives 30, and "topright" with a width
                        // of 200 gives 230.
                        int x = Math.round(data.getX() - w / 2);
                        int y = Math.round(data.getY() - h / 2);
                        String closeButtonPos = data.getCloseButtonPosition();
                        if (closeButtonPos != null) {
                            if (closeButtonPos.equalsIgnoreCase("topright")) {
                                x += data.getW();
                            } else if (closeButtonPos.equalsIgnoreCase("bottomright")) {
                                x += data.getW();
                                y += data.getH();
                            } else if (closeButtonPos.equalsIgnoreCase("bottomleft")) {
                                y += data.getH();
                            }
                        }

                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        params.gravity = Gravity.LEFT | Gravity.TOP;

                        // prevent the popup content from going outside the layout.
                        int minX = 0;
                        int minY = 0;
                        // Clamps the icon into the view. With viewWidth 480 and a 40-pixel icon,
                        // maxX is 440: x=470 becomes 440 and x=-15 becomes 0. An icon wider than
                        // the view lands at 0.
                        x = Math.max(minX, Math.min(x, maxX));
                        y = Math.max(minY, Math.min(y, maxY));

                        params.leftMargin = x;
                        params.topMargin = y;

                        view.setLayoutParams(params);
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The launcher carries the media entry and its page number, so
                                // tapping the icon opens that item.
                                launcher.launch();
                            }
                        });

                        mediaLayout.addView(view);
                    }
                }
            }
        }
    }

    @Override
    public void onArticlePrevious() {
        // Works like onArticleNext but does not switch on location tracking. Before the adapter
        // exists it only shows the offline dialog, and only when offline.
        if (pageAdapter != null) {
            List<PageMetadata> pages = pageAdapter.getPagesAt(currentPosition);
            String articleId = null;
            for (PageMetadata meta : pages) {
                String[] articles = meta.getArticleIds();
                if (articles != null && articles.length > 0) {
                    // Only pick the first article found at a single page
                    articleId = articles[0];
                    break;
                }
            }
            if (articleId != null) {
                openArticles(articleId, false, articleIds.toArray(new String[articleIds.size()]),
                    null);
            }
        } else {
            if (isOffline()) {
                showOfflineDialog();
            }
        }
    }

    @Override
    public void onArticlesOpen() {
        // Opens the articles view for the current pages. Before the adapter exists it only shows
        // the offline dialog, and only when offline.
        if (pageAdapter != null) {
            openActives(pageAdapter.getPagesAt(currentPosition));
        } else {
            if (isOffline()) {
                showOfflineDialog();
            }
        }
    }

    @Override
    public void onShareClicked() {
        // Shares and tracks the first shown page's share URL and folio. Nothing happens before the
        // adapter exists.
        if (pageAdapter != null) {
            List<PageMetadata> pages = pageAdapter.getPagesAt(currentPosition);
            shareDocument(pages.get(0).getShareUrl(), document, REPLICA_TYPE);
            Tracker.trackSharedUrl(document, pages.get(0).getFolio(), null, "Android - Unknown",
                pages.get(0).getShareUrl());
        }
    }

    @Override
    public void onZoomBegin() {
        // While zooming, media icons are removed and the articles button is hidden. Links follow
        // the image matrix.
        mediaLayout.removeAllViews();
        setTextActivesVisibility(View.INVISIBLE);
        updateLinkLayout(true);
    }

    @Override
    public void onZoomEnd() {
        // Restores media icons and the button. Links are laid out without the matrix: scale 1 and
        // offset 0, with the per-link adjustment still applied when one page is shown.
        addMediaViews(pageAdapter.getPagesAt(currentPosition));
        setTextActivesVisibility(View.VISIBLE);
        updateLinkLayout(false);
    }

    @Override
    public void onPageNext() {
        // Paging moves the image, so links are realigned with its matrix.
        updateLinkLayout(true);
    }

    @Override
    public void onPagePrevious() {
        updateLinkLayout(true);
    }

    /**
     * Only horizontal flings matter here; they are passed on to the gallery so that swiping on a
     * link overlay turns the page. Any exception makes the fling count as unhandled. The other
     * overrides keep default behavior.
     */
    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean handled = false;
            try {
                if (ZoomTouchListener.isHorizontalFling(e1, e2, velocityX)) {
                    pagesGallery.onFling(e1, e2, velocityX, velocityY);
                    handled = true;
                }
            } catch (Exception e) {
            }
            return handled;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.d(TAG, "FLING scroll");
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    private synchronized void loadArticles() {
        // Sends the article request only with a ready service and a document. Its reply fills
        // articleIds in the OPERATION_ARTICLE branch.
        if (service != null && isServiceReady()) {
            if (document != null) {
                ServiceJob job = ArticleOperation
                    .createForDocument(this, service, this, document);
                service.submitRequest(job, this);
            }
        }
    }

    private void notifyPageChanged(int position) {
        if (pageAdapter != null) {
            // Asks the adapter to prefetch around the newly shown position.
            pageAdapter.prefetchPage(position);
        }
    }

    public void closeActivity() {
        this.finish();
    }

    @Override
    protected void refreshContent() {
    }

    @Override
    public void onDownloadProgress() {
        // A missing downloader hides the progress bar. A bar dropped by setProgressVisibility
        // skips the update.
        if (pageDownloader == null) {
            setProgressVisibility(View.GONE);
        } else if (progressBar != null) {
            progressBar.setProgress(pageDownloader.getProgress());
        }
    }

    @Override
    public void onDownloadDone() {
        setProgressVisibility(View.GONE);
        // The document is marked downloaded whether the download finishes or fails.
        getLorsaviaApplication().addDownloadedDocId(document.getDocumentId());
    }

    @Override
    public void onDownloadFailed() {
        setProgressVisibility(View.GONE);
        // As with a finished download, a failed one still records the document as downloaded.
        getLorsaviaApplication().addDownloadedDocId(document.getDocumentId());
    }

    public void flashLinks() {
        if (linksLayout != null) {
            // Flashes only when no link-driven jump is running and the links belong to the page
            // now at the gallery position. Each link is tinted half-transparent yellow and faded
            // out over 1.5 seconds. The tint is cleared when the fade ends, so links are invisible
            // again afterwards.
            if (!scrollingToPage && currentPage == pageAdapter.getPageNumberAt(currentPosition)) {
                for (int i = 0, n = linksLayout.getChildCount(); i < n; i++) {
                    View view = linksLayout.getChildAt(i);
                    if (view instanceof LinkView) {
                        final LinkView linkView = (LinkView) view;
                        AlphaAnimation anim = new AlphaAnimation(0.5f, 0f);
                        anim.setDuration(1500);
                        anim.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                                linkView.setBackgroundColor(Color.argb(128, 255, 255, 0));
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                linkView.setBackgroundColor(0);
                            }
                        });
                        linkView.startAnimation(anim);
                    }
                }
            }
        }
    }

    private void updateLinkLayout(boolean updateMatrix) {
        // Maps each link from page coordinates to screen coordinates. With the matrix, the scale
        // is the zoom times display size over bitmap size, plus the image's translation. Without
        // it, scale is 1 and offset 0. With a matrix requested but no image or matrix available,
        // nothing moves.
        if (linksLayout == null) {
            return;
        }
        float adjW = 0f;
        float adjH = 0f;
        WSImageView imageView = getCurrentImageView();
        float scaleY = 1f;
        float scaleX = 1f;
        int startY = 0;
        int startX = 0;
        if (updateMatrix) {
            if (imageView == null) {
                return;
            }
            // The matrix value indexes follow android.graphics.Matrix: 0 and 4 are the x and y
            // scale, 2 and 5 the x and y translation.
            Matrix m = imageView.getImageMatrix();
            if (m == null) {
                return;
            }
            int bW = imageView.bitmapWidth;
            int bH = imageView.bitmapHeight;
            int displayWidth = imageView.displayWidth;
            int displayHeight = imageView.displayHeight;
            float[] values = new float[9];
            m.getValues(values);
            float baseScaleX = imageView.baseScaleX;
            float baseScaleY = imageView.baseScaleY;
            // Zoom is the matrix scale over the base scale. For example, base 0.5 and matrix 1.0
            // give zoom 2; with a display width of 480 and a bitmap width of 960, scaleX is 2 *
            // 480 / 960 = 1.0.
            float zoomX = values[0] / baseScaleX;
            float zoomY = values[4] / baseScaleY;

            // get the image start position.
            startX = (int) values[2];
            startY = (int) values[5];
            scaleY = (zoomY * displayHeight / bH);
            scaleX = (zoomX * displayWidth / bW);
        }

        int layoutPages = pageAdapter.getPagesAt(currentPosition).size();
        for (int i = 0, n = linksLayout.getChildCount(); i < n; i++) {
            View view = linksLayout.getChildAt(i);
            if (view instanceof LinkView) {
                final LinkView linkView = (LinkView) view;

                LinkData linkData = linkView.getLinkData();
                // The per-link adjustment applies only when one page is on screen. With two or
                // more pages adjW and adjH stay 0.
                if (layoutPages <= 1) {
                    adjW = linkData.getAdjW();
                    adjH = linkData.getAdjH();
                }
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.LEFT | Gravity.TOP;
                // Each link is offset by its adjustment, scaled, then shifted by the image start.
                // For example, x=100, adjW=10, scaleX=1.5 and startX=20 give (100 - 10) * 1.5 +
                // 20 = 155.
                int l = (int) ((linkData.getX() - adjW) * scaleX + startX);
                int t = (int) ((linkData.getY() - adjH) * scaleY + startY);

                params.leftMargin = l;
                params.topMargin = t;
                // Size is scaled by the same factor but not adjusted or shifted: a 100-pixel-wide
                // link at scaleX 1.5 becomes 150 pixels wide.
                int w = (int) ((linkData.getX2() - linkData.getX()) * scaleX);
                params.width = w;
                int h = (int) ((linkData.getY2() - linkData.getY()) * scaleY);
                params.height = h;
                linkView.setLayoutParams(params);
            }
        }
    }

    private WSImageView getCurrentImageView() {
        // The selected gallery item is either the image view itself or a group whose first child
        // is the image. Any exception, such as the gallery not yet being assigned or a child that
        // is not an image view, yields null.
        try {
            WSImageView imageView = null;
            View view = pagesGallery.getSelectedView();
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) pagesGallery.getSelectedView();
                if (group.getChildCount() > 0) {
                    imageView = (WSImageView) group.getChildAt(0);
                }
            }   
            
            if (view instanceof WSImageView) {
                imageView = (WSImageView) view;
            }
            return imageView;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        // Undoes a jump made by a cross-document link: the document shown before the link becomes
        // current again with its saved page, and the selection is cleared so a second back press
        // leaves normally.
        DocumentMetadata selected = getLorsaviaApplication().getSelectedDocument();
        if (selected != null) {
            getLorsaviaApplication().setCurrentDocument(selected);
            getLorsaviaApplication().setSelectedDocument(null);
            getLorsaviaApplication().setLastPosition(getLorsaviaApplication().getPagePosition());
        }
        super.onBackPressed();
    }


}
