/*
 * Base activity that the app's screens extend. It binds to the background service through a
 * connector and shows one shared loading dialog. It opens the other screens after placing the data
 * they need on the application object, and builds the managed dialogs for the offline, save and
 * server-message cases. On create it sizes the shared bitmap limits from the display, and on
 * resume it shows any pending application message. Pause and destroy drop the connectivity
 * receiver and the loading dialog, and destroy also cancels this activity's service requests and
 * unbinds. Subclasses override the empty hooks and shouldBlockBack.
 */
package com.lorsavia.android.RainBirdCatalog.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lorsavia.android.RainBirdCatalog.R;
import com.lorsavia.android.RainBirdCatalog.LorsaviaApplication;
import com.lorsavia.android.RainBirdCatalog.util.Tracker;
import com.lorsavia.android.RainBirdCatalog.util.AdSizes;
import com.lorsavia.android.RainBirdCatalog.adapters.CatalogAdapter;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaService;
import com.lorsavia.android.RainBirdCatalog.service.remote.BitmapMerger;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaServiceConnector;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaServiceListener;
import com.lorsavia.android.RainBirdCatalog.service.operations.DocumentOperation;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.MessageButtons;
import com.lorsavia.webreader.view.data.response.MessageData;
import com.lorsavia.webreader.view.data.response.PageMetadata;
import com.calnenix.mobile.android.CalnenixActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public abstract class LorsaviaActivity extends CalnenixActivity implements LorsaviaServiceListener{
	private static final String TAG = "LorsaviaActivity";
	/**
	 * Kept private and given an id apart from the public ids 1 to 5, so the onCreateDialog switch
	 * cannot confuse it with them.
	 */
	private static final int DIALOG_OFFLINE_DISMISS = 6;
	private static final String BITLY_API_KEY = "YOUR_BITLY_API_KEY";
	private static final String BITLY_LOGIN = "YOUR_BITLY_LOGIN";
	
	static final String DOCUMENT_PREFIX = "com.lorsavia.document";
	public static final int DIALOG_SEARCH_OFFLINE = 1;
	public static final int DIALOG_OFFLINE = 2;
	public static final int DIALOG_SAVE = 3;
	public static final int DIALOG_ALREADY_SAVED = 4;
	public static final int DIALOG_MESSAGE = 5;
	
	/**
	 * shareDocument compares the type against this value; any other string, not only ARTICLE_TYPE,
	 * gets the article body text.
	 */
	static final String REPLICA_TYPE = "replica";
	static final String ARTICLE_TYPE = "article";
		
	private ProgressDialog progressDialog;
	private CatalogAdapter adapter;
	protected LorsaviaService service;
	LorsaviaServiceConnector serviceHelper;
	protected BroadcastReceiver connectivityReceiver;
	
	/**
	 * Changed only through setLoading, so it records whether the loading dialog was last asked to
	 * show or hide.
	 */
	boolean loading = false;
	/**
	 * Read only when the progress dialog is built, so a subclass must set it before calling
	 * setLoading(true); a change while the dialog is up shows only after the dialog is rebuilt.
	 */
	protected int loadingMessageId = R.string.loading_message;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	   
				
		serviceHelper = new LorsaviaServiceConnector(this);		
		// The limits are static and shared by every activity, so only the first activity created
		// with a zero limit computes them; either limit at zero recomputes both.
		if(BitmapMerger.maxImageHeight==0 || BitmapMerger.maxImageWidth==0){
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// The swap makes the limits independent of the current orientation. Portrait 480x800
			// gives 960x1600, capped below to 960x1536. Landscape reports 800x480, and taking
			// height as width gives the same 960x1536.
			if(isPortrait()){
				BitmapMerger.maxImageWidth = metrics.widthPixels*2;				
				BitmapMerger.maxImageHeight = metrics.heightPixels*2;				
			} else {
				BitmapMerger.maxImageWidth = metrics.heightPixels*2;	
				BitmapMerger.maxImageHeight = metrics.widthPixels*2;
			}
			BitmapMerger.maxImageWidth = Math.min(BitmapMerger.maxImageWidth, 1536);
			BitmapMerger.maxImageHeight = Math.min(BitmapMerger.maxImageHeight, 1536);
			
			Log.d(TAG,"IMAGE LIMIT: " + BitmapMerger.maxImageWidth + "," + BitmapMerger.maxImageHeight);
		}
		// Released in onDestroy, so it lives exactly as long as the activity.
		adapter = new CatalogAdapter(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		LorsaviaApplication app = getLorsaviaApplication();
		// The message stays on the application until a button in the message dialog clears it, so
		// every resume shows it again until then.
		if (app != null && app.getMessage() != null) {
			showDialog(DIALOG_MESSAGE);
		}
	}

	@Override
	public void onServiceConnected() {
		// override if needed
	}

	@Override
	public void onServiceDisconnected() {
		// override if needed
	}	
	
	protected void connectService() {
		if (serviceHelper != null) {
			serviceHelper.bind();
		}
	}
	
	/**
	 * Requests tagged with this activity are cancelled before unbinding, so their results are not
	 * delivered to a closing screen. Exceptions are logged and swallowed, so teardown in onDestroy
	 * continues.
	 */
	void disconnectService() {
		try {
			if(service!=null) {
				service.cancelRequestsByTag(this);
			}
			if (serviceHelper != null) {
				serviceHelper.unbind();	
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public boolean isServiceReady() {
		return serviceHelper != null && serviceHelper.isBound();
	}

	public boolean isPortrait() {
		return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	    disconnectService();
	    setLoading(false);
	    // Cleared only after disconnectService, which still needs the service reference to cancel
	    // this activity's requests.
	    service = null;
	    if (connectivityReceiver != null) {
	    	unregisterReceiver(connectivityReceiver);
	    	connectivityReceiver = null;
	    }
	    serviceHelper = null;
	    
	    // release the adapter
	    adapter.release();
	}
		
	
	public void openFeeds() {
		Intent intent = new Intent(this,FeedsActivity.class);
		startActivity(intent);
		Log.i(TAG,"launched feeds activity ");		
	}
	/**
	 * Selects tab 2 before launching. The document goes on the application object because the
	 * intent carries no extras.
	 */
	public void openDocumentTabs(DocumentMetadata dmDetails) {
		((LorsaviaApplication)getApplication()).setSelectedTabId(2);
		Intent intent = new Intent(this,LorsaviaTabActivity.class);	
		((LorsaviaApplication)getApplication()).setCurrentDocument(dmDetails);
		startActivity(intent);
		Log.i(TAG,"launched tab activity ");				
	}
	
	public void onNoDocuments() {
		// override if needed
	}
	
	public void openTabsActivity(){
		try {
			Intent intent = new Intent(this,LorsaviaTabActivity.class);
			startActivity(intent);
			Log.i(TAG,"launched tabs ");
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void openReplica(DocumentMetadata document) {
		Intent intent = new Intent(this,ReplicaActivity.class);	
		LorsaviaApplication application = (LorsaviaApplication)getApplication();
		// Full details already loaded for this document take priority, and the bare metadata is
		// used only when none are found.
		DocumentDetails dmDetails = application.findDocumentDetails(document);
		if (dmDetails != null) {
			application.setCurrentDocument(dmDetails);
		} else {
			application.setCurrentDocument(document);
		}
		startActivity(intent);
		Log.i(TAG,"launched replica activity " + document.getUrl());
	}    
		
	public void openArticleList(DocumentMetadata dmDetails) {
		Intent intent = new Intent(this,ArticleListActivity.class);	
		((LorsaviaApplication)getApplication()).setCurrentDocument(dmDetails);
		startActivity(intent);		
		Log.i(TAG,"launched article list activity ");		
	}
	
	public void openActives(List<PageMetadata> pages) {
		Intent intent = new Intent(this,ActivesActivity.class);
		((LorsaviaApplication)getApplication()).setPages(pages);
		startActivity(intent);		
		Log.i(TAG,"launched actives activity ");				
	}
	protected void onResumeLoad() {
		
	}
	
	public void openArticles(String currentArticleId, boolean isFeed,
			String[] articleIdList, int[] documentIdList){
		Intent intent = new Intent(this,ArticleActivity.class);			
		intent.putExtra(ArticleActivity.EXTRA_CURRENT_ARTICLE_ID, currentArticleId);		
		intent.putExtra(ArticleActivity.EXTRA_IS_FEED,isFeed);
		intent.putExtra(ArticleActivity.EXTRA_DOCUMENT_ID_LIST, documentIdList);
		intent.putExtra(ArticleActivity.EXTRA_ARTICLE_ID_LIST, articleIdList);
		startActivity(intent);
		
		Log.i(TAG,"launched articles activity ");

		
	}
	public void openUrl(String url) {
		Intent intent = null;
		if(url.startsWith("market://")) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			Log.i(TAG,"launching market activity");				
		}
		
		if(intent==null) {
			intent = new Intent(this,BrowserActivity.class);
			((LorsaviaApplication)getApplication()).setBrowserUrl(url);
			Log.i(TAG,"launching browser activity ");				
		}
		startActivity(intent);
	}
	
	public void openMediaPlayer(String mediaUrl, String mediaTitle,
			String mediaPage) {
		Intent intent = new Intent(this,MediaPlayerActivity.class);	
		intent.putExtra(MediaPlayerActivity.EXTRA_URL, mediaUrl);
		intent.putExtra(MediaPlayerActivity.EXTRA_TITLE, mediaTitle);
		intent.putExtra(MediaPlayerActivity.EXTRA_PAGE, mediaPage);
		startActivity(intent);
		Log.i(TAG,"launched mediaplayer activity ");							
	}
	
	public void openModule(String moduleUrl,String moduleType, String moduleDocument, String modulePage, String moduleTitle){
		Intent intent = new Intent(this,ModuleActivity.class);	
		intent.putExtra(ModuleActivity.EXTRA_URL, moduleUrl);
		intent.putExtra(ModuleActivity.EXTRA_DOCUMENT, moduleDocument);
		intent.putExtra(ModuleActivity.EXTRA_PAGE, modulePage);
		intent.putExtra(ModuleActivity.EXTRA_MODULE_TYPE, moduleType);
		intent.putExtra(ModuleActivity.EXTRA_MODULE_TITLE, moduleTitle);
		startActivity(intent);

		Log.i(TAG,"launched Module activity ");		

	}
	
	public void sendEmail(String uriString) {	
		try {		
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uriString));
			startActivity(intent);
			Log.i(TAG,"launched emailclient");			
        } catch (Exception e) {
		    e.printStackTrace();
		    Log.w(TAG, "Error launching email client.");
		    Toast.makeText(this, "Error launching email client.  Make sure email is set up on this device.", Toast.LENGTH_SHORT).show();
        }
	}
	
	/**
	 * Returns true when at least one activity resolves a bare intent with this action under
	 * MATCH_DEFAULT_ONLY, meaning it accepts the default category.
	 */
	public static boolean canHandleIntent(Context context, String action) {
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent(action);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	
	
	public boolean isLoading() {
    	return loading;
    }
    
    /**
     * Calling this with true twice keeps one dialog, because updateLoadingDialog builds a dialog
     * only when none exists.
     */
    public void setLoading(boolean loading) {
    	this.loading = loading;
    	if (loading) {
    		showLoading();
    	} else {
    		hideLoading();
    	}
    }
    
    private void showLoading() {
    	updateLoadingDialog(true);
    }    
    private void hideLoading() {
    	updateLoadingDialog(false);
    }
    
    /**
     * Hiding also nulls the field, so the next show builds a fresh dialog that picks up the
     * current loadingMessageId.
     */
    private synchronized void updateLoadingDialog(boolean visible) {
    	if (visible) {
	    	if (progressDialog == null) {
		    	progressDialog = new ProgressDialog(this) {
		    		@Override
		    		public void onBackPressed() {
		    			// Back closes the loading dialog unless the activity's shouldBlockBack
		    			// returns true.
		    			if (!shouldBlockBack()) {
		    				super.onBackPressed();
		    			}
		    		}
				};
				progressDialog.setTitle("");
				progressDialog.setMessage(getString(loadingMessageId));
				progressDialog.setIndeterminate(true);
				progressDialog.show();
			}
		} else {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;				
			}			
		}
    }

	public LorsaviaService getService() {
		return service;
	}

	public void setService(LorsaviaService service) {
		this.service = service;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// A listener passed to registerConnectivityListener is not called after the activity
		// pauses; the caller has to register again after resuming.
		if (connectivityReceiver != null) {
			Log.d(TAG, "Unregister connectivity receiver");
			unregisterReceiver(connectivityReceiver);
			connectivityReceiver = null;
		}
		// A paused activity never keeps the loading dialog up, and the loading flag reads false
		// afterwards.
		setLoading(false);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {		
		Log.d(TAG,"onSaveInstanceState: " + outState.keySet().toString());
		super.onSaveInstanceState(outState);
	}
		
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		LorsaviaApplication application = (LorsaviaApplication)getApplication();
		// Application state is reloaded before super restores the saved view state.
		application.loadState();    	
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The Tracker session spans onStart to onStop, so it covers only the time the activity is
		// visible.
		Tracker.startSession(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Tracker.endSession(this);
	}
	
	public boolean isOffline() {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager)getSystemService(
        		Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();			         
        // A network that is still connecting counts as online; only no active network, or one
        // neither connected nor connecting, counts as offline.
        return activeNetworkInfo == null  ||  
        !activeNetworkInfo.isConnectedOrConnecting();
    }
	
	public void registerConnectivityListener(final ConnectivityListener listener) {
		// Building and registering the receiver runs on the main thread, the same thread that by
		// default delivers onReceive, so the receiver field is read and written from one thread.
		runOnUiThread(new Runnable() {
			public void run() {
				if (connectivityReceiver == null) {
					connectivityReceiver = new BroadcastReceiver() {
			    		@Override					
			    		public void onReceive(Context ctx, Intent i) {				
			    			// The connectivity broadcast is sticky, so it is delivered at
			    			// registration too. If the device is already online, the listener
			    			// fires at once.
			    			if (!isOffline()) {
			    				// The HTTP client is reset before the listener runs, so requests
			    				// made after reconnecting start on a new client. The receiver then
			    				// unregisters itself, so each registration notifies at most once.
			    				LorsaviaService.resetHttpClient();
								if (connectivityReceiver != null) {
			    					unregisterReceiver(connectivityReceiver);
				    				connectivityReceiver = null;	
								}
								listener.onConnected();
			    			}
			    		}
			    	};
				}
				registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));  
			}			
		});
	}
	
	public CatalogAdapter getAdapter() {
		return adapter;
	}
	
	public void showSearchOfflineDialog() {
		showDialog(DIALOG_SEARCH_OFFLINE);		
	}
	
	public void showOfflineDialog() {
		showDialog(DIALOG_OFFLINE);		
	}
	
	public void showOfflineDismissDialog() {
		showDialog(DIALOG_OFFLINE_DISMISS);
	}
	
	/**
	 * -1 means the document was already saved; any other result, 0 included, shows the save
	 * confirmation.
	 */
	public void showSaveDialog(long saveResult) {
		if(saveResult!=-1)
			showDialog(DIALOG_SAVE);
		else
			showDialog(DIALOG_ALREADY_SAVED);
	}	
	
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case DIALOG_SEARCH_OFFLINE:
			dialog = buildSearchOfflineDialog();
			break;
		case DIALOG_OFFLINE:
			dialog = buildOfflineDialog();
			break;
		case DIALOG_SAVE:
			dialog = buildSaveDialog();
			break;
		case DIALOG_ALREADY_SAVED:
			dialog = buildAlreadySavedDialog();
			break;
		// showDialog builds a managed dialog once per id and reuses it, so a screen that shows a
		// new message removes this dialog first.
		case DIALOG_MESSAGE:
			dialog = buildMessageDialog(getLorsaviaApplication().getMessage());
			break;
		// This variant only closes the dialog, while DIALOG_OFFLINE finishes the activity on
		// close.
		case DIALOG_OFFLINE_DISMISS:
			dialog = createOfflineDialog(false);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}

	protected Dialog buildSearchOfflineDialog() {
		return new AlertDialog.Builder(this)
			.setTitle(R.string.search_offline_dialog_title)
			.setMessage(R.string.search_offline_dialog_text)
			.setPositiveButton(R.string.alert_dialog_ok, null)
			.create();
	}
	
	protected Dialog buildOfflineDialog() {
		return createOfflineDialog(true);
	}
	
	/**
	 * Create an offline dialog with controllable behavior
	 * @param finishOnClose kill the current Activity when dismissing the dialog
	 */
	protected Dialog createOfflineDialog(final boolean finishOnClose) {
		// Captured so the listeners can finish the activity. Cancelling with back and pressing OK
		// behave the same way.
		final LorsaviaActivity activity = this;
		return new AlertDialog.Builder(this)
			.setTitle(R.string.offline_dialog_title)
			.setMessage(R.string.offline_dialog_text)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {				
				@Override
				public void onCancel(DialogInterface dialog) {
					if (finishOnClose) {
						activity.finish();						
					} else {
						dialog.dismiss();
					}
				}
			})
			.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (finishOnClose) {
						activity.finish();						
					} else {
						dialog.dismiss();
					}
				}				
			})
			.create();
	}
	
	protected Dialog buildSaveDialog() {
		return new AlertDialog.Builder(this)
		.setTitle(R.string.save_dialog_title)
		.setMessage(R.string.save_dialog_text)			
		.setPositiveButton(R.string.alert_dialog_ok, null)
		.create();
	}
	
	protected Dialog buildAlreadySavedDialog() {
		return new AlertDialog.Builder(this)
			.setTitle(R.string.save_dialog_title)
			.setMessage(R.string.already_saved_dialog_text)	
			.setPositiveButton(R.string.alert_dialog_ok, null)
			.create();
	}
	
	/**
	 * Not cancelable, so back cannot dismiss it and only a button clears the stored message.
	 * Buttons map by position: the first is positive. With two buttons the second is negative.
	 * With three the second is neutral and the third negative. Any beyond three are logged and
	 * dropped. For example, two buttons "Update" and "Later" become positive Update and negative
	 * Later.
	 */
	private Dialog buildMessageDialog(MessageData message) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this)
					.setMessage(message.getMessage());			
		adb.setCancelable(false);
		
		List<MessageButtons> buttons = message.getButtons();
		if (buttons != null) {
			for (int numButton = 0; numButton < buttons.size(); numButton++) {
				final MessageButtons button = buttons.get(numButton);
				String buttonLabel = button.getText();
			
				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String link = button.getLink();
						// A button with an empty link opens nothing and only clears the message.
						if (!AdSizes.isEmpty(link)) {
							openUrl(link);
						}
						LorsaviaApplication app = getLorsaviaApplication();
						if (app != null) {
							// Clearing the message keeps onResume from showing the dialog again.
							app.setMessage(null);
						}
					}
				};
				switch(numButton) {
				case 0:
					adb.setPositiveButton(buttonLabel, buttonListener);
					break;
				case 1:	// if there are 3 buttons, then this is the neutral one
					if (buttons.size() > 2) {
						adb.setNeutralButton(buttonLabel, buttonListener);
					} else {
						adb.setNegativeButton(buttonLabel, buttonListener);
					}
					break;
				case 2:
					adb.setNegativeButton(buttonLabel, buttonListener);
					break;
				default:
					Log.d(TAG, "ERROR: Android only handles having 3 buttons");
					break;
				}
			} 
		} else {		
			// With no button list the dialog gets a single Close button that clears the message.
			adb.setPositiveButton(R.string.close,
				new DialogInterface.OnClickListener() {				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.d(TAG,"got click");
						LorsaviaApplication app = getLorsaviaApplication();
						if (app != null) {
							app.setMessage(null);
						}
					}
			});
		}
		
		return adb.create();
	}
	
	public LorsaviaApplication getLorsaviaApplication() {
		return (LorsaviaApplication)getApplication();
	}

	/**
	 * The placeholder must already have a ViewGroup parent. The new layout takes the placeholder's
	 * index, so sibling order is kept. Inflating with the parent but without attaching gives the
	 * layout params of the parent's type, and addView then attaches it once.
	 */
	public View inflateInPlace(View placeHolder, int resourceId) {
		ViewGroup parent = (ViewGroup)placeHolder.getParent();
		int idx = parent.indexOfChild(placeHolder);
		parent.removeView(placeHolder);

		View newLayout = getLayoutInflater().inflate(resourceId, parent, false);
		parent.addView(newLayout, idx);
		return newLayout;
	}
	

	
	public  void shareDocument(String shortUrl, DocumentMetadata document, String type) {
		
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_title_msg) + " " + document.getShortTitle());
		
		// The body is the short URL followed directly by the type's body string, then a space and
		// the document's short title.
		if (type.equals(REPLICA_TYPE)) {
			sendIntent.putExtra(Intent.EXTRA_TEXT, shortUrl + getResources().getString(R.string.share_replica_body_msg) + " " + document.getShortTitle()); 
		} else {
			sendIntent.putExtra(Intent.EXTRA_TEXT, shortUrl + getResources().getString(R.string.share_article_body_msg) + " " + document.getShortTitle()); 
		}
		
		startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.send_article_to)));
	}		
	
	/**
	 * Makes a blocking network call, so it must run off the main thread. It returns null on any
	 * exception or on a status other than 200. The long URL is encoded into the query.
	 */
	public String shortenUrl(String longUrl) {
		String shortUrl = null;		
		try {			
			String urlString = "http://api.bit.ly/v3/shorten?login=" + BITLY_LOGIN + "&apiKey=" + BITLY_API_KEY + "&longUrl=" + Uri.encode(longUrl) + "&format=json";
	        URL url = new URL(urlString);       

	        InputStream input = url.openConnection().getInputStream();

	        ObjectMapper mapper = new ObjectMapper();
			JsonNode tree = mapper.readValue(input, JsonNode.class);
			
			// If "status_code" is missing, get returns null and the call throws; the catch below
			// then yields null.
			int statusCode = tree.get("status_code").getIntValue();
			
			if (statusCode == 200) {
				JsonNode data = tree.get("data");
				// path returns a missing node rather than null, so a response with no "url" gives
				// a null text value instead of throwing.
				shortUrl = data.path("url").getTextValue();
			}	
		} catch(Exception e) { 
			e.printStackTrace(); 
		}
		
		return shortUrl;
	}
	
	public boolean shouldBlockBack() {
			return false;
	}
	
	/**
	 * Exceptions are swallowed because onPause, onDestroy and the connectivity receiver itself can
	 * each try to unregister the same receiver.
	 */
	@Override
	public void unregisterReceiver(BroadcastReceiver receiver) {
		try {
			super.unregisterReceiver(receiver);
		} catch (Exception e) {
			Log.d(TAG, "Failed at unregistering broadcast receiver  " + e.toString());
		}
	}
	
	public void loadDocument(DocumentMetadata document) {
		// Full details are fetched only for bare metadata that the application has not already
		// loaded. Nothing is submitted while the service is not bound.
		if(document!=null && !(document instanceof DocumentDetails)) {
			LorsaviaApplication application = getLorsaviaApplication();
			if(application.findDocumentDetails(document)==null) {
    			DocumentOperation request = DocumentOperation.create(
    					getBaseContext(),
    					service,
    					this,
    					document.getUrl(),
    					this);
    			if(service!=null) {
    				service.submitPriorityRequest(request, this);    			
    			}
    		}
		}
	}
	public Map<String,String> parseDocumentUrl(String url) {		
		Map<String, String> map = new HashMap<String, String>();
		if(url==null)
			return null;
					
		String[] parts = url.split("[/,?,=]+");
		String docUrl = parts.length>3?"/"+parts[2]+"/"+parts[3]:null;
		map.put("url", docUrl);
		
		// check if already loaded
		LorsaviaApplication application = getLorsaviaApplication();
		// The method returns null for a null URL and for a document the application has not
		// loaded, so a non-null map always names a known document.
		if(application.findDocumentByUrl(map.get("url"))==null)
			return null;			
		 
		// With fewer than six tokens the page is "-1", meaning the URL named no page.
		if(parts.length>5 && parts[5]!=null)
			map.put("page", parts[5]);
		else
			map.put("page", "-1");
		Log.d(TAG,map.toString());
		return map;
	}
	 
	@Override
	public boolean onSearchRequested() {
		Log.d(TAG,"onSearchRequested");
		// The search flag goes on the application object before the framework starts the search.
		LorsaviaApplication app = (LorsaviaApplication)getApplicationContext();
		if(app!=null)
			app.setSearchRequested(true);
		return super.onSearchRequested();
	}

	/**
	 * Called on the main thread, at most once per registration, when the device is found online.
	 */
	interface ConnectivityListener {
		public void onConnected();
	}

		
}
