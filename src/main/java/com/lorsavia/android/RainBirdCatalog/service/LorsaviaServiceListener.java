package com.lorsavia.android.RainBirdCatalog.service;

import com.lorsavia.webreader.view.data.response.WSBase;

/**
 * operation is the ServiceJob operation code of the reply.
 */
public interface LorsaviaServiceListener {
    public void onResponseReceived(WSBase response, int operation);
    public void onResponseFailed(WSBase response, int operation);
    public void onServiceDisconnected();
    public void onServiceConnected();
}
