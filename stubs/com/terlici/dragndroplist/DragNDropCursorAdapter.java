// Stands in for DragNDropCursorAdapter of the terlici DragNDropList library: a SimpleCursorAdapter with a drag handle id.
package com.terlici.dragndroplist;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

public class DragNDropCursorAdapter extends SimpleCursorAdapter implements DragNDropAdapter {
	private final int handler;

	public DragNDropCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int handler) {
		super(context, layout, cursor, from, to, 0);
		this.handler = handler;
	}

	@Override
	public int getDragHandler() {
		return handler;
	}
}
