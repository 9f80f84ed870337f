/*
 * Renders each cursor row as one full-screen article page. The constructor derives the margins and
 * a pixel text size from the display metrics and dimension resources. newView inflates the reader
 * layout, sets the publisher details that are the same on every page, and computes lineSpacingMult
 * from the screen height. bindView strips wrapper markup from the page HTML and switches between
 * the first-page header and the running header by page number. It then measures the text with a
 * StaticLayout and lowers the line spacing when the text would overflow the screen. bindView reads
 * lineSpacingMult, which newView sets, so a view must go through newView before it is bound.
 */
package com.weltadex.news.view.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.weltadex.news.R;
import com.weltadex.news.tools.FontUtils;
import com.weltadex.news.tools.UiUtils;

public class ArticlePageAdapter extends ImageLoaderCursorAdapter {

    private static final String LOG_TAG = ArticlePageAdapter.class.getSimpleName();

    /**
     * bindView reads columns by position, so this order must match COL_CONTENT (1) and
     * COL_PAGE_NUMBER (2).
     */
    public static final String[] PROJECTION = {
            "_id",
            "p_content",
            "p_number",
    };
    private static final int COL_CONTENT = 1;
    private static final int COL_PAGE_NUMBER = 2;

    /**
     * These values are computed once in the constructor from the metrics and resources of that
     * moment.
     */
    private final int defaultMarginTop;
    private final int beginMarginTop;
    private final int defaultMarginBottom;
    private final int defaultMarginX;
    private final DisplayMetrics metrics;
    private final float textSize;

    /**
     * Set only in the constructor and applied to the header, footer and link parts in newView.
     */
    private String publisherName;
    private String publisherIcon;
    private String publicationDate;
    private View.OnClickListener onClickListener;
    private float lineSpacingMult;

    public ArticlePageAdapter(Context context, View.OnClickListener onClickListener, String publisherName, String publisherIcon, String publicationDate) {
        super(context);
        this.onClickListener = onClickListener;
        this.publisherName = publisherName;
        this.publisherIcon = publisherIcon;
        this.publicationDate = publicationDate;
        metrics = UiUtils.getDisplayMetrics(context);

        Resources res = context.getResources();
        int heightMarginDefault = res.getDimensionPixelSize(R.dimen.marginXS);
        int iconSizeS = res.getDimensionPixelSize(R.dimen.iconSizeS);
        // Top margin is two marginXS, plus the small icon size, plus 3dp converted by density;
        // e.g. marginXS 8px, iconSizeS 48px and density 2 give 16+48+6=70px.
        defaultMarginTop = (heightMarginDefault * 2) + iconSizeS + (int) (3 * metrics.density);
        // Bottom margin is the textSizeS dimension in pixels plus two marginXS.
        defaultMarginBottom = res.getDimensionPixelSize(R.dimen.textSizeS) + heightMarginDefault * 2;
        // begin image has some space at the top excluding the title
        beginMarginTop = metrics.widthPixels * 94 / 320;
        defaultMarginX = res.getDimensionPixelSize(R.dimen.margin);
        // The base size is width/20 pixels, nudged by aspect ratio: wide screens (>0.9) lose 2px,
        // >0.7 lose 1px, tall screens (<0.61) gain 1px. For example, 1080x1920 has a ratio of
        // 0.5625, so the size is 54+1=55px.
        float aspectRatio = (float) metrics.widthPixels / (float) metrics.heightPixels;
        if (aspectRatio > 0.9) {
            textSize = (metrics.widthPixels / 20f) - 2;
        } else if (aspectRatio > 0.7) {
            textSize = (metrics.widthPixels / 20f) - 1;
        } else if (aspectRatio < 0.61) {
            textSize = (metrics.widthPixels / 20f) + 1;
        } else {
            textSize = (metrics.widthPixels / 20f);
        }
        Log.d(LOG_TAG, "textSize=" + textSize);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.reader, viewGroup, false);

        // The begin and end images share this height, which is recomputed from fresh metrics for
        // each new view; e.g. 1080px wide gives 1080*47/160=317px.
        int titleHeight = UiUtils.getDisplayMetrics(context).widthPixels * 47 / 160;

