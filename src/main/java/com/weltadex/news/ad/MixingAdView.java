/*
 * An ad view that delegates to a view made by one adapter from a list. It picks a new adapter on
 * each prefetch, either at random weighted by the mapping array or round-robin when there is none.
 * It registers itself as the content listener of the child view. That lets it record which server
 * type failed last, so the next weighted pick avoids it, before passing each event on to its own
 * listener. Every other AdView call is forwarded to the current child or answered with a default
 * when there is none.
 */
package com.weltadex.news.ad;

import android.content.Context;
import android.view.View;

import java.util.List;
import java.util.Random;

public abstract class MixingAdView implements AdView, AdView.ContentListener  {
    private AdView currentAdView;

    private int[] mappingArray;
    private List<AdAdapter> adAdapterList;
    private ContentListener listener;
    private String category;
    private Context context;
    private int position;

    /**
     * Static, so the round-robin position is shared by every instance and successive views
     * continue the rotation instead of each starting at the first adapter.
     */
    private static int nextIndex = 0;

    public MixingAdView(Context context, String category, List<AdAdapter> adAdapterList, int mappingArray[]) {
        this.context = context;
        this.category = category;
        this.adAdapterList = adAdapterList;
        this.mappingArray = mappingArray;
    }

    @Override
    public void prefetch() {
        currentAdView = null;
        // An empty list leaves currentAdView null, which is reported below as a prefetch error.
        if (adAdapterList.size() > 0) {
            if (mappingArray != null)
                currentAdView = createAdView(context, category, adAdapterList.get(getRandIndex()));
            else {
                // The modulo keeps the index in range even if an instance with a longer list
                // advanced the shared counter beyond this list's size.
                currentAdView = createAdView(context, category, adAdapterList.get(nextIndex % adAdapterList.size()));
                nextIndex++;
                if (nextIndex >= adAdapterList.size())
                    nextIndex = 0;
            }
        }

        if (currentAdView != null) {
            currentAdView.setContentListener(this);
            currentAdView.prefetch();
        }
        else if (listener != null)
            listener.onPrefetchResponse(this, true, "No ad available");
    }

    /**
     * Server type of the child whose last prefetch failed, or null after a success; only the
     * weighted pick reads it.
     */
    String lastPrefetchErrorServertype;

    protected int getRandIndex() {
        int a[] = mappingArray;
        int length = mappingArray.length;
        // Slots whose adapter has the failed server type are dropped. Example: mapping 0,0,0,1,1
        // with adapter 0 failing leaves 1,1.
        if (lastPrefetchErrorServertype != null) {
            a = new int[mappingArray.length];
            length = 0;
            for (int i=0; i < mappingArray.length; i++)
                if (!AdAdapter.getAdservertype(adAdapterList.get(mappingArray[i]).getAdSettings()).equals(lastPrefetchErrorServertype))
                    a[length++] = mappingArray[i];
            // If every slot belongs to the failed server type, the full array is used again so a
            // pick is still possible.
            if (length == 0) {
                a = mappingArray;
                length = mappingArray.length;
            }
        }
        return a[new Random().nextInt(length)];
    }

    protected abstract AdView createAdView(Context context, String category, AdAdapter adAdapter);

    @Override
    public void track() {
        if (currentAdView != null)
            currentAdView.track();
    }

    @Override
    public boolean isPopup() {
        // With no child the view counts as a popup, and getAdservertype below reports "None".
        return currentAdView != null ? currentAdView.isPopup() : true;
    }

    @Override
    public void show() {
        if (currentAdView != null)
            currentAdView.show();
    }

    @Override
    public String getAdservertype() {
        return currentAdView != null ? currentAdView.getAdservertype() : "None";
    }

    @Override
    public View getView() {
        return currentAdView != null ? currentAdView.getView() : null;
    }

    @Override
    public String getCategory() {
        return category;
    }

    @Override
    public void setCategory(String category) {
        this.category = category;
    }

    @Override
    public ContentListener getContentListener() {
        return listener;
    }

    @Override
    public void setContentListener(ContentListener contentListener) {
        this.listener = contentListener;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public void onLoad(AdView adView) {
        if (listener != null)
            listener.onLoad(adView);
    }

    @Override
    public void onPrefetchResponse(AdView adView, boolean iserror, String message) {
        // The type is read from the view that reported, so a success from any child clears the
        // avoidance.
        if (iserror)
            lastPrefetchErrorServertype = adView.getAdservertype();
        else
            lastPrefetchErrorServertype = null;

        if (listener != null)
            listener.onPrefetchResponse(adView, iserror, message);
    }

    @Override
    public void onResume() {
        if (currentAdView != null)
            currentAdView.onResume();
    }

    @Override
    public void onPause() {
        if (currentAdView != null)
            currentAdView.onPause();
    }
}
