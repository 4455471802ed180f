/*
 * Logs the user in by letting them browse a referrer's web page until a known success URL starts
 * loading. Referrer data comes from the current document's DocumentDetails. If the details are not
 * at hand, they are requested through a service, and the reply arrives in onResponseFailed. The
 * fields successUrls and expirationDays are parallel arrays indexed by referrer. On a match,
 * handleSuccessUrl stores an access end date and opens the document. The page client then shows a
 * toast, closes the app's registered activity and this one.
 */
package com.lorsavia.android.RainBirdCatalog.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsavia.android.RainBirdCatalog.R;
import com.lorsavia.android.RainBirdCatalog.auth.LoginActivity;
import com.lorsavia.android.RainBirdCatalog.service.remote.ServiceJob;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.DocumentReferrer;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.Calendar;
import java.util.List;

public class RefUrlLoginActivity extends LoginActivity
{

  private static final String TAG = "RefUrlLoginActivity";

  private String[] successUrls;
  private int[] expirationDays;
  private WebView browserView;
  final Activity activity = this;
  private String referrerUrl;

  @Override protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    loadingMessageId = R.string.loading_wait_message;
    // A null document also fails instanceof, so the application is asked for the details in that
    // case too.
    if (!(this.currentDocument instanceof DocumentDetails))
    {
      DocumentDetails dd = getLorsaviaApplication().findDocumentDetails(currentDocument);
      if (dd != null)
      {
        currentDocument = dd;
      }
    }

