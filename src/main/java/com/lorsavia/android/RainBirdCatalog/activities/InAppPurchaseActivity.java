/*
 * Drives the screen where a reader logs in by email, buys a subscription or single issue, or
 * restores earlier purchases; a boolean intent extra switches it to an account layout. onCreate
 * builds the chosen layout, wires the buttons, connects the service and, outside the Amazon
 * marketplace, binds billing through the shared PurchaseHelper singleton. Once the service
 * connects and the device is online, the product list is requested. Service results reach
 * onResponseFailed, which routes them by operation code. A successful login or purchase starts a
 * collection refresh, whose result updates the application state and then opens the replica,
 * returns to the library or finishes.
 */
package com.lorsavia.android.RainBirdCatalog.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.lorsavia.android.RainBirdCatalog.R;
import com.lorsavia.android.RainBirdCatalog.LorsaviaApplication;
import com.lorsavia.android.RainBirdCatalog.auth.AuthenticationHelper;
import com.lorsavia.android.RainBirdCatalog.auth.LoginActivity;
import com.lorsavia.android.RainBirdCatalog.ecommerce.AmazonPurchaseObserver;
import com.lorsavia.android.RainBirdCatalog.ecommerce.BillingObserver;
import com.lorsavia.android.RainBirdCatalog.ecommerce.GooglePlayPurchaseObserver;
import com.lorsavia.android.RainBirdCatalog.ecommerce.PurchaseHelper;
import com.lorsavia.android.RainBirdCatalog.ecommerce.ResponseHandler;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaServiceListener;
import com.lorsavia.android.RainBirdCatalog.service.operations.CollectionOperation;
import com.lorsavia.android.RainBirdCatalog.service.operations.SubscriberOperation;
import com.lorsavia.android.RainBirdCatalog.service.remote.ServiceJob;
import com.lorsavia.android.RainBirdCatalog.util.AdSizes;
import com.lorsavia.android.RainBirdCatalog.util.Tracker;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.InAppProductsMetadata;
import com.lorsavia.webreader.view.data.response.SubscriberMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

public class InAppPurchaseActivity extends LoginActivity implements LorsaviaServiceListener {

	/**
	 * Intent extra key; when its boolean is true, onCreate shows the account layout with restore
	 * and create-account, and hides the purchase section.
	 */
	public final static String ACCOUNT_EXTRA = "account";
	
	/**
	 * Set by requestAccountRefresh and never reset, so each later accessible collection result in
	 * handleCollectionMetadata ends with finish().
	 */
	boolean finishWhenDone = false;
	
	/**
	 * True from a valid email submission in login until the next collection result or
	 * onResponseReceived; it decides whether handleCollectionMetadata shows the login toast.
	 * Purchase button clicks clear it.
	 */
	boolean loginPending = false;
    /**
     * Guards the Amazon branch of handleCollectionMetadata so the replica opens at most once for
     * this activity instance.
     */
    boolean replicaOpened = false;

    private enum AccountType { MANAGED, UNMANAGED, SUBSCRIPTION };
	
	private String email;
	private Handler handler;
    private AmazonPurchaseObserver amazonObserver;
    private BillingObserver billingObserver;
	
	/**
	 * Singleton from PurchaseHelper.getInstance(), so product lists, the nonce and billing
	 * bindings set here are shared with any other code that uses the same instance.
	 */
	private PurchaseHelper purchaseManager;
	/**
	 * Kept so hideRestoreDialog can dismiss it from onPause; it stays null until the runnable
	 * posted by showRestoreDialog has run.
	 */
	private AlertDialog restoreDialog = null;
	
    private static final String TAG = "InAppPurchaseActivity";

	EditText emailField;
	
	public InAppPurchaseActivity() {
        super();
        
		purchaseManager = PurchaseHelper.getInstance();
	}
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 0 means the purchase layout and 1 means the account layout; it is only compared against
        // 0 below.
        int accountView = 0;
        final DocumentMetadata document; 
    	
    	super.onCreate(savedInstanceState);
    	
