/*
 * Plays a video link either natively in a VideoView, when the URL path ends in mp4, 3gp or m3u8,
 * or otherwise inside a WebView. On the native path with a VAST URL set, the XML is fetched on a
 * worker thread and parsed. The picked media file then plays as an ad before the content link. Ad
 * playback fires impression, quartile, complete, close and click-tracking URLs and shows a
 * countdown label. A 250 ms timer polls the player position to drive those events. When the ad
 * finishes or fails, the player is reset and the content plays with a media controller; when the
 * content ends, the activity finishes. The link and VAST URL must be set before the view is
 * created and are kept in the saved state.
 */
package com.weltadex.news.view.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.weltadex.news.R;
import com.weltadex.news.tools.Analytics;
import com.weltadex.news.tools.UiUtils;
import com.weltadex.news.view.BrowserActivity;
import com.weltadex.news.view.ProgressText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.nexage.sourcekit.util.DefaultMediaPicker;
import org.nexage.sourcekit.util.HttpTools;
import org.nexage.sourcekit.vast.model.TRACKING_EVENTS_TYPE;
import org.nexage.sourcekit.vast.model.VASTModel;
import org.nexage.sourcekit.vast.processor.VASTMediaPicker;
import org.nexage.sourcekit.vast.processor.VASTProcessor;

/**
 * Play video either from direct link or - preferrably - from VAST stream.
 */
