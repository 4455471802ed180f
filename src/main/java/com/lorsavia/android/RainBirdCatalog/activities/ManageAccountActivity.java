/*
 * Shows the signed-in account's email underlined, a sign-out button and a contact link. Sign-out
 * opens InAppPurchaseActivity with the account extra when the inherited currentDocument is an
 * e-commerce document, and SubMgmtLoginActivity otherwise, then finishes this screen.
 */
package com.lorsavia.android.RainBirdCatalog.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorsavia.android.RainBirdCatalog.R;
import com.lorsavia.android.RainBirdCatalog.auth.AuthenticationHelper;
import com.lorsavia.android.RainBirdCatalog.auth.LoginActivity;

/**
 * Simple subclass of {@link LoginActivity} that displays account login/logout information.
 */
public class ManageAccountActivity extends LoginActivity {

  private static final String TAG = "ManageAccountActivity";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.manage_account);

    // display the user's email address underlined
    TextView emailView = (TextView) findViewById(R.id.current_email);

    // Html.fromHtml turns the u tags into an underline span.
    emailView.setText(Html.fromHtml("<u>" + getLorsaviaApplication().getEmailAddress() + "</u>"));

    final Button signOutButton = (Button) findViewById(R.id.sign_out_button);
    signOutButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {

        Log.d(TAG, "onClick");

        if (AuthenticationHelper.isEcommerceDocument(currentDocument)) {
          Intent iapIntent = new Intent(ManageAccountActivity.this, InAppPurchaseActivity.class);
          iapIntent.putExtra("account", true);
          startActivity(iapIntent);
        } else {
          Intent smsIntent = new Intent(ManageAccountActivity.this, SubMgmtLoginActivity.class);
          startActivity(smsIntent);

        }
        // Finishing removes this screen from the back stack, so pressing back from the next screen
        // does not return here.
        ManageAccountActivity.this.finish();
      }
    });

    TextView contactUsView = (TextView) this.findViewById(R.id.contact_us_view);
    // Needs collection metadata already stored on the application, since getContactUs is called on
    // it directly.
    String contactUsLink = BrowserActivity.createLink(this.getLorsaviaApplication().getCollectionMetadata().getContactUs(), getString(R.string.contact_us));
    String html = getString(R.string.questions) + " " + contactUsLink;

    // LinkMovementMethod makes the link in the spanned text respond to taps.
    contactUsView.setMovementMethod(LinkMovementMethod.getInstance());
    contactUsView.setText(Html.fromHtml(html), TextView.BufferType.SPANNABLE);
  }

}
