package com.lorsavia.android.RainBirdCatalog.service;

import com.lorsavia.android.RainBirdCatalog.widgets.WSImageView;

/**
 * cancelImage takes the same url and view pair that was passed to loadImage.
 */
public interface WSImageLoader {
    public void loadImage(String url, WSImageView view);
    public void cancelImage(String url, WSImageView view);
}
