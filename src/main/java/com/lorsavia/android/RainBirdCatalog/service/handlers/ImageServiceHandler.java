package com.lorsavia.android.RainBirdCatalog.service.handlers;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;

import com.lorsavia.android.RainBirdCatalog.service.WSImageLoader;
import com.lorsavia.android.RainBirdCatalog.service.remote.BitmapMerger;
import com.lorsavia.android.RainBirdCatalog.service.remote.ServiceJob;
import com.lorsavia.android.RainBirdCatalog.widgets.WSImageView;

import java.lang.ref.WeakReference;

/**
 * Delivers a downloaded bitmap to an image view, then tells the loader: onImageLoaded on success,
 * onImageFailed on failure. A handler does this once and drops its view and loader afterwards.
 */
public class ImageServiceHandler extends MessageHandler {

  private static final String tag = "ImageServiceHandler";
  // hold a reference to the view with this listener, so that if we receive
  // a response when the activity is no longer in the foreground we can
  // throw away the result and not hang onto a possibly large bitmap that won't
  // be displayed
  protected WSImageView imageView;
  
  // keep track of who originally requested this image and make its
  // callback methods available to this handler
  protected WeakReference<WSImageLoader> callback; 
  
  
  /*
   * Constructor
   */
  
  public ImageServiceHandler(WSImageView imageView) {
    this.imageView = imageView;
  }
  public ImageServiceHandler(WSImageLoader callback) {
    setCallback(callback);
  }
  public ImageServiceHandler(WSImageView imageView, WSImageLoader callback) {
    this.imageView = imageView;
    setCallback(callback);
  }
  
  
  /*
   * Life Cycle Methods
   */
  @Override
  public void handleMessage(Message msg) {
    Bundle data;
    int status;
    try {
      
      // Only OPERATION_IMAGE carries an image reply; other messages are ignored.
      if (msg.what != ServiceJob.OPERATION_IMAGE) {
        return;
      }
      
      data = msg.getData();
      if (data == null) {
        return;
      }
     
      // check if the url of this message is the same as the
      // url of the current imageView.  If imageView == null
      // then it detached so just finish off the handling of
      // this message.  Unless there is a callback, then we
      // have to process it even though this imageView is detached.
      if (imageView != null) {
        // A view rebound to another URL must not show this bitmap. A missing URL throws here, and
        // the catch below drops the message.
        String url = data.getString(MessageHandler.urlKey);
        if (!url.equals(imageView.getImageUrl())) {
          return; // ignore this
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }
    
    // With no view attached, the bitmap is not used; only the status is passed on to the loader.
    if (imageView == null) {
      status = data.getInt(MessageHandler.statusKey);
    } else {
      try {
        // A zero generation on either side turns this check off.
        if (requestGeneration > 0 && imageView.requestGeneration > 0) {
          if (imageView.requestGeneration != requestGeneration) {
            return;
          }
        }
        
        Bitmap result = (Bitmap) data.getParcelable(MessageHandler.payloadKey);
        if (result != null) {
          status = data.getInt(MessageHandler.statusKey);
        } else {
          // A missing bitmap counts as a failure whatever the status says, so the loader hears
          // onImageFailed.
          status = MessageHandler.statusFailure;
        }
        
        if (imageView != null) {
          if (result == null) {
            imageView.showPlaceholder(); 
          } else {
            boolean isUseCache = data.getBoolean(BitmapMerger.USE_IMAGE_CACHE_KEY, true);
            imageView.setImage(result, isUseCache);
            // ensure the first image will fade in as it's shown
            if (imageView.getDisplayedChild() == 0) {
              imageView.showNext();
            }
          }
        }
      } catch (Exception e) {
        // a failure while showing the image is reported as a failed load
        e.printStackTrace();
        status = MessageHandler.statusFailure;
      }
    }
    
    try {
      if (status == MessageHandler.statusSuccess) {
        if (callback != null && callback.get() != null) {
          callback.get().onImageLoaded(data.getString(MessageHandler.urlKey), imageView);
        }
      } else if (status == MessageHandler.statusFailure) {
        if (callback != null && callback.get() != null) {
          callback.get().onImageFailed(data.getString(MessageHandler.urlKey), imageView);
        }
      }
      
      // null out imageView here so we don't keep hold of its state in callbacks
      imageView = null;
      callback = null;
      
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  WSImageView getImageView() {
    return imageView;
  }
  public void setCallback(WSImageLoader callback) {
    // The loader is held weakly so a pending reply doesn't keep it alive; get() may return null
    // later.
    this.callback = new WeakReference<WSImageLoader>(callback);
  }
  public WSImageLoader getCallback() {
    if (callback != null) {
      return callback.get();
    }
    return null;
  }
  
}
