/*
 * Lets the user reorder the active, non-fixed categories by dragging rows. A loader reads them
 * from the provider's "settings" uri. The first row's c_position becomes the offset between list
 * indexes and stored positions. On a drop, updateDb converts the two indexes to positions and
 * builds a batch of updates that moves the dragged category and shifts the ones between by one. It
 * applies the batch through the content resolver and then saves the resulting position map to
 * AppSettings. Setting dropPosition makes the adapter's getView flash the dropped row once.
 */
package com.weltadex.news.view.fragment;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import com.nineoldandroids.animation.ArgbEvaluator;
import com.nineoldandroids.animation.ValueAnimator;
import com.weltadex.news.R;
import com.weltadex.news.data.CategoriesTable;
import com.weltadex.news.data.NewsContentProvider;
import com.weltadex.news.tools.Analytics;
import com.weltadex.news.tools.AppSettings;
import com.weltadex.news.tools.FontUtils;
import com.weltadex.news.tools.UiUtils;
import com.terlici.dragndroplist.DragNDropCursorAdapter;
import com.terlici.dragndroplist.DragNDropListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategorySortFragment extends ListFragment
implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, DragNDropListView.OnItemDragNDropListener {

    private String LOG_TAG = CategorySortFragment.class.getSimpleName();
    /**
     * Translucent white at alpha 30 of 255, used both while dragging and for the drop flash.
     */
    private static final int COLOR_HIGHLIGHT = Color.argb(30, 255, 255, 255);

