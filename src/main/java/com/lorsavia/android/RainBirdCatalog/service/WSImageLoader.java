package com.lorsavia.android.RainBirdCatalog.service;

import com.lorsavia.android.RainBirdCatalog.widgets.WSImageView;

/**
 * onImageLoaded and onImageFailed get the url and view of the load that they answer.
 */
public interface WSImageLoader {
    public void onImageFailed(String url, WSImageView view);
    public void onImageLoaded(String url, WSImageView view);
}
