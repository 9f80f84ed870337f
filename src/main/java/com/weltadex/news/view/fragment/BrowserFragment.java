/*
 * Shows either a web page or an HTML string in a WebView, with an optional title header and a
 * loading bar. Callers pass the header flag, data, link and title through the setters before the
 * view is built. onCreate restores those values from saved state, and onActivityCreated uses them
 * to lay out the header and start the load, preferring link over data. A WebViewClient keeps each
 * navigation inside the view and records whether each page it starts has the same host as link;
 * the script object exposed as "Simply" acts only while that flag is true. ProgressWebChromeClient
 * sizes the bar as a share of its background's width.
 */
package com.weltadex.news.view.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.weltadex.news.R;
import com.weltadex.news.tools.Analytics;
import com.weltadex.news.tools.AppSettings;
import com.weltadex.news.tools.UiUtils;
import com.weltadex.news.view.ArticleViewActivity;
import com.weltadex.news.view.BrowserActivity;
import com.weltadex.news.view.BrowserTurnOverActivity;

public class BrowserFragment extends Fragment implements View.OnClickListener {

    /**
     * Keys for saving the four setter values, so the screen can be rebuilt with the same content
     * after recreation.
     */
    private static final String STATE_HEADER_VISIBLE = "headerVisible";
    private static final String STATE_DATA = "data";
    private static final String STATE_LINK = "link";
    private static final String STATE_TITLE = "title";

    private WebView webView;
    /**
     * These fields are filled by the setters or restored in onCreate, and read in
     * onActivityCreated; onPageStarted also reads link.
     */
    private boolean headerVisible;
    private String data;
    private String link;
    private String title;
    // Whether the shown page is on the host that this screen opened; only such pages may call the
    // script interface.
    private volatile boolean ownPage = true;