    private DragNDropCursorAdapter adapter;
    /**
     * The c_position of the first loaded row. updateDb expects the loaded rows' positions to run
     * on from this value one per row.
     */
    private int firstPosition = 0;
    /**
     * -1 means no row is waiting for the drop flash.
     */
    private int dropPosition = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.list_sort, container, false);

        int backgroundColor = AppSettings.backgroundColor;
        Drawable divider = UiUtils.getDivider(backgroundColor);

        rootView.setBackgroundColor(backgroundColor);
        UiUtils.setBackgroundDrawable(rootView.findViewById(R.id.divider), divider);

        rootView.findViewById(R.id.close).setOnClickListener(this);

        FontUtils.findBoldTextView(rootView, R.id.title).setText(R.string.setting_categories_sort);

        DragNDropListView listView = (DragNDropListView) UiUtils.getListView(rootView, backgroundColor);
        // The selector is painted in the background color, so a pressed row shows no different
        // color.
        ShapeDrawable drawable = new ShapeDrawable(new RectShape());
        drawable.getPaint().setColor(backgroundColor);
        listView.setSelector(drawable);

        adapter = new DragNDropCursorAdapter(getActivity(), R.layout.category_sort_row, null,
                new String[] { "c_name" },
                new int[] { R.id.name }, R.id.image) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The row that is shown, which is a new one when no view was recycled.
                final View view = super.getView(position, convertView, parent);
                // When the row being drawn is the drop target, dropPosition is reset first so the
                // flash runs only once. The row then fades from the highlight to transparent over
                // 300 ms, speeding up as it goes.
                if (position == dropPosition) {
                    dropPosition = -1;
                    ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(),
                            COLOR_HIGHLIGHT, Color.TRANSPARENT);
                    colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            // Applies each frame's blended color to the row.
                            view.setBackgroundColor((Integer) animator.getAnimatedValue());
                        }
                    });
                    colorAnimation.setInterpolator(new AccelerateInterpolator());
                    colorAnimation.setDuration(300);
                    colorAnimation.start();
                }
                return view;
            }
        };
        listView.setDragNDropAdapter(adapter);
        listView.setOnItemDragNDropListener(this);

        Analytics.getInstance().otherPages();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onClick(View v) {
        Log.d(LOG_TAG, "onClick()");
        getActivity().onBackPressed();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Uri uri = NewsContentProvider.getUri(getActivity(), "settings");
        return new CursorLoader(getActivity(), uri, CategoriesTable.DEFAULT_PROJECTION,
                "c_fixed = 0 AND c_is_active = 1",
                        null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // A null or empty cursor leaves the previous firstPosition unchanged.
        if (data != null && data.moveToFirst()) {
            firstPosition = data.getInt(data.getColumnIndex("c_position"));
        }

        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    /**
     * Highlights the row while it is being dragged.
     */
    @Override
    public void onItemDrag(DragNDropListView parent, View view, int position, long id) {
        // highlight row
        view.setBackgroundColor(COLOR_HIGHLIGHT);
    }

    /**
     * Clears the drag highlight and records endPosition, so the next getView for that index plays
     * the flash.
     */
    @Override
    public void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id) {
        // remove highlights
        view.setBackgroundColor(Color.TRANSPARENT);

        // show highlight during drop animation
        dropPosition = endPosition;

        updateDb(startPosition, endPosition);
    }

    /**
     * startPosition and endPosition are list indexes. When they are equal, nothing is written.
     */
    public void updateDb(int startPosition, int endPosition) {
        Log.d(LOG_TAG, "onItemDrop() startPosition=" + startPosition + " endPosition=" + endPosition);

        // shift the positions of the categories between start and end by one
        if (startPosition != endPosition) {
            // Example: with firstPosition 3, dragging index 1 to index 4 gives start 4 and end 7.
            int start = startPosition + firstPosition;
            int end = endPosition + firstPosition;
                Map<String, Integer> categoryPositions = new HashMap<String, Integer>();
                Cursor cursor = adapter.getCursor();
                Uri uri = NewsContentProvider.getUri(getActivity(), "settings");
                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

                // Walks every loaded row. categoryPositions records the new or unchanged position
                // of each row, not only the rows that moved.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String remoteId = cursor.getString(cursor.getColumnIndex("c_id"));
                    int pos = cursor.getInt(cursor.getColumnIndex("c_position"));

                    // Moving down: in the example, the rows at 5, 6 and 7 move to 4, 5 and 6, the
                    // row at 4 moves to 7, and the rest stay.
                    if (start < end) {
                        if (start == pos) {
                            // move the dragged category
                            Log.d(LOG_TAG, "startPosition=pos=" + start + " endPosition=" + end);
                            addOperation(operations, uri, remoteId, end);
                            categoryPositions.put(remoteId, end);
                        } else if (start < pos && pos <= end) {
                            // shift back by one
                            addOperation(operations, uri, remoteId, (pos - 1));
                            categoryPositions.put(remoteId, (pos - 1));
                        } else {
                            // keep
                            categoryPositions.put(remoteId, pos);
                        }
                    } else {
                        // Moving up: for start 7 and end 4, the rows at 4, 5 and 6 move to 5, 6
                        // and 7, and the row at 7 moves to 4.
                        if (start == pos) {
                            // move the dragged category
                            Log.d(LOG_TAG, "startPosition=pos=" + start + " endPosition=" + end);
                            addOperation(operations, uri, remoteId, end);
                            categoryPositions.put(remoteId, end);
                        } else if (end <= pos && pos < start) {
                            // shift forward by one
                            addOperation(operations, uri, remoteId, (pos + 1));
                            categoryPositions.put(remoteId, (pos + 1));
                        } else {
                            // keep
                            categoryPositions.put(remoteId, pos);
                        }
                    }
                    cursor.moveToNext();
                }
                
                // All updates go in one batch. The position map is saved to AppSettings only if
                // the batch succeeds; any exception is reported to analytics and shown in an error
                // dialog.
                try {
                    getActivity().getContentResolver().applyBatch(NewsContentProvider.getAuthority(getActivity()), operations);
                    new AppSettings(getActivity()).setCategoryPositions(categoryPositions);
                } catch (Exception e) {
                    Analytics.getInstance().trackError("Client database error, sort categories");
                    SimpleDialogFragment.show(getActivity(), R.string.clientErrorTitle, R.string.clientErrorMessage);
                }                
        }
    }

    /**
     * Adds an update that sets c_position on the row whose c_id equals id.
     */
    private void addOperation(List<ContentProviderOperation> operations, Uri uri, String id, int pos) {
        operations.add(ContentProviderOperation.newUpdate(uri)
                .withSelection("c_id=?", new String[] { id })
                .withValue("c_position", pos)
                .build());
    }

}
