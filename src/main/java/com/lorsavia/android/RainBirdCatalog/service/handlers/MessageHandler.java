package com.lorsavia.android.RainBirdCatalog.service.handlers;

import android.os.Handler;

/**
 * Simple extension of Handler class to provide a few static key values as
 * a convenience for subclasses. 
 */
public class MessageHandler extends Handler {

  /**
   * Generation of the request this handler serves. Image handlers drop replies whose generation
   * differs from the view's, but only when both are above zero.
   */
  public long requestGeneration;

  public static final String statusKey = "com.lorsavia.status";
  public static final String payloadKey = "com.lorsavia.payload";
  public static final String errorKey = "com.lorsavia.error";
  public static final String urlKey = "com.lorsavia.url";
  public static final String cacheFileKey = "com.lorsavia.cachefile";

  public static final String cacheDataKey = "com.lorsavia.cacheData";
  public static final String encryptDataKey = "com.lorsavia.encryptData";

  /**
   * Values stored under statusKey. Image handlers act only on these two and do nothing for any
   * other value.
   */
  public static final int statusSuccess = 0;
  public static final int statusFailure = 1;
}
