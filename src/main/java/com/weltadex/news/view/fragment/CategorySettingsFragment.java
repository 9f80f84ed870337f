/*
 * Lists the categories the user can turn on or off, with a header row that controls all of them. A
 * CursorLoader reads from the provider's "settings" uri, keeping only categories that are not
 * fixed, local or search. When results arrive, the header box is checked if every row is active,
 * and the cursor is handed to the adapter. Tapping any row flips its checkbox. Changing the header
 * box tells the adapter to make every row active or inactive.
 */
package com.weltadex.news.view.fragment;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.weltadex.news.R;
import com.weltadex.news.data.CategoriesTable;
import com.weltadex.news.data.NewsContentProvider;
import com.weltadex.news.tools.Analytics;
import com.weltadex.news.tools.AppSettings;
import com.weltadex.news.tools.FontUtils;
import com.weltadex.news.tools.UiUtils;
import com.weltadex.news.view.adapter.CategorySettingsCursorAdapter;

public class CategorySettingsFragment extends ListFragment
implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    private String LOG_TAG = CategorySettingsFragment.class.getSimpleName();

    private CategorySettingsCursorAdapter adapter;
    /**
     * The header row's checkbox, kept here so onLoadFinished can sync it and attach its listener.
     */
    private CheckBox allCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.list_default, container, false);

        int backgroundColor = AppSettings.backgroundColor;
        Drawable divider = UiUtils.getDivider(backgroundColor);

        rootView.setBackgroundColor(backgroundColor);
        UiUtils.setBackgroundDrawable(rootView.findViewById(R.id.divider), divider);

        rootView.findViewById(R.id.close).setOnClickListener(this);

        FontUtils.findBoldTextView(rootView, R.id.title).setText(R.string.setting_categories);

        ListView listView = UiUtils.getListView(rootView, backgroundColor);
        // Multiple-choice mode, because any number of categories can be active at once.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        adapter = new CategorySettingsCursorAdapter(getActivity());

        // The header uses the same row layout, so it looks like a category row. It is added before
        // setListAdapter, which older platform versions require.
        View headerView = inflater.inflate(R.layout.category_settings_row, listView, false);
        TextView textView = FontUtils.findNormalTextView(headerView, R.id.name);
        textView.setText(R.string.allCategories);
        allCheckBox = headerView.findViewById(R.id.checkBox);
        listView.addHeaderView(headerView);

        setListAdapter(adapter);

        Analytics.getInstance().otherPages();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 uses this fragment's callbacks below.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.d(LOG_TAG, "onListItemClick() position=" + position);
        super.onListItemClick(l, v, position, id);

        // Both the header and the category rows hold this checkbox. On the header row, flipping it
        // fires allCheckBox's listener.
        CheckBox checkBox = v.findViewById(R.id.checkBox);
        // Guards against rows without a checkbox.
        if (checkBox != null) {
            checkBox.setChecked(!checkBox.isChecked());
        }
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
                "c_fixed = 0 AND c_is_local = 0 AND c_is_search = 0",
                        null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Counts the rows whose c_is_active is above zero. With 5 rows, 5 active checks the header
        // box and 4 active clears it. An empty cursor gives 0 == 0 and so checks it.
        int active = 0;
        int count = data.getCount();        
        for (int i=0; i<count; i++) {
            if (data.moveToPosition(i)
                    && data.getInt(data.getColumnIndex("c_is_active")) > 0) {
                active++;
            }
        }

        // The listener is removed first, so this sync does not call setAllActive and overwrite
        // every row.
        allCheckBox.setOnCheckedChangeListener(null);
        allCheckBox.setChecked(active == count);
        allCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // notifyDataSetChanged redraws the rows so they show the new state.
                adapter.setAllActive(isChecked);
                adapter.notifyDataSetChanged();
            }
        });

        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor when the loader is reset, so the adapter no longer reads from it.
        adapter.swapCursor(null);
    }

}