    // The browser must exist before loadReferrerUrl, which installs its clients on browserView.
    initBrowser();
    if (loadReferrers())
    {
      loadReferrerUrl();
    }
    else
    {
      Log.d(TAG, "need DocumentDetails");
      //if there is no referrer data we need the document details to get it,
      //onResponseFailed will load it.
      if (service == null)
      {
        // If there is no service of its own, this falls back to the current activity's service.
        if (getLorsaviaApplication().getActivity() != null)
        {
          service = getLorsaviaApplication().getActivity().getService();
        }
        else
        {
          // Nothing to borrow from: the service is bound, and onServiceConnected asks again.
          connectService();
        }
      }
      // This runs even when connectService is still binding. onServiceConnected repeats the
      // request while successUrls is still null.
      loadDocument(currentDocument);
      setLoading(true);
    }
  }

  /**
   * Returns true only for DocumentDetails with a non-empty referrer list, and then fills both
   * arrays and referrerUrl. On false, the earlier values are left untouched.
   */
  private boolean loadReferrers()
  {
    boolean hasReferrers;

    if (currentDocument != null
      && currentDocument instanceof DocumentDetails
      && ((DocumentDetails)currentDocument).getReferrers() != null
      && ((DocumentDetails)currentDocument).getReferrers().size() > 0)
    {
      List<DocumentReferrer> referrers = ((DocumentDetails)currentDocument).getReferrers();
      successUrls = new String[referrers.size()];
      expirationDays = new int[referrers.size()];

      // only the first referrer's url is loaded
      referrerUrl = referrers.get(0).getUrl();

      // One index fills both arrays, so successUrls[i] and expirationDays[i] always describe the
      // same referrer.
      int i = 0;
      for (DocumentReferrer ref : referrers)
      {
        successUrls[i] = ref.getSuccessUrl();
        expirationDays[i] = ref.getExpirationDays();
        i++;
    }
      hasReferrers = true;
    }
    else
    {
      hasReferrers = false;
  }
    return hasReferrers;
  }

  @Override public void onServiceConnected()
  {
    // A null successUrls means referrers were never loaded, so the document is requested now that
    // a service is bound.
    if (successUrls == null)
    {
      loadDocument(currentDocument);
    }
  }

  @Override public void onResponseReceived(WSBase response, int what)
  {
    // This callback only logs here. The document reply is handled in onResponseFailed.
    Log.d(TAG, "didFailServiceOperation " + what + response);
  }

  /**
   * A document reply is taken as the details requested in onCreate, and the cast relies on that.
   * If the details still have no referrers, referrerUrl keeps its old value and is loaded anyway.
   */
  @Override public void onResponseFailed(WSBase response, int what)
  {
    Log.d(TAG, "didFinishServiceOperation" + what + response);
    switch (what)
    {
      case ServiceJob.OPERATION_DOCUMENT:
        setLoading(false);
        currentDocument = (DocumentDetails)response;
        loadReferrers();
        loadReferrerUrl();
        break;
    }
  }

  private void initBrowser()
  {
    // The progress feature has to be requested before setContentView below, or Android rejects the
    // request.
    getWindow().requestFeature(Window.FEATURE_PROGRESS);
    getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

    this.setContentView(R.layout.browser);
    this.setProgressBarVisibility(true);

    final ImageButton backButton = (ImageButton)this.findViewById(R.id.back_button);
    backButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        if (browserView.canGoBack())
        {
          browserView.goBack();
        }
      }
    });

    final ImageButton forwardButton = (ImageButton)this.findViewById(R.id.forward_button);
    forwardButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        if (browserView.canGoForward())
        {
          browserView.goForward();
        }
      }
    });

    final ImageButton reloadButton = (ImageButton)this.findViewById(R.id.reload_button);
    reloadButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        // Reload fetches the current URL again through loadUrl.
        browserView.loadUrl(browserView.getUrl());
      }
    });

    Button closeButton = (Button)this.findViewById(R.id.close_button);
    closeButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        finish();
      }
    });

    browserView = (WebView)this.findViewById(R.id.browser_view);
    browserView.getSettings().setJavaScriptEnabled(true);
    browserView.getSettings().setLoadWithOverviewMode(true);
    browserView.getSettings().setUseWideViewPort(true);
    browserView.getSettings().setBuiltInZoomControls(true);
  }

  private void loadReferrerUrl()
  {
    browserView.setWebChromeClient(new WebChromeClient()
    {
      @Override public void onProgressChanged(WebView view, int progress)
      {
        // WebView progress runs 0 to 100, while the window progress bar runs to 10000. For
        // example, 50 becomes 5000, a half-filled bar. The title shows the referrer URL, not the
        // current page.
        activity.setTitle(referrerUrl);
        activity.setProgress(progress * 100);
      }
    });

    // Every page start is checked against the success URLs by LoginPageClient.
    browserView.setWebViewClient(new LoginPageClient());

    Log.d(TAG, " loading url: " + referrerUrl);

    browserView.loadUrl(referrerUrl);
    browserView.requestFocus();
  }

  private boolean handleSuccessUrl(String url)
  {
    boolean found = false;
    url = url.toLowerCase();
    if (successUrls != null && successUrls.length > 0)
    {
      int i = 0;
      for (String successUrl : successUrls)
      {
        successUrl = successUrl.toLowerCase();
        boolean matchUrl = false;

        if (successUrl.endsWith("*"))
        {
          String trim = successUrl.substring(0, successUrl.length()-1);
          if (url.startsWith(trim)) matchUrl = true;
        }
        else if (successUrl.startsWith("*"))
        {
          String trim = successUrl.substring(1);
          if (url.endsWith(trim)) matchUrl = true;
        }
        else
        {
          if (url.equals(successUrl)) matchUrl = true;
        }
        if (matchUrl)
        {
          // this is it!
          Calendar calendar = Calendar.getInstance();
          // The end date is counted from the current time. Example: 30 expiration days gives a
          // date 30 days from now.
          calendar.add(Calendar.DATE, expirationDays[i]);
          getLorsaviaApplication().setRfaEndDate(calendar.getTime());
          // The document is opened only when the application has a registered activity to open it
          // from.
          if (getLorsaviaApplication().getActivity() != null)
          {
            openDocumentTabs(currentDocument);
          }
          found = true;
          break;
        }
        else
        {
          // i moves only on a miss, so at a match it still points at that success URL's expiration
          // days.
          i++;
        }
      }
    }
    return found;
  }

  public void showLoginToast()
  {
    LayoutInflater inflater = getLayoutInflater();
    // The toast inflates a custom layout and fills in the referrer-success title and message.
    View layout = inflater.inflate(R.layout.login_toast,(ViewGroup)findViewById(R.id.login_toast_root));
    final TextView title = ((TextView)layout.findViewById(R.id.toast_title));
    title.setText(R.string.login_refurl_successful);
    ((TextView)layout.findViewById(R.id.toast_message)).setText(R.string.subscription_refurl_available);

    Toast toast = new Toast(getApplicationContext());
    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    toast.setDuration(Toast.LENGTH_LONG);
    toast.setView(layout);
    toast.show();
  }

  private class LoginPageClient extends WebViewClient
  {
    @Override public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      // On a success URL, the app's registered activity is closed and cleared, search is made
      // visible, and this screen finishes. super.onPageStarted is skipped in that case.
      if (handleSuccessUrl(url))
      {
        showLoginToast();
        if (getLorsaviaApplication().getActivity() != null)
        {
          getLorsaviaApplication().getActivity().finish();
          getLorsaviaApplication().setActivity(null);
        }
        getLorsaviaApplication().setSearchVisible(true);
        activity.finish();
      }
      else
      {
        super.onPageStarted(view, url, favicon);
      }
    }
  }
}
