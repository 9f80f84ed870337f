/*
 * Binds article rows from a cursor into list rows. newView inflates the row layout and caches its
 * title, publisher icon, publisher name and time views in an ArticlesRowHolder stored as the
 * view's tag, so bindView can fill a recycled row without looking views up again. bindView reads
 * each column by name, alternates the background by cursor position, and also stores the row's id
 * and a has-pages flag on the holder for any code that later reads the tag.
 */
package com.weltadex.news.view.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.weltadex.news.R;
import com.weltadex.news.tools.FontUtils;
import com.weltadex.news.tools.UiUtils;

public class ArticleCursorAdapter extends ImageLoaderCursorAdapter {

    public ArticleCursorAdapter(Context context) {
        super(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.articles_row, parent, false);

        final ArticlesRowHolder holder = new ArticlesRowHolder();
        holder.title = FontUtils.findNormalTextView(view, R.id.title);
        // Zero extra spacing and a 0.95 multiplier pack the title lines slightly tighter than the
        // default.
        holder.title.setLineSpacing(0, 0.95f);
        holder.publisherIcon = view.findViewById(R.id.publisherIcon);
        holder.publisherName = FontUtils.findNormalTextView(view, R.id.publisherName);
        holder.time = FontUtils.findNormalTextView(view, R.id.time);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ArticlesRowHolder holder = (ArticlesRowHolder) view.getTag();

        // Odd positions get white and even positions get light gray, so the first row (position 0)
        // is gray. The background is set on every bind because recycled rows keep whatever colour
        // they had last.
        if (cursor.getPosition() % 2 == 1) {
            view.setBackgroundResource(R.color.white);
        } else {
            view.setBackgroundResource(R.color.ltgray);
        }

        holder.title.setText(UiUtils.fromHtml(cursor.getString(cursor.getColumnIndex("a_title"))));

        holder.publisherIcon.setImageUrl(cursor.getString(cursor.getColumnIndex("a_feed_image")), getImageLoader());
        holder.publisherName.setText(cursor.getString(cursor.getColumnIndex("a_feed_title")));
        // The time text is built from the publication timestamp, which is read as a long.
        holder.time.setText(ArticleSummaryAdapter.getTimeString(context, view.getResources(), cursor.getLong(cursor.getColumnIndex("a_publication_date"))));
        holder.id = cursor.getLong(cursor.getColumnIndex("_id"));
        // The flag is true only when the page count is positive, so a count of zero gives false.
        holder.startReader = cursor.getInt(cursor.getColumnIndex("a_pages")) > 0;
    }

    /**
     * Row view cache kept as the view's tag; the id and startReader values are refreshed on each
     * bind.
     */
    public class ArticlesRowHolder {
        public TextView title;
        public NetworkImageView publisherIcon;
        public TextView publisherName;
        public TextView time;

        public long id;
        public boolean startReader;
    }
}
