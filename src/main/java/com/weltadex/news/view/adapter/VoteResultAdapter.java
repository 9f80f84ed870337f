/*
 * Shows poll results one page per cursor row, using ArticleSummaryAdapter's column constants and
 * the given click listener for the close and share buttons. Requests for article and content views
 * both go to newView, so every row gets the vote_result layout. newView sizes the question header
 * and the sharing area from the screen height left after the chart. bindView picks a colour style
 * from the last digit of the vote type and fills the chart with both answers, the user's own vote
 * and the total.
 */
package com.weltadex.news.view.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltadex.news.R;
import com.weltadex.news.tools.FontUtils;
import com.weltadex.news.tools.UiUtils;
import com.weltadex.news.view.ui.ChartView;

public class VoteResultAdapter extends ArticleSummaryAdapter {
    private final static String LOG_TAG = VoteResultAdapter.class.getSimpleName();

    private final View.OnClickListener onClickListener;

    public VoteResultAdapter(Context context, View.OnClickListener onClickListener, int startPosition, String categoryName) {
        super(context, onClickListener, startPosition, categoryName, -1);

        // The listener is also kept here because newView attaches it to the close and share
        // buttons.
        this.onClickListener = onClickListener;

        Log.d(LOG_TAG, "init");
    }


    @Override
    public View newArticleView(Context context, Cursor cursor, ViewGroup parent) {
        // Article and content rows share one layout, so both delegate to newView.
        return newView(context, cursor, parent);
    }

    @Override
    public View newContentView(Context context, Cursor cursor, ViewGroup parent) {
        return newView(context, cursor, parent);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        Log.d(LOG_TAG, "newView()");

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.vote_result, parent, false);

        DisplayMetrics dm = UiUtils.getDisplayMetrics(context);
        // The height left after the chart is split in two for the question and the sharing area;
        // e.g. a 1920 px screen with a 1000 px chart gives 460 px each.
        int headerHeight = (dm.heightPixels - UiUtils.getChartHeight(dm)) / 2;

        Holder holder = new Holder();

        // The close button isn't kept in the holder; it only needs the listener.
        v.findViewById(R.id.close).setOnClickListener(onClickListener);

        holder.container = v.findViewById(R.id.container);
        holder.image = v.findViewById(R.id.image);
        holder.chart = v.findViewById(R.id.chart);

        holder.question = v.findViewById(R.id.question);
        UiUtils.setViewHeight(holder.question, headerHeight);

        UiUtils.setViewHeight(v.findViewById(R.id.sharing), headerHeight);

        // Called only for its effect on the sharingText view; the returned view is not stored.
        FontUtils.findNormalTextView(v, R.id.sharingText);
        holder.sharingButton = v.findViewById(R.id.sharingButton);
        holder.sharingButton.setOnClickListener(onClickListener);

        holder.page = FontUtils.findNormalTextView(v, R.id.page);

        v.setTag(holder);

        return v;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        Log.d(LOG_TAG, "bindView()");

        Holder holder = (Holder) v.getTag();

        int voteart = cursor.getInt(COL_VOTEART);
        Log.d(LOG_TAG, "voteart=" + voteart);

        // Only the last digit picks the style: 1 and 2 have their own drawables, and anything
        // else, including 0 or a negative remainder, uses style 3; e.g. voteart 12 gives style 2.
        int styleId = voteart % 10;
        if (styleId == 1) {
            holder.container.setBackgroundResource(R.drawable.bg_vote_result_1);
            holder.image.setImageResource(R.drawable.vote_result_1);
        } else if (styleId == 2) {
            holder.container.setBackgroundResource(R.drawable.bg_vote_result_2);
            holder.image.setImageResource(R.drawable.vote_result_2);
        } else {
            holder.container.setBackgroundResource(R.drawable.bg_vote_result_3);
            holder.image.setImageResource(R.drawable.vote_result_3);
        }

        // The chart gets the full voteart value, not just its last digit.
        holder.chart.setChartType(voteart);
        // Column 1 feeds the positive answer and column 2 the negative, each pairing a result
        // count with its label.
        holder.chart.setPositiveAnswer(cursor.getInt(COL_VOTERESULT1), cursor.getString(COL_ANSWER1));
        holder.chart.setNegativeAnswer(cursor.getInt(COL_VOTERESULT2), cursor.getString(COL_ANSWER2));

        int myvote = cursor.getInt(COL_MYVOTE);
        Log.d(LOG_TAG, "myvote=" + myvote);
        holder.chart.setMyAnswer(myvote);

        int total = cursor.getInt(COL_VOTETOTAL);
        holder.chart.setTotal(total);

        holder.question.setText(cursor.getString(COL_VOTE));

        int position = cursor.getInt(COL_POS_IN_CATEGORY);
        // COL_POS_IN_CATEGORY is shown as stored, with no +1, against the cursor's row count; e.g.
        // position 3 in 7 rows reads as 3 of 7.
        String summary = String.format(context.getResources().getString(R.string.summary_num), position, cursor.getCount());
        holder.page.setText(summary);
    }

    public class Holder {
        public View container;
        public ImageView image;
        public ChartView chart;
        public TextView question;
        public Button sharingButton;
        public TextView page;
    }
}
