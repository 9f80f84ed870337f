/*
 * Contract every ad view offers: prefetching, tracking, category and position tags, a content
 * listener, popup display through isPopup and show, and lifecycle hooks.
 */
package com.weltadex.news.ad;

import android.view.View;

public interface AdView {

    void prefetch();

    void track();

    String getCategory();
    void setCategory(String category);

    ContentListener getContentListener();
    void setContentListener(ContentListener listener);

    View getView();

    int getPosition();
    void setPosition(int position);

    boolean isPopup();
    void show();

    String getAdservertype();

    void onResume();
    void onPause();

    /**
     * Receives prefetch results with an error flag and message, and load notices.
     */
    public interface ContentListener {

        void onPrefetchResponse(AdView adView, boolean isError, String message);
        void onLoad(AdView adView);
    }
}
