/*
 * Shows one image ad that the app's server describes in a JSON reply, and reports the result to
 * the content listener. prefetch() requests the JSON. Its success handler stores the tracking and
 * link URLs and hands the image URL to loadImage(). loadImage() adds an ImageView, or a
 * SensorImageView when the reply has an "xl" key, and fetches the bitmap through the shared Volley
 * queue. A shown bitmap triggers onPrefetchResponse(false) and then onLoad, while any failure on
 * the way becomes onPrefetchResponse(true, message). A tap fires the click tracking URL and opens
 * the link in BrowserActivity.
 */
package com.weltadex.news.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.weltadex.news.R;
import com.weltadex.news.tools.Analytics;
import com.weltadex.news.tools.AppSettings;
import com.weltadex.news.tools.BitmapLru;
import com.weltadex.news.tools.StringUtils;
import com.weltadex.news.tools.UiUtils;
import com.weltadex.news.view.BrowserActivity;
import com.weltadex.news.view.ui.SensorImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonAdView extends InterstitialAdView implements AdView, View.OnClickListener {
    private static final String LOG_TAG = JsonAdView.class.getSimpleName();
    private RequestQueue queue;
    private ImageView imageView;
    private SensorImageView sensorImageView;
    private Bitmap bitmap;
    /**
     * track, trackclick and link are filled from the JSON reply and read later by track() and
     * onClick(), so they stay null until a reply carries them.
     */
    private String track;
    private String trackclick;
    private String link;
    private ImageLoader imageLoader;

    private int width;
    private int height;
    private float density;
    /**
     * When true, the impression URL is requested as soon as the bitmap is shown, with no separate
     * track() call needed.
     */
    private boolean autotrack = false;
    private AppSettings appSettings;
    /**
     * Sent as a query parameter with the ad request and passed to analytics on click; empty until
     * setAdservertype() is called.
     */
    private String adservertype = "";

    public JsonAdView(Context context) {
        super(context, new AppSettings(context));
    }

    @Override
    protected void init(Context context, AppSettings appSettings) {
        super.init(context, appSettings);
        queue = BitmapLru.getRequestQueue(context);
        // This cache never keeps a bitmap and getBitmap always returns null, so ImageLoader finds
        // nothing cached and every image is fetched through the queue.
        ImageLoader.ImageCache imageCache = new ImageLoader.ImageCache() {
            public void putBitmap(String key, Bitmap bitmap) {
            }

            public Bitmap getBitmap(String key) {
                return null;
            }
        };

        DisplayMetrics dm = UiUtils.getDisplayMetrics(context);
        width = dm.widthPixels;
        height = dm.heightPixels;
        density = dm.density;
        // cap the density at 2 and scale the requested size accordingly
        if (density > 2) {
            density = 2;
            // Example: density 3 on a 1080x1920 screen gives 2*1080/3 = 720 and 2*1920/3 = 1280,
            // the pixel size the same screen would have at density 2.
            width = (int)(density * dm.widthPixels/dm.density);
            height = (int)(density * dm.heightPixels/dm.density);
        }

        imageLoader = new ImageLoader(queue, imageCache);

        this.appSettings = appSettings;
        // The whole view is the click target, so a tap anywhere on the ad reaches onClick().
        setOnClickListener(this);
    }

    @Override
    public void prefetch() {
        loadJson();
    }

    @Override
    public void track() {
        track(track);
    }

    /**
     * Fires a GET whose reply body is ignored; only the status is logged, and deliverResponse does
     * nothing. A null or empty URL sends nothing.
     */
    private void track(String trackingUrl) {
        if (!TextUtils.isEmpty(trackingUrl)) {
            Request<Void> request = new Request<Void>(Request.Method.GET, trackingUrl, null) {

                @Override
                protected void deliverResponse(Void response) {
                    // do nothing
                }

                @Override
                protected Response<Void> parseNetworkResponse(NetworkResponse response) {
                    Log.d(LOG_TAG, "track() status=" + response.statusCode + " url=" + trackingUrl);
                    return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
                }
            };

            // Caching is off so each impression or click reaches the server instead of being
            // answered from Volley's cache.
            request.setShouldCache(false);
            queue.add(request);
        }
    }

    public boolean isAutotrack() {
        return autotrack;
    }

    public void setAutotrack(boolean autotrack) {
        this.autotrack = autotrack;
    }

    /**
     * onPrefetchResponse is reported before onLoad, so the listener sees a successful prefetch
     * first.
     */
    private void invokeListenerOnLoad() {
        if (listener != null) {
            listener.onPrefetchResponse(this, false, "");
            listener.onLoad(this);
        }
    }

    @Override
    public void onClick(View v) {
        // With no link from the JSON reply, a tap does nothing: no analytics, no click tracking
        // and no browser.
        if (!TextUtils.isEmpty(link)) {
            Analytics.getInstance().adClick(adservertype);
            track(trackclick);
            Context context = getContext();
            Intent i = new Intent(context, BrowserActivity.class);
            i.putExtra("link", link);
            i.putExtra("header", "");
            context.startActivity(i);
            // overridePendingTransition exists only on Activity, so a non-Activity context gets
            // the default transition.
            if (context instanceof Activity)
                ((Activity)context).overridePendingTransition(R.anim.up_enter, R.anim.wait);
        }
    }

    private void invokeListenerOnError(String msg) {
        Log.d(LOG_TAG, "listener.onError(): " + msg);
        if (listener != null) {
            listener.onPrefetchResponse(this, true, msg);
        }
    }

    private void loadJson() {
        // The request carries the access token, the category as zone, the screen as width x height
        // x density (for example 720x1280x2.0 after the cap) and the server type.
        String url = getContext().getString(R.string.server_url) + "/rest/action/ad?accesstoken=" + appSettings.getAccessToken()
                + "&adtype=adsummary&zone=" + StringUtils.urlEncode(category) + "&screen=" + width + "x" + height + "x" +density + "&adservertype="
                + adservertype;

		// Only the token value is masked in the log; the other parameters are logged as sent.
		Log.d(LOG_TAG, "loadJson() url=" + url.replaceFirst("accesstoken=[^&]*", "accesstoken=***"));
		Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject> () {

			@Override
			public void onResponse(JSONObject response) {
				try {
					Log.d(LOG_TAG, response.toString());
					// Keys absent from a reply leave whatever value an earlier reply stored.
					if (response.has("track"))
						track = response.getString("track");
					if (response.has("link"))
						link = response.getString("link");
					if (response.has("trackclick"))
						trackclick = response.getString("trackclick");

					// "image" is required: getString throws JSONException when it is missing, and
					// the catch reports that as a prefetch error.
					String image = response.getString("image");

					// The mere presence of "xl" selects the SensorImageView; its value is not
					// read.
					loadImage(image, response.has("xl"));
				} catch (JSONException e) {
					invokeListenerOnError(e.getMessage());
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Falls back to a fixed message so the listener always gets a non-null text.
				if (error != null && error.getMessage() != null)
					invokeListenerOnError(error.getMessage());
				else
					invokeListenerOnError("Unkown error");
			}
		};
		JsonObjectRequest req = new JsonObjectRequest(url, null, successListener,errorListener);
		req.setShouldCache(false);
		// Add to request queue
		queue.add(req);
	}

	private void loadImage(String imagepath, final boolean xl) {
        // An empty image path is reported to the listener as an error.
        if (!TextUtils.isEmpty(imagepath)) {
            if (xl) {
                sensorImageView = new SensorImageView(getContext());
                // Index 0 places the image ahead of any children the view already has.
                addView(sensorImageView, 0, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                imageView = new ImageView(getContext());
                addView(imageView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            ImageLoader.ImageListener imageListener = new ImageLoader.ImageListener() {

                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // Volley's ImageLoader first calls onResponse immediately with a null bitmap
                    // when nothing is cached, and with this cache that always happens, so the null
                    // check skips that call and waits for the network one.
                    bitmap = response.getBitmap();
                    if (bitmap != null) {
                        if (xl)
                            sensorImageView.setImageBitmap(bitmap);
                        else
                            imageView.setImageBitmap(bitmap);


                        invokeListenerOnLoad();
                        Log.d(LOG_TAG, "Image Loaded " + bitmap.getWidth() + "x" + bitmap.getHeight());

                        // The impression is tracked only after the listener has been told about
                        // the load.
                        if (autotrack) {
                            track();
                        }
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    invokeListenerOnError(error.getMessage());
                }
            };

            imagepath = StringUtils.urlReplaceSpecialChar(imagepath);
            // width and height cap the decoded size, so the bitmap is scaled down to at most the
            // (density-capped) screen size.
            imageLoader.get(imagepath, imageListener, width, height);
        } else {
            invokeListenerOnError("No image");
        }
    }

    protected void setAdservertype(String adservertype) {
        this.adservertype = adservertype;
    }

    @Override
    public String getAdservertype() {
        return adservertype;
    }

    /**
     * Only the SensorImageView is forwarded pause and resume; a plain ImageView needs neither.
     */
    @Override
    public void onResume() {
        if (sensorImageView != null)
            sensorImageView.onResume();
    }

    @Override
    public void onPause() {
        if (sensorImageView != null)
            sensorImageView.onPause();
    }
}
