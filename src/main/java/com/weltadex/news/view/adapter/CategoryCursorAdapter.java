/*
 * Fills category rows of a list from a cursor. newView inflates a row, caches its views in a
 * CategoryItemHolder tag, and lets UiUtils size the row. bindView picks the image and description,
 * using article values first and then vote or category fallbacks, colours the row, and toggles the
 * delete and premium icons. deleteIconVisible and hiddenCategoryId are adapter state whose setters
 * call notifyDataSetChanged, so visible rows rebind with the new value. The static helpers expose
 * the image and text choice and the image loading for other callers. The scroll-listener callbacks
 * are empty.
 */
package com.weltadex.news.view.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.weltadex.news.R;
import com.weltadex.news.model.APIConstants;
import com.weltadex.news.model.Tenant;
import com.weltadex.news.tools.CategoryTag;
import com.weltadex.news.tools.FontUtils;
import com.weltadex.news.tools.UiUtils;

public class CategoryCursorAdapter extends ImageLoaderCursorAdapter implements AbsListView.OnScrollListener {

    private Tenant tenant;
    private View.OnClickListener deleteClickListener;
    /**
     * Defaults to false, so delete icons start hidden.
     */
    private boolean deleteIconVisible;
    /**
     * A null value hides no row, since equals(null) is false for every id.
     */
    private String hiddenCategoryId;

    public CategoryCursorAdapter(Context context, Tenant tenant, View.OnClickListener deleteClickListener) {
        super(context);
        this.tenant = tenant;
        this.deleteClickListener = deleteClickListener;
    }

    public boolean isDeleteIconVisible() {
        return deleteIconVisible;
    }

    public void setDeleteIconVisible(boolean deleteIconVisible) {
        this.deleteIconVisible = deleteIconVisible;
        notifyDataSetChanged();
    }

    public String getHiddenCategoryId() {
        return hiddenCategoryId;
    }

    public void setHiddenCategoryId(String hiddenCategoryId) {
        this.hiddenCategoryId = hiddenCategoryId;
        notifyDataSetChanged();
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant tenant) {
        // This setter does not notify, so the new tenant's premium image appears only when rows
        // next rebind.
        this.tenant = tenant;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflate a new view and setup the view holder for future use
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.home_row, parent, false);