    public void setHeaderVisible(boolean headerVisible) {
        this.headerVisible = headerVisible;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null bundle means the fragment is being recreated, and its saved values replace
        // anything set earlier.
        if (savedInstanceState != null) {
            headerVisible = savedInstanceState.getBoolean(STATE_HEADER_VISIBLE);
            data = savedInstanceState.getString(STATE_DATA);
            link = savedInstanceState.getString(STATE_LINK);
            title = savedInstanceState.getString(STATE_TITLE);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.browser, container, false);

        View progressBackground = rootView.findViewById(R.id.progressBackground);
        View progress = rootView.findViewById(R.id.progress);
        // Created before the WebViewClient so that the anonymous client below can restart the bar
        // for each new page.
        final ProgressWebChromeClient client = new ProgressWebChromeClient(progress, progressBackground);

        rootView.findViewById(R.id.close).setOnClickListener(this);
        rootView.findViewById(R.id.header).setBackgroundColor(AppSettings.backgroundColor);

        webView = rootView.findViewById(R.id.webView);
        // JavaScript must be on for page scripts to reach the interface added below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Every navigation is loaded into this same WebView, and returning true keeps the
                // system from handling it. setNewPage lets the bar redraw from the new page's
                // first report, even when that report is lower than the last one.
                view.loadUrl(url);
                client.setNewPage(true);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                // A page counts as the screen's own only when its host equals the host of link.
                // When link is null, only a url with no host matches.
                ownPage = TextUtils.equals(Uri.parse(url).getHost(), link == null ? null : Uri.parse(link).getHost());
            }

        });
        webView.setWebChromeClient(client);

        // Page scripts can call the @JavascriptInterface methods under the name "Simply". The
        // WebView runs these calls on a background thread, which is why ownPage is volatile.
        Object js = new Object()
        {
            @JavascriptInterface
            public void reloadArticles()
            {
                // Calls from pages on any other host are ignored.
                if (!ownPage) {
                    return;
                }
                // Marks that articles must be reloaded, then closes the host activity.
                new AppSettings(getActivity()).setForceReload(true);
                getActivity().finish();
            }

            @JavascriptInterface
            public void loyaltyPoints(String lastPoints)
            {
                if (!ownPage) {
                    return;
                }
                AppSettings appSettings = new AppSettings(getActivity());
                try {
                    // A numeric string such as "42" is stored as the point count. A null or
                    // non-numeric value throws NumberFormatException and takes the same
                    // reload-and-close path as reloadArticles.
                    int loyaltyPoints = Integer.parseInt(lastPoints);
                    appSettings.setLoyaltyPoints(loyaltyPoints);
                } catch (NumberFormatException e) {
                    appSettings.setForceReload(true);
                    getActivity().finish();
                }
            }
        };

        webView.addJavascriptInterface(js, "Simply");

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View rootView = getView();
        View progressBackground = rootView.findViewById(R.id.progressBackground);
        View progress = rootView.findViewById(R.id.progress);

        // The header, title and bar appear only in portrait with headerVisible set; in every other
        // case they are all gone.
        if (headerVisible && getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT) {
            rootView.findViewById(R.id.header).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.headerGradient).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.spacer).setVisibility(View.VISIBLE);
            TextView titleView = rootView.findViewById(R.id.title);
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
            progressBackground.setVisibility(View.VISIBLE);
            progress.setVisibility(View.VISIBLE);

        } else {
            rootView.findViewById(R.id.header).setVisibility(View.GONE);
            rootView.findViewById(R.id.headerGradient).setVisibility(View.GONE);
            rootView.findViewById(R.id.spacer).setVisibility(View.GONE);
            rootView.findViewById(R.id.title).setVisibility(View.GONE);
            progressBackground.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
        }

        // link takes precedence when both values are set; when neither is set, nothing loads.
        if (link != null) {
            webView.loadUrl(link);
        } else if (data != null) {
            // The string is loaded as UTF-8 text/html with no base URL.
            webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(STATE_HEADER_VISIBLE, headerVisible);
        outState.putString(STATE_DATA, data);
        outState.putString(STATE_LINK, link);
        outState.putString(STATE_TITLE, title);
    }

    @Override
    public void onClick(View view) {

        // How the screen closes depends on the host: two activity types finish, the turn-over
        // activity receives a back press, and any other host pops this fragment off the back
        // stack.
        Activity activity = getActivity();
        if (activity instanceof ArticleViewActivity) {
            activity.finish();
        } else if (activity instanceof BrowserActivity) {
            activity.finish();
        } else if (activity instanceof BrowserTurnOverActivity) {
            activity.onBackPressed();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onResume() {
        // Runs on every resume, so each return to the screen counts as a view.
        Analytics.getInstance().trackView(Analytics.VIEWTYPE.BROWSER, getActivity());
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // webView is cleared here, so goBack may only be called between onCreateView and
        // onDestroy.
        UiUtils.destroyWebView(webView);
        webView = null;
    }

    /**
     * Returns true when the WebView had history and stepped back; false means the caller should
     * handle the back press itself.
     */
    public boolean goBack() {

        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Draws the loading bar by setting its width as a percentage of progressBackground's width,
     * and hides it when a load completes.
     */
    private static class ProgressWebChromeClient extends WebChromeClient {

        private View progress;
        private View progressBackground;
        /**
         * Starts true so that the very first report is drawn.
         */
        private boolean newPage = true;
        private int current = 0;

        ProgressWebChromeClient(View progress, View progressBackground) {
            this.progress = progress;
            this.progressBackground = progressBackground;
        }

        @Override
        public void onProgressChanged(WebView view, int percent) {

            // Only rising percentages are drawn, except for the first report after a new page. For
            // example, with a 400 px background, a report of 25 sets the width to 400*25/100 =
            // 100.
            if (current < percent || newPage) {
                newPage = false;
                current = percent;
                ViewGroup.LayoutParams params = progress.getLayoutParams();
                params.width = progressBackground.getWidth() * percent / 100;
                progress.setLayoutParams(params);
                // At 100 the bar hides until setNewPage shows it again.
                if (percent == 100) {
                    // hide
                    progress.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Called for each link followed in the view; it makes the bar visible again and allows the
         * next report through.
         */
        public void setNewPage(boolean newPage) {
            this.newPage = newPage;
            progress.setVisibility(View.VISIBLE);
        }
    }
}