        final PageHolder viewHolder = new PageHolder();
        viewHolder.begin = view.findViewById(R.id.begin);
        ViewGroup.LayoutParams imageParams = viewHolder.begin.getLayoutParams();
        imageParams.height = titleHeight;
        viewHolder.begin.setLayoutParams(imageParams);
        viewHolder.beginPublisherIcon = view.findViewById(R.id.beginPublisherIcon);
        // The publisher icon, name and date are identical on every page, so they are set once per
        // inflated view rather than on each bind.
        viewHolder.beginPublisherIcon.setImageUrl(publisherIcon, getImageLoader());
        viewHolder.beginPublisherName = FontUtils.findBoldTextView(view, R.id.beginPublisherName);
        viewHolder.beginPublisherName.setText(publisherName);
        viewHolder.beginAuthor = FontUtils.findNormalTextView(view, R.id.beginAuthor);
        viewHolder.beginTime = FontUtils.findNormalTextView(view, R.id.beginTime);
        viewHolder.beginTime.setText(publicationDate);
        viewHolder.publisherName = FontUtils.findNormalTextView(view, R.id.publisherName);
        viewHolder.publisherName.setText(publisherName);
        viewHolder.publisherIcon = view.findViewById(R.id.publisherIcon);
        viewHolder.publisherIcon.setImageUrl(publisherIcon, getImageLoader());
        viewHolder.hr = view.findViewById(R.id.hr);
        viewHolder.text = FontUtils.findNormalTextView(view, R.id.text);
        // The size is applied in raw pixels because textSize was derived from the pixel width.
        viewHolder.text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // This must come after setTextSize, because getLineHeight depends on the text size. The
        // available height is the screen height minus both margins.
        setLineSpacingMult(metrics.heightPixels - defaultMarginBottom - defaultMarginTop, viewHolder.text.getLineHeight());
        viewHolder.page = FontUtils.findNormalTextView(view, R.id.page);
        viewHolder.end = view.findViewById(R.id.end);
        imageParams = viewHolder.end.getLayoutParams();
        imageParams.height = titleHeight;
        viewHolder.end.setLayoutParams(imageParams);
        viewHolder.endPublisherIcon = view.findViewById(R.id.endPublisherIcon);
        viewHolder.endPublisherIcon.setImageUrl(publisherIcon, getImageLoader());
        viewHolder.endText = FontUtils.findNormalTextView(view, R.id.endText);
        // The poweredBy format string is filled with the publisher name.
        viewHolder.endText.setText(String.format(context.getResources().getString(R.string.poweredBy), publisherName));
        viewHolder.link = FontUtils.findNormalTextView(view, R.id.link);
        // bindView shows the link only on the last page, and only when a listener was supplied.
        viewHolder.link.setOnClickListener(onClickListener);
        view.setTag(viewHolder);
        return view;
    }

    /**
     * Spreads 19 lines over the given height and clamps the multiplier to the range 1 to 1.2. For
     * example, 1800px over a 80px line gives 1800/1520≈1.18, which is kept. A 100px line gives
     * 0.95, which is raised to 1. A zero line height gives Infinity, which is capped at 1.2.
     */
    private void setLineSpacingMult(float textViewHeight, float lineHeight) {
        lineSpacingMult = (textViewHeight / (lineHeight * 19));

        if (lineSpacingMult < 1) {
            lineSpacingMult = 1;
        } else if (lineSpacingMult > 1.2f) {
            lineSpacingMult = 1.2f;
        }
        Log.d(LOG_TAG, "lineSpacingMult=" + lineSpacingMult);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final PageHolder viewHolder = (PageHolder) view.getTag();
        // The content must be non-null, because indexOf below dereferences it.
        String content = cursor.getString(COL_CONTENT);
        String author = null;
        int headerVisibility = View.GONE;

        // remove beginning
        String searchEnd = "</div>";
        // Everything up to the first closing div is a lead-in block; the author is parsed from it,
        // and then the block is dropped.
        int searchEndIndex = content.indexOf(searchEnd);
        if (searchEndIndex >= 0) {
            author = getAuthor(content.substring(0, searchEndIndex));
            content = content.substring(searchEndIndex + searchEnd.length());
        }
        // remove end
        searchEnd = "</div><div";
        // Cutting at the last occurrence drops only the trailing sibling blocks.
        searchEndIndex = content.lastIndexOf(searchEnd);
        if (searchEndIndex >= 0) {
            content = content.substring(0, searchEndIndex);
        }
        // remove more beginning
        searchEnd = "<h1";
        // Any markup before the first h1 heading is discarded.
        searchEndIndex = content.indexOf(searchEnd);
        if (searchEndIndex >= 0) {
            content = content.substring(searchEndIndex);
        }
        // remove breadcrum from end
        searchEnd = "<div style=\"position:relative;";
        // When this trailing block is found it is cut off, and the closing end block is shown on
        // this page.
        searchEndIndex = content.lastIndexOf(searchEnd);
        if (searchEndIndex >= 0) {
            content = content.substring(0, searchEndIndex);
            headerVisibility = View.VISIBLE;
        }

        CharSequence contentAfterStripping = UiUtils.fromHtml(content);
        int charEnd = contentAfterStripping.length();
        // Trailing whitespace left by block tags is trimmed so it does not add blank lines to the
        // measured height.
        while (charEnd > 0 && Character.isWhitespace(contentAfterStripping.charAt(charEnd - 1))) {
            charEnd--;
        }
        contentAfterStripping = contentAfterStripping.subSequence(0, charEnd);

        // headerHeight begins at the bottom margin. The first page adds beginMarginTop, and later
        // pages add a second bottom margin.
        int headerHeight = defaultMarginBottom;

        // p_number is zero-based, so page 1 corresponds to a stored number of 0.
        int pageNumberStart1 = cursor.getInt(COL_PAGE_NUMBER) + 1;
        if (pageNumberStart1 == 1) {
            viewHolder.begin.setVisibility(View.VISIBLE);
            headerHeight += beginMarginTop;
            viewHolder.beginPublisherIcon.setVisibility(View.VISIBLE);
            viewHolder.beginPublisherName.setVisibility(View.VISIBLE);
            // A null author from getAuthor hides the author view instead of leaving stale text
            // from a recycled view.
            if (author != null) {
                viewHolder.beginAuthor.setText(author);
                viewHolder.beginAuthor.setVisibility(View.VISIBLE);
            } else {
                viewHolder.beginAuthor.setVisibility(View.GONE);
            }
            viewHolder.beginTime.setVisibility(View.VISIBLE);
            viewHolder.publisherName.setVisibility(View.GONE);
            viewHolder.publisherIcon.setVisibility(View.GONE);
            viewHolder.hr.setVisibility(View.GONE);
        } else {
            viewHolder.begin.setVisibility(View.GONE);
            viewHolder.beginPublisherIcon.setVisibility(View.GONE);
            viewHolder.beginPublisherName.setVisibility(View.GONE);
            viewHolder.beginAuthor.setVisibility(View.GONE);
            viewHolder.beginTime.setVisibility(View.GONE);
            viewHolder.publisherName.setVisibility(View.VISIBLE);
            viewHolder.publisherIcon.setVisibility(View.VISIBLE);
            viewHolder.hr.setVisibility(View.VISIBLE);
            headerHeight += defaultMarginBottom;
        }
        // headerVisibility is VISIBLE only when the trailing block marker was found above.
        viewHolder.end.setVisibility(headerVisibility);
        viewHolder.endText.setVisibility(headerVisibility);
        viewHolder.endPublisherIcon.setVisibility(headerVisibility);
        // isLast limits the link to the final page.
        if (onClickListener != null && cursor.isLast()) {
            viewHolder.link.setVisibility(View.VISIBLE);
        } else {
            viewHolder.link.setVisibility(View.GONE);
        }

        // The text is measured with the view's own paint, at the screen width minus both side
        // margins, using the base multiplier.
        StaticLayout layout = new StaticLayout(contentAfterStripping, viewHolder.text.getPaint(), metrics.widthPixels - defaultMarginX * 2, Layout.Alignment.ALIGN_NORMAL, lineSpacingMult, 0, false);
        // Overflowing by more than two lines reduces the multiplier by 0.2, and any smaller
        // overflow reduces it by 0.1. For example, with a 1920px screen, a 400px header and a
        // 1600px layout, spaceLeft is -80. With 60px lines the threshold is -120, so the 0.1 cut
        // applies.
        int spaceLeft = metrics.heightPixels - headerHeight - layout.getHeight();
        if (spaceLeft < viewHolder.text.getLineHeight() * -2) {
            viewHolder.text.setLineSpacing(0, lineSpacingMult - 0.2f);
        } else if (spaceLeft < 0) {
            viewHolder.text.setLineSpacing(0, lineSpacingMult - 0.1f);
        } else {
            viewHolder.text.setLineSpacing(0, lineSpacingMult);
        }
        viewHolder.text.setText(contentAfterStripping);

        // page_num is filled with the 1-based page number and the cursor's total row count.
        String pageNumber = String.format(
                context.getResources().getString(R.string.page_num),
                pageNumberStart1,
                cursor.getCount()
        );
        viewHolder.page.setText(pageNumber);
    }

    /**
     * Takes the text after the last quote-bracket up to the first line break. For example,
     * '...">By Staff<br>' gives "By Staff". It returns null when the marker is missing, when the
     * marker sits at index 0 or 1, or when nothing precedes the line break.
     */
    private String getAuthor(String s) {
        int index = s.lastIndexOf("\">");
        if (index >= 2) {
            s = s.substring(index + 2);
            index = s.indexOf("<br");
            if (index >= 1) {
                return s.substring(0, index);
            }
        }
        return null;
    }

    /**
     * View cache stored as the page view's tag: begin views are for page one, publisherIcon,
     * publisherName and hr form the running header, and end views are for the closing block.
     */
    private static final class PageHolder {
        ImageView begin;
        NetworkImageView beginPublisherIcon;
        TextView beginPublisherName;
        TextView beginAuthor;
        TextView beginTime;
        NetworkImageView publisherIcon;
        TextView publisherName;
        View hr;
        TextView text;
        TextView page;
        ImageView end;
        NetworkImageView endPublisherIcon;
        TextView endText;
        TextView link;
    }
}