        final CategoryItemHolder viewHolder = new CategoryItemHolder();
        viewHolder.container = view;
        viewHolder.image = view.findViewById(R.id.image);
        viewHolder.delete = view.findViewById(R.id.delete);
        // One listener is shared by all rows; it tells them apart through the CategoryTag set on
        // the delete view in bindView.
        viewHolder.delete.setOnClickListener(deleteClickListener);
        viewHolder.contentType = view.findViewById(R.id.contentType);
        viewHolder.name = FontUtils.findNormalTextView(view, R.id.name);
        viewHolder.description = FontUtils.findNormalTextView(view, R.id.description);
        UiUtils.updateCategoryRowLayout(context, viewHolder.container, viewHolder.image, viewHolder.name);
        view.setTag(viewHolder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        CategoryItemHolder viewHolder = (CategoryItemHolder) view.getTag();
        String categoryId = cursor.getString(cursor.getColumnIndex("c_id"));
        // INVISIBLE keeps the row's space in the list, unlike GONE. c_id must be non-null for
        // equals to be called on it.
        if (categoryId.equals(hiddenCategoryId)) {
            view.setVisibility(View.INVISIBLE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
        String name = cursor.getString(cursor.getColumnIndex("c_name"));
        boolean isLocal = cursor.getInt(cursor.getColumnIndex("c_is_local")) > 0;
        // The input image applies only to local categories that also have c_is_input set.
        boolean showInputImage = isLocal && cursor.getInt(cursor.getColumnIndex("c_is_input")) > 0;
        boolean isVote = APIConstants.isVoteCategory(categoryId);

        viewHolder.name.setText(name);
        setCategoryColor(viewHolder, cursor.getInt(cursor.getColumnIndex("c_color")));

        String image = getImage(cursor, isVote);
        String description = getText(cursor, isVote);
        // Input rows get a fixed image name and an empty description, which hides the description
        // view below.
        if (showInputImage) {
            image = "local_eingabe";
            description = "";
        }
        setCategoryImage(context, getImageLoader(), viewHolder.image, image, false);

        viewHolder.description.setText(UiUtils.fromHtml(description));
        if (TextUtils.isEmpty(description)) {
            viewHolder.description.setVisibility(View.GONE);
        } else {
            viewHolder.description.setVisibility(View.VISIBLE);
        }

        boolean isFixed = cursor.getInt(cursor.getColumnIndex("c_fixed")) > 0;
        // Delete appears only in delete mode, and only for rows that are neither fixed nor input
        // rows.
        if (deleteIconVisible && !isFixed && !showInputImage) {
            viewHolder.delete.setVisibility(View.VISIBLE);
        } else {
            viewHolder.delete.setVisibility(View.GONE);
        }

        // Premium rows load the tenant's premium image at a square iconSize, so tenant must be
        // non-null whenever such a row is bound.
        if(cursor.getInt(cursor.getColumnIndex("c_premium")) > 0) {
            viewHolder.contentType.setVisibility(View.VISIBLE);
            int size = context.getResources().getDimensionPixelSize(R.dimen.iconSize);
            UiUtils.loadImage(context, viewHolder.contentType, size, size, tenant.getPremiumImage());
        } else {
            viewHolder.contentType.setVisibility(View.GONE);
        }

        boolean isSearch = cursor.getInt(cursor.getColumnIndex("c_is_search")) > 0;
        // The tag carries the id, name, local flag and search flag for the shared delete listener.
        viewHolder.delete.setTag(new CategoryTag(categoryId, name, isLocal, isSearch));
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Returns null for a null view or one whose tag is not a CategoryItemHolder.
     */
    public ImageView getImage(View view) {
        if (view != null) {
            Object holder = view.getTag();
            if (holder instanceof CategoryItemHolder) {
                return ((CategoryItemHolder) holder).image;
            }
        }
        return null;
    }

    /**
     * For vote categories the result is always "vote_cell". Otherwise a_image is used; if it is
     * null, c_image is used, and if that is also null, "default_image" is returned. The result is
     * therefore never null.
     */
    public static String getImage(Cursor cursor, boolean isVote) {
        String image = cursor.getString(cursor.getColumnIndex("a_image"));
        if (isVote) {
           image = "vote_cell";
        }
        if (image == null) {
            image = cursor.getString(cursor.getColumnIndex("c_image"));
            if (image == null) {
                image = "default_image";
            }
        }
        return image;
    }

    /**
     * Vote categories use a_vote and others use a_title. A null or empty value falls back to
     * c_text, and a null c_text becomes "". An empty c_text is returned as is.
     */
    public static String getText(Cursor cursor, boolean isVote) {
        String text = cursor.getString(cursor.getColumnIndex("a_title"));
        if (isVote) {
            text = cursor.getString(cursor.getColumnIndex("a_vote"));
        }
        if (text == null || text.length() == 0) {
            text = cursor.getString(cursor.getColumnIndex("c_text"));
            if (text == null) {
                text = "";
            }
        }
        return text;
    }

    public static void setCategoryColor(CategoryItemHolder holder, int color) {
        holder.container.setBackgroundColor(color);
    }

    /**
     * The width is the screen width minus the categoryNameHeight dimension, and the height comes
     * from UiUtils for that width. cropToTop is passed through unchanged.
     */
    public static void setCategoryImage(Context context, ImageLoader imageLoader, ImageView image, String categoryImage, boolean cropToTop) {
        DisplayMetrics displayMetrics = UiUtils.getDisplayMetrics(context);
        Resources res = context.getResources();
        int marginLeft = res.getDimensionPixelSize(R.dimen.categoryNameHeight);
        int width = displayMetrics.widthPixels - marginLeft;
        int height = UiUtils.getCategoryRowHeight(context, displayMetrics, marginLeft);
        UiUtils.loadImage(imageLoader, image, width, height, categoryImage, null, cropToTop);
    }
}
