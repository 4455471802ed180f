package com.lorsavia.android.RainBirdCatalog.service.handlers;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.lorsavia.android.RainBirdCatalog.auth.EncryptionHelper;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaServiceListener;
import com.lorsavia.android.RainBirdCatalog.service.remote.AbstractServiceOperation;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Map;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;

/**
 * Turns a downloaded JSON string into the expected WSBase subclass and hands it to the listener.
 * It can also write that JSON to the cache, encrypted or plain. Any failure ends in a generic
 * WSBase error response.
 */
public class JsonServiceHandler<T> extends MessageHandler {
  
  private static final String tag = "JSONServiceHandler";
  
  // hold a reference to the listener associated with this handler
  // if the activity goes away during a network call the object should
  // be garbage collected and any results from the call get thrown away
  protected WeakReference<LorsaviaServiceListener> callback;
  
  // shared mapper, public so subclasses use the same instance
  public static final ObjectMapper JSON_MAPPER;
  public final Class responseType;

  static {
    JSON_MAPPER = new ObjectMapper();
    // change the date format to have timezone info
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S ZZZ");
    JSON_MAPPER.getDeserializationConfig().setDateFormat(df);
    // ignore properties the response classes don't know
    JSON_MAPPER.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  }
  
  /*
   * Constructor
   */
  public JsonServiceHandler(LorsaviaServiceListener callback, Class responseType) {
    this.callback = new WeakReference<LorsaviaServiceListener>(callback);
    this.responseType = responseType;
  }
  
  /*
   * Life Cycle Methods
   */
  @Override
  public void handleMessage(Message msg) {
    Bundle data = msg.getData();
    
    // Status defaults to failure, so a missing bundle never reaches parsing.
    int status = MessageHandler.statusFailure;
    if (data == null) {
      status = MessageHandler.statusFailure;
    } else {
      status = data.getInt(MessageHandler.statusKey);
    }
    
    if (status == MessageHandler.statusSuccess) {
      WSBase response = null;
      String json = data.getString(MessageHandler.payloadKey).trim();
      // reject any responses that failed to download completely, check for the outer brackets.
      if (json != null && json.startsWith("{") && json.endsWith("}")) {
        try {
          // empty json objects "{}" are read as null
          String jsonWithNulls = json.replaceAll("\\{\\}", "null");
          response = parseResponse(jsonWithNulls, JSON_MAPPER);
          // A null response also fails this check, since isInstance(null) is false.
          if (!isExpectedType(response)) {
            if (callback != null && callback.get() != null) {
              
              // A non-null object of the wrong class is still delivered through onResponseReceived
              // after logging; only a null goes to onResponseFailed.
              if (response != null) {
                String className = response.getClass().getName();
                Log.e(tag, "Wrong return from webservice, expecting " + this.responseType.getName()
                    + " but got " + className);
                callback.get().onResponseReceived(response, msg.what);
              } else {
                callback.get().onResponseFailed(response, msg.what);
              }
            }
            return;
          }
          
          // hand the parsed response to the listener
          if (response != null && callback != null && callback.get() != null) {
            try {
              callback.get().onResponseFailed(response, msg.what);              
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
          
          // only write to disk if all parsing was successful
          if (data.getBoolean(cacheDataKey)) {
            
            // This write happens after the listener already has the response. If it fails, the
            // catch below deletes the cache file and an error response is sent too.
            if (data.getBoolean(encryptDataKey)) {
              InputStream is = new ByteArrayInputStream(jsonWithNulls.getBytes("UTF-8"));
              EncryptionHelper.encryptStream(is, new FileOutputStream(data.getString(cacheFileKey)), EncryptionHelper.createEncryptCipher());
            } else {
              AbstractServiceOperation.writeCache(jsonWithNulls, data.getString(cacheFileKey));
            }
            
          }
          
          return; // all is good and done
        } catch (Exception e) {
          status = MessageHandler.statusFailure;
          e.printStackTrace();
          
          deleteCacheFile(data);
        }
      } else {
        status = MessageHandler.statusFailure;
        Log.e(tag, "invalid json data");
      }
    }
    
    // Reached on every failure path. A missing or empty error text is replaced by a fixed message.
    if (callback != null) {
      String error = null;
      if (data != null) {
        error = data.getString(MessageHandler.errorKey);
        if (error == null || error.length() == 0) {
          error = "JSONServiceHandler WS error";
        }
      } else {
        error = "JSONServiceHandler Message data is null";
      }
      sendError(msg, error);
    }
    
  }

  /**
   * @param response
   * @return boolean - true if the response is an instance of the expected type
   */
  public boolean isExpectedType(WSBase response) {
    return responseType.isInstance(response);
  }

  /**
   * Delete the reference cached file.
   * 
   * @param data
   * @return boolean - true if file was deleted
   */
  private boolean deleteCacheFile(Bundle data) {
    
    // Returns false when there is no path, no file, or the delete throws.
    try {
      // always delete the cache file
      String cacheFilePath = data.getString(MessageHandler.cacheFileKey);
      if (cacheFilePath != null) {
        File cacheFile = new File(cacheFilePath);
        if (cacheFile.exists()) {
          return cacheFile.delete();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    return false;
  }
  
  /**
   * The error reaches the listener as an ordinary response whose status is the errorKey string.
   */
  private void sendError(Message msg, String error) {
    // do a generic response for backwards compatibility
    WSBase response = new WSBase();
    response.setStatus(MessageHandler.errorKey);
    response.setMessage(error);
    
    if (callback != null && callback.get() != null) {
      callback.get().onResponseReceived(response, msg.what);
    }
  }
  
  /**
   * Expects a JSON object keyed by the simple class name. For a responseType of
   * ...response.PagesMetadata, the value is read from {"PagesMetadata": {...}}. Returns null when
   * that key is absent.
   */
  public WSBase parseResponse(String json, ObjectMapper mapper) throws Exception {
    Map<String, WSBase> result = mapper.readValue(json, TypeFactory.mapType(Map.class, String.class, responseType));
    String classname = responseType.getName();
    String key = null;
    int last = classname.lastIndexOf('.');
    if (last > 0) {
      key = classname.substring(last+1);
    } else {
      key = classname;
    }
    return result.get(key);
  }

  public LorsaviaServiceListener getCallback() {
    if (callback != null && callback.get() != null) {
      return callback.get();
    }
    return null;
  }
  
  public void setCallback(LorsaviaServiceListener callback) {
    this.callback = new WeakReference<LorsaviaServiceListener>(callback);
  }
  
}
