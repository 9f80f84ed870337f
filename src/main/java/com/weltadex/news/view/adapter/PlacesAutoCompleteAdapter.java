package com.weltadex.news.view.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Drop-down of the local news names that match the typed text.
 */
public class PlacesAutoCompleteAdapter extends ArrayAdapter<String> {

    public PlacesAutoCompleteAdapter(Context context, int resource, int textViewResourceId, String[] places) {
        super(context, resource, textViewResourceId, places);
    }

    /**
     * True while the drop-down lists matching names.
     */
    public boolean isDropDownActive() {
        return getCount() > 0;
    }
}