    	Log.i(TAG, "onCreate");
    	
    	Bundle bundle = getIntent().getExtras();
    	if ((bundle != null) && bundle.getBoolean(ACCOUNT_EXTRA)) {
			Log.d(TAG, "account screen");
			accountView = 1;
		}
    	
        setContentView(R.layout.submgmt_buy);
    	
    	this.loadingMessageId = R.string.loading_wait_message;
    	    	
        this.emailField = (EditText) findViewById(R.id.email_field);
        // Only a hardware Enter with a non-null KeyEvent is consumed, and it only hides the soft
        // keyboard without starting login; any other action falls through unconsumed.
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        		boolean consume = false;
            	
            	if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        			consume = true;
        		}
        		
        		return consume;
            }
        });
        
    	String emailAddress = getLorsaviaApplication().getEmailAddress();
    	
    	// The stored address prefills the field unless AdSizes.isEmpty reports it empty.
    	if (!AdSizes.isEmpty(emailAddress)) {
    		this.emailField.setText(emailAddress);
    	}
    	
        final Button loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	login(null);
            }
        });
        
        CollectionMetadata collection = getLorsaviaApplication().getCollectionMetadata();
        
        // With no collection metadata the activity closes; the document, buttons, service
        // connection and handler are set up only in the else branch.
        if (collection == null) {
        	finish();
        	
        } else {

		    // Captured as final for the listeners: preview and subscribe use this snapshot, while
		    // the buy button rereads the current document when clicked.
		    document = getLorsaviaApplication().getCurrentDocument();
		    
		    // Account mode hides the buy layout and wires the restore and create-account buttons
		    // instead.
		    if (accountView != 0) {
		    	View subscribeView;
		    	View restoreView;
		    	Button restoreButton = null;
		    	
		    	subscribeView = findViewById(R.id.submgmt_buy_layout);
		    	if (subscribeView != null) {
		    		subscribeView.setVisibility(View.GONE);
		    	}
		    	
		    	restoreView = findViewById(R.id.submgmt_restore_layout);
		    	if( restoreView != null) {
		    		restoreButton = (Button)restoreView.findViewById(R.id.restore_button);
		    	}
		    	
		    	if (restoreButton != null) {
		    		restoreButton.setOnClickListener(new OnClickListener() {
		    			public void onClick(View v) {
		                    final InAppPurchaseActivity activity = InAppPurchaseActivity.this;
		    		            
		    		    	Log.d(TAG, "restoring");
		    		    	// The in-progress dialog is shown before billing is bound and
		    		    	// restoreTransactions is requested; onPause dismisses it through
		    		    	// hideRestoreDialog.
		    		    	showRestoreDialog();
		                    purchaseManager.bindBillingService(billingObserver, handler, activity, getBaseContext(), service).restoreTransactions();  
		    		    }
		    		});
		    	}

		    	final Button createButton = (Button) findViewById(R.id.create_account_button);
		        if (createButton != null) {
			        createButton.setOnClickListener(new OnClickListener() {
			            public void onClick(View v) {
			                final InAppPurchaseActivity activity = InAppPurchaseActivity.this;
			            	
			            	Log.d(TAG, "creating account");
		                	// Same path as the login button, but "createAccount" travels through
		                	// login to SubscriberOperation.createWithEmail.
		                	login("createAccount");
			            }
			        });
			    }
		            
		    } else {
		    	
		    	Button createButton = (Button) findViewById(R.id.create_account_button);
		    	if (createButton != null) {
		    		createButton.setVisibility(View.GONE);
		    	}

		    	View restoreView = findViewById(R.id.submgmt_restore_layout);
		    	if( restoreView != null) {
		    		restoreView.setVisibility(View.GONE);
		    	}
		    		    	
		    	TextView shortTitle = (TextView) findViewById(R.id.short_title);
		    	if (document != null) {
		    		shortTitle.setText(document.getShortTitle());
		    	}
		    	
		    	// Only an ecommerce document with no subscription product id hides the subscribe
		    	// section; every other case, including a null document, shows the subscribe
		    	// button.
		    	if ((document != null) && 
		    		AuthenticationHelper.isEcommerceDocument(document) &&
		    		(purchaseManager.getProductId(document, "subscription") == null)) {
		    		View subscribeView = findViewById(R.id.submgmt_subscribe_layout);
		    		if (subscribeView != null) {
		    			subscribeView.setVisibility(View.GONE);
		    		}
		    		Button subscribeButton = (Button) findViewById(R.id.subscribe_button);
		    		if (subscribeButton != null) {
		    			subscribeButton.setVisibility(View.GONE);
		    		}
		    		
		    	} else {
		    		Button subscribeButton = (Button) findViewById(R.id.subscribe_button);
		    		subscribeButton.setText(R.string.subscribe_button);
		    		subscribeButton.setOnClickListener(new OnClickListener() {
		    			public void onClick(View v) {
		    			    // Clearing loginPending means the refresh that follows a purchase
		    			    // skips the login toast in handleCollectionMetadata.
		    			    InAppPurchaseActivity.this.loginPending = false;

		    		    	Log.d(TAG, "Requesting purchase for subscription");
		    		    	
		    				final InAppPurchaseActivity activity = InAppPurchaseActivity.this;
		    				final String productId = purchaseManager.getProductId(document, "subscription");
		    				
		    		    	// On Amazon the purchase is skipped when no product id exists; on
		    		    	// Google Play billing is bound again on each click and the purchase
		    		    	// uses item type subs.
		    		    	if (LorsaviaApplication.isAmazonMarketplace()) {
		    		    		if (productId != null) {
		    		    			purchaseManager.initiateAmazonPurchase(productId);
		    		    		} else {
		    			        	Log.w(TAG, "not calling initiateAmazonPurchase: productId is null");
		    		    		}
		    		    	} else {
		    		            purchaseManager.bindBillingService(billingObserver, handler, activity, getBaseContext(), service).requestPurchase(productId, "subs", null);
		    		    	}
		    			}
		    		});
		    	}
		    	
		    	Button buyButton = (Button) findViewById(R.id.buy_button);
		    	if (buyButton != null) {
		    		buyButton.setOnClickListener(new OnClickListener() {
		    			public void onClick(View v) {
		    			    InAppPurchaseActivity.this.loginPending = false;
		    			    
		    		    	Log.d(TAG, "Requesting purchase for single_issue");
		    		    	
		    				final InAppPurchaseActivity activity = InAppPurchaseActivity.this;
		    				// The product id comes from the document that is current at click
		    				// time, and on Google Play it is requested with item type inapp.
		    				final String productId = purchaseManager.getProductId(getLorsaviaApplication().getCurrentDocument(),
		    			               "single_issue");
		    				
		    		    	if (LorsaviaApplication.isAmazonMarketplace()) {
		    			        	purchaseManager.initiateAmazonPurchase(productId);
		    		    	} else {
		    		            purchaseManager.bindBillingService(billingObserver, handler, activity, getBaseContext(), service).requestPurchase(productId, "inapp", null);
		    		    	}
		    			}
		    		});
		    	}
		    }
		    		    
		    Button previewButton = (Button) findViewById(R.id.preview_button);
		    if (previewButton != null) {
			    previewButton.setOnClickListener(new OnClickListener() {
		            public void onClick(View v) {
		            	openReplica(document);
		            }
			    });
		    }
		    
		    loginButton.setEnabled(true);
		    
		    connectService();
		    
			/*
			 * Setup the handler object. Used to handle purchase callbacks.
			 */
			handler = new Handler();
			
			Log.d(TAG, "creating InAppPurchaseObserver ");
			
			// The contact link is built as HTML, and LinkMovementMethod makes its anchor tappable
			// inside the TextView.
			String contactUsStr = BrowserActivity.createLink(collection.getContactUs(), getString(R.string.contact_us));
			
			final String htmlStr = getString(R.string.questions) + " " + contactUsStr ;
			
			TextView linksView = (TextView) findViewById(R.id.contact_us_view);
			linksView.setMovementMethod(LinkMovementMethod.getInstance());
			linksView.setText(Html.fromHtml(htmlStr), BufferType.SPANNABLE);

            if (!LorsaviaApplication.isAmazonMarketplace()) {
                ResponseHandler.register(billingObserver);

                // Only non-Amazon builds create the Google Play observer; later button clicks bind
                // again with this same observer and handler.
                billingObserver = new GooglePlayPurchaseObserver(this, handler);
                purchaseManager.bindBillingService(billingObserver, handler, this, getBaseContext(), service);
            }
        }
    }	
	
	@Override
	protected void onResume() {
	    super.onResume();
	    
	    Log.d(TAG,"onResume");
	    
	    // Each resume asks PurchasingManager for the user id; the observer registered in onStart,
	    // which runs before onResume, receives the answer.
	    if (LorsaviaApplication.isAmazonMarketplace()) {
	    	PurchasingManager.initiateGetUserIdRequest();
		}
	}

	@Override
	public void onStart() {
	    super.onStart();
	    
	    if (LorsaviaApplication.isAmazonMarketplace()) {
		
	    	/*
	    	 * Create the AmazonPurchaseObserver once and register it with the PurchasingManager.
	    	 */
			if (amazonObserver == null) {
				// The service may still be null on the first start; onServiceConnected hands it
				// over again through setService.
				amazonObserver = new AmazonPurchaseObserver(this, service);
			}
	
			PurchasingManager.registerObserver(amazonObserver);
	    }
	}    
	
	@Override
	public void onResponseFailed(WSBase response, int serviceOperationCode) {

		// Routes each service response by operation code; a null response skips the switch and
		// only clears the loading state.
		Log.d(TAG, "didFinishServiceOperation " + serviceOperationCode);
		
		// Only the purchase operation leaves the loading indicator on, because it starts an
		// account refresh. Every other code, and a null response, clears it at the end.
		boolean process = false;
		
		if (response != null) {
			switch (serviceOperationCode) {
			
			case ServiceJob.OPERATION_COLLECTION:
				handleCollectionMetadata(response);
				
				// An activity slot holding ReplicaActivity marks a return from a purchase;
				// clearing the slot keeps a later collection result out of this branch, and the
				// replica is reopened here only on Amazon.
				if ((getLorsaviaApplication().getActivity() != null) &&
					(getLorsaviaApplication().getActivity() instanceof ReplicaActivity)) {
					Log.d(TAG, "got call back from successful purchase");
					getLorsaviaApplication().setActivity(null);
					getLorsaviaApplication().setSearchVisible(true);
					
	                /*
	                 * open the replica with the refreshed document metadata
	                 */
				    if (LorsaviaApplication.isAmazonMarketplace()) {
				    	openReplica(getLorsaviaApplication().getCurrentDocument());
				    }
				}
				break;
				
    		case ServiceJob.OPERATION_SUBSCRIBER:
    			handleSubscriberMetadata(response);
    			break;
    			
    		case ServiceJob.OPERATION_IN_APP_PRODUCT_LIST:
   				// The product list gives PurchaseHelper the per-document products and the Android
   				// nonce; any other payload type is only logged.
   				if (response instanceof InAppProductsMetadata) {
    				purchaseManager.setDocumentProducts(((InAppProductsMetadata)response).getDocumentData());
    				purchaseManager.setNonce(((InAppProductsMetadata)response).getAndroidNonce());
    			} else {
    				Log.e(TAG, "Payload is not InAppProductsMetadata!");
    			}
    			break;
    			
             // A finished purchase enables zoom and starts an account refresh, and process keeps
             // the loading state on while that refresh runs.
             case ServiceJob.OPERATION_PURCHASE:
                getLorsaviaApplication().setZoomEnabled(true);
            	process = true;
				requestAccountRefresh();
    			break;
				
			default:
				break;
			}
		}

		setLoading(process);
	}
	
	/**
	 * Stores the refreshed collection, updates authorization, swaps in the refreshed copy of the
	 * current document, then either blocks access or picks where to go next.
	 */
	private void handleCollectionMetadata(WSBase response) {
		setLoading(false);
		
	    if (response != null) {
	    	// Cast assumes ServiceJob.OPERATION_COLLECTION always returns CollectionMetadata.
	    	CollectionMetadata metadata = (CollectionMetadata) response;
	    	
	    	LorsaviaApplication app = (LorsaviaApplication) getApplication();
	    	/* update entire collection metadata */
	    	app.setCollectionMetadata(metadata);
	    	
	    	/* find currentDocument and updateMetadata to latest information */
	    	DocumentMetadata doc = app.getCurrentDocument();
	    	app.updateAuthorization(metadata.getDocuments());
	    	// The current document is replaced by the entry with the same id; if no entry matches,
	    	// the old object stays current.
	    	for (DocumentMetadata doc2: metadata.getDocuments()){
	    		if (doc.getDocumentId() == doc2.getDocumentId()) {
	    			app.setCurrentDocument(doc2);	
	    		}
	    	}
	    	findCurrentDocument();
	    	/* if we find that the user is still restricted from
	    	 * showing document */
	        if (currentDocument != null
	                && !AuthenticationHelper.isDocumentAccessible(currentDocument)) {
	            if (currentDocument != null) {
	                NoAccessDialog.start(this, false, currentDocument);
	                finish();
	                
	            } else {
	                showLoginFailedDialog();
	            }

	        } else {
				setLoading(false);

				// setup library/replica
				if ((app.getEmailAddress() != null) && loginPending) {
					showLoginToast();
				
					if (app.getActivity() instanceof LibraryActivity) {
						Log.d(TAG, "returning to library");
						app.setActivity(null);
						
					} else {
						Log.d(TAG, "opening replica");
						openReplica(this.currentDocument);
					}
						
				} else if (LorsaviaApplication.isAmazonMarketplace())  {
					// Amazon purchases arrive here without loginPending, and replicaOpened stops
					// repeated collection results from opening the reader twice.
					if (app.getActivity() instanceof LibraryActivity) {
						Log.d(TAG, "returning to library");
						app.setActivity(null);
						
					} else {
						Log.d(TAG, "opening replica");
						
						if (!this.replicaOpened) {
	                        openReplica(this.currentDocument);
	                        this.replicaOpened = true;
	                    }
                    }
				}

				if (this.finishWhenDone) {
				    finish(); 
				}
			}

		}
        // Cleared on every path, so a later refresh that login did not start shows no toast.
        this.loginPending = false;
	}
	
	@Override
	public void onResponseReceived(WSBase response, int operationCode) {
		// Ignores the response and code and only resets loginPending, so the next collection
		// result shows no login toast.
		Log.d(TAG, "didFailServiceOperation");
		this.loginPending = false;
	}

	@Override
	public void onServiceConnected() {
		Log.d(TAG, "serviceConnected");
    	// Offline, a dialog replaces the product request, but the service is still handed to the
    	// purchase side below.
    	if (isOffline()) {
    		showOfflineDialog();
    	} else {
	        this.purchaseManager.requestProductList(this.service, this, getBaseContext());
    	}
    	
        // On Amazon the service goes to the observer. Otherwise it goes to PurchaseHelper, which
        // also covers Amazon before onStart has built the observer.
        if (LorsaviaApplication.isAmazonMarketplace() && (this.amazonObserver != null)) {
        	this.amazonObserver.setService(this.service);
        } else {
            PurchaseHelper.getInstance().setLorsaviaService(service);
        }
	}

	@Override
	public void onServiceDisconnected() {
		Log.d(TAG, "serviceDisconnected");
	}
	
	/**
	 * create is null for a plain login and "createAccount" from the account screen; it is passed
	 * unchanged to SubscriberOperation.
	 */
	private void login(String create) {
		Log.i(TAG, "login");
        
        /* dismiss keyboard */
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.emailField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        this.email = emailField.getText().toString();
        
        // An invalid address only shows a toast and clears loginPending; nothing is stored or
        // sent.
        if (!AdSizes.isValidEmail(this.email)) {
        	Toast.makeText(this, R.string.email_error_text, Toast.LENGTH_SHORT).show();
        	this.loginPending = false;
        	
        } else {
        	setLoading(true);
        	this.loginPending = true;
        	
	            /* register email so we can update purchase info */
	            ((LorsaviaApplication) getApplication()).setEmailAddress(this.email);
	            
	            // With no connected service the email is stored and loading stays on, but no
	            // request goes out.
	            if (this.service != null) {
	    	    	/*
	    	    	 * Request the subscriber data from the service based on the supplied email address. The other details
	    	             *  needed to make the service call are supplied to the constructor.
	    	    	 */
	                ServiceJob job = SubscriberOperation.createWithEmail(this, this.service, this, this.email, create);
	                // The subscriber response comes back through onResponseFailed as
	                // ServiceJob.OPERATION_SUBSCRIBER.
	                this.service.submitRequest(job, this);
	            }
        }
	}
	
	private void handleSubscriberMetadata(WSBase response) {
		
		if (response instanceof SubscriberMetadata) {
	    	SubscriberMetadata subscriber = (SubscriberMetadata) response;
	    	    
			// On failure the dialog is chosen in order: a deviceLimitReached message first, then
			// no existing subscriber means a failed login, and anything else means login is
			// unavailable.
			if (!subscriber.getStatus().equals("success")) {
			    if (subscriber.getMessage().contains("deviceLimitReached")) {
			        showDeviceLimitDialog();
			    } else if (!subscriber.foundExistingSubscriber()) {
					showLoginFailedDialog();
				} else {
					showLoginUnavailableDialog();
				}
				setLoading(false);

			} else {
				// On success the subscriber id is stored when present, state is saved, and the
				// collection refresh that completes the login is started.
				LorsaviaApplication app = (LorsaviaApplication) getApplication();
				String subId = subscriber.getSubscriberId();
				if (subId != null) {
					app.setSubscriptionId(subId);
				}
				
				app.setSearchVisible(true);
				app.saveState();
				
				requestAccountRefresh();
				
				/* enable tracking*/
				Tracker.setTrackingEnabled(true);
			}
			
		} else {
            // A payload that is not SubscriberMetadata is treated like an unavailable login.
            showLoginUnavailableDialog();
            setLoading(false);
		}
	}
	
	private void requestAccountRefresh() {
        // Each refresh sets finishWhenDone, even when no service is connected and nothing is sent.
        this.finishWhenDone = true;

        if (this.service != null) {
            ServiceJob job = CollectionOperation.create(this, this.service, this);
            this.service.submitRequest(job, this);

            setLoading(true);
        }
    }
	
	public void showLoginFailedDialog() {
		// Tracking is turned off here, and the dialog is then built on the UI thread.
		Tracker.setTrackingEnabled(false);
		
		runOnUiThread(new Runnable() {
	        public void run() {
	            setLoading(false);
	            
	            // The address captured in login is formatted into login_failed, and the message is
	            // rendered as HTML.
	            String message = String.format(getString(R.string.login_failed), email);
	            new AlertDialog.Builder(InAppPurchaseActivity.this).setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	CollectionMetadata metadata = getLorsaviaApplication().getCollectionMetadata();
		            	// With in-app purchase the update button starts a subscription purchase
		            	// for the current document; otherwise it opens the account page built from
		            	// the manage-account and contact URLs.
		            	if (AuthenticationHelper.usesInAppPurchase(metadata, false)) {
		            		PurchaseHelper.getInstance().startPurchase(InAppPurchaseActivity.this,
		            				getLorsaviaApplication().getCurrentDocument(), "subscription");
		            		Tracker.trackSubscribePageOpened();
			            	
		            	} else {
		            		String url = AdSizes.getAccountUrl(metadata.getManageAccountUrl(), metadata.getContactUs());
		            		openUrl(url);
		            	}
		            }
		        })
		        .setNegativeButton(R.string.close, null)
		        .setIcon(R.drawable.icon).setMessage(Html.fromHtml(message)).create().show();
	        }
	    });
	}
	
	public void showLoginUnavailableDialog() {
		runOnUiThread(new Runnable() {
	        public void run() {
	            setLoading(false);
	            
	            String message = getString(R.string.login_unavailable);
	            new AlertDialog.Builder(InAppPurchaseActivity.this).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	// Confirming the unavailable-login dialog closes this activity.
		            	finish();
		            }
		        })
		        .setIcon(R.drawable.icon).setMessage(message).create().show();
	        }
	    });
	}
	
	public void showDeviceLimitDialog() {
		runOnUiThread(new Runnable() {
            public void run() {
	            setLoading(false);
	            
	            String message = getString(R.string.device_limit_reached);
	            new AlertDialog.Builder(InAppPurchaseActivity.this)
		            .setPositiveButton(android.R.string.ok, null)
		            .setNegativeButton(R.string.help, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int id) {
		                	CollectionMetadata collection = getLorsaviaApplication().getCollectionMetadata();
		                	String url = AdSizes.getAccountUrl(collection.getManageAccountUrl(), collection.getContactUs());
		            		openUrl(url);
		                }
		            })
		            .setIcon(R.drawable.icon).setMessage(Html.fromHtml(message)).create().show();
            }
        });
	}
	
	public void showLoginToast() {
		// Uses the login_toast layout unchanged, centered vertically and shown for a long
		// duration.
		View toastView = getLayoutInflater().inflate(R.layout.login_toast,
				 			(ViewGroup) findViewById(R.id.login_toast_root));
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(toastView);
	    toast.show();
	}
	
	public void showPurchaseSuccessToast() {
		View toastView = getLayoutInflater().inflate(R.layout.login_toast,
				 			(ViewGroup) findViewById(R.id.login_toast_root));
		
		// Reuses the login toast layout but replaces its title and message with the purchase
		// texts.
		TextView titleView = (TextView) toastView.findViewById(R.id.toast_title);
		titleView.setText(R.string.login_refurl_successful);
		
		TextView messageView = (TextView) toastView.findViewById(R.id.toast_message);
		messageView.setText(R.string.purchase_successful);
		
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(toastView);
	    toast.show();
	}
	
	public void showRestoreDialog() {
		Log.d(TAG, "showRestoreDialog");
		
		// runOnUiThread lets any thread call this method; Cancel cancels the dialog and also
		// finishes the activity.
		runOnUiThread(new Runnable() {
	        public void run() {
	            String message = getString(R.string.restore_in_progress);
	            restoreDialog = new AlertDialog.Builder(InAppPurchaseActivity.this)
		            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int id) {
		                	dialog.cancel();
		                	finish();
		                }
		            })
		            .setIcon(R.drawable.icon).setMessage(Html.fromHtml(message)).create();
	            restoreDialog.show();
	        }
	    });		
	}	
	
	/**
	 * The single issue being bought: the buy button reads the current document.
	 */
	public DocumentMetadata getPendingMetadata() {
		return getLorsaviaApplication().getCurrentDocument();
	}
	
	public void hideRestoreDialog() {
		Log.d(TAG, "hideRestoreDialog");
		
		// Does nothing when the dialog was never built.
		if (restoreDialog != null) {
			restoreDialog.dismiss();
		}
	}	
	
	@Override
	public void onPause() {
	    super.onPause();
	    
	    this.hideRestoreDialog();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The shared helper's billing binding is released here on every build, including Amazon.
		this.purchaseManager.unBindBillingService();
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed");
		
		// Clears the caller slot and, when a document was selected, makes it current again with
		// the saved page position before the default back handling runs.
		getLorsaviaApplication().setActivity(null);
		
		if (getLorsaviaApplication().getSelectedDocument() != null) {
			getLorsaviaApplication().setCurrentDocument(getLorsaviaApplication().getSelectedDocument());
			getLorsaviaApplication().setSelectedDocument(null);
			getLorsaviaApplication().setLastPosition(getLorsaviaApplication().getPagePosition());
		}
			
		super.onBackPressed();
	}
}
