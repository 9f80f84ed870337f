/*
 * Shows the countries from the content provider in a single-choice list and lets the user switch
 * to one of them, either by tapping a row or by typing a code into the footer field. A
 * CursorLoader queries the provider, and its cursor is swapped into the adapter. Both input paths
 * call changeCountryCode, which runs a ConfigTask behind a cancellable progress dialog. When the
 * task succeeds, confirmChangeTenant asks the user to confirm and only then writes the new
 * country, tenant and reload flags to AppSettings and leaves through the back action. The adapter
 * and appSettings are created in onCreate, before any view or loader callback uses them.
 */
package com.weltadex.news.view.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.weltadex.news.R;
import com.weltadex.news.data.CountriesTable;
import com.weltadex.news.data.NewsContentProvider;
import com.weltadex.news.model.Tenant;
import com.weltadex.news.tools.Analytics;
import com.weltadex.news.tools.AppSettings;
import com.weltadex.news.tools.BitmapLru;
import com.weltadex.news.tools.ConfigTask;
import com.weltadex.news.tools.FontUtils;
import com.weltadex.news.tools.SaveLoyaltyPointsTask;
import com.weltadex.news.tools.UiUtils;
import com.weltadex.news.view.ProgressText;
import com.weltadex.news.view.adapter.CountryCursorAdapter;

import java.util.Locale;

/**
 * Present a list of available countries to choose from.
 * User can change country by storing new country code to application settings.
 * 
 */
public class CountriesFragment extends ListFragment implements TextView.OnEditorActionListener,
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    // ================================================================== //
    // Constants

    // Log tag
    private static final String LOG_TAG = CountriesFragment.class.getSimpleName();
    

    // ================================================================== //
    // Class variables
    
    private CountryCursorAdapter adapter;
    private EditText editText;
    private AppSettings appSettings;
    
    
    // ================================================================== //
    // Constructors
    
    public CountriesFragment() {
        super();
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so that it already exists when onCreateView sets it as the list adapter and
        // when the loader later delivers cursors to it.
        adapter = new CountryCursorAdapter(getActivity());
        appSettings = new AppSettings(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_default, container, false);
        
        int backgroundColor = AppSettings.backgroundColor; 
        Drawable divider = UiUtils.getDivider(backgroundColor);
        
        // Color background and add divider to look like part of the actionbar
        view.setBackgroundColor(backgroundColor);
        View dividerView = view.findViewById(R.id.divider);
        UiUtils.setBackgroundDrawable(dividerView, divider);
        
        // Set back button
        view.findViewById(R.id.close).setOnClickListener(this);
        
        // Set title
        TextView titleTV = FontUtils.findBoldTextView(view, R.id.title);
        titleTV.setText(R.string.changeCountryHeader);
        
        ListView list = UiUtils.getListView(view, backgroundColor);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        
        // Add empty header view so that first item doesn't get hiddent under actionbar
        View header = inflater.inflate(R.layout.list_empty_header, list, false);
        // The header takes list position 0, so every country row sits one position above its
        // cursor row; onListItemClick relies on this offset.
        list.addHeaderView(header);
        
        // Add footer for directly typing country ID
        View footer = inflater.inflate(R.layout.country_footer, list, false);
        // The footer is added as not selectable, so the code field does not act as a country row.
        list.addFooterView(footer, null, false);
        editText = footer.findViewById(R.id.code);
        // Pressing Done or Enter in the code field goes to onEditorAction.
        editText.setOnEditorActionListener(this);
        
        setListAdapter(adapter);
        
        Analytics.getInstance().otherPages();
        
        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 is the only loader here. initLoader reuses an existing loader with that id,
        // for example after a configuration change, instead of querying again.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.d(LOG_TAG, "onListItemClick() position=" + position);
        super.onListItemClick(l, v, position, id);
        
        // The empty header and the footer holding the country code field are not countries.
        if (position != 0 && position <= adapter.getCount()) {
            Cursor c = adapter.getCursor();
            c.moveToPosition(position - 1);
    
            String code = c.getString(c.getColumnIndex("c_code"));
            String name = c.getString(c.getColumnIndex("c_name"));
            changeCountryCode(code, name);
        }
    }
    
    @Override
    public void onClick(View v) {
        getActivity().onBackPressed();
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = NewsContentProvider.getUri(getActivity(), "country");
        // Requests every country row with the default projection, no selection and no sort order.
        return new CursorLoader(getActivity(), uri,
                CountriesTable.DEFAULT_PROJECTION, null, null, null);
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader owns the cursor and closes it. swapCursor hands the new cursor to the adapter
        // without closing the old one.
        adapter.swapCursor(data);
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor it supplied.
        adapter.swapCursor(null);
    }
    
    
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Accepts the IME Done action or a hardware Enter key. An IME action usually arrives with
        // a null event.
        if (actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            // Enter produces a down event and then an up event. Acting only when the event is null
            // or not a down event means one key press changes the country once. Returning true for
            // the down event as well consumes the whole press.
            if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
                String code = v.getText().toString().toLowerCase(Locale.getDefault());
                // Empty input is ignored but still counts as handled. The typed code is lowercased
                // with the default locale before it is looked up.
                if (!TextUtils.isEmpty(code)) {
                    changeCountryCode(code, null);
                }
            }
            handled = true;
        }
        return handled;
    }
    
    
    /**
     * Fetch tenant information from given country code.
     * If retrieval was successful, go to method
     * {@link #confirmChangeTenant(Tenant, String) confirmChangeTenant}
     * to update client settings.
     *  
     * @param code
     * @param name
     */
    private void changeCountryCode(final String code, final String name) {
        // Cancelling the progress dialog cancels the task with interruption, so a slow lookup can
        // be abandoned.
        final Dialog progressDialog = ProgressText.show(getActivity());
        
        final ConfigTask task = new ConfigTask(getActivity(), progressDialog) {
            @Override
            protected void onSuccess() {
                // Runs only when the task succeeds. On failure nothing changes and no confirmation
                // appears.
                confirmChangeTenant(getTenant(), name);
            }
        };
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                task.cancel(true);
            }
        });
        task.execute(code);
    }
    
    
    /**
     * Ask for confirmation before updating user settings.
     * 
     * @param tenant
     * @param name
     */
    private void confirmChangeTenant(final Tenant tenant, String name) {
        // name is null when the code was typed in, so the tenant's own name is shown in the
        // confirmation instead.
        if (name == null) {
            name = tenant.getName();
        }
        
        // Save loyalty points
        if (appSettings.getLoyaltyPoints() != null) {
            SaveLoyaltyPointsTask loyaltyTask = new SaveLoyaltyPointsTask(getActivity(), null);
            loyaltyTask.execute();
        }
        
        // Ask for confirmation
        SimpleDialogFragment.showConfirmation(getActivity(),
                getString(R.string.changeCountryConfirmation, name),
                R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing is stored until the user confirms. The image cache and the stored
                // category names are reset, and a reload is forced.
                appSettings.setCountryCode(tenant.getShortname());

                BitmapLru.clearCache();
                Log.d(LOG_TAG, "tenant.isFormal() = " + tenant.isFormal());
                tenant.setLastconfig(null);
                appSettings.setTenant(tenant);
                appSettings.setForceReload(true);
                appSettings.setCategoryNames(null);
                
                
                // The analytics session is stopped before the fragment leaves through the back
                // action.
                Analytics.getInstance().stopSession(getActivity());
                
                getActivity().onBackPressed();
            }
        });
    }
}
