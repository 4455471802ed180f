/*
 * Builds the request that fetches a document's pages metadata. The constructor wires a
 * JsonServiceHandler that expects a PagesMetadata response and marks the operation cacheable and
 * encrypted. createPagesRequest then fills the parameter map and builds the URL from it, so every
 * parameter must be in place before buildUrl runs.
 */
package com.lorsavia.android.RainBirdCatalog.service.operations;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;

import com.lorsavia.android.RainBirdCatalog.LorsaviaApplication;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaService;
import com.lorsavia.android.RainBirdCatalog.service.LorsaviaServiceListener;
import com.lorsavia.android.RainBirdCatalog.service.handlers.JsonServiceHandler;
import com.lorsavia.android.RainBirdCatalog.service.remote.JsonServiceOperation;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.PagesMetadata;

import java.util.Map;

public class PagesOperation extends JsonServiceOperation { 
  
  private static final String tag = "PagesOperation";
  private static final String pagesFileName = "WSPages.json";
  private static final Class responseType = PagesMetadata.class;
  
  /*
   * Construction
   */
  
  public PagesOperation(Context context, LorsaviaService service, LorsaviaServiceListener listener) {
    super(service, OPERATION_PAGES);
    
    // The handler keeps the listener only through a weak reference.
    handler = new JsonServiceHandler(listener, responseType);
    setCacheable(true);
    setEncrypted(true);
  }

  public static PagesOperation createPagesRequest(Context context, LorsaviaService service, LorsaviaServiceListener listener,
      DocumentMetadata doc, Activity activity) {
    
    PagesOperation pagesOperation = new PagesOperation(context, service, listener);
    Map parameters = pagesOperation.getParams();
    parameters.put("pruneArticleIds", "true");
    parameters.put("populateLinks", "false");
    
    // The runtime's heap ceiling goes to the server as a decimal string of bytes.
    parameters.put("maxMemory", Long.toString(Runtime.getRuntime().maxMemory()) );
    
    Rect visibleFrame = LorsaviaApplication.readVisibleFrame(activity);
    // Height is passed before width: a frame with top 50, bottom 1280, left 0 and right 800 gives
    // 1230, then 800.
    putPageSizes(parameters, visibleFrame.bottom-visibleFrame.top, visibleFrame.right-visibleFrame.left, context);
    pagesOperation.url = buildUrl(context, pagesFileName, doc.getUrl(), parameters);
    
    return pagesOperation;
  }
  
}
