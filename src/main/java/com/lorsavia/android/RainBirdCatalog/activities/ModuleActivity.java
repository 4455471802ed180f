/*
 * Shows one web module full-screen in a WebView. onCreate reads the module's extras, reports the
 * opening to Tracker, and hands the launching intent to loadModule. loadModule configures the
 * WebView, builds the module URL with a platform parameter, and loads it. The loading indicator
 * stays on until the WebView reports its first drawn picture. Link clicks are intercepted for the
 * texteritymodule scheme. For animation modules, a rotation rebuilds the layout and runs
 * loadModule again with the stored intent.
 */
package com.lorsavia.android.RainBirdCatalog.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Picture;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorsavia.android.RainBirdCatalog.R;
import com.lorsavia.android.RainBirdCatalog.util.AdSizes;
import com.lorsavia.android.RainBirdCatalog.util.Tracker;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModuleActivity extends LorsaviaActivity
{
  public static final String EXTRA_URL = "URL";
  public static final String EXTRA_DOCUMENT = "DOCUMENT";
  public static final String EXTRA_PAGE = "PAGE";
  public static final String EXTRA_MODULE_TYPE = "MODULE_TYPE";
  public static final String EXTRA_MODULE_TITLE = "MODULE_TITLE";

  private static final String TAG = "ModuleActivity";
  public static final Pattern LINK_PATTERN = Pattern.compile("^texteritymodule://(\\w*)/?");
  private WebView webView;
  private Intent intent;
  private String source;

  @Override protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.module);
    setLoading(true);

    Bundle extras = getIntent().getExtras();

    final String currentPage = extras.getString(EXTRA_PAGE);
    final String url = extras.getString(EXTRA_URL);
    final String moduleType = extras.getString(EXTRA_MODULE_TYPE);
    String moduleTitle = extras.getString(EXTRA_MODULE_TITLE);
    // A missing title is reported to Tracker as "Untitled"; the title is not used for anything
    // else here.
    if (moduleTitle == null)
    {
      moduleTitle = "Untitled";
    }
    Tracker.trackOpenedModule(getLorsaviaApplication().getCurrentDocument()
        , currentPage, moduleTitle, "", moduleType);

    loadModule(getIntent());
  }

  private void loadModule(Intent i)
  {
    // The intent is kept so onConfigurationChanged can reload the same module after a rotation.
    this.intent = i;
    Bundle extras = intent.getExtras();
    String url = extras.getString(EXTRA_URL);
    String moduleType = extras.getString(EXTRA_MODULE_TYPE);

    // The view is looked up on every call because onConfigurationChanged inflates a fresh layout
    // before calling this method again.
    webView = (WebView)findViewById(R.id.module_web_view);
    webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
    webView.setHorizontalScrollBarEnabled(false);

    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setSupportZoom(false);
    webSettings.setSavePassword(true);
    webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

    String finalUrl = AdSizes.appendParameter(url, "platform", "android");
    // Landscape slideshows and animations also get ad=false. The module type is only read when not
    // in portrait, and a missing type extra then throws a NullPointerException from
    // equalsIgnoreCase.
    if (!isPortrait() && (moduleType.equalsIgnoreCase("slideshow")
        || moduleType.equalsIgnoreCase("animation")))
    {
      finalUrl = AdSizes.appendParameter(finalUrl, "ad", "false");
    }

    Log.i(TAG, "Loading " + finalUrl);

    // Every new picture clears the loading state, so the first one drawn ends the indicator.
    webView.setPictureListener(new WebView.PictureListener()
    {
      public void onNewPicture(WebView view, Picture picture)
      {
        setLoading(false);
      }
    });

    webView.setWebChromeClient(new WebChromeClient()
    {
      public void onConsoleMessage(String message, int lineNumber,
          String sourceID)
      {
        Log.i(TAG, sourceID + ":" + lineNumber + " " + message);
      }
    });

    webView.setWebViewClient(new WebViewClient()
    {
      @Override public boolean shouldOverrideUrlLoading(WebView view,
          String url)
      {
        boolean handled = false;
        Log.d(TAG, "ModuleActivity clicked " + url);
        Matcher m = LINK_PATTERN.matcher(url);

        String linkType = "";
        if (m.find())
        {
          linkType = m.group(1);
        }
        boolean isExternal = linkType.equals("external");
        // strip the texteritymodule:// prefix to get the target url
        url = m.replaceAll("");
        if (url.length() == 0)
        {
          handled = true;
        }
        else
        {
          WebView.HitTestResult hr = view.getHitTestResult();
          // External links open outside only when the hit test shows a tapped anchor or image
          // anchor. Otherwise false is returned and the WebView loads the URL it was given, not
          // the stripped string.
          if (isExternal && (hr.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE
              || hr.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE))
          {
            Tracker.trackClickedLink(getLorsaviaApplication().getCurrentDocument()
              , url, null, null, source);
            openUrl(url);
            handled = true;
          }
        }
        return handled;
      }
    });

    webView.loadUrl(finalUrl);
  }

  @Override public boolean shouldBlockBack()
  {
    finish();
    return true;
  }

  @Override public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);

    Bundle extras = intent.getExtras();
    String moduleType = extras.getString(EXTRA_MODULE_TYPE);
    // Only animation modules reload on rotation. Because isPortrait is checked again in
    // loadModule, the ad parameter follows the new orientation. The old listener is dropped so it
    // cannot clear the loading state of the new load.
    if (moduleType != null && moduleType.equalsIgnoreCase("animation"))
    {
      webView.setPictureListener(null);
      setLoading(true);
      setContentView(R.layout.module);
      loadModule(intent);
    }
  }

  /**
   * Service replies are not used by this screen.
   */
  @Override public void onResponseFailed(WSBase request, int id)
  {
  }

  @Override public void onResponseReceived(WSBase response, int id)
  {
  }
}
