// Replacement for the Nexage SourceKit VAST library: fires a tracking GET on its own thread.
package org.nexage.sourcekit.util;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTools {

    public static void httpGetURL(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    Log.d("HttpTools", "httpGetURL " + url + ": " + connection.getResponseCode());
                } catch (Exception e) {
                    Log.w("HttpTools", "httpGetURL " + url + ": " + e);
                } finally {
                    if (connection != null)
                        connection.disconnect();
                }
            }
        }).start();
    }
}
