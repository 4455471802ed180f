/*
 * Dialog-styled activity telling the user they cannot open an issue, and offering a subscription.
 * start picks the message text and passes it in the "dialogText" extra. onCreate shows that
 * message with an optional title and wires two buttons. The positive button either starts an
 * in-app subscription purchase or opens the collection's subscribe page, then closes. The negative
 * button only closes, and any configuration change also closes the dialog.
 */
package com.lorsavia.android.RainBirdCatalog.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lorsavia.android.RainBirdCatalog.R;
import com.lorsavia.android.RainBirdCatalog.auth.AuthenticationHelper;
import com.lorsavia.android.RainBirdCatalog.ecommerce.PurchaseHelper;
import com.lorsavia.android.RainBirdCatalog.util.AdSizes;
import com.lorsavia.android.RainBirdCatalog.util.Tracker;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

public class NoAccessDialog extends LorsaviaActivity
{

  public static void start(Activity activity, boolean canLogin,
      DocumentMetadata documentMetadata)
  {
    String loginMsg;
    // When login is possible, the resource string is formatted with the issue's short title.
    // documentMetadata is only read in that branch.
    if (canLogin)
    {
      loginMsg = String.format(activity.getString(R.string.login_but_no_access)
        , documentMetadata.getShortTitle());
    }
    else
    {
      loginMsg = activity.getString(R.string.no_access_this_issue);
    }
    Intent intent = new Intent(activity, NoAccessDialog.class);
    // The key must match the one onCreate reads back.
    intent.putExtra("dialogText", loginMsg);
    activity.startActivity(intent);
  }

  @Override protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    Tracker.flushPending();

    // Android requires window features to be requested before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.no_access);
    String msg = getIntent().getStringExtra("dialogText");
    // start never sets a "title" extra, so a dialog opened through it hides the title view.
    String titleString = getIntent().getStringExtra("title");

    TextView title = (TextView)findViewById(R.id.title);

    if (!AdSizes.isEmpty(titleString))
    {
      title.setText(titleString);
    }
    else
    {
      title.setVisibility(View.GONE);

    }

    TextView message = (TextView)findViewById(R.id.message);
    message.setText(msg);

    final Button positiveButton = (Button)findViewById(R.id.positive_button);
    positiveButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        CollectionMetadata collectionMetadata = getLorsaviaApplication().getCollectionMetadata();
        // The choice between in-app purchase and the web subscribe page comes from the collection
        // metadata. Both paths record the subscribe page as opened.
        if (AuthenticationHelper.usesInAppPurchase(collectionMetadata, false))
        {
          PurchaseHelper.getInstance().startPurchase(NoAccessDialog.this
              , getLorsaviaApplication().getCurrentDocument(), "subscription");
          Tracker.trackSubscribePageOpened();
        }
        else
        {
          openUrl(getLorsaviaApplication().getCollectionMetadata().getSubscribeUrl());
          Tracker.trackSubscribePageOpened();
        }
        // The dialog closes after either subscribe path, so it is not left behind the purchase
        // flow or browser.
        finish();
      }
    });

    final Button negativeButton = (Button)findViewById(R.id.negative_button);
    negativeButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        finish();
      }
    });
  }

  @Override public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);

    // A rotation closes the dialog instead of rebuilding its layout.
    finish();
  }

  /**
   * Service replies are not used by this dialog.
   */
  @Override public void onResponseFailed(WSBase request, int id)
  {
  }

  @Override public void onResponseReceived(WSBase response, int id)
  {
  }
}
