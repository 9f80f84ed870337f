/*
 * Starts without a cursor. newView inflates a country_row and keeps its name TextView as the
 * view's tag, and bindView reads that tag to show the c_name column. A recycled row is therefore
 * rebound without searching its views again. Any cursor given to it must have a c_name column.
 */
package com.weltadex.news.view.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltadex.news.R;
import com.weltadex.news.tools.FontUtils;

/**
 * One row per entry of the country table, showing its name.
 */
public class CountryCursorAdapter extends CursorAdapter {
	
	public CountryCursorAdapter(Context context) {
		// Null cursor and flags 0: there is no auto-requery, and a cursor is supplied later.
		super(context, null, 0);
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = LayoutInflater.from(context).inflate(R.layout.country_row, parent, false);
		// The tag is the name TextView itself, which is what bindView casts it back to.
		v.setTag(FontUtils.findNormalTextView(v, R.id.name));
		return v;
	}
	
	@Override
	public void bindView(View v, Context context, Cursor cursor) {
		((TextView) v.getTag()).setText(cursor.getString(cursor.getColumnIndex("c_name")));
	}
}
