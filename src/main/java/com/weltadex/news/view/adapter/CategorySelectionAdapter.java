/*
 * Lists categories as centred white-text rows built as plain TextViews in code. Each row's
 * background is the category's colour string, parsed as a colour. When the string is missing or
 * cannot be parsed, the background falls back to the default colour given to the constructor.
 * Styling is applied only when a view is created, and recycled views keep it.
 */
package com.weltadex.news.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weltadex.news.R;
import com.weltadex.news.model.Category;
import com.weltadex.news.tools.FontUtils;

import java.util.List;

public class CategorySelectionAdapter extends ArrayAdapter<Category> {

    private static final int resourceId = R.layout.dialog_premium_content_row;
    private final int defaultBackgroundColor;

    public CategorySelectionAdapter(Context ctx, List<Category> objects, int defaultBackgroundColor) {
        super(ctx, resourceId, objects);
        this.defaultBackgroundColor = defaultBackgroundColor;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TextView view;
        // A recycled convertView is assumed to be a TextView produced by this method.
        if (convertView == null) {
            view = new TextView(getContext());
        } else {
            view = (TextView) convertView;
        }
        // Size, colour, height, typeface and gravity are set only on new views; recycled ones
        // already carry them.
        if (convertView == null) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.textSizeL));
            view.setTextColor(Color.WHITE);
            view.setHeight(getContext().getResources().getDimensionPixelSize(R.dimen.settingsRowHeight));
            view.setTypeface(FontUtils.getNormal(getContext()));
            view.setGravity(Gravity.CENTER);
        }
        Category category = getItem(position);
        view.setText(category.getName());
        // Color.parseColor throws IllegalArgumentException for strings it cannot read, such as
        // "#12". Both that case and a null colour fall back to the default background.
        if (category.getColor() == null) {
            view.setBackgroundColor(defaultBackgroundColor);
        } else {
            try {
                view.setBackgroundColor(Color.parseColor(category.getColor()));
            } catch (IllegalArgumentException iae) {
                view.setBackgroundColor(defaultBackgroundColor);
            }
        }
        return view;
    }
}
