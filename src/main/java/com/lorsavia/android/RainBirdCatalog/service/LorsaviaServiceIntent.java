/*
 * Intent that carries a service request: a request type, a result listener, an optional page index
 * and three behaviour flags. The flags are retry on failure, show a dialog and cache the result,
 * and all three default to true. Extras passed in a Bundle are copied into the Intent's own
 * extras, while the listener, type, page index and flags are plain fields held only on this
 * object.
 */
package com.lorsavia.android.RainBirdCatalog.service;

import android.content.Intent;
import android.os.Bundle;

public class LorsaviaServiceIntent extends Intent {
    /**
     * Key under which a URL may be stored in the extras.
     */
    public static final String EXTRA_URL = "lorsavia:url";
    public static final int MODE_FOREGROUND = 0;
    public static final int MODE_BACKGROUND = 1;
    
    /**
     * Listener for this request's reply; held as a field, not as an extra.
     */
    private LorsaviaServiceListener callback;
    private int requestType;
    private int pageIndex;
    /**
     * All three flags start as true, so only the full constructor or the setters can turn them
     * off.
     */
    private boolean retryOnFailure = true;
    private boolean showDialog = true;
    private boolean cacheResult = true;
    
    public LorsaviaServiceIntent(int requestType, LorsaviaServiceListener callback) {
        this.requestType = requestType;
        this.callback = callback;
    }
    
    public LorsaviaServiceIntent(int requestType, LorsaviaServiceListener callback, Bundle extras) {
        this.requestType = requestType;
        this.callback = callback;
        putExtras(extras);
    }
    
    /**
     * Note the argument order: the listener comes before the request type, unlike the other
     * constructors.
     */
    public LorsaviaServiceIntent(LorsaviaServiceListener callback, int requestType, int pageIndex) {
        this.callback = callback;
        this.requestType = requestType;
        this.pageIndex = pageIndex;
    }
    
    /**
     * Builds through the extras constructor and then overrides the three flags that otherwise
     * default to true.
     */
    public LorsaviaServiceIntent(int requestType, LorsaviaServiceListener callback, boolean retryOnFailure, boolean showDialog,
            boolean cacheResult, Bundle extras) {
        this(requestType, callback, extras);
        this.retryOnFailure = retryOnFailure;
        this.showDialog = showDialog;
        this.cacheResult = cacheResult;
    }
    
    /**
     * Adds the Bundle's entries to those already present; entries with the same key are replaced.
     */
    public void addExtras(Bundle extras) {
        putExtras(extras);
    }

    public LorsaviaServiceListener getCallback() {
        return callback;
    }
    
    public void setCallback(LorsaviaServiceListener callback) {
        this.callback = callback;
    }

    public boolean isRetryOnFailure() {
        return retryOnFailure;
    }

    public void setRetryOnFailure(boolean retryOnFailure) {
        this.retryOnFailure = retryOnFailure;
    }

    public boolean isShowDialog() {
        return showDialog;
    }

    public void setShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
    }

    public boolean isCacheResult() {
        return cacheResult;
    }

    public void setCacheResult(boolean cacheResult) {
        this.cacheResult = cacheResult;
    }

    public int getRequestType() {
        return requestType;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    /**
     * Returns 0 unless a page index was given by the constructor or by setPageIndex.
     */
    public int getPageIndex() {
        return pageIndex;
    }
}
