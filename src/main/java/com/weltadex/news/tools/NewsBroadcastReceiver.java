/*
 * Turns incoming Google Cloud Messaging messages into a system notification that opens an article
 * or an "r" target. onReceive handles only regular GCM messages that carry extras. It takes the
 * country from the "country" extra, falling back to the app's own country, and goes on only when
 * that equals the app's country code. sendNotification then checks the stored notify setting and
 * builds a view intent from the app's URI scheme and the "articleid" extra. It posts the
 * notification with the app name as title and the "title" extra as text.
 */
package com.weltadex.news.tools;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.weltadex.news.R;

public class NewsBroadcastReceiver extends BroadcastReceiver
{
  private static final String LOG_TAG = BroadcastReceiver.class.getSimpleName();

  @Override
  public void onReceive(Context context, Intent intent)
  {
    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
    // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
    String messageType = gcm.getMessageType(intent);
    Bundle extras = intent.getExtras();

    // Messages without extras, and any type other than MESSAGE_TYPE_MESSAGE, produce no
    // notification.
    if (!extras.isEmpty())    // we have a message
    {
      if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
      {
        Log.d(LOG_TAG, extras.toString());
        String appName = context.getString(context.getApplicationInfo().labelRes);
        Log.d(LOG_TAG, appName);

        String country = extras.getString("country");
        AppSettings appSettings = new AppSettings(context);

        // A message without a country takes the app's own country code, so the check below lets it
        // through.
        if (TextUtils.isEmpty(country))
        {
          Log.d(LOG_TAG,"app country: " + appSettings.getCountryCode());
          country = appSettings.getCountryCode();
        }
        else
        {
          Log.d(LOG_TAG,"app country: " + appSettings.getCountryCode() + " - message country: " + country);
        }

        if (appSettings.getCountryCode().equals(country))
        {
          sendNotification(context,
              appSettings,
              extras.getString("articleid"),
              appName,
              extras.getString("title")
          );
        }
      }
    }
  }

  public void sendNotification(Context context, AppSettings appSettings, String articleId, String contentTitle, String contentText)
  {
    // All three strings are required, so a message lacking "articleid" or "title" is dropped
    // silently.
    if ((articleId == null) ||
      (contentTitle == null) ||
      (contentText == null))
    {
      return;
    }

    String notify = appSettings.getNotify();
    // An empty stored setting is turned into "false" and flagged for sending to the server. A null
    // setting or any value other than "" and "false" lets the notification through.
    if ((notify != null) && (notify.length() == 0))
    {
      appSettings.setNotify("false");
      appSettings.setSendNotifyToServer(true);
      return;
    }
    if ("false".equals(notify))
    {
      appSettings.setSendNotifyToServer(true);
      return;
    }

    String scheme = context.getResources().getString(R.string.scheme);
    // The URI is built by plain concatenation, so the scheme resource has to include its
    // separator, as the fallback does.
    if (scheme.length() == 0) {
      scheme = "simplynews://";
    }
    Uri uri;
    // A leading underscore selects the "r" path with the underscore removed: "_12" gives scheme +
    // "localhost/r/12", while "345" gives scheme + "localhost/a/345".
    if (articleId.startsWith("_"))  //_cat
    {
      uri = Uri.parse(scheme + "localhost/r/" + articleId.substring(1));
    }
    else
    {
      uri = Uri.parse(scheme + "localhost/a/" + articleId);
    }

    Intent resultIntent = new Intent(Intent.ACTION_VIEW, uri);
    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

    stackBuilder.addNextIntent(resultIntent);
    PendingIntent resultPendingIntent =
      stackBuilder.getPendingIntent(
        0,
        PendingIntent.FLAG_UPDATE_CURRENT
      );

    NotificationCompat.Builder mBuilder =
      new NotificationCompat.Builder(context);
    mBuilder.setSmallIcon(R.drawable.ic_notification)
      .setContentTitle(contentTitle)
      .setContentText(contentText)
      .setStyle(new NotificationCompat.BigTextStyle()
          .bigText(contentText)
      );

    mBuilder.setContentIntent(resultPendingIntent);
    // Sound, vibration and light defaults are taken from the stored settings rather than fixed
    // here.
    mBuilder.setDefaults(appSettings.getNotificationDefaults());

    mBuilder.setAutoCancel(true);

    try
    {
      // Every notification is posted under ID 1, so a new message replaces the one still shown
      // instead of adding another.
      NotificationManager mNotificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      // The notification id allows updating the notification later on.
      mNotificationManager.notify(1, mBuilder.build());
    }
    catch (Exception e)
    {
      // Any failure while posting is logged and swallowed, so onReceive returns normally.
      Log.e(LOG_TAG, e.getLocalizedMessage());
    }
  }
}
