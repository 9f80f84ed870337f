/*
 * Shows a single Ralderio ad inside the interstitial frame, with a placeholder image behind it.
 * init stacks the placeholder, a non-refreshing RalderioAdView and the base captions. It then
 * wires the SDK callbacks: a load notifies the listener after a delay, and an error brings the
 * placeholder back. prefetch asks the SDK to preload and reports the result, and the first track
 * call reloads the ad view and fades the placeholder out.
 */
package com.weltadex.news.ad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import com.ralderio.sdk.CvAdView;
import com.ralderio.sdk.CvAdViewCallbackDefault;
import com.ralderio.sdk.CvAnimationType;
import com.ralderio.sdk.CvContentManager;
import com.ralderio.sdk.CvPreloaderResponse;
import com.ralderio.sdk.PyAdView;
import com.nineoldandroids.animation.ObjectAnimator;
import com.weltadex.news.tools.AppSettings;
import com.weltadex.news.tools.BaseNewsClientTask;
import com.weltadex.news.tools.UiUtils;

public class RalderioInterstitialAdView extends InterstitialAdView implements AdView {

    private static final String LOG_TAG = RalderioInterstitialAdView.class.getSimpleName();

    private PyAdView ralderioView;
    private ImageView imageView;
    /**
     * Guards track so that the reload and the fade run only on the first call.
     */
    private boolean tracked = false;

    public RalderioInterstitialAdView(Context context) {
        super(context);
    }

    public RalderioInterstitialAdView(Context context, int adspace) {
        this(context, new AppSettings(context), adspace);
    }

    /**
     * Inizialisiert die logische Werbung.
     *
     * @param adspace the AdSpace-Identifier.
     */
    public RalderioInterstitialAdView(Context context, AppSettings appSettings, int adspace) {
        super(context);
        init(context, appSettings, adspace);
    }

    protected void init(Context context, AppSettings appSettings, int adspace) {
        // Added first, so the ad view stacks above the placeholder.
        imageView = addPlaceholder(context);

        ralderioView = new RalderioAdView(context);
        ralderioView.setAdSpaceId(adspace);
        ralderioView.setRefreshInterval(-1); // don't refresh
        ralderioView.setAnimationType(CvAnimationType.FADE);
        ralderioView.setVisibilityTrackingEnabled(false); // disable auto track view

        addView(ralderioView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ralderioView.setCallback(new CvAdViewCallbackDefault() {

            @Override
            public String getCategories(CvAdView adView) {
                // The category field is read on each call, so a later setCategory still applies.
                return category;
            }

            @Override
            public void onLoad(CvAdView adView) {
                // AD
                if (listener != null) {
                    // This Handler is bound to the thread running the callback. The listener is
                    // notified 1500 ms after the load, and the field is read again when the
                    // runnable runs.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoad(RalderioInterstitialAdView.this);
                        }
                    }, 1500);
                }

                // AD (loaded)
                ralderioView.setAnimationType(CvAnimationType.NONE);
            }

            @SuppressLint("NewApi")
            @Override
            public void onError(CvAdView adView, String message, int code) {
                Log.d(LOG_TAG, "message="+message+" code="+code);
                // PLACEHOLDER (visible)
                if (UiUtils.isOldAndroid()) {
                    imageView.setVisibility(VISIBLE);
                } else {
                    imageView.setAlpha(1f);
                }
            }
        });

        // Runs last, so the base captions are added above the ad view.
        super.init(context, appSettings);
    }

    @Override
    public void prefetch() {
        // On a slow network no preload is started, and the listener gets an error with the message
        // "Slow network" at once.
        if (!BaseNewsClientTask.isNetworkFast(getContext())) {
            listener.onPrefetchResponse(this, true, "Slow network");
            return;
        }

        ralderioView.prefetch(new CvContentManager.PreloaderListener() {
            @Override
            public void onPreloaderFinish(CvPreloaderResponse preloaderResponse) {
                if (listener != null) {
                    // The SDK's error flag and message are passed on unchanged.
                    listener.onPrefetchResponse(RalderioInterstitialAdView.this, preloaderResponse.isError, preloaderResponse.message);
                }
            }
        });
    }

    // start loading the next Ad and fade out the placeholder
    @SuppressLint("NewApi")
    @Override
    public void track() {
        if (!tracked) {
            tracked = true;

            ralderioView.reload();

            // PLACEHOLDER (fade out)
            if (UiUtils.isOldAndroid()) {
                // old Android
                imageView.setVisibility(GONE);

            } else {
                // Newer Android
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(imageView, "alpha", 1.0f, 0.0f);
                objectAnimator.setInterpolator(new AccelerateInterpolator());
                objectAnimator.setDuration(1000);
                objectAnimator.start();
            }
        }
    }

    @Override
    public String getAdservertype() {
        return RalderioAdView.ADSERVERTYPE;
    }

    @Override
    public void onResume() {
        // nothing to do
    }

    @Override
    public void onPause() {
        // nothing to do
    }

}
