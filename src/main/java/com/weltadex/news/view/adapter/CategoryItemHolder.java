/*
 * Package-private fields that hold the views of one category row, for adapters in this package to
 * fill and read.
 */
package com.weltadex.news.view.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of a home category row.
 */
public class CategoryItemHolder {
    View container;
    ImageView image;
    ImageView delete;
    ImageView contentType;
    TextView name;
    TextView description;
}
