/*
 * Renders SettingsFragment.Setting items as rows of a label and an icon, reusing row views through
 * a ViewHolder kept in each view's tag. Each label is a string resource formatted with the app
 * name.
 */
package com.weltadex.news.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltadex.news.R;
import com.weltadex.news.tools.FontUtils;
import com.weltadex.news.view.fragment.SettingsFragment;

import java.util.List;

public class SettingsAdapter extends ArrayAdapter<SettingsFragment.Setting> {
    /**
     * One layout serves both the ArrayAdapter superclass and the inflation in getView.
     */
    private final static int resourceId = R.layout.settings_row;

    private final LayoutInflater inflater;
    private final String appName;

    public SettingsAdapter(Context ctx, List<SettingsFragment.Setting> objects, String appName) {
        super(ctx, resourceId, objects);

        this.inflater = LayoutInflater.from(ctx);
        this.appName = appName;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        SettingsFragment.Setting setting = getItem(position);

        // Child views are looked up only on fresh inflation; a recycled row reuses the holder from
        // its tag.
        if (convertView == null) {
            convertView = inflater.inflate(resourceId, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.name = FontUtils.findNormalTextView(convertView, R.id.name);
            viewHolder.image = convertView.findViewById(R.id.image);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // setting.name is a string resource id whose format argument is the app name.
        String name = getContext().getString(setting.name, appName);

        viewHolder.name.setText(name);
        // The first row hides its icon but keeps its space; every other row must set VISIBLE
        // again, because a recycled view may come from row 0.
        if (position == 0) {
            viewHolder.image.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.image.setVisibility(View.VISIBLE);
        }

        // Row 0 still gets its image resource set, only hidden.
        viewHolder.image.setImageResource(setting.image);

        return convertView;
    }

    static class ViewHolder {
        public TextView name;
        public ImageView image;
    }
}
