/*
 * Wires the preview and subscribe buttons, hides the create-account button, binds the service, and
 * shows a contact link. Service results come through onResponseFailed. A subscriber result either
 * shows one of three dialogs or saves the subscriber and requests the collection. A collection
 * result stores the metadata. Then, if an email address is known, it either hands off to
 * NoAccessDialog or shows a success toast. The subscribed flag decides whether the screen closes
 * at that point. The dialog helpers post to the UI thread, so they can be called from any thread.
 */
package com.lorsavia.android.RainBirdCatalog.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsavia.android.RainBirdCatalog.R;
import com.lorsavia.android.RainBirdCatalog.LorsaviaApplication;
import com.lorsavia.android.RainBirdCatalog.auth.AuthenticationHelper;
import com.lorsavia.android.RainBirdCatalog.auth.LoginActivity;
import com.lorsavia.android.RainBirdCatalog.service.operations.CollectionOperation;
import com.lorsavia.android.RainBirdCatalog.service.remote.ServiceJob;
import com.lorsavia.android.RainBirdCatalog.util.AdSizes;
import com.lorsavia.android.RainBirdCatalog.util.Tracker;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.SubscriberMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

/**
 * Screen shown before referrer login. Preview opens the issue, and subscribe
 * either opens the subscribe page or starts authentication.
 */
public class RefUrlPreLoginActivity extends LoginActivity
{

  private static final String TAG = "RefUrlPreLoginActivity";
  EditText emailField;
  LoginMode loginMode;
  String errorMessage;
  /**
   * Set only after a successful subscriber result in handleSubscriber.
   */
  boolean subscribed = false;

