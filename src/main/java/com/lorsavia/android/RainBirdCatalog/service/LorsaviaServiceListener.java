package com.lorsavia.android.RainBirdCatalog.service;

import com.lorsavia.webreader.view.data.response.WSBase;

/**
 * The int context is not an Android Context.
 */
public interface LorsaviaServiceListener {
    public void onResponseReceived(WSBase response, int context);
    public void onResponseFailed(WSBase response, int context);
    public void onServiceDisconnected();
    public void onServiceConnected();
}
