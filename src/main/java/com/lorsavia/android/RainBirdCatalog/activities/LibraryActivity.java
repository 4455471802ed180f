/*
 * Shows the document collection as a grid of covers and runs the service requests behind it. Once
 * the service connects, requestCollection submits a priority collection request and, when
 * messaging is enabled, a messages request. Replies come back through onResponseReceived and
 * onResponseFailed, keyed by ServiceJob operation id. Those handlers fill the grid, store the
 * product list, start subscription validation and show messages. The collection field, the grid
 * view and the PurchaseHelper singleton are shared across these callbacks. The application object
 * carries the scroll index, the current document and the validation timing from one visit to the
 * next.
 */
package com.lorsavia.android.RainBirdCatalog.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.lorsavia.android.RainBirdCatalog.R;
import com.lorsavia.android.RainBirdCatalog.LorsaviaApplication;
import com.lorsavia.android.RainBirdCatalog.adapters.CoverGridAdapter;
import com.lorsavia.android.RainBirdCatalog.auth.AuthenticationHelper;
import com.lorsavia.android.RainBirdCatalog.ecommerce.AmazonPurchaseObserver;
import com.lorsavia.android.RainBirdCatalog.ecommerce.BillingService;
import com.lorsavia.android.RainBirdCatalog.ecommerce.PurchaseHelper;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaServiceListener;
import com.lorsavia.android.RainBirdCatalog.service.remote.ServiceJob;
import com.lorsavia.android.RainBirdCatalog.service.operations.CollectionOperation;
import com.lorsavia.android.RainBirdCatalog.service.operations.MessagesOperation;
import com.lorsavia.android.RainBirdCatalog.service.operations.PurchaseOperation;
import com.lorsavia.android.RainBirdCatalog.util.Tracker;
import com.lorsavia.android.RainBirdCatalog.widgets.AdvertisementView;
import com.lorsavia.android.RainBirdCatalog.widgets.ImageGallery;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.InAppProductsMetadata;
import com.lorsavia.webreader.view.data.response.MessageData;
import com.lorsavia.webreader.view.data.response.MessageMetadata;
import com.lorsavia.webreader.view.data.response.SubscriberMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.List;

public class LibraryActivity extends LorsaviaActivity implements LorsaviaServiceListener, ImageGallery.GalleryDelegate {
  private static final String TAG = "LibraryActivity";
  /**
   * Null until a collection reply arrives. Reconnect handling, the Amazon purchase update and
   * onResume all check it to decide whether the collection is loaded.
   */
  private CollectionMetadata collection;
  private GridView gridView;
  /**
   * Shared singleton. The product list reply fills it with document products and a nonce, and the
   * button and purchase methods read product ids from it.
   */
  private final PurchaseHelper purchaseManager = PurchaseHelper.getInstance();
  /**
   * A fifth of the screen width in pixels, set once in onCreate. For example, a 1080 px wide
   * screen gives 216, and the int cast drops any fraction.
   */
  private int thumbWidth;
  private DisplayMetrics displayMetrics;
  /**
   * Created only on the Amazon marketplace, in onStart. On other marketplaces it stays null, and
   * every purchase-update check tests for that.
   */
  private AmazonPurchaseObserver purchaseObserver;
  /**
   * inflateInPlace swaps this between the library and offline layouts. While it holds the library
   * layout, it is the same object as gridView.
   */
  private View rootLayout;

