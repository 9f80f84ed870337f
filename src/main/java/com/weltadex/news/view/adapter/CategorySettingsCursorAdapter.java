/*
 * Shows each category row from a cursor with a checkbox and records the user's changes as two name
 * lists, added and removed, measured against each row's c_is_active value. Every checkbox change,
 * from a single tap or from setAllActive, passes through setActive and then updateAppSettings.
 * updateAppSettings merges in the removals stored when the adapter was built and writes
 * pipe-joined add and remove strings plus a reload flag to AppSettings. Each checkbox's tag holds
 * its category name, and a null tag marks a change made by code that must be ignored.
 */
package com.weltadex.news.view.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.weltadex.news.R;
import com.weltadex.news.tools.AppSettings;
import com.weltadex.news.tools.FontUtils;

import java.util.ArrayList;
import java.util.List;

public class CategorySettingsCursorAdapter extends CursorAdapter implements CompoundButton.OnCheckedChangeListener {
	private static String LOG_TAG = CategorySettingsCursorAdapter.class.getSimpleName();
	
	public class CategoryRowHolder {
		public TextView name;
		public CheckBox isActive;
	}
	
	private final AppSettings appSettings;
	/**
	 * Pipe-separated removal string read once at construction; later writes by updateAppSettings
	 * do not refresh it.
	 */
	private final String previouslyRemoved;
	/**
	 * added and removed never hold the same name at once, because setActive takes a name out of
	 * one list instead of adding it to the other.
	 */
	private List<String> added = new ArrayList<String>();
	private List<String> removed = new ArrayList<String>();
	
	public CategorySettingsCursorAdapter(Context context) {
		// Starts with no cursor, so no rows appear until one is supplied.
		super(context, null, 0);
		
		appSettings = new AppSettings(context);
		previouslyRemoved = appSettings.getRemoveCategories();
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.category_settings_row, parent, false);

		CategoryRowHolder holder = new CategoryRowHolder();
		
		holder.name = FontUtils.findNormalTextView(v, R.id.name);
		holder.isActive = v.findViewById(R.id.checkBox);
		// This adapter listens to every row's checkbox and tells rows apart by the name stored in
		// the checkbox tag.
		holder.isActive.setOnCheckedChangeListener(this);
		
		v.setTag(holder);

		return v;
	}
	
	@Override
	public void bindView(View v, Context context, Cursor cursor) {
		CategoryRowHolder holder = (CategoryRowHolder) v.getTag();
		
		String name = cursor.getString(cursor.getColumnIndex("c_name"));
		holder.name.setText(name);
		
		// clear the tag so that setChecked() does not trigger onCheckedChanged() handling
		holder.isActive.setTag(null);
		holder.isActive.setChecked(isChecked(name, cursor.getInt(cursor.getColumnIndex("c_is_active"))));
		// Setting the name only after setChecked turns handling back on for user taps on this
		// recycled row.
		holder.isActive.setTag(name);
	}
	
	private boolean isChecked(String name, int isActive) {
		// A name is checked when the cursor marks it active and it was not removed, or when it was
		// added; e.g. c_is_active 0 with the name in added gives true.
		return isActive > 0 && !removed.contains(name) || added.contains(name);
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		String name = (String) buttonView.getTag();
		
		if (name != null) {
			Log.d(LOG_TAG, "onCheckedChanged() name=" + name + " isChecked=" + isChecked);
			
			setActive(name, isChecked);
			
			updateAppSettings();
		}
	}
	
	private void setActive(String name, boolean isActive) {
		if (isActive) {
			// Re-checking a removed name just cancels the removal, leaving the name in neither
			// list.
			int wasRemoved = removed.indexOf(name);
			if (wasRemoved >= 0) {
				removed.remove(wasRemoved);
			} else {
				added.add(name);
			}
		} else {
			int wasAdded = added.indexOf(name);
			if (wasAdded >= 0) {
				added.remove(wasAdded);
			} else {
				removed.add(name);
			}
		}
	}
	
	public void setAllActive(boolean isActive) {
		// Only rows whose current state differs from the target are toggled, so no name is pushed
		// into a list twice; the cursor is left on the last row visited.
		int n = getCount();
		for (int i = 0; i < n; i++) {
			Cursor cursor = getCursor();
			if (cursor.moveToPosition(i)) {
				String name = cursor.getString(cursor.getColumnIndex("c_name"));
				if (isActive != isChecked(name, cursor.getInt(cursor.getColumnIndex("c_is_active")))) {
					setActive(name, isActive);
				}
			}
		}
		
		updateAppSettings();
	}	
	
	public String listToString(List<String> list) {
		// A null or empty list gives null rather than an empty string; e.g. [a, b] gives "a|b".
		String result = null;
		
		if (list != null && list.size() != 0) {
			StringBuffer buf = new StringBuffer();
				for (String item : list) {
					if (buf.length() > 0) {
						buf.append("|");
					}
					
					buf.append(item);
				}
				
			Log.d(LOG_TAG, "listToString() buf=" + buf);
			
			result = buf.toString();
		}
		
		return result;
	}
	
	public void updateAppSettings() {
		List<String> forRemove = new ArrayList<String>(removed);
		if (previouslyRemoved != null) {
			// Earlier removals stay removed unless the user added them again, and names already in
			// removed are not duplicated.
			for (String category : previouslyRemoved.split("\\|")) {
				if (!added.contains(category) && !forRemove.contains(category)) {
					forRemove.add(category);
				}
			}
		}
			
		appSettings.setAddCategories(listToString(added));
		appSettings.setRemoveCategories(listToString(forRemove));
		// A reload is forced whenever any change is pending or an earlier removal string existed.
		appSettings.setForceReload(!added.isEmpty() || !forRemove.isEmpty() || previouslyRemoved != null);
	}
}