  @Override protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.refurl_login);
    loadingMessageId = R.string.loading_wait_message;

    Button previewButton = (Button)findViewById(R.id.preview_button);
    // The preview button may be absent from the layout, so it is wired only if found.
    if (previewButton != null)
    {
      previewButton.setOnClickListener(
        new View.OnClickListener()
        {
          public void onClick(View view)
          {
            openReplica(currentDocument);
          }
        });
    }

    final CollectionMetadata collection = getLorsaviaApplication().getCollectionMetadata();


    ((Button)findViewById(R.id.subscribe_button)).setOnClickListener(new View.OnClickListener()
    {

      public void onClick(View view)
      {

        // Subscriber documents go to the subscribe page. Otherwise authentication starts, and if
        // it cannot start, the screen closes. The subscribe page is recorded as opened in every
        // case.
        if (AuthenticationHelper.isSubscriberDocument(currentDocument))
        {
          Log.d(TAG, "calling openBrowser");
          openUrl(collection.getSubscribeUrl());
        }
        else if (!AuthenticationHelper.startAuthentication(RefUrlPreLoginActivity.this, currentDocument, false))
        {
          setLoading(false);
          finish();
        }
        Tracker.trackSubscribePageOpened();
      }
    });

    Button createAccountButton = (Button)findViewById(R.id.create_account_button);
    if (createAccountButton != null)
    {
      createAccountButton.setVisibility(View.GONE);
    }

    // The service bound here is the one handleSubscriber uses to request the collection.
    connectService();

    // createLink returns link markup. Html.fromHtml turns it into a span, and LinkMovementMethod
    // makes that span respond to taps.
    String contactUs = BrowserActivity.createLink(collection.getContactUs(),
                                            getString(R.string.contact_us));

    String questions = getString(R.string.questions) + " " + contactUs;

    TextView textView = (TextView)findViewById(R.id.contact_us_view);
    textView.setMovementMethod(LinkMovementMethod.getInstance());
    textView.setText(Html.fromHtml(questions), TextView.BufferType.SPANNABLE);
  }


  enum LoginMode
  {
    LOGIN, NO_ACCESS
  }

  @Override public void onResponseReceived(WSBase response, int what)
  {
    // Every result arriving through this callback shows the login-unavailable dialog.
    showLoginUnavailable();
  }

  /**
   * Only subscriber and collection results are handled. Other ids are ignored.
   */
  @Override public void onResponseFailed(WSBase response, int id)
  {
    Log.d(TAG, "didFinishServiceOperation " + id);

    switch (id)
    {
      case ServiceJob.OPERATION_SUBSCRIBER:
        handleSubscriber(response);
        break;
      case ServiceJob.OPERATION_COLLECTION:
        handleCollection(response);
        break;
    }
  }

  private void handleSubscriber(WSBase response)
  {
    // A result that is not subscriber metadata is treated as login unavailable.
    if (response instanceof SubscriberMetadata)
    {
      SubscriberMetadata subscriberMetadata = (SubscriberMetadata)response;
      if (!subscriberMetadata.getStatus().equals("success"))
      {
        // A failure whose message contains "deviceLimitReached" is checked first. After that, no
        // existing subscriber means a failed login, and any other failure means login is
        // unavailable.
        if (subscriberMetadata.getMessage().contains("deviceLimitReached"))
        {
          showDeviceLimitReached();
        }
        else if (!subscriberMetadata.foundExistingSubscriber())
        {
          showLoginFailed();
        }
        else
        {
          showLoginUnavailable();
        }
        setLoading(false);
      }
      else
      {
        LorsaviaApplication application = (LorsaviaApplication)getApplication();

        // The stored subscriber id is replaced only when the result carries one, but state is
        // saved either way.
        if (subscriberMetadata.getSubscriberId() != null)
        {
          application.setSubscriptionId(subscriberMetadata.getSubscriberId());
        }
        application.saveState();
        subscribed = true;

        // The collection is requested again only when a service is bound. Without one, no
        // collection result arrives and the screen stays open.
        if (service != null)
        {
          CollectionOperation operation = CollectionOperation.create(this, service, this);
          service.submitRequest(operation, this);
        }
        // Tracking is turned on after a successful login and turned off again in showLoginFailed.
        Tracker.setTrackingEnabled(true);
      }
    }
    else
    {
      showLoginUnavailable();
      setLoading(false);
    }
  }

  private void handleCollection(WSBase response)
  {
    setLoading(false);
    // A null result only clears the loading state. The cast below expects collection metadata.
    if (response != null)
    {
      CollectionMetadata collectionMetadata = (CollectionMetadata)response;
      LorsaviaApplication application = (LorsaviaApplication)getApplication();
      application.setCollectionMetadata(collectionMetadata);

      // check if we have a subscriber
      findCurrentDocument();
      // Nothing more happens unless the application holds an email address.
      if (application.getEmailAddress() != null)
      {
        // An inaccessible document hands off to NoAccessDialog, with the login variant of its
        // message naming the issue. Then this screen closes.
        if (currentDocument != null && !AuthenticationHelper.isDocumentAccessible(currentDocument))
        {
          if (currentDocument != null)
          {
            NoAccessDialog.start(this, true, currentDocument);
            finish();
          }
          else
          {
            showLoginFailed();
          }
        }
        else
        {
          setLoading(false);
          showLoginToast();
          // Only a collection reload that followed a successful subscriber login closes the
          // screen.
          if (subscribed)
          {
            finish();
          }
        }
      }
    }
  }

  public void showLoginFailed()
  {
    // Tracking is switched off at once, before the dialog is posted to the UI thread.
    Tracker.setTrackingEnabled(false);
    runOnUiThread(new Runnable()
    {
      public void run()
      {
        setLoading(false);
        // The login_failed text is formatted with errorMessage and shown as HTML. The update
        // button opens an account page built from the manage-account and contact URLs.
        String loginFailedMessage = String.format(getString(R.string.login_failed),
                                                     errorMessage);
        new AlertDialog.Builder(RefUrlPreLoginActivity.this)
          .setPositiveButton(R.string.update,
                                new DialogInterface.OnClickListener()
                                {
                                  public void onClick(DialogInterface dialog, int whichButton)
                                  {
                                    CollectionMetadata collection = getLorsaviaApplication().getCollectionMetadata();
                                    String url = AdSizes.getAccountUrl(collection.getManageAccountUrl(),
                                                                     collection.getContactUs());
                                    openUrl(url);
                                  }
                                })
          .setNegativeButton(R.string.close, null)
          .setIcon(R.drawable.icon)
          .setMessage(Html.fromHtml(loginFailedMessage))
          .create().show();
      }
    });
  }

  public void showLoginUnavailable()
  {
    runOnUiThread(new Runnable()
    {
      public void run()
      {
        setLoading(false);
        String loginUnavailableMessage = getString(R.string.login_unavailable);
        new AlertDialog.Builder(RefUrlPreLoginActivity.this)
          .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                  public void onClick(DialogInterface dialog, int whichButton)
                                  {
                                    // Confirming that login is unavailable also closes this
                                    // screen.
                                    finish();
                                  }
                                })
          .setIcon(R.drawable.icon)
          .setMessage(loginUnavailableMessage)
          .create().show();
      }
    });
  }

  public void showDeviceLimitReached()
  {
    runOnUiThread(new Runnable()
    {
      public void run()
      {
        setLoading(false);
        String deviceLimitReachedMessage = getString(R.string.device_limit_reached);
        new AlertDialog.Builder(RefUrlPreLoginActivity.this)
          .setPositiveButton(android.R.string.ok, null)
          .setNegativeButton(R.string.help,
                                new DialogInterface.OnClickListener()
                                {
                                  public void onClick(DialogInterface dialog, int whichButton)
                                  {
                                    CollectionMetadata collection = getLorsaviaApplication().getCollectionMetadata();
                                    String url = AdSizes.getAccountUrl(collection.getManageAccountUrl(),
                                                                     collection.getContactUs());
                                    openUrl(url);
                                  }
                                })
          .setIcon(R.drawable.icon)
          .setMessage(Html.fromHtml(deviceLimitReachedMessage))
          .create().show();
      }
    });
  }

  public void showLoginToast()
  {
    LayoutInflater inflater = getLayoutInflater();
    // Unlike the referrer-login toast, this toast does not set its texts, so it shows whatever the
    // login_toast layout holds.
    View layout = inflater.inflate(R.layout.login_toast,(ViewGroup)findViewById(R.id.login_toast_root));

    Toast toast = new Toast(getApplicationContext());
    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    toast.setDuration(Toast.LENGTH_LONG);
    toast.setView(layout);
    toast.show();
  }
}
