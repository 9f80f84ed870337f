/*
 * Registers the device with Google Cloud Messaging once per app version and reports the token to
 * the news server. init looks up the stored registration ID for the current version code. If Play
 * Services are available and no ID is stored, registerInBackground fetches a token off the main
 * thread. It sends the token with the access token and premium flag through NewsClient, then saves
 * it. Because the ID is saved only after setDeviceToken returns, an IOException leaves nothing
 * stored, and the next init tries again.
 */
package com.weltadex.news.tools;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GCMWrapper
{
  private static final String LOG_TAG = GCMWrapper.class.getSimpleName();
  private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
  private Activity activity;
  private AppSettings appSettings;

  /**
   * The version code goes into the stored-ID lookup and save; a lookup failure for the app's own
   * package surfaces as an unchecked exception.
   */
  private static int getAppVersion(Context context)
  {
    try
    {
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      return packageInfo.versionCode;
    }
    catch (PackageManager.NameNotFoundException e)
    {
      throw new RuntimeException("Could not get package name: " + e);
    }
  }

  public GCMWrapper(Activity activity)
  {
    this.activity = activity;
    this.appSettings = new AppSettings(activity);
  }

  public void init()
  {
    // The lookup is given the current version code, and the empty result checked below is what
    // triggers a new registration.
    String regId = appSettings.getGcmRegistrationId(getAppVersion(activity));
    Log.d(LOG_TAG, regId);

    if (checkPlayServices())
    {
      if (regId.length() == 0)
      {
        registerInBackground();
      }
    }
  }

  private boolean checkPlayServices() {
    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
    if (resultCode != ConnectionResult.SUCCESS) {
      Log.i(LOG_TAG, "This device is not supported from the Goolge PLay Servives.");
      return false;
    }
    return true;
  }

  private void registerInBackground()
  {
    new AsyncTask<Void, Void, Void>()
    {
      @Override
      protected Void doInBackground(Void... params)
      {
        try
        {
          GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity);
          // register is a blocking network call, which is why it runs in doInBackground and not on
          // the calling thread.
          String token = gcm.register(SENDER_ID);

          NewsClient client = new NewsClient(activity);
          client.setDeviceToken(appSettings.getAccessToken(), token, appSettings.getPremium());

          // Persist the registration ID - no need to register again.
          appSettings.setGcmRegistrationId(token, getAppVersion(activity));
        }
        catch (IOException ex)
        {
          Log.i(LOG_TAG, "GCM registration failed: " + ex.getMessage());
        }
        return null;
      }
    }.execute();
  }
}