public class VideoFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    private static final String LOG_TAG = VideoFragment.class.getSimpleName();
    private static final String STATE_LINK = "link";
    private static final String STATE_VAST = "vast";
    /**
     * Polling period of the tracking timer, in milliseconds.
     */
    private static final long QUARTILE_TIMER_INTERVAL= 250l;

    /**
     * Filled from the VAST model only when parsing succeeds; trackEvent looks events up here.
     */
    private HashMap<TRACKING_EVENTS_TYPE, List<String>> trackingUrls;
    private ProgressBar progressBar;
    private TextView adProgress;
    private MediaController mediaController;
    private VideoView videoView;
    private WebView webView;
    /**
     * Playback position stored on pause; 0 means nothing to restore on resume.
     */
    private int videoPosition;
    private VASTModel vastModel;
    private String link, vast;
    // ad plays
    private boolean isAdPlaying;
    // for tracking events
    private int quartile;
    private Timer trackingTimer;

    public void setLink(String link) {
        this.link= link;
    }

    public void setVast(String vast) {

        if (vast != null)
            Log.d(LOG_TAG, "vast="+ vast);

        this.vast= vast;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The setters are not called again when the framework recreates the fragment, so both URLs
        // are restored from state.
        if (savedInstanceState != null) {
            link = savedInstanceState.getString(STATE_LINK);
            vast = savedInstanceState.getString(STATE_VAST);
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView;
        super.onCreate(savedInstanceState);

        // check if link is file with extension - like mp4, 3gp, m3u8
        Uri uri= Uri.parse(link);
        String path= uri.getPath().toLowerCase(Locale.US);

        if (path.endsWith(".mp4") || path.endsWith(".3gp") || path.endsWith(".m3u8")) {

            rootView = inflater.inflate(R.layout.video, container, false);
            progressBar = rootView.findViewById(R.id.progressBar);
            adProgress = rootView.findViewById(R.id.contentLen);

            initVideoView(rootView);

            // A null or empty VAST URL skips the ad and plays the content directly.
            if ((vast != null) && (vast.length() > 0))
                loadVastXml();

            else
                playVideo(link, false);
        }

        else { // load video inside web view

            rootView = inflater.inflate(R.layout.video_webview, container, false);
            initWebView(rootView, link);
        }

        // Both layouts must provide a view with id close.
        rootView.findViewById(R.id.close).setOnClickListener(this);
        return rootView;
    }

    private void initVideoView (View rootView) {

        videoView = rootView.findViewById(R.id.video);
        videoView.setOnCompletionListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnTouchListener(this);
        videoView.setOnErrorListener(this);

        // controls - used for content video only
        mediaController = new MediaController(getActivity());
    }

    /**
     * Reads the whole VAST response on a new thread; any failure falls back to the content link,
     * which playVideo reposts to the main thread.
     */
    private void loadVastXml() {
        new Thread(new Runnable() {

            @Override
            public void run() {

                BufferedReader buffReader= null;
                final StringBuffer sbVastXml= new StringBuffer();

                try {
                    URL url = new URL(vast);
                    buffReader= new BufferedReader(new InputStreamReader(url.openStream()));
                    String line;

                    while ((line = buffReader.readLine()) != null) {
                        // readLine strips line endings, so they are appended again to keep the XML
                        // text intact.
                        sbVastXml.append(line).append (System.getProperty("line.separator"));
                    }
                }

                catch (Throwable t) {
                    Log.e (LOG_TAG, "loadVastXml(): " + t.getMessage(), t);
                    playVideo(link, false);
                    return;
                } finally {
                    if (buffReader != null) try { buffReader.close(); } catch (IOException e) {}
                }

                // Still runs on the worker thread.
                processVastXml(sbVastXml.toString());
            }
        }).start();
    }

    private void processVastXml (final String xmlData) {

        // Reset first, so leaving early or failing never leaves an older model in place.
        vastModel= null;
        // The screen may have been left while the XML loaded.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        VASTMediaPicker vastMediaPicker = new DefaultMediaPicker(activity);
        VASTProcessor vastProcessor = new VASTProcessor(vastMediaPicker);
        int error = vastProcessor.process(xmlData);
        vastModel= vastProcessor.getModel();

        // A return of 0 is treated as success; any other value logs the code, reports the model's
        // error URLs if a model exists, and plays the content.
        if (error == 0) {
            trackingUrls= vastModel.getTrackingUrls();
            Log.d(LOG_TAG, "vastModel.getPickedMediaFileURL()=" + vastModel.getPickedMediaFileURL());
            playVideo(vastModel.getPickedMediaFileURL(), true);
        }

        else {
            Log.e(LOG_TAG, "processVastXml() error=" + error);
            if (vastModel != null)
                trackUrls(vastModel.getErrorUrl());

            playVideo(link, false);
        }
    }

    /**
     * Off the main thread it reposts itself through the activity and returns; if the activity is
     * gone, nothing plays. On the main thread it starts the source. For ads it also fires the
     * impression URLs, removes the controller and shows the countdown label; for content it
     * attaches the controller and hides the label.
     */
    private void playVideo (final String link, final boolean isAd) {

        if (!UiUtils.isMainThread()) {
            Activity activity = getActivity();
            // The screen may have been left while the VAST XML loaded.
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    playVideo(link, isAd);
                }
            });
            return;
        }

        videoView.setVideoURI(Uri.parse(link));
        videoView.requestFocus();
        videoView.start();

        // Set after start; onPrepared, which comes later, starts the timer that reads this flag.
        isAdPlaying = isAd;
        int adProgressVisibility = View.GONE;

        if (isAdPlaying) {

            adProgressVisibility= View.VISIBLE;
            trackUrls(vastModel.getImpressions());
            videoView.setMediaController(null);
        }

        else videoView.setMediaController(mediaController);

        if (adProgress != null)
            adProgress.setVisibility(adProgressVisibility);
    }

    /**
     * Stops any running timer first so only one polls at a time. The duration is read once, which
     * works because this runs after the source is prepared.
     */
    private void startTrackingTimer() {

        Log.d(LOG_TAG, "entered startTrackingTimer()");
        stopTrackingTimer();

        final int videoDuration= videoView.getDuration();

        trackingTimer= new Timer();
        trackingTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {

                int curPos;
                int percentDone;
                try {
                    curPos = videoView.getCurrentPosition();
                    // playback has not started yet
                    if (curPos == 0)
                        return;

                    // swipe off progress bar - once
                    if (progressBar != null && progressBar.getVisibility() != View.GONE) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }

                    // For content the timer's only job is hiding the progress bar, so it stops
                    // here.
                    if (!isAdPlaying) {
                        stopTrackingTimer();
                        return;
                    }

                    // For example 7500 of 30000 ms gives 25 percent. A duration of 0 throws
                    // ArithmeticException, which the catch turns into a stopped timer.
                    percentDone = 100 * curPos / videoDuration;
                } catch (Exception ex) {
                    Log.w(LOG_TAG, "mediaPlayer.getCurrentPosition exception: " + ex.getMessage());
                    stopTrackingTimer();
                    return;
                }

                if (adProgress != null) {

                    // Remaining whole seconds shown as m:ss; 30000 - 7500 ms gives 22 s, "0:22",
                    // and 65 s gives "1:05". The label is only posted when the text changes.
                    int dt = (videoDuration - curPos) / 1000;
                    int sec = dt % 60;
                    final String text = getActivity().getResources().getString(R.string.advertisement) + ": (" + dt / 60 + ":" + ((sec < 10) ? "0" : "") + sec + ")";

                    if (!adProgress.getText().toString().equals(text)) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adProgress.setText(text);
                            }
                        });
                    }
                }
                // At most one step per tick; 25 percent with quartile 1 sends firstQuartile and
                // moves to 2. Past 3 the counter still advances but sends nothing.
                if (percentDone >= quartile * 25) {

                    if (quartile == 0)
                        trackEvent(TRACKING_EVENTS_TYPE.start);

                    else if (quartile == 1)
                        trackEvent(TRACKING_EVENTS_TYPE.firstQuartile);

                    else if (quartile == 2)
                        trackEvent(TRACKING_EVENTS_TYPE.midpoint);

                    else if (quartile == 3)
                        trackEvent(TRACKING_EVENTS_TYPE.thirdQuartile);

                    quartile++;
                }

                if (videoDuration == curPos) // end of video reached
                    stopTrackingTimer();
            }

        }, 0, QUARTILE_TIMER_INTERVAL);
    }

    private void stopTrackingTimer() {

        if (trackingTimer != null) {
            trackingTimer.cancel();
            trackingTimer = null;
        }
    }

    /**
     * Event URLs come from trackingUrls, which is set only after a successful VAST parse.
     */
    private void trackEvent (TRACKING_EVENTS_TYPE eventName) {

        Log.d(LOG_TAG, "entered trackEvent(" + eventName + ")");

        List<String> urls= trackingUrls.get(eventName);
        trackUrls(urls);
    }

    /**
     * Null lists and blank entries are skipped; entries starting with "http" in any case, which
     * covers https, are fetched with an HTTP GET; others are logged by their first five
     * characters.
     */
    private void trackUrls (List <String> urls) {

        Log.d(LOG_TAG, "entered trackUrls()");

        if (urls == null) // some events may not have tracking urls - that's ok.
            return;

        for (String url : urls) {

            if (TextUtils.isEmpty(url)) {
                Log.d(LOG_TAG, "trackUrls() url is null or empty.");
                continue;
            }

            if (url.toLowerCase(Locale.US).startsWith("http")) {
                Log.d(LOG_TAG, "tracking url:" + url);
                HttpTools.httpGetURL(url);
            }

            else Log.d(LOG_TAG, "wrong url:" + ((url.length() > 5) ? url.substring(0, 5) : url));
        }
    }

    @Override
    public void onPrepared (MediaPlayer mediaPlayer) {
        // Runs for every prepared source, ad or content.
        startTrackingTimer();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d(LOG_TAG, "onError("+ what +","+ extra +")");
        onCompletion(mp);
        return true; // indicates the onCompletionListener was called.
    }

    @Override
    public void onCompletion (MediaPlayer mp) {

        Log.d(LOG_TAG, "onCompletion() isAdPlaying="+ isAdPlaying);

        // Stopped before the player is reset so no tick reads a reset player.
        stopTrackingTimer();

        // if ad played for some time - track completed and play main content
        if (isAdPlaying) {

            // Complete is sent only if all four progress events fired, that is, the ad reached at
            // least 75 percent.
            if (quartile > 3)
                trackEvent(TRACKING_EVENTS_TYPE.complete);

            // render main content
            mp.setDisplay(null);
            // The display is detached around reset and then reattached to the VideoView surface,
            // so the same surface shows the content.
            mp.reset();
            mp.setDisplay(videoView.getHolder());

            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.bringToFront();
                progressBar.requestFocus();
            }

            // The 200 ms delay lets the reset settle before the content starts; the restarted
            // timer hides the progress bar shown just above.
            new Handler().postDelayed(new Runnable () {

                @Override
                public void run() {
                    playVideo(link, false);
                    startTrackingTimer();
                }
            }, 200l);
        }

        else // close content
            getActivity().finish();
    }

    // track clicks on ad
    @Override
    public boolean onTouch (View view, MotionEvent motionEvent) {

        // Only ad touches with a non-empty click-through URL act: click-tracking URLs are fired
        // and the URL opens in BrowserActivity. Returning false leaves the touch unconsumed for
        // the view's own handling.
        if (isAdPlaying) {

            final String clickThroughUrl= vastModel.getVideoClicks().getClickThrough();

            if (clickThroughUrl != null && clickThroughUrl.length() > 0) {

                trackUrls(vastModel.getVideoClicks().getClickTracking());
                Intent intent = new Intent(getActivity(), BrowserActivity.class);
                intent.putExtra("link", clickThroughUrl);
                intent.putExtra("header", "");
                startActivity(intent);
            }
        }

        return false;
    }

    /**
     * Shows a progress dialog until the page finishes or fails. JavaScript and plugins are enabled
     * for embedded players, and dismissal tolerates a dialog no longer attached to a window.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView (View rootView, String url) {

        final Dialog dialog= ProgressText.show(getActivity(), R.string.video_progress);
        webView = rootView.findViewById(R.id.webView);
        WebSettings s= webView.getSettings();
        s.setPluginState(WebSettings.PluginState.ON);
        s.setJavaScriptEnabled(true);
        s.setBuiltInZoomControls(true);

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                closeDialog();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError (view, errorCode, description, failingUrl);
                Log.e(LOG_TAG, "onReceivedError() error code:"+ errorCode);
                closeDialog();
            }

            private void closeDialog() {
                if (dialog != null) {
                    try { dialog.dismiss(); }
                    catch (IllegalArgumentException e) {
                        Log.e(LOG_TAG, "progress dialog not attached to window manager.");
                    }
                }
            }
        });

        webView.loadUrl(url);
    }

    @Override
    public void onResume() {
        Analytics.getInstance().trackView(Analytics.VIEWTYPE.VIDEO, getActivity());

        // Resumes from the position stored in onPause and clears it, so a later resume without a
        // pause does not seek again.
        if (videoView != null && videoPosition > 0) {
            videoView.seekTo(videoPosition);
            videoPosition= 0;
            videoView.start();
        }

        super.onResume();
    }

    @Override
    public void onPause() {

        if (videoView != null) {
            videoView.pause();
            // Read after pausing so the stored position matches where playback stopped.
            videoPosition = videoView.getCurrentPosition();
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the timer so no ticks run after the fragment is gone, then releases the web view,
        // if any.
        stopTrackingTimer();
        UiUtils.destroyWebView(webView);
        webView= null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_LINK, link);
        outState.putString(STATE_VAST, vast);
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.close) {

            // For an ad the close event is tracked before the activity finishes.
            if (isAdPlaying)
                trackEvent(TRACKING_EVENTS_TYPE.close);

            getActivity().finish();
        }
    }
}