  /** {@inheritDoc} */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.library);

    // the root view to be toggled for online/offline
    rootLayout = findViewById(R.id.library_root_layout);
    // The library layout's root view is itself the grid, so one view is kept under both fields.
    gridView = (GridView) rootLayout;

    displayMetrics = getResources().getDisplayMetrics();

    // set the thumbnail width to 1/5 of the screen size
    thumbWidth = (int) (displayMetrics.widthPixels * 0.2);
    
    // Binding starts here. The collection is requested only once onServiceConnected reports the
    // service.
    connectService();
  }

  /** {@inheritDoc} */
  @Override
  public void onServiceConnected() {
    // Skips the request when a collection is already held, for example after the service
    // reconnects.
    if (service != null && collection == null) {
      requestCollection();
    }
    // This runs right after requestCollection returns. requestCollection only submits the request,
    // so on a first connect collection is still null when usesInAppPurchase is asked.
    if (AuthenticationHelper.usesInAppPurchase(collection, true)) {
      // request the product list and register for purchase callbacks
      purchaseManager.requestProductList(service, this, this.getBaseContext());
      purchaseManager.setBaseDelegate(this);
      if (LorsaviaApplication.isAmazonMarketplace() && purchaseObserver != null) {
        purchaseObserver.setService(service);
      }
    }

    // The loading indicator stays on until a reply handler calls setLoading(drawPage).
    setLoading(true);
  }

  private void requestCollection() {
    CollectionOperation collectionOp = CollectionOperation.create(getBaseContext(), service, this);
    // The collection goes in as a priority request, ahead of the messages request, which uses the
    // normal queue.
    service.submitPriorityRequest(collectionOp, this);

    // Messages are requested only when the application has messaging enabled.
    if (this.getLorsaviaApplication().isMessagingEnabled()) {
      MessagesOperation messagesOp = MessagesOperation.create(getBaseContext(), service, this);
      service.submitRequest(messagesOp, this);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void onResponseReceived(WSBase payload, int id) {
    Log.e(TAG, payload.getMessage() + " : " + id);

    boolean drawPage = false;

    switch (id) {
    case ServiceJob.OPERATION_COLLECTION:

      // use collection data that has already been downloaded
      CollectionOperation collectionOp = CollectionOperation.create(getBaseContext(), service, this);
      CollectionMetadata collection = collectionOp.getCollectionMetadata();
      // When collection data already exists, it is routed through the collection case of
      // onResponseFailed. That case stores it, fills the grid and starts the purchase and
      // validation steps, and the break skips the offline handling below.
      if (collection != null) {
        onResponseFailed(collection, id);
        break;
      }

      // With no collection data and no connection, the grid is swapped for the offline layout and
      // the tab activity is told it is offline.
      if (isOffline()) {
        rootLayout = inflateInPlace(rootLayout, R.layout.offline);
        final LorsaviaTabActivity lorsaviaTabActivity = getLorsaviaApplication().getTabActivity();
        lorsaviaTabActivity.onOffline();
        // On reconnect the library layout is inflated again. gridView must be re-read because the
        // old grid view was replaced, and the collection is then requested again.
        registerConnectivityListener(new ConnectivityListener() {
          @Override
          public void onConnected() {
            rootLayout = inflateInPlace(rootLayout, R.layout.library);
            gridView = (GridView) rootLayout;
            setLoading(true);
            requestCollection();
            lorsaviaTabActivity.onOnline();
          }
        });
      }
    // The collection case has no break here, so it falls through and clears the loading state.
    default:
      // drawPage is never set to true in this method, so every reply handled here ends with
      // loading off.
      setLoading(drawPage);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void onResponseFailed(WSBase payload, int id) {
    boolean drawPage = false;

    // A null payload skips every case and only clears loading.
    if (payload != null) {
      switch (id) {
      case ServiceJob.OPERATION_COLLECTION:
        // A payload of another type leaves any earlier collection in place, so the grid can still
        // be drawn from that collection.
        if (payload instanceof CollectionMetadata) {
          collection = (CollectionMetadata) payload;
        }

        if (collection != null) {
          populateGrid();
        }

        // Wait for document products
        if (LorsaviaApplication.isAmazonMarketplace() && purchaseObserver != null) {
          // initiate purchase request
          if (purchaseManager.hasDocumentProducts()) {
            // The Amazon purchase update needs both the collection and the document products. The
            // collection case checks for products and the product list case checks for the
            // collection, so whichever response arrives second starts it.
            purchaseObserver.initiatePurchaseUpdate();
          }
        }
        // The collection sets the validation frequency: products that came before it are checked here
        if (purchaseManager.hasDocumentProducts() && getLorsaviaApplication().subscriptionNeedsValidation()) {
          // All validation arguments are passed as null. The operation goes to the front of the
          // queue and is tagged with this activity.
          service.submitPriorityRequest((ServiceJob) PurchaseOperation.createValidate(LorsaviaApplication.getAppContext(), service, this, null, null, null, null, null), this);
          // The validation time is reset right after submitting, in the same way as the product
          // list case below.
          getLorsaviaApplication().resetSubscriptionValidationTime();
        }
        break;
      case ServiceJob.OPERATION_IN_APP_PRODUCT_LIST:
        if (payload instanceof InAppProductsMetadata) {
          // Products and nonce are stored before refreshGrid redraws the covers, so any product
          // lookup during the redraw sees the new list.
          purchaseManager.setDocumentProducts(((InAppProductsMetadata) payload).getDocumentData());
          purchaseManager.setNonce(((InAppProductsMetadata) payload).getAndroidNonce());
          refreshGrid();

          // initiate purchase request
          if (LorsaviaApplication.isAmazonMarketplace() && purchaseObserver != null && collection != null) {
            // Counterpart of the check in the collection case. Here the collection must already be
            // present.
            purchaseObserver.initiatePurchaseUpdate();
          }
        } else {
          Log.e(TAG, "Payload is not InAppProductsMetadata!");
        }

        // The product list may arrive after the collection, so this case repeats the validation
        // check. Whichever case submits the validation resets the timer.
        boolean needsSubscriptionValidation = getLorsaviaApplication().subscriptionNeedsValidation();
        if (needsSubscriptionValidation) {
          Log.d(TAG, "validating subscription");
          PurchaseOperation so = PurchaseOperation.createValidate(LorsaviaApplication.getAppContext(), service, this, null, null, null, null, null);
          // Unlike the collection case, a null service skips the submit here. The validation time
          // is still reset.
          if (service != null) {
            service.submitPriorityRequest((ServiceJob) so, this);
          }
          // reset the time
          this.getLorsaviaApplication().resetSubscriptionValidationTime();

        } else {
          Log.d(TAG, "NOT validating subscription ");
        }
        break;
      case ServiceJob.OPERATION_PURCHASE:
        if (payload instanceof SubscriberMetadata) {
          SubscriberMetadata subscriber = ((SubscriberMetadata) payload);
          Log.d(TAG, "Got call for purchase_id " + subscriber.getStatus() + subscriber.getMessage());
        } else {
          Log.e(TAG, "Payload is not SubscriberMetadata!");
        }
        // Only this case leaves loading on. requestCollection then fetches the collection and messages
        // again after validation.
        drawPage = true;
        requestCollection();
        break;
      case ServiceJob.OPERATION_DOCUMENT:
        if (payload instanceof DocumentDetails) {
          // The details are cached on the application, where openDocument looks them up through
          // findDocumentDetails.
          DocumentDetails details = (DocumentDetails) payload;

          // store a reference to it for reuse later
          LorsaviaApplication application = (LorsaviaApplication) getApplicationContext();
          application.addDocumentDetails(details);
        }
        break;
      case ServiceJob.OPERATION_MESSAGES:
        Log.d(TAG, "received messages");
        if (payload instanceof MessageMetadata) {
          MessageMetadata details = (MessageMetadata) payload;

          List<MessageData> messages = details.getMessages();

          final LorsaviaApplication application = this.getLorsaviaApplication();

          // Only the first message with views left is handled, and the loop stops there. For
          // example, with numberViews 3 and a count of 2, it is stored and the count becomes 3, so
          // it is not picked next time. It is stored and counted only when no message is already
          // pending, but DIALOG_MESSAGE is shown either way.
          for (MessageData messageData : messages) {
            int numberViews = messageData.getNumberViews();
            int messageId = messageData.getMessageId();

            // Display counts are kept per message id on the application, so they outlast this
            // activity.
            int presentationCount = application.getMessageDisplayCount(messageId);

            if (presentationCount < numberViews) {
              if (application.getMessage() == null) {
                application.setMessage(messageData);
                application.incrementMessageDisplayCount(messageId);
              }
              // Removing the dialog first makes showDialog build it again through onCreateDialog.
              // Without that, Android would reuse the dialog made for an earlier message.
              removeDialog(DIALOG_MESSAGE);
              showDialog(DIALOG_MESSAGE);
              break;

            }
          }
        }
        break;

      }
    }

    setLoading(drawPage);
  }

  /**
   * Precondition: collection is non-null, because it is read without a check. The grid is rebuilt
   * with a new adapter on every call.
   */
  private void populateGrid() {
    // Only the first collection stored on the application is kept, and the cover size passed to
    // the adapter comes from that stored one. The access timeout and validation frequency, by
    // contrast, are taken from the current collection every time.
    if (this.getLorsaviaApplication().getCollectionMetadata() == null) {
      this.getLorsaviaApplication().setCollectionMetadata(collection);
    }
    this.getLorsaviaApplication().setBpaAccessTimeout(collection.getBpaAccessTimeout());
    this.getLorsaviaApplication().setValidationFrequency(collection.getSubscriptionValidationFrequency());
    Tracker.trackIssuesView();

    // When offline, a reconnect listener is registered unless connectivityReceiver is already set.
    // Unlike the listener in onResponseReceived, this one keeps the current layout and only
    // requests the collection again.
    if (isOffline()) {
      if (connectivityReceiver == null) {
        final LorsaviaTabActivity lorsaviaTabActivity = getLorsaviaApplication().getTabActivity();
        registerConnectivityListener(new ConnectivityListener() {
          @Override
          public void onConnected() {
            setLoading(true);
            requestCollection();
            lorsaviaTabActivity.onOnline();
          }
        });
      }
    }
    DisplayMetrics metrics = getResources().getDisplayMetrics();

    // Physical width in inches. For example, 1080 px at 420 dpi is about 2.57, giving 2 columns;
    // 600 px at 160 dpi is 3.75, giving 3; 1280 px at 160 dpi is 8, giving 4.
    float inches = ((float) metrics.widthPixels) / ((float) metrics.xdpi);

    int cols = 2;
    if (inches >= 5.0f) {
      cols = 4;
    } else if (inches >= 3.0f) {
      cols = 3;
    }

    // set the number of columns to 2, 3 or 4 depending on screen size
    CoverGridAdapter gridAdapter = new CoverGridAdapter(collection, this, service, cols, this.getLorsaviaApplication().getCollectionMetadata()
      .getLatestDocumentDetails().getCoverSize());
    gridView.setNumColumns(cols);
    // Columns stretch to share the full grid width.
    gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
    if (gridView == null) {
      Log.d(TAG, "View is not ready, calling setContentView and trying again.");
      setContentView(R.layout.library);
      gridView = (GridView) findViewById(R.id.library_root_layout);
    }
    gridView.setAdapter(gridAdapter);

    Log.d(TAG, "Scrolling to " + this.getLorsaviaApplication().getDocumentIndex());
    // Restores the scroll index that onPause saved on the application.
    gridView.setSelection(this.getLorsaviaApplication().getDocumentIndex());
  }

  public void refreshGrid() {
    // Redraws the visible cells with the existing adapter instead of building a new one.
    gridView.invalidateViews();
  }

  /** {@inheritDoc} */
  @Override
  protected void onDestroy() {
    // clean up
    collection = null;

    // Looks the grid up by id again and releases its drawing cache before the activity goes.
    View webViewArea = findViewById(R.id.library_root_layout);
    if (webViewArea != null) {
      webViewArea.destroyDrawingCache();
    }

    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();

    int pos = 0;

    // The saved index is the middle visible cell: first 6 and last 11 give (6+11)/2 = 8 with
    // integer division. When the first visible cell is 0, the index stays 0, so the grid returns
    // to the top.
    int first = gridView.getFirstVisiblePosition();
    int last = gridView.getLastVisiblePosition();

    if (first != 0) {
      pos = (first + last) / 2;

    }
    Log.d(TAG, "onPause: setting scrollToPosition: (" + first + "+" + last + ")/2=" + pos);
    this.getLorsaviaApplication().setDocumentIndex(pos);

    if (service != null) {
      // Requests tagged with this activity are cancelled, so their replies are not handled while
      // it is paused.
      service.cancelRequestsByTag(this);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    if (LorsaviaApplication.isAmazonMarketplace()) {
      // The observer is created once and reused across restarts, and it is registered again on
      // every start. The service may still be null at creation, so onServiceConnected passes the
      // service in later.
      if (purchaseObserver == null) {
        purchaseObserver = new AmazonPurchaseObserver(this, service);
      }
      PurchasingManager.registerObserver(purchaseObserver);
    }
  }

  @Override
  public boolean onSingleTap(MotionEvent e) {
    LorsaviaApplication application = (LorsaviaApplication) getApplicationContext();
    if (application == null) {
      return false;
    } else {
      application.setLastPosition(-1);
      loadDocument(application.getCurrentDocument());
      return true;
    }
  }

  @Override
  public boolean onSearchRequested() {
    Log.d(TAG, "onSearchRequested");
    // Search runs only when online. Offline, the search dialog is shown and false is returned, so
    // the system search does not open.
    if (!isOffline()) {

      LorsaviaApplication application = (LorsaviaApplication) getApplicationContext();
      if (application != null) {
        application.setNotificationPending(true);
      }
      return super.onSearchRequested();
    } else {
      showSearchOfflineDialog();
    }

    return false;
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Repeats the request for the case where the service is already up but no collection has
    // arrived yet.
    if (service != null && collection == null && isServiceReady()) {
      requestCollection();
    }
    // onPause dropped the reconnect listener of a grid from the cache: populateGrid registers it again
    if (collection != null && isOffline()) {
      // Rebuilding the grid while offline also runs the reconnect-listener registration in
      // populateGrid.
      populateGrid();
    }
    LorsaviaApplication application = getLorsaviaApplication();
    if (application.getCollectionMetadata() != null) {
    }
    DocumentMetadata currentDocument = application.getCurrentDocument();
    // Anything that is not full DocumentDetails goes to loadDocument, including null, since
    // instanceof is false for null.
    if (!(currentDocument instanceof DocumentDetails)) {
      loadDocument(currentDocument);
    }
    // Draw the page when already loaded
    if (currentDocument != null) {
      refreshGrid();
    }

    // The flags are cleared after the rebuild, so the grid is rebuilt once per return from search
    // or zoom.
    if (this.getLorsaviaApplication().isSearchVisible() || this.getLorsaviaApplication().isZoomEnabled()) {
      // refresh the grid (if search/zoom activity was on top of the library)
      if (collection != null) {
        populateGrid();
      }
      // clear search visibility
      application.setSearchVisible(false);
      application.setZoomEnabled(false);
    }
    
    AdvertisementView advertisementView = getLorsaviaApplication().getTabActivity().getAdvertisementView();
    if (advertisementView != null) {
      // Labels the ad location while the library is in front.
      advertisementView.setAdLocation("Library");
    }
  }

  /**
   * The library takes no action on the gallery's zoom and paging callbacks.
   */
  @Override
  public void onZoomBegin() {

  }

  @Override
  public void onZoomEnd() {
  }

  @Override
  public void onPageNext() {
  }

  @Override
  public void onPagePrevious() {
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    DocumentMetadata metadata = this.getLorsaviaApplication().getCurrentDocument();
    // The account menu appears only for subscriber or e-commerce documents. Returning false leaves
    // the menu unshown.
    if ((metadata != null && AuthenticationHelper.isSubscriberDocument(metadata)) || (AuthenticationHelper.isEcommerceDocument(metadata))) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.account_menu, menu);
      return true;
    }
    return false;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    if (item.getItemId() == R.id.account) {
      AuthenticationHelper.launchAccountManagement(this);

      return true;
    }

    return false;
  }

  /**
   * Shown only for a document that is not accessible. An e-commerce document also needs a
   * subscription product id, while other inaccessible documents always get the button. The label
   * is the subscribe text for e-commerce or subscriber documents and the sign-in text otherwise.
   */
  public void showSubscribeButton(final Context context, Button subscribeButton, DocumentDetails detail) {
    boolean shouldShow = false;

    // check if document is accessible
    if (!AuthenticationHelper.isDocumentAccessible(detail)) {
      boolean accessible = true;

      if (AuthenticationHelper.isEcommerceDocument(detail)) {
        // check for product ID
        String productId = purchaseManager.getProductId(detail, "subscription");

        // issue does not have digital subscription
        if (productId == null) {
          accessible = false;
        }
      }

      shouldShow = accessible;
    }

    if (shouldShow) {
      subscribeButton.setVisibility(View.VISIBLE);

      // set button text
      if (AuthenticationHelper.isEcommerceDocument(detail) || AuthenticationHelper.isSubscriberDocument(detail)) {
        subscribeButton.setText(R.string.subscribe_button);
      } else {
        subscribeButton.setText(R.string.sign_in_button);
      }

      // set background
      subscribeButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.button_background_blue));
    } else {
      subscribeButton.setVisibility(View.GONE);
    }
  }

  /**
   * Hidden with INVISIBLE, which keeps its space, unlike the subscribe button, which uses GONE. It
   * is shown only for an inaccessible e-commerce document that has a single_issue product id. A
   * null button is ignored.
   */
  public void showBuyButton(final Context context, Button buyButton, DocumentDetails detail) {
    if (buyButton != null) {
      boolean accessible = AuthenticationHelper.isDocumentAccessible(detail);
      // Show buy button when document is not accessible and an ecommerce document
      if (!accessible && AuthenticationHelper.isEcommerceDocument(detail)) {

        // check for product ID
        String productId = purchaseManager.getProductId(detail, "single_issue");

        // issue not available for single purchase
        if (productId == null) {
          Log.w(TAG, "no single issue product available for this document");
          buyButton.setVisibility(View.INVISIBLE);
        } else {
          buyButton.setVisibility(View.VISIBLE);
          buyButton.setText(R.string.buy_button_buy);
          // set background
          buyButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.button_background_blue));
        }
      } else {
        buyButton.setVisibility(View.INVISIBLE);
      }
    }
  }

  /**
   * Accessible documents get the read label on blue, others the preview label on grey. Visibility
   * is left unchanged.
   */
  public void showReadButton(final Context context, Button readButton, DocumentDetails detail) {
    boolean accessible = AuthenticationHelper.isDocumentAccessible(detail);

    if (accessible) {
      readButton.setText(R.string.buy_button_read);
      readButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.button_background_blue));
    } else {
      readButton.setText(R.string.preview_button);
      readButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.button_background_grey));
    }
  }

  /**
   * The single_issue variant buys directly, with the SKU looked up for the application's current
   * document. It goes to Amazon or to the bound billing service. Any other variant, null included,
   * saves doc as the current document and opens InAppPurchaseActivity.
   */
  public void startPurchase(DocumentMetadata doc, String variant) {
    if (variant != null && variant.equals("single_issue")) {
      String sku = purchaseManager.getProductId(this.getLorsaviaApplication().getCurrentDocument(), "single_issue");

      if (LorsaviaApplication.isAmazonMarketplace()) {
        purchaseManager.initiateAmazonPurchase(sku);
      } else {
        Log.d(TAG, "Requesting purchase for " + variant);

        // Perform purchase request and get the service
        Handler handler = new Handler();
        Log.d(TAG, "creating InAppPurchaseObserver ");

        BillingService bs = purchaseManager.bindBillingService(null, handler, this, getApplicationContext(), service);

        // A null result from bindBillingService means no purchase request is sent.
        if (bs != null) {
          bs.requestPurchase(sku, "inapp", null);
        }
      }
    } else {
      Intent intent = new Intent(this, InAppPurchaseActivity.class);

      // save the current document
      LorsaviaApplication application = (LorsaviaApplication) getApplication();
      application.setCurrentDocument(doc);

      startActivity(intent);
      Log.i(TAG, "launched inapppurchase activity for productType " + variant);
    }
  }

  /**
   * Sets the indexed document as current, preferring cached details over the bare metadata. An
   * index at or past the end of the list, or a null entry, leaves everything unchanged; for
   * example, index 5 with 5 documents does nothing.
   */
  public void openDocument(CollectionMetadata collection, int index) {
    List<DocumentMetadata> docsMdList = collection.getDocuments();

    // Check index within range
    if (docsMdList != null && index < docsMdList.size()) {
      // Get document meta data
      DocumentMetadata docMd = docsMdList.get(index);

      if (docMd != null) {
        // Check for details
        DocumentDetails docDetails = this.getLorsaviaApplication().findDocumentDetails(docMd);
        if (docDetails == null) {
          this.getLorsaviaApplication().setCurrentDocument(docMd);
        } else {
          this.getLorsaviaApplication().setCurrentDocument(docDetails);
        }
        this.getLorsaviaApplication().setPageCount(index);
      }
    }
  }
}
