package com.lorsavia.android.RainBirdCatalog.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorsavia.android.RainBirdCatalog.R;
import com.lorsavia.android.RainBirdCatalog.service.operations.SubscriberOperation;
import com.lorsavia.android.RainBirdCatalog.service.remote.ServiceJob;
import com.lorsavia.android.RainBirdCatalog.util.AdSizes;
import com.lorsavia.webreader.view.data.response.SubscriberMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

/**
 * Subscriber sign-in by e-mail address: the pre-login screen with its e-mail field and login
 * button shown. The address goes to the service (ServiceJob.OPERATION_SUBSCRIBER); the inherited
 * handlers store the subscriber id, reload the collection (ServiceJob.OPERATION_COLLECTION) and show
 * the result.
 */
public class SubMgmtLoginActivity extends RefUrlPreLoginActivity
{

  private static final String TAG = "SubMgmtLoginActivity";
  private String email;

  @Override protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    loginMode = LoginMode.LOGIN;

    emailField = (EditText)findViewById(R.id.email_field);
    emailField.setVisibility(View.VISIBLE);
    String emailAddress = getLorsaviaApplication().getEmailAddress();
    if (!AdSizes.isEmpty(emailAddress))
    {
      emailField.setText(emailAddress);
    }

    Button loginButton = (Button)findViewById(R.id.login_button);
    loginButton.setVisibility(View.VISIBLE);
    loginButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        login();
      }
    });
  }

  /**
   * An invalid address shows a toast and sends nothing.
   */
  private void login()
  {
    email = emailField.getText().toString().trim();
    if (!AdSizes.isValidEmail(email))
    {
      Toast.makeText(this, R.string.email_error_text, Toast.LENGTH_SHORT).show();
      return;
    }
    errorMessage = email;
    setLoading(true);
    if (service != null)
    {
      Log.d(TAG, "login " + email);
      service.submitRequest(SubscriberOperation.createWithEmail(this, service, this, email, null), this);
    }
  }

  /**
   * The address is stored only once the service has accepted it; the inherited handler then saves
   * it with the subscriber id.
   */
  @Override public void onResponseFailed(WSBase response, int id)
  {
    if (id == ServiceJob.OPERATION_SUBSCRIBER && response instanceof SubscriberMetadata && "success".equals(response.getStatus()))
    {
      getLorsaviaApplication().setEmailAddress(email);
    }
    super.onResponseFailed(response, id);
  }
}
