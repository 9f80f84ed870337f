/*
 * Lists SkuDetails entries as rows of title, price and description, reusing row views through a
 * ViewHolder kept in each view's tag. Titles are shortened to the text before their last opening
 * parenthesis.
 */
package com.weltadex.news.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weltadex.news.R;
import com.weltadex.news.iab.SkuDetails;
import com.weltadex.news.tools.FontUtils;

import java.util.List;

public class SkuDetailsAdapter extends ArrayAdapter<SkuDetails> {
    private final static int resourceId = R.layout.dialog_premium_content_row;

    private final LayoutInflater inflater;

    public SkuDetailsAdapter(Context ctx, List<SkuDetails> objects) {
        super(ctx, resourceId, objects);

        inflater = LayoutInflater.from(ctx);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // Only a fresh inflation looks up the three text views; recycled rows take the holder from
        // their tag.
        if (convertView == null) {
            convertView = inflater.inflate(resourceId, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.title = FontUtils.findNormalTextView(convertView, R.id.title);
            viewHolder.price = FontUtils.findNormalTextView(convertView, R.id.price);
            viewHolder.description = FontUtils.findNormalTextView(convertView, R.id.description);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        SkuDetails details = getItem(position);

        //  App Name (1 Month Subscription)
        String title = details.getTitle();
        // Everything from the last '(' onward is cut; e.g. "Premium (1 Month)" has '(' at index 8
        // and becomes "Premium " with its trailing space. k > 0 leaves titles with no '(' or
        // starting with '(' unchanged.
        int k = title.lastIndexOf('(');
        if (k > 0) {
            title = title.substring(0, k);
        }

        viewHolder.title.setText(title);
        // Price and description are shown exactly as SkuDetails returns them.
        viewHolder.price.setText(details.getPrice());
        viewHolder.description.setText(details.getDescription());

        return convertView;
    }
    
    static class ViewHolder {
        public TextView title;
        public TextView price;
        public TextView description;
    }
}
