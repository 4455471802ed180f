package com.lorsavia.android.RainBirdCatalog.service.handlers;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.lorsavia.android.RainBirdCatalog.service.WSImageLoader;
import com.lorsavia.android.RainBirdCatalog.service.remote.BitmapMerger;
import com.lorsavia.android.RainBirdCatalog.service.remote.ServiceJob;
import com.lorsavia.android.RainBirdCatalog.widgets.WSCompoundImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Collects one bitmap per URL of a compound view. Once every URL has one, it merges them in the
 * view's URL order into a single image.
 */
public class CompoundImageServiceHandler extends ImageServiceHandler {
  
  private static final String tag = "CompoundImageServiceHandler";
  
  // Used for storing the images until they're all ready to be merged.
  private HashMap<String, Bitmap> bitmapsByUrl = new HashMap<String, Bitmap>();
  private int maxWidth;
  private int maxHeight;
  
  /*
   * Constructor
   */
  public CompoundImageServiceHandler(WSCompoundImageView imageView,
      WSImageLoader callback) {
    
    super(imageView, callback);
  }
  
  
  // TODO check if this properly handles errors
  @Override
  public void handleMessage(Message msg) { 
          
    if (msg.what == ServiceJob.OPERATION_IMAGE) {
     
      Bundle data = msg.getData();
      if (data == null) {
        return;
      }
    
      String url = data.getString(MessageHandler.urlKey);
      // The view must be attached and be a WSCompoundImageView. Messages for URLs outside its list
      // are ignored.
      ArrayList<String> imageUrls = ((WSCompoundImageView) imageView).getImageUrls();
      
      if (imageUrls.contains(url)) {
        
        if (requestGeneration > 0 && imageView.requestGeneration > 0) {
          if (imageView.requestGeneration != requestGeneration) {
            return;
          }
        }
        
        Bitmap result = (Bitmap) data.getParcelable(MessageHandler.payloadKey);
        
        if (result != null) {
          
          int status = data.getInt(MessageHandler.statusKey);
                    
          if (status == MessageHandler.statusFailure) {
            if (callback != null && callback.get() != null) {
              callback.get().onImageFailed(data.getString(MessageHandler.urlKey), imageView);
            }
          } else {
            // The first bitmap for a URL is kept and repeats are dropped, so size() counts
            // distinct URLs.
            if (!bitmapsByUrl.containsKey(url)) {
              bitmapsByUrl.put(url, result);
            }
            
            // Merging waits until there is one stored bitmap per view URL, e.g. 3 URLs need 3
            // distinct bitmaps.
            if (bitmapsByUrl.size() >= imageUrls.size()) {
              // Build a list of bitmaps in the proper order.
              ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
              for (String nextUrl : imageUrls) {
                Bitmap nextBitmap = bitmapsByUrl.get(nextUrl);
                if (nextBitmap != null) {
                  bitmaps.add(nextBitmap);
                } else {
                  // wait, it's not ready yet
                  Log.w(tag, "image is missing:" + nextUrl);
                  // On a gap, onImageFailed is reported for the URL of this message, not the missing
                  // one, and nothing is merged yet.
                  if (callback != null && callback.get() != null) {
                    callback.get().onImageFailed(data.getString(MessageHandler.urlKey), imageView);
                  }
                  return;
                }
              }
            
              // if the imageView is detached this'll return immediately
              if (imageView != null) {
                // Zero or negative limits fall back to the view's own maximums, so values given
                // through the setters take precedence.
                if (maxWidth <= 0) {
                  maxWidth = imageView.getMaxWidth();
                }
                if (maxHeight <= 0) {
                  maxHeight = imageView.getMaxHeight();
                }
                Bitmap mergedResult = BitmapMerger.combineBitmaps(bitmaps, maxWidth, maxHeight);
                bitmapsByUrl.clear();             
                // The map is dropped after merging, so each handler completes one merge only.
                bitmapsByUrl = null;
                
                if (mergedResult == null) {
                  imageView.showPlaceholder();
                } else {
                  boolean isUseCache = data.getBoolean(BitmapMerger.USE_IMAGE_CACHE_KEY, true);
                  imageView.setImage(mergedResult, isUseCache);
                  // ensure the first image will fade in as it's shown
                  if (imageView.getDisplayedChild() == 0) {
                    imageView.showNext();
                  }
                }
              }
              
              // Only a success status calls the loader's onImageLoaded for this URL.
              if (status == MessageHandler.statusSuccess) {
                if (callback != null && callback.get() != null) {
                  callback.get().onImageLoaded(data.getString(MessageHandler.urlKey), imageView);
                }
              }
            }
            
          }
        } else {
          // if the imageView is detached this'll return immediately
          if (imageView != null) {
            imageView.showPlaceholder(); 
          }
        }
      }
    }
  }

  public int getMaxWidth() {
    return maxWidth;
  }

  public void setMaxWidth(int maxWidth) {
    this.maxWidth = maxWidth;
  }

  public int getMaxHeight() {
    return maxHeight;
  }

  public void setMaxHeight(int maxHeight) {
    this.maxHeight = maxHeight;
  }
}
