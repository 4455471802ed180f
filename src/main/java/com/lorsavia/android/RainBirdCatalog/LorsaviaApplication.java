/*
 * Holds process-wide state for the catalog app in one Application object: display facts measured
 * at start-up, the loaded collection, the current document and page, ad rotation, text size,
 * subscription and code values, and per-document download and view flags. onCreate runs first. It
 * stores the context statically and sets a density-based status bar height and a tablet flag, and
 * the tablet flag later drives ad selection. saveState and loadState copy some of the fields to
 * and from one private preferences file; some setters save at once, while others wait for the next
 * saveState. DocumentDetails objects are tracked in a weak-reference list that the find and update
 * methods search by id or URL.
 */
package com.lorsavia.android.RainBirdCatalog;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lorsavia.android.RainBirdCatalog.util.AdSizes;
import com.lorsavia.android.RainBirdCatalog.util.AppInitializer;
import com.lorsavia.android.RainBirdCatalog.util.Tracker;
import com.lorsavia.android.RainBirdCatalog.activities.LorsaviaActivity;
import com.lorsavia.android.RainBirdCatalog.activities.LorsaviaTabActivity;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.AdvertisementMetadata;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.MessageData;
import com.lorsavia.webreader.view.data.response.PageMetadata;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class LorsaviaApplication extends Application {

    public static final int MODE_ONE = 0;
    public static final int MODE_TWO = 1;
    public static final int MODE_THREE = 2;
    /**
     * Name of the single private preferences file that every read and write in this class uses.
     */
    public static final String PREFS_NAME = "TtyPrefs";

    /**
     * Fallback status bar heights in pixels, picked by screen density in onCreate until
     * readVisibleFrame measures the real value.
     */
    private static final int STATUS_BAR_HEIGHT_LDPI = 19;
    private static final int STATUS_BAR_HEIGHT_MDPI = 25;
    private static final int STATUS_BAR_HEIGHT_HDPI = 38;

    private static final String TAG = "LorsaviaApplication";
    private static final String PREF_TEXT_SIZE = "textSize";
    private static final String PREF_ENTER_CODE = "enterCodeDialogCode";
    private static final String PREF_RFA_END = "rfaEnd";
    private static final String PREF_SUB_VALIDATION_TIME = "subValTime";
    private static final String PREF_SUB_ID = "subid";
    private static final String PREF_EMAIL = "emailAddress";
    private static final String PREF_DEVICE_ID = "deviceid";
    private static final String PREF_SALT = "NaCl";
    /**
     * Used as a key prefix: a message id is appended, so message 12 is counted under
     * message_displayed12.
     */
    private static final String PREF_MESSAGE_DISPLAYED = "message_displayed";
    private static final String PREF_DOWNLOADED_DOCS = "downloaded_docs";
    private static final String PREF_VIEWED_DOCS = "viewed_docs";

    /**
     * Static, so every caller shares it; it starts at 0, is set from density in onCreate, then is
     * overwritten by each readVisibleFrame call.
     */
    private static int statusBarHeight = 0;
    /**
     * Static, so consumeFirstRun returns true once per process, not once per install.
     */
    private static boolean firstRun = true;
    private static Context appContext;
    private String bpaAccessTimeout;
    CollectionMetadata collectionMetadata;
    List<AdvertisementMetadata> advertisements;
    private boolean licensed = false;
    private String currentSection;
    DocumentMetadata currentDocument;

    private boolean notificationPending = false;
    private int adRotationIndex = 0;

    /**
     * -1 means no page is selected yet.
     */
    private int currentPageIndex = -1;
    private int pageCount;
    private float zoom;

    private Date rfaEndDate;
    private long validationFrequency;
    
    private LorsaviaActivity activity;

    private LorsaviaTabActivity tabActivity;

    /**
     * Index into textSizeNames, 0 to 4, where 2 is NORMAL; persisted by saveState.
     */
    private int textSizeIndex = 2; // default
    private final String[] textSizeNames = { "SMALLEST", "SMALLER", "NORMAL",
            "LARGER", "LARGEST" };
    private String enterCode;

    private String browserUrl;

    private List<PageMetadata> pages = null;

    private String subscriptionId;

    private String emailAddress;

    private String saltKey;

    private MessageData message;

    private String deviceId;
    
    private String accessCode;

    public void onCreate() {
        super.onCreate();
        // Stored statically so getAppContext and isAmazonMarketplace work from code without an
        // Application reference; both see null before this line runs.
        appContext = getApplicationContext();
        AppInitializer.initialize(appContext);

        // Metrics are read once from the default display, so statusBarHeight and tablet are not
        // recomputed on later configuration changes.
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        display.getMetrics(metrics);

        // Any density not listed here, such as extra-high, falls back to the medium height of 25.
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                statusBarHeight = STATUS_BAR_HEIGHT_LDPI;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                statusBarHeight = STATUS_BAR_HEIGHT_MDPI;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                statusBarHeight = STATUS_BAR_HEIGHT_HDPI;
                break;
            default:
                statusBarHeight = STATUS_BAR_HEIGHT_MDPI;
                break;
        }

        // Measured in dp, not raw pixels. For example, 1080x1920 at density 3 gives 360, which counts
        // as a phone, and 800x1280 at density 1 gives 800, which counts as a tablet.
        int size = (int) (Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density);

        // A shortest side of 600 dp or more counts as a tablet.
        tablet = size >= 600;
    }

    /**
     * Returns a fresh editor; the caller must commit or apply it for its changes to persist.
     */
    public SharedPreferences.Editor getPreferencesEditor() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return settings.edit();
    }

    /**
     * Writes all saved fields in a single commit so they land together.
     */
    public void saveState() {
        SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit();

        editor.putInt(PREF_TEXT_SIZE, textSizeIndex);
        editor.putString(PREF_ENTER_CODE, enterCode);
        // The end date is stored as epoch milliseconds in a string; when it is null, the
        // previously stored value is left in place.
        if (rfaEndDate != null) {
            editor.putString(PREF_RFA_END, String.valueOf(rfaEndDate.getTime()));
        }
        editor.putString(PREF_SUB_ID, subscriptionId);
        editor.putString(PREF_EMAIL, emailAddress);
        editor.putString(PREF_SALT, saltKey);
        editor.putString(PREF_DEVICE_ID, deviceId);

        editor.putLong(PREF_SUB_VALIDATION_TIME, subscriptionValidationTime);

        // Ids are joined with a trailing comma, so the set {3, 7} becomes "3,7," (in HashSet
        // order), and loadState's split drops the trailing empty piece. A null set leaves the
        // stored list untouched.
        if (downloadedDocIds != null) {
            StringBuilder builder = new StringBuilder();
            for (Integer docId : downloadedDocIds) {
                builder.append(docId);
                builder.append(",");
            }
            editor.putString(PREF_DOWNLOADED_DOCS, builder.toString());
        }

        if (viewedDocIds != null) {
            StringBuilder builder = new StringBuilder();
            for (Integer docId : viewedDocIds) {
                builder.append(docId);
                builder.append(",");
            }
            editor.putString(PREF_VIEWED_DOCS, builder.toString());
        }

        // commit writes synchronously, so this call blocks until the preferences file is written.
        editor.commit();
    }

    /**
     * Restores what saveState wrote. Absent keys give text size 2, an empty enter code, validation
     * time 0 and null for the other values.
     */
    public void loadState() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        textSizeIndex = settings.getInt(PREF_TEXT_SIZE, 2);
        enterCode = settings.getString(PREF_ENTER_CODE, "");

        String sRfaEnd = settings.getString(PREF_RFA_END, null);
        if (sRfaEnd != null) {
            // A malformed end date is logged, and rfaEndDate keeps its current value.
            try {
                long lRfaEnd = Long.parseLong(sRfaEnd);
                rfaEndDate = new Date(lRfaEnd);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        subscriptionValidationTime = settings.getLong(PREF_SUB_VALIDATION_TIME,
                0);
        subscriptionId = settings.getString(PREF_SUB_ID, null);
        emailAddress = settings.getString(PREF_EMAIL, null);
        saltKey = settings.getString(PREF_SALT, null);
        deviceId = settings.getString(PREF_DEVICE_ID, null);

        String downloadedDocs = settings.getString(PREF_DOWNLOADED_DOCS, null);
        // A new set replaces the in-memory one only when the key exists; for example, "3,7,"
        // parses to {3, 7}.
        if (downloadedDocs != null) {
            downloadedDocIds = new HashSet<Integer>();
            String[] split = downloadedDocs.split(",");
            for (String sDocId : split) {
                int docId = Integer.parseInt(sDocId);
                downloadedDocIds.add(docId);
            }
        }

        String viewedDocs = settings.getString(PREF_VIEWED_DOCS, null);
        if (viewedDocs != null) {
            viewedDocIds = new HashSet<Integer>();
            String[] split = viewedDocs.split(",");
            for (String sDocId : split) {
                int docId = Integer.parseInt(sDocId);
                viewedDocIds.add(docId);
            }
        }
    }

    /**
     * Counts are kept per message id under separate keys and committed here directly, independent
     * of saveState.
     */
    public void incrementMessageDisplayCount(int messageId) {
        int count = getMessageDisplayCount(messageId);

        SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit();
        editor.putInt(PREF_MESSAGE_DISPLAYED + messageId, count + 1);
        editor.commit();
    }

    public int getMessageDisplayCount(int messageId) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return settings.getInt(PREF_MESSAGE_DISPLAYED + messageId, 0);
    }

    /**
     * Returns true on the first call in the process and false on every later one.
     */
    public boolean consumeFirstRun() {
        boolean r = false;

        if (firstRun) {
            r = true;
            firstRun = false;
        }
        return r;
    }

    public CollectionMetadata getCollectionMetadata() {
        return collectionMetadata;
    }

    public void setCollectionMetadata(CollectionMetadata collectionMetadata) {
        this.collectionMetadata = collectionMetadata;
    }

    /**
     * When no document is set, lazily picks the first document of the collection, preferring its
     * cached DocumentDetails if one is tracked. Returns null when no collection is loaded or it
     * has no documents; once chosen, the value stays until setCurrentDocument changes it.
     */
    public DocumentMetadata getCurrentDocument() {
        if (currentDocument == null && collectionMetadata != null) {
            List<DocumentMetadata> docs = collectionMetadata.getDocuments();

            if (docs != null && !docs.isEmpty()) {
                DocumentMetadata doc = findDocumentDetails(docs.get(0));
                if (doc != null) {
                    currentDocument = doc;
                } else {
                    currentDocument = docs.get(0);
                }
            }
        }
        return currentDocument;
    }

    /**
     * Unlike getCurrentDocument, this fills in no default. It returns null if no document is
     * current or no cached details match its id.
     */
    public DocumentDetails getCurrentDocumentDetails() {

        DocumentDetails documentDetails = null;
        if (currentDocument instanceof DocumentDetails) {
            documentDetails = (DocumentDetails) currentDocument;
        } else if (currentDocument != null) {
            documentDetails = findDocumentDetails(currentDocument);
        }
        return documentDetails;
    }

    /**
     * The argument must be non-null because its URL is logged before it is stored.
     */
    public void setCurrentDocument(DocumentMetadata currentDocument) {
        Log.d(TAG, "setCurrentDocument: " + currentDocument.getUrl());
        this.currentDocument = currentDocument;
    }

    /**
     * UI positions remembered on the application object; -1 means no tab is selected.
     */
    int selectedTabId = -1;
    int lastPosition = 0;
    int pagePosition = 0;

    public int getSelectedTabId() {
        return selectedTabId;
    }

    public void setSelectedTabId(int selectedTabId) {
        this.selectedTabId = selectedTabId;
    }

    public int getLastPosition() {
        return lastPosition;
    }

    public void setLastPosition(int lastPosition) {
        this.lastPosition = lastPosition;
    }

    public List<AdvertisementMetadata> getAdvertisements() {
        return advertisements;
    }

    /**
     * A null list is ignored, so the previous ads stay in rotation.
     */
    public void setAdvertisements(List<AdvertisementMetadata> advertisements) {
        if (advertisements != null) {
            this.advertisements = advertisements;
        }
    }

    private boolean tablet;

    /**
     * Synchronized because callers share adRotationIndex. Phones accept kind iphone or any size
     * AdSizes.isPhoneSize accepts; tablets want ipad in portrait and ipad-landscape otherwise,
     * read from the configuration on each call. The scan starts at adRotationIndex modulo the list
     * size and visits each ad at most once, and every visited ad advances the index. Example: with
     * 3 ads, index 4 and only ad 0 matching, it checks ads 1, 2 and 0, returns ad 0 and leaves the
     * index at 7. Returns null if nothing matches.
     */
    public synchronized AdvertisementMetadata getNextAdvertisement() {
        AdvertisementMetadata ad = null;

        if (advertisements != null) {
            String kind = null;

            if (tablet) {
                int orientation = getResources().getConfiguration().orientation;
                kind = (orientation == Configuration.ORIENTATION_PORTRAIT) ? "ipad"
                        : "ipad-landscape";
            } else {
                kind = "iphone";
            }

            int size = advertisements.size();
            for (int i = 0; i < size; i++) {

                AdvertisementMetadata m = advertisements.get((adRotationIndex++) % size);

                String adSize = m.getSize();
                if (kind.equalsIgnoreCase(adSize)
                        || (!tablet && AdSizes.isPhoneSize(adSize))) {
                    ad = m;
                    break;
                }
            }
        }

        return ad;
    }

    public String getCurrentSection() {
        return currentSection;
    }

    public void setCurrentSection(String currentSection) {
        this.currentSection = currentSection;
    }

    public boolean isLicensed() {
        return licensed;
    }

    public void setLicensed(boolean licensed) {
        this.licensed = licensed;
    }

    public void setTabActivity(LorsaviaTabActivity tabActivity) {
        this.tabActivity = tabActivity;
    }

    public LorsaviaTabActivity getTabActivity() {
        return tabActivity;
    }

    public int getCurrentPageIndex() {
        return currentPageIndex;
    }

    public void setCurrentPageIndex(int currentPageIndex) {
        this.currentPageIndex = currentPageIndex;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public float getZoom() {
        return zoom;
    }

    public boolean isNotificationPending() {
        return notificationPending;
    }

    public void setNotificationPending(boolean notificationPending) {
        this.notificationPending = notificationPending;
    }

    /**
     * Returns an empty string for a negative index.
     */
    public String getTextSizeName() {
        return (textSizeIndex < 0) ? "" : textSizeNames[textSizeIndex];
    }

    /**
     * Uses an exact, case-sensitive match; an unknown name leaves the index unchanged.
     */
    public void setTextSizeName(String name) {
        for (int i = 0; i < textSizeNames.length; i++) {
            if (textSizeNames[i].equals(name)) {
                textSizeIndex = i;
                break;
            }
        }
    }

    /**
     * Stops at LARGEST, and the new index is not stored until saveState runs. Also turns Tracker
     * auto-tracking on, while decreaseTextSize turns it off.
     */
    public void increaseTextSize() {
        Tracker.setAutoTrackingEnabled(true);
        if (textSizeIndex < (textSizeNames.length - 1)) {
            textSizeIndex++;
        }
    }

    /**
     * Stops at SMALLEST.
     */
    public void decreaseTextSize() {
        Tracker.setAutoTrackingEnabled(false);
        if (textSizeIndex > 0) {
            textSizeIndex--;
        }
    }

    public void setEnterCode(String enterCode) {
        this.enterCode = enterCode;
    }

    public String getEnterCode() {
        return enterCode;
    }

    public String getBrowserUrl() {
        return browserUrl;
    }

    public void setBrowserUrl(String browserUrl) {
        this.browserUrl = browserUrl;
    }

    public List<PageMetadata> getPages() {
        return pages;
    }

    public void setPages(List<PageMetadata> pages) {
        this.pages = pages;
    }

    /**
     * Null until onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Unlike most setters, this one persists immediately through saveState, which also writes
     * every other saved field.
     */
    public void setRfaEndDate(Date rfaEndDate) {
        this.rfaEndDate = rfaEndDate;
        saveState();
    }

    public Date getRfaEndDate() {
        return rfaEndDate;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setSaltKey(String saltKey) {
        this.saltKey = saltKey;
    }

    public String getSaltKey() {
        return saltKey;
    }

    public MessageData getMessage() {
        return message;
    }

    public void setMessage(MessageData message) {
        this.message = message;
    }
    
    /**
     * First tries to measure the real height. If that throws, it returns the density-based value
     * from onCreate or the last successful measurement.
     */
    public static int getStatusBarHeight(Activity activity) {
        try {
            readVisibleFrame(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return statusBarHeight;
    }

    /**
     * Sets statusBarHeight to the top of the window's visible frame as a side effect, so the
     * shared value reflects the frame at the time of this call.
     */
    public static Rect readVisibleFrame(Activity activity) {
        Rect rect = new Rect();

        Window window = activity.getWindow();
        View root = window.getDecorView();
        root.getWindowVisibleDisplayFrame(rect);
        statusBarHeight = rect.top;

        return rect;
    }

    public String getPhoneDeviceId() {
        return deviceId;
    }

    public void setPhoneDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public Integer getBpaAccessTimeout() {
        // Returns -1 when unset. A non-numeric value throws NumberFormatException.
        return (bpaAccessTimeout == null) ? -1 : Integer.parseInt(bpaAccessTimeout);
    }

    public void setBpaAccessTimeout(String bpaAccessTimeout) {
        this.bpaAccessTimeout = bpaAccessTimeout;
    }

    /**
     * Compared against elapsed milliseconds in subscriptionNeedsValidation; 0 turns validation
     * checks off.
     */
    public void setValidationFrequency(long frequency) {
        Log.d(TAG, "setSubscriptionValidationFrequency: " + frequency);
        validationFrequency = frequency;
    }

    /**
     * Epoch milliseconds of the last validation, 0 when nothing is stored; persisted only by
     * saveState.
     */
    private long subscriptionValidationTime;

    /**
     * True when more than validationFrequency milliseconds have passed since
     * subscriptionValidationTime. Example: a frequency of 3,600,000 and a last validation
     * 4,000,000 ms ago gives true, and a stored time of 0 makes any realistic frequency due. A
     * frequency of 0 always gives false.
     */
    public boolean subscriptionNeedsValidation() {

        boolean result = false;
        if (validationFrequency == 0) {
            Log.w(TAG, "subscriptionNeedsValidation: frequency is not set, returning false");
            result = false;
        } else {
            Date now = new Date();
            long time = now.getTime();
            Log.d(TAG, "subscriptionNeedsValidation: " + time + " - " + subscriptionValidationTime + " >" + validationFrequency);
            result = (time - subscriptionValidationTime) > validationFrequency;
        }

        return result;
    }

    /**
     * Updates memory only; call saveState for the new time to survive a restart.
     */
    public void resetSubscriptionValidationTime() {
        Date now = new Date();
        subscriptionValidationTime = now.getTime();
        Log.d(TAG, "resetSubscriptionValidationTime: " + subscriptionValidationTime);
    }

    public String getAccessCode() {
        return accessCode;
    }

    public void setAccessCode(String accessCode) {
        this.accessCode = accessCode;
    }

    /**
     * Reads two string resources, and a licensing value of google returns false whatever the
     * marketplace says. Returns false before onCreate sets appContext.
     */
    public static boolean isAmazonMarketplace() {

        boolean result = false;

        if (appContext == null) {
            result = false;
        } else {
            final String licensing = appContext.getString(R.string.licensing);
            if (licensing.equalsIgnoreCase("google")) {
                result = false;
            } else {
                final String marketplace = appContext.getString(R.string.marketplace);
                result = (marketplace != null && marketplace.equalsIgnoreCase("amazon")); 
            }
        }

        return result;
    }

    /**
     * For each incoming document, copies its authorized flag to the first live cached
     * DocumentDetails with the same URL. Documents with no cached match are skipped, and nothing
     * happens before the cache exists.
     */
    public void updateAuthorization(List<DocumentMetadata> docs) {
        if (docs != null && documentDetailsCache != null) {
            for(DocumentMetadata doc : docs) {
                int idx = 0;
                for(WeakReference<DocumentDetails> ref : documentDetailsCache) {
                    if (ref.get() != null) {
                        DocumentDetails details = ref.get();
                        if (details.getUrl().equals(doc.getUrl())) {
                            details.setAuthorized(doc.isAuthorized());
                            break;
                        }
                    }
                    idx++;
                }
            }
        }
    }

    /**
     * Holds weak references, so cached details can be collected once nothing else holds them;
     * cleared entries are skipped by every search but never removed from the list.
     */
    List<WeakReference<DocumentDetails>> documentDetailsCache;
    /**
     * Adds the details unless a live entry already has the same URL, so the first object
     * registered for a URL stays the one that lookups return. Null is ignored.
     */
    public void addDocumentDetails(DocumentDetails details) {

        if (details != null) {
            if (documentDetailsCache == null) {
                documentDetailsCache = new ArrayList<WeakReference<DocumentDetails>>();
            }

            Log.d(TAG, "addDocumentDetails adding " + details.getUrl());
            boolean found = false;
            for(WeakReference<DocumentDetails> ref : documentDetailsCache) {
                if (ref.get() != null) {
                    DocumentDetails cached = ref.get();
                    if (cached.getUrl().equals(details.getUrl())) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                WeakReference<DocumentDetails> ref = new WeakReference<DocumentDetails>(details);
                documentDetailsCache.add(ref);
            }
        }
    }

    /**
     * Matches by document id. With no cache yet it returns null, even when the argument is itself
     * a DocumentDetails; once a cache exists, such an argument is returned as is without
     * searching.
     */
    public DocumentDetails findDocumentDetails(DocumentMetadata metadata) {
        DocumentDetails details = null;

        if (documentDetailsCache == null) {
            details = null; // none cached!

        } else if (metadata instanceof DocumentDetails) {
            details = (DocumentDetails)metadata;

        } else {
            for(WeakReference<DocumentDetails> ref : documentDetailsCache) {
                if (ref.get() != null) {
                    details = ref.get();
                    if (details.getDocumentId() == metadata.getDocumentId()) {
                        return details;
                    }
                }
            }
            details = null;
        }
        return details;
    }

    /**
     * Matches by URL and creates the empty cache list as a side effect when none exists. Returns
     * null for a null URL or when no live entry matches.
     */
    public DocumentDetails findDocumentDetailsByUrl(String url) {
        DocumentDetails details = null;

        if (url == null) {
            details = null; // none specified!

        } else {

            if (documentDetailsCache == null) {
                documentDetailsCache = new ArrayList<WeakReference<DocumentDetails>>();
            }

            for(WeakReference<DocumentDetails> ref : documentDetailsCache) {
                if (ref.get() != null) {
                    details = ref.get();
                    if (details.getUrl().equals(url)) {
                        return details;
                    }
                }
            }
            details = null;
        }
        return details;
    }

    /**
     * Searches the collection's documents, not the details cache, and returns the first one with
     * an equal URL.
     */
    public DocumentMetadata findDocumentByUrl(String url) {
        if (url != null && collectionMetadata != null) {
            for(DocumentMetadata meta : collectionMetadata.getDocuments()) {
                if (meta.getUrl().equals(url)) {
                    return meta;
                }
            }
        }
        return null;
    }
    
    public int getDocumentIndex() {
        return documentIndex;
    }
    
    private int documentIndex;
    public void setDocumentIndex(int docIndex) {
        this.documentIndex = docIndex;
    }

    private boolean searchVisible = false;
    public boolean isSearchVisible() {
        return searchVisible;
    }
    
    public void setSearchVisible(boolean searchVisible) {
        this.searchVisible = searchVisible;
    }

    public LorsaviaActivity getActivity() {
        return activity;
    }

    public void setActivity(LorsaviaActivity activity) {
        this.activity = activity;
    }

    DocumentMetadata selectedDocument;
    public DocumentMetadata getSelectedDocument() {
        return selectedDocument;
    }

    public void setSelectedDocument(DocumentMetadata selectedDocument) {
        this.selectedDocument = selectedDocument;
    }

    public int getPagePosition() {
        return pagePosition;
    }

    public void setPagePosition(int pagePosition) {
        this.pagePosition = pagePosition;
    }
    
    /**
     * Document ids persisted by saveState; null until they are loaded or the first id is added.
     */
    HashSet<Integer> downloadedDocIds;
    HashSet<Integer> viewedDocIds;

    /**
     * Saves at once, so the downloaded flag survives a restart.
     */
    public void addDownloadedDocId(int docId) {
        if (downloadedDocIds == null) {
            downloadedDocIds = new HashSet<Integer>();
        }
        
        downloadedDocIds.add(docId);
        saveState();
    }
    
    public boolean isDocumentDownloaded(int docId) {
        return (downloadedDocIds == null) ? false : downloadedDocIds.contains(docId);
    }

    /**
     * Reads the currentDocument field directly, so getCurrentDocument's lazy default is not
     * applied and a null current document throws. The id is saved immediately.
     */
    public void markDocumentViewed() {
        
        if (viewedDocIds == null) {
            viewedDocIds = new HashSet<Integer>();
        }
        
        int docId = currentDocument.getDocumentId();
        viewedDocIds.add(docId);
        saveState();
    }

    public boolean isCurrentDocumentViewed() {
        // Like markDocumentViewed, this needs currentDocument to be set once any id has been
        // recorded.
        return (viewedDocIds == null) ? false : viewedDocIds.contains(currentDocument.getDocumentId());
    }
    
    private boolean searchRequested = false;
    
    public boolean isSearchRequested() {
        Log.d(TAG, "isSearchRequested: " + searchRequested);
        return searchRequested;
    }

    public void setSearchRequested(boolean searchRequested) {
        Log.d(TAG, "setDearchRequested: " + searchRequested);
        this.searchRequested = searchRequested;
    }

    private boolean messagingEnabled = true;

    /**
     * The library asks the service for its messages only while this is true.
     */
    public boolean isMessagingEnabled() {
        return messagingEnabled;
    }

    private boolean zoomEnabled = false;

    public boolean isZoomEnabled() {
        return zoomEnabled;
    }

    public void setZoomEnabled(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
    }
    
}
